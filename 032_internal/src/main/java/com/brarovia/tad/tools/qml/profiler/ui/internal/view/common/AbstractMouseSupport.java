package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;

/**
 * Mouse and mouse motion listener that ignores every event its subclass does not handle.
 */
public abstract class AbstractMouseSupport implements MouseListener, MouseMotionListener {

    /**
     * Creates a listener on no figure; the caller adds it where it is needed.
     */
    public AbstractMouseSupport() {
    }

    /**
     * Listens to the mouse events of the figure.
     */
    public AbstractMouseSupport(IFigure figure) {
        // Added as both kinds of listener, so one instance gets clicks and motion, and the figure
        // keeps it until it is removed.
        figure.addMouseListener(this);
        figure.addMouseMotionListener(this);
    }

    public void mousePressed(MouseEvent me) {
    }

    public void mouseReleased(MouseEvent me) {
    }

    public void mouseDoubleClicked(MouseEvent me) {
    }

    public void mouseDragged(MouseEvent me) {
    }

    public void mouseEntered(MouseEvent me) {
    }

    public void mouseExited(MouseEvent me) {
    }

    public void mouseHover(MouseEvent me) {
    }

    public void mouseMoved(MouseEvent me) {
    }
}
