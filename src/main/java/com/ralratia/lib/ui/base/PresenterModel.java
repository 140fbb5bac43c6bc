package com.ralratia.lib.ui.base;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * State shared by a screen's presenters. Setters broadcast a named event with the old and new
 * values; listeners register by event name. While events are suppressed, broadcasts are dropped.
 */
public class PresenterModel {

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private boolean suppressed;

    /**
     * Sent on every call, even when the value is unchanged.
     */
    protected void broadcast(String name, Object oldValue, Object newValue) {
        if (suppressed) {
            return;
        }
        PropertyChangeEvent event = new PropertyChangeEvent(this, name, oldValue, newValue);
        for (PropertyChangeListener listener : support.getPropertyChangeListeners(name)) {
            listener.propertyChange(event);
        }
    }

    public void addListener(String name, PropertyChangeListener listener) {
        support.addPropertyChangeListener(name, listener);
    }

    public void removeListener(String name, PropertyChangeListener listener) {
        support.removePropertyChangeListener(name, listener);
    }

    public void suppressEvents(boolean suppress) {
        suppressed = suppress;
    }

    public void allowEvents() {
        suppressEvents(false);
    }

    /**
     * Called when a screen using the model is destroyed. Models are shared between screens, so
     * listeners stay; subclasses release what they registered with managers.
     */
    public void unbind() {
    }
}
