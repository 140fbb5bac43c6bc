package com.ralratia.lib.ui.base;

/**
 * A presenter of the presenter pattern, holding the model it shares with other screens. Its view
 * calls onViewAttached when it resumes, onViewDetached when it pauses and onViewDestroyed when it
 * is destroyed; listeners added to the model on attach must be removed on detach.
 */
public abstract class BasePresenter<T extends PresenterModel> {

    private final T model;
    private boolean viewAttached;

    public BasePresenter(T model) {
        this.model = model;
    }

    public T getModel() {
        return model;
    }

    public void onViewAttached() {
        viewAttached = true;
    }

    public abstract void onViewDetached();

    /**
     * Detaches a view that is destroyed while still attached, so no model listener outlives it.
     */
    public void onViewDestroyed() {
        if (viewAttached) {
            onViewDetached();
        }
        viewAttached = false;
    }
}
