package com.brarovia.tad.tools.qml.sim.internal.bridge;

import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.sim.control.NativeObject;

/**
 * Default view updating routines that are used for router atoms which
 * cannot be converted into native view objects.
 */
class DefaultViewUpdater extends ViewUpdater<IAtom, NativeObject>
{
}
