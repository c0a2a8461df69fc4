/*
 * Callback passed to ToolClient.writeToModel; write receives the model context to change.
 */
package com.brarovia.tad.tools.qml.sim.internal;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;

public interface ModelWriter {

    
    public void write(IQMLModelContext context);
}
