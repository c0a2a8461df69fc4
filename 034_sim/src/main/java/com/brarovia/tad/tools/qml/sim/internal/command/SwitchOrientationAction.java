/*
 * Icon-only check-box action that carries one fixed device orientation; other classes read it with
 * getOrientation and manage its checked state.
 */
package com.brarovia.tad.tools.qml.sim.internal.command;

import com.alrarix.tools.bbt.core.device.IDeviceDescriptor.Orientation;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class SwitchOrientationAction extends Action {

    private final Orientation orientation;

    SwitchOrientationAction(Orientation orientation, ImageDescriptor image) {
        super(null, Action.AS_CHECK_BOX);
        setImageDescriptor(image);
        this.orientation = orientation;
    }

    Orientation getOrientation() {
        return orientation;
    }
}
