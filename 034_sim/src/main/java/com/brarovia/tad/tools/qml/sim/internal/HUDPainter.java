package com.brarovia.tad.tools.qml.sim.internal;

import com.brarovia.tad.tools.qml.sim.geom.Point;
import com.brarovia.tad.tools.qml.sim.geom.Rectangle;
import com.brarovia.tad.tools.qml.sim.internal.paint.Figure;
import com.brarovia.tad.tools.qml.sim.internal.paint.ResourcePallet;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;

public class HUDPainter implements PaintListener {
    private static Logger logger = Logger.getLogger("simulator.hud");
    private final ToolContext toolContext;
    private List<Figure> figures = new LinkedList<Figure>();
    /**
     * A fair lock, so adders and removers get their turn while paints happen often.
     */
    private Lock figuresLock =  new ReentrantLock(true);

    public HUDPainter(ToolContext context) {
        toolContext = context;
    }

    /**
     * Adds a figure to the set of figures O(1)
     * @param figure
     */
    public void addFigure(Figure figure) {
        try {
            // lock() sits inside the try, so if it threw, unlock would run without the lock held.
            figuresLock.lock();
            figures.add(figure);
        } finally {
            figuresLock.unlock();
        }
    }

    /**
     * Removes a figure from the set of figures
     * @param figure
     * @return true if the figure is removed or false if it is not found.
     */
    public boolean removeFigure(Figure figure) {
        try {
            figuresLock.lock();
            return figures.remove(figure);
        } finally {
            figuresLock.unlock();
        }
    }

    @Override
    public void paintControl(PaintEvent e) {
        long start = System.nanoTime();
        CanvasAccessor accessor = toolContext.getClient().getCanvasAccessor();
        Point zero = accessor.getLogicalZero();
        float zoom = accessor.getZoomFactor();
        ResourcePallet pallet = toolContext.getPallet();

        // Get the current clipping HUD rectangle.
        Rectangle clipping = Rectangle.from(e.gc.getClipping());
        // The visible scene starts at the logical zero and has the clip size.
        Rectangle visibleScene = new Rectangle(zero.x, zero.y, clipping.width, clipping.height);

        List<Figure> toDraw;
        try {
            figuresLock.lock();
            // O(n) copy to avoid locking the figure set while drawing
            toDraw = new LinkedList<Figure>(figures);
        } finally {
            figuresLock.unlock();
        }
        for (Figure figure : toDraw) {
            figure.draw(e.gc, visibleScene, pallet, zoom);
        }
        long end = System.nanoTime();
        // Nanoseconds divided by 1000 gives microseconds.
        logger.finer(String.format("HUD rendering done in %dµs", (end - start) / 1000));
    }
}
