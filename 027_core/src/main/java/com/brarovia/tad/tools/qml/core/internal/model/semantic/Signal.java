/*
 * Holds the semantic state of one signal handler on a component: whether it is connected to the
 * model, its AST identity and its block value. Reads check read access and log the direct flag
 * with the model. The model infrastructure updates the state only through internalSet under write
 * access, which reports a direct change and a hierarchy change to the model with the two flags.
 * Resetting or setting an empty block is handed to write helpers. Visitors descend into the block
 * value between visit and leave.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.write.WriteSignalResetValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.write.WriteSignalSetBlockValue;
import com.brarovia.tad.tools.qml.core.internal.util.Dumper;
import com.brarovia.tad.tools.qml.core.model.IAtomSelector;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModelVisitor;
import com.brarovia.tad.tools.qml.core.model.ISignal;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.IIdentity;
import com.brarovia.tad.tools.qml.parser.TextRange;

/**
 * The implementation of {@link ISignal}.
 * <p>
 * This model object cannot be created directly but requires an owner for
 * automated lifetime management.
 *
 */
public final class Signal implements ISignal, Dumper.Dumpable {

	private final SemanticModel model;
	private final Component     component;
	private final ISignalInfo   signalInfo;
	/**
	 * These three fields change only through internalSet; the value and identity are null until a
	 * handler is set.
	 */
	private boolean             isConnected;
	private BlockValue          value;
	private IIdentity           astIdentity;

	/**
	 * Each signal owns its own pair of flag objects, which the model uses to track changes to this
	 * signal itself (direct) and to anything below it (hierarchy). Their text derives from this
	 * signal's toString.
	 */
	private final IFlag         directFlag    = new IFlag() {
		@Override
		public String toString() {
			return Signal.this.toString() + ":direct";
		}
	};

	private final IFlag         hierarchyFlag = new IFlag() {
		@Override
		public String toString() {
			return Signal.this.toString() + ":hierarchy";
		}
	};

	Signal(final Component component, final ISignalInfo signalInfo) {
		this.model = component.getModel();
		this.component = component;
		this.signalInfo = signalInfo;
	}

	@Override
	public SemanticModel getModel() {
		return this.model;
	}

	@Override
	public ISignalInfo getSignalInfo() {
		return this.signalInfo;
	}

	@Override
	public IFlag getDirectFlag() {
		return this.directFlag;
	}

	@Override
	public IFlag getHierarchyFlag() {
		return this.hierarchyFlag;
	}

	@Override
	public boolean isConnectedToModel() {
		this.model.assertReadAccessAndLog(this.directFlag);
		return this.isConnected;
	}

	@Override
	public Component getOwner() {
		return this.component;
	}

	@Override
	public BlockValue getBlockValue() {
		this.model.assertReadAccessAndLog(this.directFlag);
		return this.value;
	}

	/**
	 * Returns the AST identity of this signal.
	 * @return the AST identity, which may be <code>null</code>.
	 */
	public IIdentity getASTIdentity() {
		this.model.assertReadAccessAndLog(this.directFlag);
		return this.astIdentity;
	}

	@Override
	public boolean accept(final IModelVisitor visitor) {
		this.model.assertReadAccess();

		// SKIP ends the walk without calling leave, and ABORT returns true at once. CONTINUE falls
		// through to leave after visiting the block value, unless that value aborts. A null value
		// skips straight to leave.
		switch (visitor.visit(this)) {
		case SKIP:
			return false;
		case ABORT:
			return true;
		case CONTINUE:
			if ((this.value != null) && this.value.accept(visitor)) {
				return true;
			}
		}
		if (visitor.leave(this) == IModelVisitor.State.ABORT) {
			return true;
		}
		return false;
	}

	@Override
	public <T> T accept(final IAtomSelector<T> selector) {
		return selector.select(this);
	}

	@Override
	public TextRange getValueTextRange() {
		this.model.assertReadAccess();
		// The text range comes from the AST element mapped to the block value, so it covers the
		// handler body and not the signal name.
		return TextRange.forASTElement(this.model.getContext().getASTElementFor(this.value));
	}

	/**
	 * Works like Property's internalSet. The direct result is true when the connect state, the AST
	 * identity (by TypeUtil.equals) or the block value instance (by reference) differs. The
	 * caller's hierarchy argument is passed on unchanged, and the method returns true if either
	 * applies.
	 */
	public boolean internalSet(final boolean hierarchy, final boolean newIsConnected, final IIdentity newAstIdentity, final BlockValue newValue) {
		this.model.assertWriteAccess();

		//@formatter:off
		final boolean direct = (this.isConnected != newIsConnected)
				|| ! TypeUtil.equals(this.astIdentity, newAstIdentity)
				|| (this.value != newValue);
		//@formatter:on

		this.isConnected = newIsConnected;
		// The new state is stored even when nothing differs, so the fields always match the latest
		// arguments.
		this.astIdentity = newAstIdentity;
		this.value = newValue;

		// Both results are reported to the model with their own flag, so readers that logged only
		// the direct flag are told apart from those that depend on the hierarchy flag.
		this.model.addDirty(direct, this.directFlag);
		this.model.addDirty(hierarchy, this.hierarchyFlag);

		return direct || hierarchy;
	}

	@Override
	public void resetValue() {
		WriteSignalResetValue.perform(this);
	}

	@Override
	public void setEmptyBlockValue() {
		WriteSignalSetBlockValue.performEmpty(this);
	}

	/**
	 * Returns <code>true</code> if the signal has any content for debug
	 * logging.
	 * @return <code>true</code> if the signal has any content for debug
	 *         logging, <code>false</code> otherwise.
	 */
	public boolean hasContentForDebugLogging() {
		// A signal with neither an AST identity nor a block value has nothing to show. Unlike
		// Property, an existing empty block still counts as content.
		if ((this.astIdentity == null) && (this.value == null)) {
			return false;
		}
		return true;
	}

	@Override
	public void dump(final Dumper dumper) {
		this.model.assertReadAccess();

		// At NOISE level every signal is printed, including unset ones. At other levels, only
		// signals with content are printed.
		if ((dumper.getLevel() == Dumper.Level.NOISE) || hasContentForDebugLogging()) {
			dumper.printLine("SGNL:" + this.signalInfo.getSignalID() + dumper.identity(this) + dumper.living(isConnectedToModel()) + "#" + this.astIdentity);
			dumper.indent();
			dumper.dump(this.value);
			dumper.unindent();
		}
	}

	@Override
	public String toString() {
		return "[Signal:" + this.component.getComponentInfo().getDisplayDesc().getDisplayName() + "@" + TypeUtil.identityHexHashCode(this.component) + "^" + this.signalInfo.getSignalID() + "#" + this.astIdentity + "]";
	}

}
