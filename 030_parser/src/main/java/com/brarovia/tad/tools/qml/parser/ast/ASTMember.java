/*
 * Models a QML member of the form key: value, holding an identifier expression, a colon and a
 * value expression. The parser fills it through appendChild: the first child becomes the id and
 * the second the value. The colon's offset is kept in colonIndex and changes in three places: the
 * constructor reads it from the parser token, toSource rewrites it when text is regenerated, and
 * shiftRestPositions remaps it after document edits. format uses that offset to set the spacing
 * around the colon, and matches/merge pair members by identifier alone.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IFormatterContext.Space;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.Token;

/**
 * Expression followed by colon and value expression.
 * <p>
 * QML examples:
 * 
 * <pre>
 * enabled: false
 * ints: [1,2,3,4,5,6,7,8]
 * strings: ["a","b","c","d","e"]
 * key: "333"
 * key1: "444"
 * </pre>
 * 
 * 
 */
public final class ASTMember extends ASTElement
{
	/**
	 * Filled by appendChild in parse order. accept, duplicate and merge handle either one still
	 * being null.
	 */
	private ASTExpression id, value;
	
	public static final String TOKEN_COLON = ":";

	/**
	 * Character offset of the colon in the document text; a negative value means no position is
	 * known.
	 */
	private int colonIndex = -1; 
	
	/**
	 * Returns ID part of this construct.
	 * @return constant identifier of this property
	 */
	public ASTExpression getMemberID()
	{
		assertReadAccess();
		return id;
	}

	/**
	 * Obtains value assigned to the property as an expression.
	 * @return property value
	 */
	public ASTExpression getValue()
	{
		assertReadAccess();
		return value;
	}

	@Override
	public boolean accept(ASTVisitor visitor)
	{
		assertReadAccess();
		switch (visitor.visit(this))
		{
		case SKIP:
			return false;
		case ABORT:
			return true;
		default:
			int errorIndex = 0;
			// errorIndex is passed along so error nodes lying before the id, before the value and
			// after both are visited in text order. A negative result or a true from a child's
			// accept ends the walk with true.
			if (id != null && ((errorIndex = acceptErrors(visitor, id, errorIndex)) < 0 || id.accept(visitor)))
			{
				return true;
			}
			if (value != null && ((errorIndex = acceptErrors(visitor, value, errorIndex)) < 0 || value.accept(visitor)))
			{
				return true;
			}
			if (acceptErrors(visitor, null, errorIndex) < 0)
			{
				return true;
			}
			if (visitor.leave(this) == ASTVisitor.State.ABORT)
			{
				return true;
			}
			return false;
		}
	}

	@Override
	public ASTMember duplicate()
	{
		return new ASTMember(this);
	}

	// =================================================================================================================
	// Internal constructor

	/**
	 * Creates member.
	 * 
	 * @param context ANTLR context
	 * @param token token holding the colon position
	 */
	/* package */ASTMember(IQMLParserContext context, Token token)
	{
		super(context, 106);
		this.colonIndex = getIndexFromToken(token, QMLParser.COLON);
	}
	
	private ASTMember(ASTMember member)
	{
		super(member);
		colonIndex = member.colonIndex;
		// Deep copy: each child is duplicated and reparented to the new member, so the source
		// member's children keep their own parent.
		if (member.id != null)
		{
			id = member.id.duplicate();
			id.setParent(this);
		}
		if (member.value != null)
		{
			value = member.value.duplicate();
			value.setParent(this);
		}
	}

	// =================================================================================================================

	@Override
	/*package*/ ASTElement appendChild(Object obj)
	{
		// A third child is reported as extra instead of replacing id or value.
		if (id == null)
		{
			return id = ASTExpression.processExpressionChild(obj, this);
		}
		else if (value == null)
		{
			return value = ASTExpression.processExpressionChild(obj, this);
		}
		else
		{
			throw reportExtraChild(obj);
		}
	}
	
	@Override
	protected void integrityCheck(boolean isStrict)
	{
		super.integrityCheck(isStrict);
		// Children are checked only in strict mode, but the colon token is always checked, with
		// the strictness flag passed on.
		if (isStrict)
		{
			check(id);
			check(value);
		}
		checkToken(getColonTokenIndex(), TOKEN_COLON, isStrict);
	}

	
	/*package*/ void toSource(IQMLParserContext ctx, SourceBuilder sb)
	{
		startToSource(ctx, sb);
		id.toSource(ctx, sb);
		// Comments recorded before the colon are written ahead of it. colonIndex then takes the
		// colon's new offset so later formatting finds it in the rebuilt text.
		sb.appendComments(this, colonIndex);
		colonIndex = sb.append(TOKEN_COLON);
		// Space between the colon and the value
		sb.append(" ");
		this.value.toSource(ctx, sb);
		stopIndex = sb.getTrimmedIndex();
	}
	
	@Override
	protected final boolean matches(ASTElement element)
	{
		if (element instanceof ASTMember)
		{
			ASTMember old = (ASTMember) element;
			// Values are not compared, so "key: 1" matches "key: 2". merge then pairs the id and
			// the value with the old member's, or with null when there is no match.
			return ASTUtils.matches(getMemberID(), old.getMemberID());
		}
		return false;
	}
	
	@Override
	protected final void merge(ASTElement element)
	{
		ASTMember old = matches(element) ? (ASTMember) element : null;
		mergeIdentity(old);
		ASTUtils.mergeElement(getMemberID(), old != null ? old.getMemberID() : null);
		ASTUtils.mergeElement(value, old != null ? old.getValue() : null);
	}

	// =================================================================================================================
	// Formatting
	
	@Override
	protected void format(IFormatterContext fc)
	{
		ASTExpression memberID = getMemberID();
		ASTExpression value = getValue();
		// Consider the COLON offset
		int colonIndex = getColonTokenIndex();

		// Spacing example: "enabled  :false" becomes "enabled: false", with no gap before the
		// colon and one space after it.
		fc.resolve(memberID);
		// Remove everything between the member and the colon.
		fc.resolve(memberID, colonIndex, Space.NONE);
		// Consider the spaces around colon
		fc.resolve(colonIndex, TOKEN_COLON, value, Space.SINGLE_SPACE);
		fc.resolve(value);
	}

	@Override
	protected void shiftRestPositions(IShiftContext sc)
	{
		// Keeps the colon offset aligned with the text after an edit moves it.
		colonIndex = sc.resolveStartIndex(getColonTokenIndex(), null);
	}

	protected final int getColonTokenIndex()
	{
		return (colonIndex < 0) ? -1 : colonIndex;
	}
}
