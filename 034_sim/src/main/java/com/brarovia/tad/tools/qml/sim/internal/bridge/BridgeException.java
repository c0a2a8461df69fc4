package com.brarovia.tad.tools.qml.sim.internal.bridge;

/**
 * Thrown when the model cannot be translated to or synchronised with the view.
 */
public class BridgeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it passes up through the view manager's calls without being declared.
     */
    public BridgeException(String message) {
        super(message);
    }
}
