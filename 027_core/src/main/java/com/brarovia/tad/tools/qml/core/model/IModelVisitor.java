/*
 * Callbacks for walking a QML model tree, where each visit or leave call returns a State to steer
 * the walk. Model, component, property, signal and every value kind get a visit callback, and only
 * the node types that can hold children get a leave callback. Adapter supplies defaults that
 * always continue and routes all six value kinds through a single visit(IValue) hook.
 */
package com.brarovia.tad.tools.qml.core.model;

/**
 * Tree visitor for the model
 */
public interface IModelVisitor {

	/**
	 * Every callback returns one of these to tell the walker how to proceed after the node.
	 */
	enum State {
		CONTINUE, SKIP, ABORT 
	}
	
	boolean optionVisitDefaultPropertyAsLastOne();

	State visit(IModel model);
	State visit(IComponent component);
	State visit(IProperty property);
	State visit(ISignal signal);
	State visit(IArrayValue arrayValue);
	State visit(IBlockValue blockValue);
	State visit(IComponentValue componentValue);
	State visit(IEnumValue enumValue);
	State visit(IReferenceValue referenceValue);
	State visit(ISimpleValue simpleValue);
	
	/**
	 * To cleanup
	 */
	State leave(IModel model);
	/**
	 * Block, enum, reference and simple values have no leave callback, unlike array and component
	 * values.
	 */
	State leave(IComponent component);
	State leave(IProperty property);
	State leave(ISignal signal);
	State leave(IArrayValue arrayValue);
	State leave(IComponentValue componentValue);

	
	/**
	 * A convenience implementation that does nothing. Clients have to overwrite the method they are interested in
	 *
	 */
	class Adapter implements IModelVisitor {


		/**
		 * Answers false, so the option is off unless a subclass overrides it.
		 */
		@Override
		public boolean optionVisitDefaultPropertyAsLastOne() {
			return false;
		}

		@Override
		public State visit(IModel model) {
			return State.CONTINUE;
		}

		@Override
		public State visit(IComponent component) {
			return State.CONTINUE;
		}

		@Override
		public State visit(IProperty property) {
			return State.CONTINUE;
		}

		@Override
		public State visit(ISignal signal) {
			return State.CONTINUE;
		}

		/**
		 * Forwards to visit(IValue), like the other five value overloads. A subclass can override
		 * that one method to see every value kind, while overriding a specific overload bypasses
		 * the shared hook for that kind.
		 */
		@Override
		public State visit(IArrayValue arrayValue) {
			return visit((IValue)arrayValue);
		}

		@Override
		public State visit(IBlockValue blockValue) {
			return visit((IValue)blockValue);
		}

		@Override
		public State visit(IComponentValue componentValue) {
			return visit((IValue)componentValue);
		}

		@Override
		public State visit(IEnumValue enumValue) {
			return visit((IValue)enumValue);
		}

		@Override
		public State visit(IReferenceValue referenceValue) {
			return visit((IValue)referenceValue);
		}

		@Override
		public State visit(ISimpleValue simpleValue) {
			return visit((IValue)simpleValue);
		}

		/**
		 * This hook is not declared on the interface and is reached only through the value
		 * overloads above. It returns CONTINUE unless overridden.
		 */
		public State visit(IValue value) {
			return State.CONTINUE;
		}
		
		@Override
		public State leave(IModel model) {
			return State.CONTINUE;
		}

		@Override
		public State leave(IComponent component) {
			return State.CONTINUE;
		}

		@Override
		public State leave(IProperty property) {
			return State.CONTINUE;
		}

		@Override
		public State leave(ISignal signal) {
			return State.CONTINUE;
		}

		@Override
		public State leave(IArrayValue arrayValue) {
			return State.CONTINUE;
		}

		@Override
		public State leave(IComponentValue componentValue) {
			return State.CONTINUE;
		}
	}
}
