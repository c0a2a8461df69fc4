/*
 * Walks a parsed QML/JavaScript syntax tree once and records semantic annotations and inferred
 * types for its names and expressions in a QMLSemantics object. The static analyze entry point
 * builds an analyzer and resolves the imports and then the root object. The recursive resolve
 * dispatches on each node's parser type and returns an expression's inferred type, or null. A
 * QMLScope is shared state: objects, blocks, functions and signal handlers push a scope before
 * their children are resolved and pop it afterwards, so name lookups see the enclosing
 * declarations. Helper methods combine operand types for operators and match QML function
 * declarations to component invokables, while a nested filter accepts or rejects property and
 * signal infos against names already in use.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.core.model.TypeInfoRegistry;
import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTArrayAccess;
import com.brarovia.tad.tools.qml.parser.ast.ASTBinaryExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTBlock;
import com.brarovia.tad.tools.qml.parser.ast.ASTBoolean;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTFieldAccess;
import com.brarovia.tad.tools.qml.parser.ast.ASTFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTMember;
import com.brarovia.tad.tools.qml.parser.ast.ASTMethodInvocation;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTNewExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTNumber;
import com.brarovia.tad.tools.qml.parser.ast.ASTParameter;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLSignal;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTStatementExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTString;
import com.brarovia.tad.tools.qml.parser.ast.ASTUnaryExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTVarDeclaration;
import com.brarovia.tad.tools.qml.parser.ast.ASTVarDeclarationFragment;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;
import com.brarovia.tad.tools.qml.parser.ast.ReadIterable;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;

@SuppressWarnings("restriction")
public final class SemanticAnalyzer {
    /**
     * Predicate with two forms: one over a model info, together with the enclosing property info
     * when there is one, and one over a plain name; PropertyFilter is the implementation in this
     * class.
     */
    public static interface Filter {
        boolean accept(IPropertyInfo gpInfo, IAtomInfo info);
        boolean accept(String name);
    }

    /**
     * Rejects any info whose name is already in existingNames, keeps grouped properties and
     * properties whose writability is not NO, keeps signals, and rejects every other kind of info.
     */
    public static final class PropertyFilter implements Filter{
        /**
         * May be null, in which case no name-based rejection happens; the list is stored by
         * reference as passed in.
         */
        private final List<String> existingNames;

        public PropertyFilter(List<String> existingNames) {
            this.existingNames = existingNames;
        }

        @Override
        public boolean accept(final IPropertyInfo gpInfo, final IAtomInfo info) {

            switch(info.getKind()) {
            case ATTACHED_PROPERTY_INFO:
            case PROPERTY_INFO:
                final IPropertyInfo pInfo = (IPropertyInfo) info;
                // filter out the already existing properties
                if (existingNames != null) {
                    // The name check is skipped entirely when existingNames is null, and the
                    // decision then rests only on the grouping and writability tests below.
                    String fullName = pInfo.getPropertyID();

                    // handle attached properties
                    if (gpInfo != null) {
                        // An attached or nested property is matched by its dotted path: a parent
                        // ID "anchors" with an info ID "left" gives "anchors.left", and that is
                        // the string looked up in existingNames.
                        fullName = gpInfo.getPropertyID()+"."+fullName; //$NON-NLS-1$
                    }

                    if (existingNames.contains(fullName)) {
                    	return false;
                    }
                }
                // Grouped property can have other properties but otherwise show only writable properties
                if (pInfo.isGroupedProperty()) {
                	return true;
                } else {
                	// Any Writable value other than NO passes, so only properties that are
                	// explicitly not writable are rejected here.
                	return !(pInfo.isWritable() == IPropertyInfo.Writable.NO);
                }
            case SIGNAL_INFO:
                final ISignalInfo sInfo = (ISignalInfo) info;

                // filter out the existing signals
                if (existingNames != null && existingNames.contains(sInfo.getQMLName())) {
                	return false;
                }

                return true;
            }

            // Reached for every kind other than the three handled above, for example an invokable,
            // which is therefore always rejected.
            return false;
        }

        @Override
        public boolean accept(String name) {
            // Applies the same rule to a bare name: it is rejected only when a non-null list
            // contains it.
            if (existingNames != null && existingNames.contains(name)) {
                return false;
            }

            return true;
        }
    }

    /**
     * Receives every annotation and type this analyzer produces, and is returned to the caller of
     * analyze.
     */
    private final QMLSemantics semantics;
    /**
     * Taken from the semantics object at construction, so the literal and operator types come from
     * the same repository the results refer to.
     */
    private final TypeInfoRegistry types;

    /**
     * Created by resolveWithTypes; resolve depends on it for name lookups and scope push and pop,
     * so resolveWithTypes must run before any other resolve call.
     */
    private QMLScope scope;

    /**
     * Private, so instances are created only through analyze, and each call gets a fresh semantics
     * object.
     */
    private SemanticAnalyzer(IModelInfo mInfo, IFile file)
    {
        semantics = new QMLSemantics(mInfo, file);
        types = semantics.getTypeRepository();
    }

    /**
     * Marks every name in the iterable with a constant annotation of the given kind; a null
     * iterable is ignored. Used for function parameter lists.
     */
    private void addInfo(Iterable<? extends ASTName> as, SemanticInfo.Kind kind)
    {
        if (as != null) {
            for (ASTName simpleName : as)
            {
                semantics.addInfo(simpleName, new QMLSemantics.Constant(simpleName, kind));
            }
        }
    }

    public QMLSemantics getSemantics() {
		return semantics;
	}

	/**
     * Performs (type) analysis of QML/JS code and stores the gathered infos into
     * associated QMLSemantics object.
     *
     * @param qml to be analyzed
     * @return associated QMLSemantics object
     */
    public static final QMLSemantics analyze(IModelInfo mInfo, ASTQML qml, IFile file)
    {
        // A new analyzer per call, so no scope or semantics is shared between two analyses.
        SemanticAnalyzer analyzer = new SemanticAnalyzer(mInfo, file);

        analyzer.resolveWithTypes(qml);

        return analyzer.semantics;
    }

    /**
     * Imports are resolved before the root object so that every import alias is already registered
     * in the scope when names in the object tree are looked up. Returns the root object's type.
     */
    ITypeInfo resolveWithTypes(ASTQML qml)
    {
        scope = new QMLScope(semantics, qml);

        resolve(qml.getImports());

        return resolve(qml.getRootObject());
    }

    private void resolve(ASTList<? extends ASTElement> elems)
    {
        // A null list is treated as empty.
        if (elems != null) {
	        for (ASTElement elem : elems)
	        {
	            resolve(elem);
	        }
        }
    }

    private void resolve(ReadIterable<? extends ASTElement> elems)
    {
        // Uses indexed access over the size taken once at loop start; unlike the ASTList overload,
        // there is no null check here.
        for (int i = 0, size = elems.size(); i < size; ++i)
        {
            resolve(elems.get(i));
        }
    }

    /**
     * Central dispatch on the parser node type. Expressions return their inferred type (null when
     * unknown) and record it through addType; declarations and statements record annotations and
     * break out to return null. A null element returns null.
     */
    private ITypeInfo resolve(ASTElement elem)
    {
        if (elem != null)
        {
            switch(elem.getType())
            {
            // Expressions
            case QMLParser.QML_BOOLEAN:                           // boolean literal
                // Literals get fixed JavaScript types from the repository, independent of their
                // value.
                return addType((ASTBoolean) elem, types.getJSBoolean());

            case QMLParser.QML_STRING:                           // string literal
                return addType((ASTString) elem, types.getJSString());

            case QMLParser.QML_NUMBER:                           // number literal
                {
                    ASTNumber number = (ASTNumber)elem;
                    return addType(number, types.getJSNumber());
                }

            case QMLParser.ERROR:
                // Error nodes get no type, and their children are not visited.
                return null;

            case QMLParser.RegularExpressionLiteral:                           // regular expression
                return addType((ASTExpression)elem, semantics.getTypeRepository().getJSRegExp());

            case QMLParser.QML_ID:                           // simple name
                {
                    ASTSimpleName sName = (ASTSimpleName) elem;
                    if (sName != null) {
                        // A name that is the key of an object-literal member is annotated as a map
                        // key and is not looked up in the scope, so it yields no type.
                        ASTElement p = sName.getParent();
                        if (p instanceof ASTMember) {
                            if (((ASTMember) p).getMemberID() == sName) {
                                semantics.addInfo(sName, new QMLSemantics.Constant(sName, SemanticInfo.Kind.JS_MAP_KEY));
                                break;
                            }
                        }
                        // Scope lookup of the whole simple name (part 0); on success the found
                        // info is recorded for the name and its value type is returned, and
                        // otherwise the name stays unannotated.
                        SemanticInfo si = scope.resolve(sName, 0);
                        if (si != null) {
                            semantics.addInfo(sName, si);
                            return si.getValueType();
                        }
                    }
                    break;
                }

            case QMLParser.JS_NEW:                           // new
                {
                    ASTNewExpression newExp = (ASTNewExpression) elem;
                    ASTExpression exp = newExp.getExpression();
                    // The constructor expression is resolved first, so its own names receive
                    // annotations even when no type is found for the new expression.
                    resolve(exp);

                    // a constructor given by name yields the JavaScript type of that name
                    ITypeInfo tInfo = null;
                    if (ASTElement.isName(exp)) {
                        // Only a plain name is looked up, in the JavaScript domain by its ID; any
                        // other constructor expression leaves the type null, and addType then
                        // records nothing.
                        tInfo = semantics.getTypeRepository().getType(ITypeInfo.Domain.JAVASCRIPT, ((ASTName) exp).getID());
                    }
                    return addType(newExp, tInfo);
                }

            case QMLParser.BYINDEX:                            // Array Access
                {
                    ASTArrayAccess arrExp = (ASTArrayAccess) elem;
                    ITypeInfo itemType = null;

                    ASTExpression array = arrExp.getArray();
                    if (array != null) {
                        // When the container's type is unknown, nothing is recorded for the access
                        // and null is returned, but the index is still resolved below.
                        ITypeInfo arrType = resolve(array);

                        if (arrType != null) {
                        	itemType = types.getArrayItemType(arrType);
                        	if (itemType != null) {
                        		// A known item type is recorded as an array-type annotation on the
                        		// access node rather than through addType.
                        		semantics.addInfo(arrExp, semantics.getTypeAnnotation(SemanticInfo.Kind.QML_TYPE_ARRAY, itemType));
                        	} else {
                        		// A container that is not an array produces an error type whose
                        		// message carries its display name; that error type is recorded on
                        		// the access node and returned.
                        		itemType = types.getTypeError(arrType.getDisplayName()+" is not an array."); //$NON-NLS-1$
                        		addType(arrExp, itemType);
                        	}
                        }
                    }

                    resolve(arrExp.getIndex());
                    return itemType;
                }

            case QMLParser.CALL:                            // Method invocation
                {
                    ASTMethodInvocation mi = (ASTMethodInvocation) elem;
                    // The call takes the type of the method expression; the arguments are resolved
                    // afterwards only for their own annotations.
                    ITypeInfo tInfo = resolve(mi.getMethod());
                    resolve(mi.getArgs());
                    if (tInfo != null && tInfo.isError()) {
                    	// Error types are dropped, so the call node gets no type and the error
                    	// stays on the inner expression that produced it.
                    	tInfo = null;
                    }
                    return addType(mi, tInfo);
                }

            case QMLParser.BYFIELD:                            // Field access
                {
                    ASTFieldAccess fldAccess = (ASTFieldAccess) elem;

                    ASTExpression obj = fldAccess.getObject();
                    if (obj != null) {
                        ASTName name = fldAccess.getFieldName();
                        // The object is resolved first so that its semantic info exists before the
                        // field name is looked up in that info's resolution context.
                        resolve(obj);

                        if (name != null && obj instanceof ASTExpression) {
                            SemanticInfo si = semantics.getSemanticInfo((ASTExpression) obj);
                            if (si != null) {
                            	ResolutionContext ctx = si.getContext();
                            	if (ctx != null) {
                                    // The field is resolved as part 0 of its own name within the
                                    // object's context; when the object has no info or no context,
                                    // the field name stays unannotated.
                                    si = ctx.resolve(name, 0);
                                    if (si != null) {
                                        semantics.addInfo(name, si);
                                    }
                            	}
                            }
                        }
                    }
                    // The field access itself gets no type and returns null, even when the field
                    // name was resolved.
                    break;
                }

            case QMLParser.QML_QUALIFIED_NAME:                           // qualified name
                {
                    ASTQualifiedName qName = (ASTQualifiedName) elem;
                    int num;

                    if ((num = qName.getPartNum()) > 0) {
                        // The first part comes from the scope, and each later part i is looked up
                        // in the context of the part before it.
                        SemanticInfo si = scope.resolve(qName, 0);
                        if (si != null) {

                            List<SemanticInfo> parts = new ArrayList<SemanticInfo>(2);
                            parts.add(si);

                            ResolutionContext ctx;
                            for (int i=1; i < num; i++) {
                                if ((ctx = si.getContext()) != null) {
                                    if ((si = ctx.resolve(qName, i)) != null) {
                                        parts.add(si);
                                    } else {
                                        // Resolution stops at the first part that cannot be found
                                        // or whose predecessor has no context; for "a.b.c" with b
                                        // unknown, the parts list holds only a.
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }

                            // All parts resolved so far are recorded as one composite annotation
                            // on the qualified name; when even the first part is unknown, nothing
                            // is recorded.
                            QMLSemantics.Annotation an = new QMLSemantics.CompositeAnnotation(qName, parts);
                            semantics.addInfo(qName, an);

                            si = an.getLastPart();
                            if (si != null) {
                                // The expression type is the value type of the annotation's last
                                // part.
                                return si.getValueType();
                            }
                        }
                    }
                    break;
                }

            // Unary expression
            case QMLParser.DEC:
            case QMLParser.INC:
                // Increment and decrement share this handling; a non-number or unknown operand
                // leaves the node untyped and returns null.
                ASTUnaryExpression ue1 = (ASTUnaryExpression) elem;

                ITypeInfo vt1 = resolve(ue1.getOperand());
                if (vt1 != null) {
                	// only typed when the operand evaluates to a number
                	if (vt1.isNumber()) {
                		return addType(ue1, vt1);
                	}
                }
                break;

            case QMLParser.DIV:
            case QMLParser.MOD:
            case QMLParser.MUL:
            case QMLParser.SUB:
                // These token types are shared by binary and unary forms, so the node class
                // decides. A binary node is a number only when both operands are numbers.
                if (elem instanceof ASTBinaryExpression) {
                    ASTBinaryExpression be = (ASTBinaryExpression)elem;
                    return addType(be, resolveArithmeticExpression(resolve(be.getOperand1()), resolve(be.getOperand2())));
                }
                else {
                    // A unary form, such as negation, passes the operand's type through unchanged,
                    // whether or not it is a number.
                    ASTUnaryExpression ue = (ASTUnaryExpression) elem;
                    return addType(ue, resolve(ue.getOperand()));
                }

            case QMLParser.NOT:                           // !expr
                {
                    ASTUnaryExpression ue = (ASTUnaryExpression)elem;
                    // Logical not is typed only for a boolean operand, so !x with x a number gets
                    // no type.
                    ITypeInfo t = resolve(ue.getOperand());
                    if (t != null) {
                    	if (t.isBoolean()) {
                    		return addType(ue, t);
                    	}
                    }
                    break;
                }

            // Binary expression
            case 5:                             // additive expression
                {
                    ASTBinaryExpression be = (ASTBinaryExpression)elem;
                    // For example, "a" + 1 gives a string, 1 + 2 gives a number, and 1 + x with x
                    // unknown gives null.
                    return addType(be, resolveAdditiveExpression(resolve(be.getOperand1()), resolve(be.getOperand2())));
                }

            // Relational Expression
            case QMLParser.GT:
            case QMLParser.GTE:
            case QMLParser.LT:
            case QMLParser.LTE:
                {
                    ASTBinaryExpression be = (ASTBinaryExpression)elem;
                    // For example, 1 < 2 gives a boolean, while "a" < "b" gives null because
                    // strings are not numbers.
                    return addType(be, resolveRelationalExpression(resolve(be.getOperand1()), resolve(be.getOperand2())));
                }


            // Equality expression
            case QMLParser.EQ:
            case QMLParser.NEQ:
                {
                    ASTBinaryExpression be = (ASTBinaryExpression)elem;
                    // Both operands are still resolved so their annotations are recorded, even
                    // though the result does not depend on them.
                    return addType(be, resolveEqualityExpression(resolve(be.getOperand1()), resolve(be.getOperand2())));
                }

                // Array literal
            case QMLParser.JS_ARRAY:                            // js array ([ ])
                {
                    ASTArray array = (ASTArray) elem;
                    ITypeInfo arrayType = null;

                    ASTElement parent = array.getParent();
                    // An array literal used as a QML property value takes the type already
                    // recorded for that property name, which relies on the named-value case
                    // resolving the name before its value.
                    if (parent instanceof ASTQMLNamedValue) {
                    	ASTQMLNamedValue nv = (ASTQMLNamedValue) parent;
                    	ASTName propName;
                    	if ((propName = nv.getName()) != null) {
                            // get type from semantic information
                            arrayType = semantics.getExpressionType(propName);
                        }
                    }
                    if (arrayType == null){
                        // Otherwise the JavaScript array type is chosen by whether the first
                        // element is itself an array: [[1,2]] counts as nested, and [1,2] and an
                        // empty [] do not.
                        ASTExpression firstEl = array.isEmpty() ? null : array.getFirst();

                        arrayType = types.getJSArray(firstEl instanceof ASTArray);
                    }

                    // Elements are resolved after the type is chosen and have no effect on it.
                    for (int i=0, size=array.size(); i < size; ++i) {
                        resolve(array.get(i));
                    }

                    return addType(array, arrayType);
                }

            // Statement
            case QMLParser.STATEMENT_EXPR:                           // expression statement
                {
                    ASTStatementExpression st = (ASTStatementExpression) elem;
                    // The statement takes the type of its expression.
                    return addType(st, resolve(st.getStatement()));
                }

            case QMLParser.JS_VAR:                           // variable declaration
                {
                    ASTVarDeclaration varDecl = (ASTVarDeclaration) elem;
                    ReadIterable<ASTVarDeclarationFragment> vars = varDecl.getVariables();
                    if (vars != null) {
                        // A fragment without a variable name is skipped entirely, and its initial
                        // value is then never resolved.
                        for (ASTVarDeclarationFragment var : vars) {
                            ASTSimpleName name;
                            if ((name = var.getVariableName()) != null) {
                                // the variable takes the type of its initial value when known
                                ITypeInfo tInfo = resolve(var.getInitValue());
                                QMLSemantics.Annotation ann;
                                if (tInfo != null) {
                                    ann = semantics.getTypeAnnotation(SemanticInfo.Kind.JS_VAR_DECL, tInfo);
                                } else {
                                    ann = new QMLSemantics.Constant(name, SemanticInfo.Kind.JS_VAR_DECL);
                                }
                                // The variable joins the scope only after its initializer has been
                                // resolved, so names in the initializer are looked up without this
                                // declaration.
                                semantics.addInfo(name, ann);
                                scope.addVariableDeclaration(var);
                            }
                        }
                    }
                    break;
                }

            case QMLParser.BLOCK:                            // Block
                ASTBlock block = (ASTBlock) elem;
                // Statements in the block are resolved within a new block scope; the block node is
                // handed to pop when it closes.
                scope.push(new BlockScope(semantics));
                resolve(block.getStatements());
                scope.pop(block);
                break;

            case QMLParser.JS_FUNCTION:                            //FunctionDeclaration
                {
                    ASTFunction jsFce = (ASTFunction) elem;

                    // function name
                    ASTSimpleName name;
                    // The function name is annotated as a declaration, and the parameters as
                    // function parameters.
                    if ((name = jsFce.getName()) != null)
                    {
                        // register it under current scope
                        semantics.addInfo(name, new QMLSemantics.Constant(name, SemanticInfo.Kind.FCE_DECL));
                    }

                    // function parameters
                    addInfo(jsFce.getParameterList(), SemanticInfo.Kind.FCE_PARAM);

                    // scope for the expressions and statements
                    scope.push(new FunctionScope(semantics, jsFce.getParameterList()));
                    // The body is resolved inside a function scope built from the parameter list,
                    // so references to the parameters resolve there.
                    resolve(jsFce.getBody());
                    scope.pop(jsFce);
                    break;
                }

            // -------------------------- QML ----------------------------
            case QMLParser.QML_OBJECT:                           // qml object
                {
                    ASTQMLObject qmlObj =(ASTQMLObject)elem;
                    // The object itself becomes the current scope, so the component lookups in the
                    // property, signal and function cases refer to this object.
                    scope.push(qmlObj);

                    // The object's type is the type its object ID name resolves to in that scope;
                    // the members are then resolved, and the object node gets the same type.
                    ITypeInfo type = resolve(qmlObj.getObjectID());
                    resolve(qmlObj.getMembers());

                    // Unlike blocks and functions, this pop takes no node argument.
                    scope.pop();
                    return addType(qmlObj, type);
                }

            case QMLParser.QML_IMPORT:                           // qml import
                {
                    ASTQMLImport importDecl = (ASTQMLImport) elem;

                    ASTElement pathElem;
                    // Only a qualified-name path is annotated; any other path shape gets no
                    // annotation.
                    if ((pathElem = importDecl.getPath()) != null && ASTElement.isName(pathElem)) {
                        if (pathElem.getType() == QMLParser.QML_QUALIFIED_NAME) {
                            ASTQualifiedName qPath = (ASTQualifiedName) pathElem;

                            int size = qPath.getPartNum();
                            if (size > 0) {
                                List<SemanticInfo> resolved = new ArrayList<SemanticInfo>(size);
                                // Import infos are created only for a leading "bb" part and then
                                // for a second "cascades" part; any other first part produces a
                                // composite annotation with no resolved parts.
                                if ("bb".equals(qPath.getPart(0))) { //$NON-NLS-1$
                                    // first part is bb, the compare the second part
                                    resolved.add(new SimpleSemanticInfo(semantics, qPath, SemanticInfo.Kind.IMPORT, null));
                                    if (size > 1 && "cascades".equals(qPath.getPart(1))) { //$NON-NLS-1$
                                        resolved.add(new SimpleSemanticInfo(semantics, qPath, SemanticInfo.Kind.IMPORT, null));
                                    }
                                }

                                // For "bb.cascades" this holds two parts, for "bb" followed by
                                // anything else one part, and otherwise none.
                                QMLSemantics.Annotation annotation =
                                        new QMLSemantics.CompositeAnnotation(qPath, resolved);

                                semantics.addInfo((ASTName) pathElem, annotation);
                            }
                        }
                    }

                    ASTSimpleName asElem;
                    if ((asElem = importDecl.getAs()) != null) {
                        SemanticInfo si = new QMLSemantics.Constant(asElem, SemanticInfo.Kind.IMPORT_AS);
                        semantics.addInfo(asElem, si);

                        // The alias is registered in the scope as well as annotated, so later
                        // names can resolve through it; this happens while the imports are
                        // processed, before the root object.
                        scope.addImportAs(asElem, si);
                    }
                    break;
                }

            case QMLParser.QML_FUNCTION:                           // qml function declaration
                 {
                    ASTQMLFunction qmlFce = (ASTQMLFunction)elem;

                    // function identifier
                    ASTName fceName = qmlFce.getName();
                    if (fceName != null)
                    {
                        // look up the matching invokable of the current component
                        IBaseComponentInfo cInfo = scope.getComponentInfo();
                        IInvokableInfo fInfo = null;
                        if (cInfo != null) {
                            fInfo = findBestInvokableInfo(cInfo.getInvokableInfoList(), qmlFce);
                        }
                        semantics.addInfo(fceName, new QMLSemantics.Constant(fceName, SemanticInfo.Kind.QML_FCE_DECL, fInfo));
                    }

                    // function parameters
                    addInfo(qmlFce.getParameterList(), SemanticInfo.Kind.QML_FCE_PARAM);

                    // scope for the expressions and statements
                    scope.push(new FunctionScope(semantics, qmlFce.getParameterList()));
                    // As with JavaScript functions, the body sees the parameters through a
                    // function scope, which is popped with the function node.
                    resolve(qmlFce.getBody());
                    scope.pop(qmlFce);

                    break;
                }

            case QMLParser.QML_DEFAULT_PROPERTY:                           // qml (default) property
            case QMLParser.QML_PROPERTY:
            {
                ASTQMLProperty qmlProp = (ASTQMLProperty) elem;
                ASTSimpleName name;
                // both kinds are processed the same way

                // resolve name
                if ((name = qmlProp.getPropertyName()) != null)
                {
                    IPropertyInfo pInfo = null;
                
                    // The property name is looked up on the current object's component info by its
                    // ID; when found, the annotation links the name to that property info, and
                    // otherwise a constant with a null info is used.
                    IBaseComponentInfo cInfo = scope.getComponentInfo();
                    if (cInfo != null) {
                        pInfo = cInfo.getPropertyInfoOrNullFor(name.getID());
                    }

                    // resolve the name
                    QMLSemantics.Annotation ann;
                    if (pInfo != null) {
                        ann = new QMLPropertyInitSemanticInfo(semantics, name, pInfo, SemanticInfo.Kind.QML_PROP_DECL);
                    } else {
                        ann = new QMLSemantics.Constant(name, SemanticInfo.Kind.QML_PROP_DECL, null);
                    }
                    semantics.addInfo(name, ann);
                }

                // property type
                if ((name = qmlProp.getPropertyType()) != null) {
                    // The declared type name is resolved in the semantics' types context instead
                    // of the scope stack, so local names cannot shadow it.
                    semantics.addInfo(name, semantics.getTypesContext().resolve(name, 0));
                    }

                // The value is resolved last, after the name's annotation exists, which the
                // array-literal case relies on.
                resolve(qmlProp.getPropertyValue());

                    break;
            }

            case QMLParser.QML_SIGNAL:                           // qml signal
                {
                    ASTQMLSignal qmlSignal = (ASTQMLSignal) elem;

                    ASTSimpleName name;
                    if ((name = qmlSignal.getName()) != null) {
                    
                    // The signal name is linked to the component's signal info of the same ID, or
                    // to null when there is none.
                    ISignalInfo sInfo = null;
                    IBaseComponentInfo cInfo = scope.getComponentInfo();
                    if (cInfo != null) {
                        sInfo = cInfo.getSignalInfoOrNullFor(name.getID());
                        }
                        semantics.addInfo(name, new QMLSemantics.Constant(name, SemanticInfo.Kind.QML_SIGNAL_DECL, sInfo));
                    }

                    // Parameters are processed even when the signal has no name: types are
                    // resolved in the types context and names are annotated as signal parameters.
                    ASTList<ASTParameter> params = qmlSignal.getParameters();
                    if (params != null) {
                        for (ASTParameter param : params)
                    {
                        if ((name = param.getParamType()) != null)
                        {
                            // resolve the name
                            semantics.addInfo(name, semantics.getTypesContext().resolve(name, 0));
                        }

                        if ((name = param.getParamName()) != null)
                        {
                            semantics.addInfo(name, new QMLSemantics.Constant(name, SemanticInfo.Kind.QML_SIGNAL_PARAM));
                        }
                    }
                    }
            break;
        }

            case QMLParser.QML_DEFAULT_VALUE:                           // qml named value
            case QMLParser.QML_NAMED_VALUE:
            {
                ASTQMLNamedValue nv = (ASTQMLNamedValue) elem;
                ResolutionContext signalContext = null;

                ASTName name = nv.getName();
                if (name != null)
                {

                    // The name is resolved before the value so its semantic info can be read just
                    // below and by an array literal in the value.
                    resolve(name); // resolve name names

                    SemanticInfo si;

                    if ((si = semantics.getSemanticInfo(name)) != null) {
                        if (si.getKind() == SemanticInfo.Kind.SIGNAL_HANDLER) {
                            // When the name is a signal handler with a context, that context is
                            // pushed so the handler body can resolve the signal's names.
                            signalContext = si.getContext();
                            if (signalContext != null) {
                                scope.push(signalContext);
                            }
                        }
                    }

                }

                // The value is resolved inside the handler context when one was pushed, and in the
                // surrounding scope otherwise.
                resolve(nv.getValue());

                if (signalContext != null) {
                      // Removes exactly the context pushed above, and runs only when one was
                      // pushed.
                      scope.popSafe(signalContext);
                }

                break;
            }

            default:
            {
                // resolve the direct children only, each child handles its own subtree
                elem.accept(new ASTVisitor.Adapter() {
                    @Override
                    public ASTVisitor.State visit(ASTElement child) {
                        // The visit reaches the node itself first; continuing there is what lets
                        // the visitor reach its children.
                        if (child == elem) {
                            return ASTVisitor.State.CONTINUE;
                        }

                        SemanticAnalyzer.this.resolve(child);
                        // After each child is resolved recursively, SKIP stops the visitor from
                        // also descending into that child's subtree, so every node is processed
                        // once.
                        return ASTVisitor.State.SKIP;
                    }});

                break;
            }
            } // end of switch

        }

        // Reached by null elements, declarations, statements and expressions whose type could not
        // be inferred.
        return null;
    }

    /**
     * Records the type only when both the node and the type are non-null, and returns the type
     * unchanged so callers can return the result directly.
     */
    private ITypeInfo addType(ASTExpression expr, ITypeInfo type) {
        if (expr != null && type != null) {
            semantics.addTypeInfo(expr, type);
        }
        return type;
    }

    private ITypeInfo resolveAdditiveExpression(ITypeInfo t1, ITypeInfo t2) {
        if (t1 != null) {
            // A string on either side wins before the numeric rule is tried, matching JavaScript's
            // concatenation.
            if (t1.isString()) {
                return types.getJSString();
            }
        }

        if (t2 != null) {
            if (t2.isString()) {
                return types.getJSString();
            }
        }

        return resolveArithmeticExpression(t1, t2);
    }

    private ITypeInfo resolveArithmeticExpression(ITypeInfo t1, ITypeInfo t2) {
        // Number only when both types are known numbers; a null or mixed pair gives null.
        if (t1 != null && t2 != null) {
            if (t1.isNumber() && t2.isNumber()) {
                return types.getJSNumber();
            }
        }

        return null;
    }

    private ITypeInfo resolveEqualityExpression(ITypeInfo t1, ITypeInfo t2) {
        // an equality comparison always yields a boolean
        return types.getJSBoolean();
    }

    private ITypeInfo resolveRelationalExpression(ITypeInfo t1, ITypeInfo t2) {
        // Boolean only when both operands are known numbers; anything else gives null.
        if (t1 != null && t1.isNumber()) {
            if (t2 != null && t2.isNumber()) {
                return types.getJSBoolean();
            }
        }

        return null;
    }

    private IInvokableInfo findBestInvokableInfo(List<IInvokableInfo> invokables, ASTQMLFunction fce) {
        // we are trying to find the first viable function
        // simple algorithm.. id must be the same and the parameter count
        // should be the same
        if (fce != null) {
            // Returns null when the declaration, its name, the name's ID or its parameter list is
            // null. Otherwise the first invokable in list order with an equal ID and the same
            // parameter count wins, so function f(a, b) matches a two-parameter f and not a
            // one-parameter f.
            ASTSimpleName fceName = fce.getName();
            ASTList<ASTSimpleName> fceParams = fce.getParameterList();
            String name;

            if ( fceName != null && (name = fceName.getID()) != null && fceParams != null) {
                for (IInvokableInfo iInfo : invokables) {
                   if (name.equals(iInfo.getID()) && iInfo.getQMLFunctionParameterList().size() == fceParams.size()) {
                       return iInfo;
                   }
                }
            }
        }

        return null;
    }
}
