/*
 * Provides the span view: AbstractView does the setup, and this class supplies MainFigure as the
 * three-pane figure it draws into.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.spans;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.AbstractThreePaneFigure;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.AbstractView;

import org.eclipse.swt.widgets.Composite;

/**
 * View for profiler spans
 * 
 */
public class ProfilerSpanView extends AbstractView {

    public ProfilerSpanView(Composite parent, ProfilerModel model) {
        super(parent, model);
    }

    /**
     * Each call builds a new MainFigure on the given parent and model.
     */
    @Override
    protected AbstractThreePaneFigure createMainFigure(Composite parent, ProfilerModel model) {
        return new MainFigure(parent, model);
    }
}
