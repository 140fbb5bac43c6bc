package com.ralratia.lib.ui.base;

import java.util.HashMap;

/**
 * The application's presenter models, keyed by fragment type string, and the user ID they were
 * built for.
 */
public class ModelMap {

    private final HashMap<String, PresenterModel> models = new HashMap<>();
    private String initialisedFor;

    public void put(String key, PresenterModel model) {
        models.put(key, model);
    }

    public PresenterModel get(String key) {
        return models.get(key);
    }

    public boolean isInitialisedFor(String userId) {
        return initialisedFor != null && initialisedFor.equals(userId);
    }

    /**
     * Null marks the models as stale, so the next user rebuilds them.
     */
    public void setInitialised(String userId) {
        initialisedFor = userId;
    }
}
