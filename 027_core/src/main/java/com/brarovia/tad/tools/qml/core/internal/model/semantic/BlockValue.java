/*
 * A leaf value in the semantic model, with no child list and no list-change tracking of its own.
 * Visiting it touches only the value itself, and dump prints a single "BLKV:" line.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.util.Dumper;
import com.brarovia.tad.tools.qml.core.model.IAtomSelector;
import com.brarovia.tad.tools.qml.core.model.IBlockValue;
import com.brarovia.tad.tools.qml.core.model.IModelVisitor;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.core.model.IValueOwner;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.IIdentity;

public final class BlockValue extends Value implements IBlockValue {

	public BlockValue(SemanticModel model, IIdentity astIdentity) {
		super(model, astIdentity);
	}

	@Override
	public IValue.Kind getKind() {
		return IValue.Kind.BLOCK;
	}

	@Override
	public boolean accept(IModelVisitor visitor) {
		model.assertReadAccess();
		// Only the visit call is made; leave is never called. The result is true only for ABORT,
		// so SKIP and continue both give false.
		if (visitor.visit(this) == IModelVisitor.State.ABORT) {
			return true;
		}
		return false;
	}

	@Override
	public <T> T accept(IAtomSelector<T> selector) {
		return selector.select(this);
	}

	/**
	 * Passes false as the content-changed argument, so internalSetValue decides from the
	 * connection state and owner alone.
	 */
	public boolean internalSet(boolean newIsConnected, IValueOwner newValueOwner) {
		return internalSetValue(false, newIsConnected, newValueOwner);
	}

	@Override
	public void dump(Dumper dumper) {
		model.assertReadAccess();
		dumper.printLine("BLKV:" + dumper.identity(this) + dumper.living(isConnectedToModel()) + "#" + astIdentity);
	}

	@Override
	public String toString() {
		return "[Block:" + TypeUtil.identityHexHashCode(this) + astIdentity + "]";
	}
}
