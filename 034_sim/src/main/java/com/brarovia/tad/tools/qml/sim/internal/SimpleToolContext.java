/*
 * Wraps a ToolClient for tools and hands out one ResourcePallet shared by every context, created
 * on first request with that caller's display.
 */
package com.brarovia.tad.tools.qml.sim.internal;

import com.brarovia.tad.tools.qml.sim.internal.paint.ResourcePallet;

/**
 * Implementation container for {@link ToolContext}
 */
public class SimpleToolContext implements ToolContext {

    private final ToolClient client;
    private static ResourcePallet pallet;

    public SimpleToolContext(final ToolClient client) {
        this.client = client;
    }

    /**
     * {@inheritDoc}
     */
    public ToolClient getClient() {
        return client;
    }

    /**
     * {@inheritDoc}
     */
    public ResourcePallet getPallet() {
        // Locking on the class object creates the pallet only once across concurrent callers;
        // later contexts get it regardless of their own display.
        synchronized (ResourcePallet.class) {
            if (pallet == null) {
                pallet = new ResourcePallet(client.getDisplay());
            }
            return pallet;
        }
    }
}
