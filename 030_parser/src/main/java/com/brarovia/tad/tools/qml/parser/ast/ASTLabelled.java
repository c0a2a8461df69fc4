/*
 * Models a labelled statement as a label name, the statement that follows the colon, and the
 * colon's position. The constructor records the colon. When the label is missing, the constructor
 * also marks the label slot as taken and attaches an error, so the first child appendChild
 * receives goes to the statement. Matching against a disk model goes by label. format keeps the
 * label directly against the colon and starts the statement on a new line.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;

import org.antlr.runtime.CommonToken;

/**
 * The labelled statement (i.e. {@code label: statement}).
 */
public final class ASTLabelled extends ASTStatement {

	public static final String TOKEN_COLON = ":"; //$NON-NLS-1$

	private ASTSimpleName label = null;
	private ASTStatement statement = null;

	/**
	 * Holds -1 until known. It is set from the colon token in the constructor and later
	 * overwritten by toSource and shiftRestPositions.
	 */
	private int colonIndex = -1;


	/**
	 * Returns this label.
	 */
	public final ASTSimpleName getLabel() {
		assertReadAccess();
		return this.label;
	}


	/**
	 * Returns the statement. The statement can be {@code null} if nothing is present.
	 */
	public final ASTStatement getStatement() {
		assertReadAccess();
		return this.statement;
	}


	@Override
	public final boolean accept(final ASTVisitor visitor) {
		assertReadAccess();
		switch (visitor.visit(this)) {
		case ABORT:
			return true;
		case SKIP:
			return false;
		default:
		}
		// Visits the label and then the statement, returning true on the visitor's ABORT or on a
		// negative acceptErrors result.
		int i = 0;
		if (this.label != null &&
				(((i = this.acceptErrors(visitor, this.label, i)) < 0) || this.label.accept(visitor)))
		{
			return true;
		}
		if (this.statement != null &&
				(((i = this.acceptErrors(visitor, this.statement, i)) < 0) || this.statement.accept(visitor)))
		{
			return true;
		}
		if (this.acceptErrors(visitor, null, i) < 0) {
			return true;
		}
		if (visitor.leave(this) == ASTVisitor.State.ABORT) {
			return true;
		}
		return false;
	}


	@Override
	public ASTLabelled duplicate() {
		return new ASTLabelled(this);
	}


	ASTLabelled(final IQMLParserContext context, final CommonToken colonToken, final boolean complete) {
		super(context, 102);
		// The colon position comes from the token given to the constructor, not from appendChild.
		this.colonIndex = this.getIndexFromToken(colonToken, 27);
		if (!complete) {
			// flag 4: the label slot is already taken, children go to the statement
			this.setFlag(4);
			// An ASTError spanning just the colon token is added as an extra to report the missing
			// label.
			implAddExtra(new ASTError(context, colonToken, colonToken,
					"Syntax error, the label is missing"));
		}
	}


	private ASTLabelled(final ASTLabelled other) {
		super(other);
		this.colonIndex = other.colonIndex;
		if (other.label != null) {
			this.label = other.label.duplicate();
			this.label.setParent(this);
		}
		if (other.statement != null) {
			this.statement = other.statement.duplicate();
			this.statement.setParent(this);
		}
	}


	/*
	 * IASTElement.appendChild
	 */
	@Override
	ASTElement appendChild(final Object visitorContext) {
		// Flag 4 marks the label slot as used. The first child becomes the label, the second the
		// statement, and any third goes to reportExtraChild. For 'outer: x++;', outer fills the
		// label and x++ the statement.
		if (!isFlagSet(4)) {
			this.setFlag(4);
			this.label = ASTSimpleName.processChild(visitorContext, this);
			return this.label;
		}
		if (this.statement == null) {
			this.statement = ASTStatement.processStatementChild(visitorContext, this);
			return this.statement;
		}
		throw reportExtraChild(visitorContext);
	}


	/*
	 * IASTElement.integrityCheck
	 */
	@Override
	protected void integrityCheck(final boolean errorTokens) {
		super.integrityCheck(errorTokens);
		// Label and statement are checked only when errorTokens is set, while the colon is always
		// checked with errorTokens passed through.
		if (errorTokens) {
			check(this.label);
			check(this.statement);
		}
		checkToken(getColonTokenIndex(), ASTLabelled.TOKEN_COLON, errorTokens);
	}


	/*
	 * ASTNode.toSource
	 */
	@Override
	void toSource(final IQMLParserContext context, final SourceBuilder sb) {
		startToSource(context, sb);
		if (this.label != null) {
			this.label.toSource(context, sb);
		}
		sb.appendComments(this, this.colonIndex);
		// After the comments tied to the old colon position are written, the position returned by
		// append becomes the new colon index.
		this.colonIndex = sb.append(ASTLabelled.TOKEN_COLON);
		if (this.statement != null) {
			this.statement.toSource(context, sb);
		}
		stopIndex = sb.getTrimmedIndex();
	}


	/*
	 * IASTStatement.isSemicolonAllowed
	 */
	@Override
	protected boolean isSemicolonAllowed() {
		// With no statement a semicolon is allowed; otherwise the answer is whatever the inner
		// statement allows.
		if (this.statement != null && !this.statement.isSemicolonAllowed()) {
			return false;
		}
		return true;
	}


	/*
	 * ASTElement
	 */
	@Override
	protected boolean matches(final ASTElement other) {
		if (other instanceof ASTLabelled) {
			// Labelled statements match by comparing their labels with ASTUtils.equals; the
			// statements play no part.
			return ASTUtils.equals(this.label, ((ASTLabelled) other).getLabel());
		}
		return false;
	}


	/*
	 * ASTElement
	 */
	@Override
	protected void merge(final ASTElement diskModel) {
		// When diskModel does not match, other is null and both children are merged against null.
		final ASTLabelled other = matches(diskModel) ? (ASTLabelled) diskModel : null;
		this.mergeIdentity(other);

		ASTUtils.mergeElement(this.label, other != null ? other.getLabel() : null);
		ASTUtils.mergeElement(this.statement, other != null ? other.getStatement() : null);
	}


	/*
	 * ASTElement.shiftRestPositions
	 */
	@Override
	protected void shiftRestPositions(final IShiftContext context) {
		// Remaps the stored colon position through the shift context, passing -1 when the position
		// is unknown.
		this.colonIndex = context.resolveStartIndex(getColonTokenIndex(), null);
	}


	/**
	 * Returns the index into the CUnit-stream of the label {@code ':'} token.
	 */
	protected final int getColonTokenIndex() {
		return this.colonIndex < 0 ? -1 : this.colonIndex;
	}


	/*
	 * IASTStatement
	 */
	@Override
	protected final void format(final IFormatterContext context) {
		ASTSimpleName label = getLabel();
		ASTStatement statement = getStatement();
		int c = getColonTokenIndex();

		// The label sits against the colon with no space, and the statement starts on a new line,
		// so 'outer:' ends its own line.
		context.resolve(label);
		context.resolve(label, c, IFormatterContext.Space.NONE);
		context.resolve(c, TOKEN_COLON, statement, IFormatterContext.Space.NEW_LINE);
		context.resolve(statement);
	}
}
