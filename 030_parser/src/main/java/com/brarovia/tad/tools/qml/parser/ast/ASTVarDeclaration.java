/*
 * Models a `var` statement that holds a comma-separated list of declaration fragments. The parser
 * adds fragments one at a time through appendChild into a comma-separated ReadIterable, which
 * keeps them in source order. Every traversal uses that order: accept visits each fragment with
 * its error nodes, toSource writes `var ` followed by the fragments joined by commas, and format
 * sets the spacing after the keyword and around each comma. The start position comes from the
 * keyword token, and the stop position comes from the last fragment unless toSource has already
 * recorded it.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IFormatterContext.Space;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor.State;

import java.util.List;

import org.antlr.runtime.CommonToken;

/**
 * A JavaScript statement declaring variables
 */
public final class ASTVarDeclaration extends ASTStatement {
	public static final String TOKEN_VAR = "var"; //$NON-NLS-1$
	
	/** ',' */
	private static final String TOKEN_COMMA = ","; //$NON-NLS-1$
	private static final char CHAR_COMMA = ',';
	/** The variable declarations */
	private final ReadIterable<ASTVarDeclarationFragment> vars;
	
	/**
	 * Returns the list of variables that are separated with ','.
	 * 
	 * @return the list of variables.
	 */
	public ReadIterable<ASTVarDeclarationFragment> getVariables() {
		assertReadAccess();
		return vars;
	}
	
	@Override
	public boolean accept(final ASTVisitor visitor) {
		assertReadAccess();

		switch (visitor.visit(this)) {
		case SKIP:
			return false;
		case ABORT:
			return true;
		default:
			/* no-op */
		}
		
		// index carries the error-position cursor from one acceptErrors call to the next, so
		// errors are reported between the right fragments; a negative result aborts the traversal.
		int index = 0;
		for (final ASTVarDeclarationFragment v: vars) {
			if (((index = acceptErrors(visitor, v, index)) < 0) || (v.accept(visitor))) {
				return true;
			}
		}
		
		// look for errors after the last child
		if (acceptErrors(visitor, null, index) < 0) {
			return true;
		}
		
		return (visitor.leave(this) == State.ABORT);
	}
	
	@Override
	public int getStopCharIndex() {
		if (stopIndex == -1) {
			// The statement ends where its last fragment ends; the value is cached in stopIndex,
			// so it is computed only while stopIndex is still -1.
			final ASTVarDeclarationFragment lastVar = vars.get(vars.size() - 1);
			stopIndex = lastVar.getStopCharIndex();
		}
		return stopIndex;
	}
	
	@Override
	public ASTVarDeclaration duplicate() {
		return new ASTVarDeclaration(this);
	}
	
	ASTVarDeclaration(final IQMLParserContext context, final CommonToken token) {
		super(context, 111);
		
		vars = new ReadIterable<ASTVarDeclarationFragment>(CHAR_COMMA, context, 1);
		
		/* If we have the token to infer startIndex */
		if ((token != null) && (startIndex == -1)) {
			startIndex = token.getStartIndex();
		}
	}

	private ASTVarDeclaration(final ASTVarDeclaration varDecl) {
		super(varDecl);
		
		// The copy gets its own duplicated fragment list, owned by the new statement rather than
		// shared with the original.
		vars = varDecl.vars.duplicate(this);
	}

	@Override
	ASTElement appendChild(final Object obj) {
		final ASTVarDeclarationFragment child;
		// The cast means any child that is not an ASTVarDeclarationFragment fails here with a
		// ClassCastException.
		vars.implAdd(child = (ASTVarDeclarationFragment)processChild(obj, this));
		return (child);
	}
	
	@Override
	boolean appendDumpTokens(final ASTVisitor visitor, final List<String> tokens) {
		tokens.add(TOKEN_VAR);
		return false;
	}

	@Override
	protected void integrityCheck(final boolean isStrict) {
		super.integrityCheck(isStrict);

		check(vars);
		checkToken(getVarTokenIndex(), TOKEN_VAR, isStrict);
	}

	@Override
	void toSource(final IQMLParserContext ctx, final SourceBuilder sb) {
		startToSource(ctx, sb);
		sb.append(TOKEN_VAR);
		sb.append(" "); //$NON-NLS-1$
		
		// The separator starts empty so the first fragment gets no leading comma, and comments
		// marked BEFORE_SEPARATOR are written just ahead of each comma.
		String sep = ""; //$NON-NLS-1$
		for (final ASTVarDeclarationFragment frag : vars) {
			sb.appendComments(frag, ASTComment.Position.BEFORE_SEPARATOR);
			sb.append(sep);
			frag.toSource(ctx, sb);
			sep = TOKEN_COMMA;
		}
		
		sb.appendRemainingComments(this);
		// The end position is recorded from the regenerated output, so it matches the new source
		// rather than the parsed one.
		stopIndex = sb.getTrimmedIndex();
	}

	@Override
	protected final char getSeparator() {
		return CHAR_COMMA;
	}

	@Override
	protected boolean isSemicolonAllowed() {
		return true;
	}

	@Override
	protected final boolean matches(final ASTElement element) {
		return element instanceof ASTVarDeclaration;
	}

	@Override
	protected final void merge(final ASTElement element) {
		// When the element is not a var statement, old is null, so merging proceeds against
		// nothing.
		final ASTVarDeclaration old = matches(element) ? (ASTVarDeclaration)element : null;
		mergeIdentity(old);
		ReadIterable.merge(vars, (old != null) ? old.getVariables() : null);
	}
	
	protected final int getVarTokenIndex() {
		return getSafeIndex(getStartCharIndex(), TOKEN_VAR);
	}
	
	@Override
	protected final void format(final IFormatterContext fc) {
		int index;
		final int varIndex = getVarTokenIndex();
		final ReadIterable<ASTVarDeclarationFragment> variables = getVariables();
		// The first fragment gets a single space after `var`; each later one is searched for a
		// comma between the previous fragment's end and its own start.
		for (int i = 0; i < variables.size(); ++i) {
			final ASTVarDeclarationFragment fragment = variables.get(i);
			if (i == 0) {
				index = varIndex;
				fc.resolve(index, TOKEN_VAR, fragment, Space.SINGLE_SPACE);
			} else {
				final ASTVarDeclarationFragment previous = variables.get(i - 1);
				index = previous.getStopCharIndex();
				formatComma(fc, index, fragment.getStartCharIndex(), Space.SINGLE_SPACE);
			}
			fc.resolve(fragment);
		}
		// A trailing comma between the last fragment and the statement end is also handled, with
		// no space kept after it.
		formatComma(fc, variables.isEmpty() ? varIndex : variables.getLast().getStopCharIndex(), getStopCharIndex(), Space.NONE);
	}
	
	private void formatComma(final IFormatterContext fc, final int start, final int stop, final Space ending) {
		// When no comma lies in the range, getTokenStartIndex gives -1 and the whole gap takes the
		// ending spacing instead.
		final int index = getTokenStartIndex(TOKEN_COMMA, start, stop);
		if (index != -1) {
			fc.resolve(start, index, Space.NONE);
			fc.resolve(index + 1, stop, ending);
		} else {
			fc.resolve(start, stop, ending);
		}
	}
}
