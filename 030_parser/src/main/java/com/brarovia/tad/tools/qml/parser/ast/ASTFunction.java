/*
 * Represents a function declaration in the syntax tree. It holds an optional name, a parameter
 * list and a body block, and appendChild fills each of these at most once as the parser hands it
 * children. accept, the copy constructor, toSource, merge and format all handle the three children
 * in the same order: name, then parameters, then body. toSource writes the keyword and the
 * children back out as text and records where the element ends. format asks the formatter for a
 * single space after the keyword and before the body, and for no space between the name and the
 * parameters.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

public final class ASTFunction extends ASTStatement {

	public static final String TOKEN_FUNCTION = "function"; //$NON-NLS-1$


	/**
	 * Each child slot stays null until appendChild receives a child of its kind, so accept, the
	 * copy constructor and toSource test each slot for null before using it.
	 */
	private ASTSimpleName name = null;
	private ASTList<ASTSimpleName> params = null;
	private ASTBlock body = null;


	/**
	 * Returns the name of the function. This simple name is optional.
	 */
	public ASTSimpleName getName() {
		assertReadAccess();
		return this.name;
	}


	/**
	 * Returns the namelist children of this function.
	 */
	public ASTList<ASTSimpleName> getParameterList() {
		assertReadAccess();
		return this.params;
	}


	/**
	 * Returns the actual function body that comes in a function.
	 */
	public ASTBlock getBody() {
		assertReadAccess();
		return this.body;
	}


	/**
	 * Returns true when the walk was aborted, either by the visitor's ABORT or by a negative
	 * result from acceptErrors. A SKIP from visit returns false without visiting the children and
	 * without calling leave.
	 */
	@Override
	public boolean accept(final ASTVisitor visitor) {
		assertReadAccess();
		switch (visitor.visit(this)) {
		case ABORT:
			return true;

		case SKIP:
			return false;
		}
		// The counter returned by one acceptErrors call is passed into the next one. A child is
		// visited only when acceptErrors returned zero or more for it.
		int i = 0;

		if (this.name != null
				&& (((i = this.acceptErrors(visitor, this.name, i)) < 0) || this.name.accept(visitor)))
		{
			return true;
		}

		if (this.params != null
				&& (((i = this.acceptErrors(visitor, this.params, i)) < 0) || this.params.accept(visitor)))
		{
			return true;
		}

		if (this.body != null
				&& (((i = this.acceptErrors(visitor, this.body, i)) < 0) || this.body.accept(visitor)))
		{
			return true;
		}

		// One last acceptErrors call, with no child and the running counter, can still abort after
		// the final child has been visited.
		if (this.acceptErrors(visitor, null, i) < 0) {
			return true;
		}

		if (visitor.leave(this) == ASTVisitor.State.ABORT) {
			return true;
		}

		return false;
	}


	@Override
	public ASTFunction duplicate() {
		return new ASTFunction(this);
	}


	ASTFunction(final IQMLParserContext context) {
		super(context, 99);
	}


	/**
	 * Each present child is duplicated and the new function is set as its parent, so the copied
	 * children belong to this node rather than to other.
	 */
	private ASTFunction(final ASTFunction other) {
		super(other);

		if (other.name != null) {
			this.name = other.name.duplicate();
			this.name.setParent(this);
		}

		if (other.params != null) {
			this.params = other.params.duplicate();
			this.params.setParent(this);
		}

		if (other.body != null) {
			this.body = other.body.duplicate();
			this.body.setParent(this);
		}
	}


	/*
	 * IASTElement.appendChild
	 */
	@Override
	ASTElement appendChild(final Object visitorContext) {
		ASTElement result;

		/*
		 * Dispatch on the kind of child: name, parameter list or body
		 */
		result = ASTElement.processChild(visitorContext, this);
		switch (result.getType()) {
		case QMLParser.QML_ID:
			if (this.name == null) {
				this.name = (ASTSimpleName) result;
			} else {
				throw reportExtraChild(visitorContext);
			}
			break;
		case QMLParser.JS_ARGS:
			if (this.params == null) {
				// This cast is unchecked: Java cannot verify the element type of the list at
				// runtime.
				this.params = (ASTList<ASTSimpleName>) result;
			} else {
				throw reportExtraChild(visitorContext);
			}
			break;
		case QMLParser.BLOCK:
			if (this.body == null) {
				this.body = (ASTBlock) result;
			} else {
				throw reportExtraChild(visitorContext);
			}
			break;
		default:
			throw reportExtraChild(visitorContext);
		}
		return result;
	}


	/*
	 * IASTElement.appendDumpTokens
	 */
	@Override
	boolean appendDumpTokens(final ASTVisitor visitor, final List<String> tokens) {
		// Only the keyword is added and false is returned. Unlike ASTIf.appendDumpTokens, this
		// method does not visit the children itself.
		tokens.add(ASTFunction.TOKEN_FUNCTION);
		return false;
	}


	/*
	 * IASTElement.integrityCheck
	 */
	@Override
	protected void integrityCheck(final boolean errorTokens) {
		// The optional name is never passed to check. The parameter list and body are checked only
		// when errorTokens is set, while the keyword token is always checked with errorTokens
		// passed through.
		super.integrityCheck(errorTokens);

		if (errorTokens) {
			check(this.params);
			check(this.body);
		}

		checkToken(getFunctionTokenIndex(), ASTFunction.TOKEN_FUNCTION, errorTokens);
	}


	/*
	 * ASTElement.toSource
	 */
	@Override
	void toSource(final IQMLParserContext context, final SourceBuilder sb) {
		startToSource(context, sb);
		sb.append(ASTFunction.TOKEN_FUNCTION);
		sb.append(" ");  // name follows without intervening comments
		if (this.name != null) {
			this.name.toSource(context, sb);
		}
		if (this.params != null) {
			this.params.toSource(context, sb);
		}
		if (this.body != null) {
			this.body.toSource(context, sb);
		}
		// stopIndex is read from the builder's trimmed end after the body has been written, so it
		// marks where the function's text ends.
		stopIndex = sb.getTrimmedIndex();
	}


	/*
	 * IASTStatement.isSemicolonAllowed
	 */
	@Override
	protected boolean isSemicolonAllowed() {
		// A function declaration never accepts a trailing semicolon, whatever its body is.
		return false;
	}


	/*
	 * ASTElement
	 */
	@Override
	protected final boolean matches(final ASTElement diskModel) {
		// Functions match only by name; the parameters and body play no part, so a function with a
		// changed body still pairs with its disk counterpart.
		if (diskModel instanceof ASTFunction) {
			return ASTUtils.matches(this.name, ((ASTFunction) diskModel).getName());
		}
		return false;
	}


	/*
	 * ASTElement
	 */
	@Override
	protected final void merge(final ASTElement diskModel) {
		// When diskModel is not a matching function, disk is null and each child is merged against
		// null.
		final ASTFunction disk = matches(diskModel) ? (ASTFunction) diskModel : null;

		mergeIdentity(disk);
		ASTUtils.mergeElement(this.name, disk != null ? disk.getName() : null);
		ASTUtils.mergeElement(this.params, disk != null ? disk.getParameterList() : null);
		ASTUtils.mergeElement(this.body, disk != null ? disk.getBody() : null);
	}


	/*
	 * IASTStatement
	 */
	@Override
	protected final void format(final IFormatterContext context) {
		ASTSimpleName name = getName();
		ASTList<ASTSimpleName> parameters = getParameterList();
		ASTBlock body = getBody();

		int i = getFunctionTokenIndex();

		// For 'function f(a) {...}' this gives one space after the keyword, none between f and
		// '(', and one space before the body.
		context.resolve(i, TOKEN_FUNCTION, name, IFormatterContext.Space.SINGLE_SPACE);
		context.resolve(name);
		context.resolve(name, parameters, IFormatterContext.Space.NONE);
		context.resolve(parameters);
		context.resolve(parameters, body, IFormatterContext.Space.SINGLE_SPACE);
		context.resolve(body);
	}


	/**
	 * Returns the index into the formatting stream of the {@code 'function'} token.
	 */
	protected final int getFunctionTokenIndex() {
		// The keyword is looked up at the element's start position, because the function text
		// begins with it.
		return getSafeIndex(getStartCharIndex(), TOKEN_FUNCTION);
	}
}
