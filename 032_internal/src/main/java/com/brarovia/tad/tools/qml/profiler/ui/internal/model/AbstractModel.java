package com.brarovia.tad.tools.qml.profiler.ui.internal.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A model whose named properties report their changes to listeners.
 */
public abstract class AbstractModel {

    protected final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * The listener hears only changes fired under this name. A null name or listener adds nothing.
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }
}
