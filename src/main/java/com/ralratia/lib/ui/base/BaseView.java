package com.ralratia.lib.ui.base;

import com.ralratia.lib.ui.LifecycleListener;

/**
 * A view of the presenter pattern. It is given its model after inflation and follows the host's
 * lifecycle, attaching its presenter on resume and detaching it on pause.
 */
public interface BaseView<T extends PresenterModel> extends LifecycleListener {
    void injectModel(T model);
}
