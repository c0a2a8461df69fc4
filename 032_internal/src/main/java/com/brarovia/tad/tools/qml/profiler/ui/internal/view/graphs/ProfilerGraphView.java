/*
 * Hooks the graph view into the common view base by supplying the graph MainFigure as its main
 * figure.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.graphs;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.AbstractThreePaneFigure;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.AbstractView;

import org.eclipse.swt.widgets.Composite;

public class ProfilerGraphView extends AbstractView {
    public ProfilerGraphView(final Composite parent, final ProfilerModel model) {
        super(parent, model);
    }

    @Override
    protected AbstractThreePaneFigure createMainFigure(Composite parent, ProfilerModel model) {
        return new MainFigure(parent, model);
    }
}
