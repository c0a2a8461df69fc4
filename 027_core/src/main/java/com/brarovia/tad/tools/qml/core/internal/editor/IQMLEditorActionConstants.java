package com.brarovia.tad.tools.qml.core.internal.editor;

/**
 * Marks the QML editor and its action group as sharing the editor's action ids; the ids themselves
 * are the plain strings QMLEditor.createActions registers.
 */
public interface IQMLEditorActionConstants {
}
