/*
 * Represents a parameter as a tree node with up to two simple-name children, a type followed by a
 * name, which appendChild fills in that order while the parser builds the tree. accept walks type
 * then name, giving acceptErrors a turn before each child and once more at the end. toSource and
 * format both lay the parameter out as type, one space, then name. matches and merge pair
 * parameters by name, so identities carry over from an older tree.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

public final class ASTParameter extends ASTElement
{
	private ASTSimpleName paramType;
	private ASTSimpleName paramName;
	
	public ASTSimpleName getParamType()
	{
		assertReadAccess();
		return paramType;
	}
	
	public ASTSimpleName getParamName()
	{
		assertReadAccess();
		return paramName;
	}
	
	@Override
	public boolean accept(ASTVisitor visitor)
	{
		assertReadAccess();
		// SKIP returns false so the caller goes on to siblings. ABORT returns true, and each
		// caller of accept in this code passes true upward to stop the whole walk.
		switch (visitor.visit(this)) {
		case SKIP:
			return false;
		case ABORT:
			return true;
		}
		// errorIndex is threaded from one acceptErrors call to the next; a negative result means
		// the visitor aborted.
		int errorIndex = 0;
		if (paramType != null) {
			if ((errorIndex = acceptErrors(visitor, paramType, errorIndex)) < 0 || paramType.accept(visitor)) {
				return true;
			}
		}
		if (paramName != null) {
			if ((errorIndex = acceptErrors(visitor, paramName, errorIndex)) < 0 || paramName.accept(visitor)) {
				return true;
			}
		}
		if ((acceptErrors(visitor, null, errorIndex)) < 0) {
			return true;
		}
		if (visitor.leave(this) == ASTVisitor.State.ABORT) {
			return true;
		}
		return false;
	}
	
	@Override
	public ASTParameter duplicate() {
		return new ASTParameter(this);
	}
	
	ASTParameter(IQMLParserContext context) {
		super(context, 175);
	}
	
	private ASTParameter(ASTParameter param) {
		super(param);
		if (param.paramType != null) {
			paramType = param.paramType.duplicate();
			paramType.setParent(this);
		}
		if (param.paramName != null) {
			paramName = param.paramName.duplicate();
			paramName.setParent(this);
		}
	}
	
	@Override
	ASTElement appendChild(Object obj)
	{
		// The first child becomes the type and the second becomes the name. A third child is
		// rejected by throwing the exception that reportExtraChild builds.
		ASTSimpleName child = (ASTSimpleName)ASTExpression.processExpressionChild(obj, this);
		if (paramType == null) {
			paramType = child;
		} else if (paramName == null) {
			paramName = child;
		} else {
			throw reportExtraChild(obj);
		}
		return child;
	}
	
	@Override
	protected void integrityCheck(boolean isStrict)
	{
		super.integrityCheck(isStrict);
		check(paramType);
		// Only a strict check requires a name; toSource also handles a parameter that has a type
		// but no name.
		if (isStrict) {
			check(paramName);
		}
	}
	
	@Override
	void toSource(IQMLParserContext ctx, SourceBuilder sb)
	{
		startToSource(ctx, sb);
		paramType.toSource(ctx, sb);
		// The space is appended even when there is no name; stopIndex is then taken from the
		// builder's trimmed index.
		sb.append(" ");
		if (paramName != null) {
			paramName.toSource(ctx, sb);
		}
		stopIndex = sb.getTrimmedIndex();
	}
	
	@Override
	protected boolean matches(ASTElement element) {
		if (element instanceof ASTParameter) {
			// Only names are compared, so two parameters with the same name but different types
			// count as the same element when merging.
			return ASTUtils.matches(paramName, ((ASTParameter)element).getParamName());
		}
		return false;
	}
	
	@Override
	final protected void merge(ASTElement element)
	{
		ASTParameter old = matches(element)? (ASTParameter)element: null;
		mergeIdentity(old);
		
		ASTUtils.mergeElement(paramType, old != null? old.getParamType(): null);
		ASTUtils.mergeElement(paramName, old != null? old.getParamName(): null);
	}
	
	@Override
	final protected void format(IFormatterContext fc)
	{
		ASTSimpleName paramType = getParamType();
		ASTSimpleName paramName = getParamName();
		
		fc.resolve(paramType);
		fc.resolve(paramType, paramName, IFormatterContext.Space.SINGLE_SPACE);
		fc.resolve(paramName);
	}
}
