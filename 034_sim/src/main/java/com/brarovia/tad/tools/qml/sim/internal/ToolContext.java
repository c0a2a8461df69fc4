package com.brarovia.tad.tools.qml.sim.internal;

import com.brarovia.tad.tools.qml.sim.internal.paint.ResourcePallet;

/**
 * Provides a tool with an entry-point to model and view.
 *
 */
public interface ToolContext {

    /**
     * Returns the current tool-client.
     * @return The current tool-client.
     */
    ToolClient getClient();

    /**
     * Returns the resource-pallet which is used for rendering image content on the canvas.
     * @return The resource pallet for the current time.
     */
    ResourcePallet getPallet();
}
