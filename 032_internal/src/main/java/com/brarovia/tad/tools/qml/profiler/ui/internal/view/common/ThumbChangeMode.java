/*
 * Kinds of thumb drag: moving it, or resizing one edge.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

public enum ThumbChangeMode
{
    MOVE,
    RESIZE_LEFT,
    RESIZE_RIGHT
}
