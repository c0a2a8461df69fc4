/*
 * Flags Qt SIGNAL(...) and SLOT(...) arguments of connect or disconnect calls when no function
 * with a matching name and parameters can be found. It is a CDT Codan checker that runs while
 * typing and on demand. processAst walks each translation unit with CheckCodeVisitor, which reads
 * the macro text from names bound to functions, splits it into function name and parameter text,
 * and calls validate once the enclosing connect/disconnect call is found. validate takes the
 * argument before the macro as the owning object and looks up its class, or falls back to the
 * scope of the enclosing function body. It then compares the parameters parsed by resolveParmeters
 * with each candidate's declared parameters through resolveParameter and isParameterSame. Problems
 * are raised with reportProblem under ERR_ID, using texts from Messages.
 */
package com.brarovia.tad.tools.qml.core.internal.cdt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.codan.core.cxx.model.AbstractIndexAstChecker;
import org.eclipse.cdt.codan.core.model.CheckerLaunchMode;
import org.eclipse.cdt.codan.core.model.ICheckerWithPreferences;
import org.eclipse.cdt.codan.core.model.IProblemWorkingCopy;
import org.eclipse.cdt.core.dom.ast.ASTTypeUtil;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFieldReference;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;
import org.eclipse.cdt.core.dom.ast.IBasicType;
import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.dom.ast.IPointerType;
import org.eclipse.cdt.core.dom.ast.IQualifierType;
import org.eclipse.cdt.core.dom.ast.IScope;
import org.eclipse.cdt.core.dom.ast.IType;
import org.eclipse.cdt.core.dom.ast.IVariable;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPClassType;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPFunction;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPMethod;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPParameter;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPReferenceType;
import org.eclipse.core.runtime.Assert;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings("restriction")
public class QTSyntaxChecker extends AbstractIndexAstChecker implements ICheckerWithPreferences {
    /**
     * Describes a parameter on either side of a match: its type plus const and pointer/reference
     * flags. resolveParameter builds it for declared parameters, and resolveParmeters builds it
     * for the text written inside SIGNAL/SLOT.
     */
    public static class ResolvedParameter {
        /**
         * For declared parameters this is an IType. For written text it is the binding found in
         * scope or, when none is found, the type words as a String.
         */
        private Object type;

        public enum PROPERTY {
            POINTER, REFERENCE, NONE
        };

        /**
         * Records whether the type was written or declared as a pointer or a reference; NONE means
         * a plain value.
         */
        private PROPERTY otherProperty = PROPERTY.NONE;
        private boolean isConst = false;

        public void setType(Object type) {
            this.type = type;
        }

        public Object getType() {
            return type;
        }

        public void setConst(boolean isConst) {
            this.isConst = isConst;
        }

        public boolean isConst() {
            return isConst;
        }

        public void setOtherProperty(PROPERTY property) {
            otherProperty = property;
        }

        public PROPERTY getOtherProperty() {
            return otherProperty;
        }
    };

    /**
     * Problem id under which every report of this checker is raised.
     */
    private static final String ERR_ID = "com.brarovia.tad.tools.qml.core.qtsyntaxproblem"; //$NON-NLS-1$

    /**
     * Group 2 is the text inside SIGNAL( ... ) or SLOT( ... ). The lazy group together with the
     * end anchor stretches to the last closing parenthesis, so "SIGNAL(done(int))" yields
     * "done(int)".
     */
    private static final String SIGNAL_SLOT_PATTERN = "(SIGNAL|SLOT)\\((.*?)\\)$"; //$NON-NLS-1$
    private static final String FUNCTION_PATTERN = "^([A-Za-z0-9_]+) *\\(([^\\)]*)\\)$"; //$NON-NLS-1$
    private static final String CONNECT_STATIC_PATTERN = ".*::(connect|disconnect)"; //$NON-NLS-1$
    /**
     * Formats the signature shown in SignalSlot_Not_Defined_Msg as owner name, function name and
     * parameter text, for example "Button.clicked(bool)".
     */
    private static final String SUB_ERROR_MESSAGE = "{0}.{1}({2})"; //$NON-NLS-1$
    private static final String THIS_KEY_WORD = "this"; //$NON-NLS-1$
    /**
     * The escaped forms of the markers are used with String.split, which takes a regular
     * expression.
     */
    private static final String POINTER_PATTERN = "\\*";
    private static final String POINTER_MARKER = "*";
    private static final String REFERENCE_PATTERN = "\\&";
    private static final String REFERENCE_MARKER = "&";
    private static final String SPACE_MARKER = " ";
    private static final String CONST_KEYWORD = "const";

    /**
     * Lets Codan run this checker on the working copy open in the editor.
     */
    @Override
    public boolean runInEditor() {
        return true;
    }

    @Override
    public void initPreferences(IProblemWorkingCopy problem) {
        super.initPreferences(problem);
        // Enables the checker both while the user types and on explicit request.
        getLaunchModePreference(problem).enableInLaunchModes(CheckerLaunchMode.RUN_AS_YOU_TYPE,
                CheckerLaunchMode.RUN_ON_DEMAND);
    }

    @Override
    public void processAst(IASTTranslationUnit ast) {
        // Each translation unit is walked by a fresh visitor; the checker itself keeps no state
        // between runs.
        ast.accept(new CheckCodeVisitor());
    }

    class CheckCodeVisitor extends ASTVisitor {
        public CheckCodeVisitor() {
            // Names are where the SIGNAL/SLOT text is found; expression visiting is switched on,
            // but only visit(IASTName) is overridden here.
            shouldVisitNames = true;
            shouldVisitExpressions = true;
        }

        @Override
        public int visit(IASTName name) {
            // Only names bound to a function are checked, and their raw source text is then
            // matched against SIGNAL_SLOT_PATTERN.
            IBinding binding = name.resolveBinding();
            if (binding instanceof ICPPFunction) {
                String functionString = matchSlotSignalFunctionName(name, SIGNAL_SLOT_PATTERN);

                // null means the name's text has no SIGNAL/SLOT form, so there is nothing to
                // check.
                if (functionString == null) {
                    return ASTVisitor.PROCESS_CONTINUE;
                }

                // An empty result comes from SIGNAL() or SLOT() with nothing inside the
                // parentheses.
                if (functionString.isEmpty()) {
                    reportProblem(ERR_ID, name, Messages.Missing_Parameter_Msg);
                } else {
                    String[] functionSignatures = getFunctionSignatures(functionString);
                    if (functionSignatures.length > 0) {
                        // A SIGNAL/SLOT outside any connect or disconnect call is not checked.
                        ICPPASTFunctionCallExpression functionExpression = getConnectFunctionExpression(name);
                        if (functionExpression == null) {
                            return ASTVisitor.PROCESS_CONTINUE;
                        }

                        validate(name, functionSignatures);
                    } else {
                        // This branch is reached by text without parentheses, such as "done", or
                        // with a name that is not a plain identifier, since both fail
                        // FUNCTION_PATTERN.
                        reportProblem(ERR_ID, name, NLS.bind(Messages.Function_Not_Resolved_Msg, functionString));
                    }
                }
            }
            return ASTVisitor.PROCESS_CONTINUE;
        }
    }

    /**
     * Returns true as soon as one binding is a method whose parameters match. Non-method bindings,
     * such as a variable of the same name, are skipped, and an empty array gives false.
     */
    private boolean isFunctionDefined(ResolvedParameter[] parameters, IBinding[] bindings) {
        for (int i = 0; i < bindings.length; i++) {
            if (bindings[i] instanceof ICPPMethod) {
                ICPPMethod method = (ICPPMethod) bindings[i];
                if (isParameterSame(parameters, method)) {
                    return true;
                }
            }

        }
        return false;
    }

    private boolean isParameterSame(ResolvedParameter[] parameters, ICPPMethod method) {
        ICPPParameter[] cppParameters = method.getParameters();
        if (parameters.length == 0 && cppParameters.length == 0) {
            return true;
        }

        if (parameters.length != cppParameters.length) {
            return false;
        }

        int parameterIndex = 0;
        for (parameterIndex = 0; parameterIndex < cppParameters.length; parameterIndex++) {
            // A written parameter left null was already reported by resolveParmeters, so here it
            // counts as matching and the method is not rejected for it a second time.
            if (parameters[parameterIndex] == null) {// skip it because it has something wrong for the parameter
                continue;
            }
            // Reduces the declared type to its innermost type plus flags; for example "const
            // QString&" becomes QString with REFERENCE and const.
            ResolvedParameter resolvedParameter = resolveParameter(cppParameters[parameterIndex].getType());
            // A builtin declared type such as int is compared by its printed name. The written
            // side can therefore only match when it is held as a String like "int", because a
            // binding never equals a String.
            if (resolvedParameter.getType() instanceof IBasicType) {
                if (!ASTTypeUtil.getType((IType) resolvedParameter.getType()).equals(
                        parameters[parameterIndex].getType())) {
                    break;
                }
            } else if (parameters[parameterIndex].getType() instanceof String) {
                // The written type was not found in scope, so the declared type's printed name is
                // compared with the words as written, e.g. "unsigned int".
                if (!ASTTypeUtil.getType((IType) resolvedParameter.getType()).equals(
                        parameters[parameterIndex].getType())) {
                    break;
                }
            } else {
                // Both sides are resolved, so the written binding must equal the declared
                // innermost type.
                if (!resolvedParameter.getType().equals(parameters[parameterIndex].getType())) {
                    break;
                }
            }

            // A declared const reference accepts a written "const T&" or any written plain value,
            // and rejects pointers and non-const references. A declared non-const reference
            // accepts only a written non-const reference.
            if (resolvedParameter.getOtherProperty() == ResolvedParameter.PROPERTY.REFERENCE) {
                if (resolvedParameter.isConst()) {
                    if (!parameters[parameterIndex].isConst()
                            || parameters[parameterIndex].getOtherProperty() != resolvedParameter.getOtherProperty()) {
                        if (parameters[parameterIndex].getOtherProperty() != ResolvedParameter.PROPERTY.NONE) {
                            break;
                        }
                    }
                } else {
                    if (parameters[parameterIndex].isConst()
                            || parameters[parameterIndex].getOtherProperty() != resolvedParameter.getOtherProperty()) {
                        break;
                    }
                }

            } else if (resolvedParameter.getOtherProperty() == ResolvedParameter.PROPERTY.POINTER) {
                // For a declared pointer, both the const flag and the POINTER marker must agree
                // with the written text.
                if (resolvedParameter.isConst() != parameters[parameterIndex].isConst()
                        || resolvedParameter.getOtherProperty() != parameters[parameterIndex].getOtherProperty()) {
                    break;
                }
            } else {
                // A declared plain value accepts a written plain value, const or not, or a const
                // reference; it rejects pointers and non-const references.
                if (!parameters[parameterIndex].isConst()
                        || parameters[parameterIndex].getOtherProperty() != ResolvedParameter.PROPERTY.REFERENCE) {
                    if (parameters[parameterIndex].getOtherProperty() != ResolvedParameter.PROPERTY.NONE) {
                        break;
                    }
                }
            }
        }

        // A break above leaves the index short of the end and so means a mismatch; finishing the
        // loop means every parameter matched.
        if (parameterIndex < cppParameters.length) {
            return false;
        }

        return true;
    }

    /*
     * Strips references, qualifiers and pointers, recording them as properties,
     * and keeps the innermost type
     */
    private ResolvedParameter resolveParameter(IType type) {
        ResolvedParameter resolvedParameter = new ResolvedParameter();
        IType rootType = type;
        // Each wrapper overwrites the property, so the innermost pointer or reference wins (int*&
        // gives POINTER). A qualifier at any level sets const, so both "const char*" and "char*
        // const" come out const.
        while (true) {
            if (rootType instanceof ICPPReferenceType) {
                resolvedParameter.setOtherProperty(ResolvedParameter.PROPERTY.REFERENCE);
                rootType = ((ICPPReferenceType) rootType).getType();
            } else if (rootType instanceof IQualifierType) {
                resolvedParameter.setConst(true);
                rootType = ((IQualifierType) rootType).getType();
            } else if (rootType instanceof IPointerType) {
                resolvedParameter.setOtherProperty(ResolvedParameter.PROPERTY.POINTER);
                rootType = ((IPointerType) rootType).getType();
            } else {
                resolvedParameter.setType(rootType);
                break;
            }
        }

        return resolvedParameter;

    }

    private String matchSlotSignalFunctionName(IASTName functionName, String pattern) {
        // The pattern is compiled on every call, and find searches anywhere in the raw text. Group
        // 2 is trimmed, so "SLOT( onDone() )" gives "onDone()".
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(functionName.getRawSignature());
        if (m.find()) { // find the middle group
            return m.group(2).trim();
        }
        return null;
    }

    private String[] getFunctionSignatures(String functionExpression) {
        Pattern p = Pattern.compile(FUNCTION_PATTERN);
        Matcher m = p.matcher(functionExpression);
        // FUNCTION_PATTERN requires the name to be letters, digits and underscores, so "done(int)"
        // becomes {"done", "int"}, while any other name gives an empty array and is reported as
        // unresolved.
        if (m.find()) {
            // A successful match sets both groups, so the result is {name, parameter text}. The
            // parameter text may be empty, as in "clicked()".
            if (m.group(1) != null && m.group(2) != null) {
                return new String[] { m.group(1), m.group(2) };
            } else {
                return new String[] {};
            }
        } else {
            return new String[] {};
        }

    }

    private ResolvedParameter[] resolveParmeters(String[] parameters, IScope scope, IASTName astNode) {
        // An entry stays null for each parameter that could not be parsed, and that parameter has
        // already been reported.
        ResolvedParameter[] resolvedParameters = new ResolvedParameter[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            // Trims the caller's array in place.
            parameters[i] = parameters[i].trim();
            ResolvedParameter.PROPERTY property = ResolvedParameter.PROPERTY.NONE;
            String[] parameterSections;
            // '*' is checked before '&', so text containing both is treated as a pointer. split
            // drops trailing empty pieces, so "QObject*" gives one section while "char* const"
            // gives "char" and " const".
            if (parameters[i].contains(POINTER_MARKER)) {
                property = ResolvedParameter.PROPERTY.POINTER;
                parameterSections = parameters[i].split(POINTER_PATTERN);
            } else if (parameters[i].contains(REFERENCE_MARKER)) {
                property = ResolvedParameter.PROPERTY.REFERENCE;
                parameterSections = parameters[i].split(REFERENCE_PATTERN);
            } else {
                parameterSections = new String[] { parameters[i] };

            }

            // More than two pieces, as from "A*B*C", cannot be read as a type followed by one
            // suffix.
            if (parameterSections.length > 2) {
                reportProblem(ERR_ID, astNode, NLS.bind(Messages.Parameter_Not_Resolved_Msg, parameters[i]));
                resolvedParameters[i] = null;
            } else {
                // The text before the marker holds const and the type words, e.g. "const QString"
                // from "const QString&".
                ResolvedParameter resolvedParameter = new ResolvedParameter();
                resolvedParameter.setOtherProperty(property);
                // process the prefix
                String[] prefixSections = (parameterSections[0].trim()).split("\\s+"); //$NON-NLS-1$
                if (prefixSections.length == 0) {
                    reportProblem(ERR_ID, astNode, NLS.bind(Messages.Parameter_Not_Resolved_Msg, parameters[i]));
                    resolvedParameters[i] = null;
                    continue;
                } else {
                    int typeAmount = 0;
                    for (int prefixIndex = 0; prefixIndex < prefixSections.length; prefixIndex++) {
                        // const is accepted at any position among the prefix words.
                        if (CONST_KEYWORD.equals(prefixSections[prefixIndex].trim())) {
                            resolvedParameter.setConst(true);
                        } else if (typeAmount == 1 && resolvedParameter.getType() instanceof String
                                && scope.find(prefixSections[prefixIndex]).length == 0) {
                            // A builtin type may be written in several words, e.g. "unsigned int".
                            resolvedParameter.setType(resolvedParameter.getType() + SPACE_MARKER
                                    + prefixSections[prefixIndex]);
                        } else {
                            // A word counts as another type when it follows a type that was found
                            // in scope. A second type ends parsing and is reported, as with the
                            // parameter name in "QString text" when QString resolves.
                            typeAmount += 1;
                            if (typeAmount > 1) {
                                break;
                            }

                            IBinding[] bindings = scope.find(prefixSections[prefixIndex]);

                            if (bindings.length > 0) {
                                // The first binding found for the word must be a type; any other
                                // kind of binding fails the assertion.
                                Assert.isTrue(bindings[0] instanceof IType,
                                        NLS.bind("\"{0}\" could not be resolved as an IType", parameters[i])); //$NON-NLS-1$
                                resolvedParameter.setType(bindings[0]);
                            } else {
                                // Words with no binding are kept as text, and isParameterSame
                                // compares them with the declared type's printed name.
                                resolvedParameter.setType(prefixSections[prefixIndex]);
                            }

                        }
                    }

                    if (typeAmount > 1) {
                        reportProblem(ERR_ID, astNode,
                                NLS.bind(Messages.Parameter_Not_Resolved_Msg, parameters[i]));
                        resolvedParameters[i] = null;
                        continue;
                    }

                    // process the suffix
                    if (parameterSections.length == 2) {
                        // Only a trailing "const" after the marker is examined. It is accepted
                        // after '*', as in "char* const", and reported after '&'; any other
                        // trailing text is not checked.
                        String suffixParameter = parameterSections[1].trim();
                        if (!suffixParameter.isEmpty() && CONST_KEYWORD.equals(parameterSections[1].trim())) {
                            if (!resolvedParameter.getOtherProperty().equals(ResolvedParameter.PROPERTY.POINTER)) {
                                reportProblem(ERR_ID, astNode,
                                        NLS.bind(Messages.Parameter_Not_Resolved_Msg, parameters[i]));
                                resolvedParameters[i] = null;
                                continue;
                            }
                        }
                    }

                    resolvedParameters[i] = resolvedParameter;
                }
            }

        }
        return resolvedParameters;
    }

    private IASTFunctionDefinition getEnclosingFunction(IASTNode node) {
        // Walks up from the node and returns null when the node is not inside a function
        // definition.
        while (node != null && !(node instanceof IASTFunctionDefinition)) {
            node = node.getParent();
        }
        return (IASTFunctionDefinition) node;
    }

    private void validate(IASTName name, String[] functionSignatures) {
        // This is non-null here because visit calls validate only after finding the same call.
        ICPPASTFunctionCallExpression functionExpression = getConnectFunctionExpression(name);
        String functionName = "";
        functionName = functionSignatures[0];
        String[] functionParameters = getParameterArray(functionSignatures[1]);

        IASTNode[] nodes = functionExpression.getChildren();
        IASTNode classNode = null;
        boolean isZeroClassNode = false;

        for (int i = 0; i < nodes.length; i++) {

            // A child whose text equals the SIGNAL/SLOT text is the macro argument, and the child
            // before it is taken as its object. In connect(sender, SIGNAL(a()), receiver,
            // SLOT(b())) that is sender or receiver; requiring i - 1 > 0 keeps the child at index
            // 0 from being used.
            if (nodes[i].getRawSignature().equals(name.getRawSignature()) && i - 1 > 0) {
                // the argument before SIGNAL/SLOT is the object it belongs to
                if ("0".equals(nodes[i - 1].getRawSignature())) {
                    // An object written as 0 leaves nothing to check, so validation stops below.
                    isZeroClassNode = true;
                } else {
                    if (nodes[i - 1] instanceof IASTUnaryExpression) {
                        // Unwraps an expression such as &button to button before its kind is
                        // tested.
                        nodes[i - 1] = ((IASTUnaryExpression) nodes[i - 1]).getOperand();
                    }
                    // Only plain names and field accesses are used as the object. Anything else
                    // leaves classNode null, and the enclosing function's scope is searched
                    // instead.
                    if (nodes[i - 1] instanceof IASTIdExpression || nodes[i - 1] instanceof IASTFieldReference) {
                        classNode = nodes[i - 1];
                    }
                }

            }

        }

        if (isZeroClassNode) {
            return;
        }

        IASTFunctionDefinition function = getEnclosingFunction(name);
        Assert.isNotNull(function,
                NLS.bind("IASTFunctionDefinition for {0} is null", new Object[] { name.getRawSignature() }));
        // The function body is assumed to be a compound statement, and its scope is used for every
        // lookup that follows.
        IScope thisScope = ((IASTCompoundStatement) function.getBody()).getScope();
        Assert.isNotNull(thisScope, NLS.bind("IScope for {0} is null", new Object[] { name.getRawSignature() }));
        if (classNode != null && !THIS_KEY_WORD.equals(classNode.getRawSignature())) {
            // The object is looked up by its whole source text, so a field access is searched as
            // that full string. When nothing is found, the call is left unchecked.
            IBinding[] bindings = thisScope.find(classNode.getRawSignature());
            if (bindings.length == 0) {
                return;
            } else {
                IType type = null;
                // Only a variable supplies a type. One pointer level is then removed, so both an
                // object and a pointer to it reach its class.
                if (bindings[0] instanceof IVariable) {

                    IVariable varible = (IVariable) bindings[0];
                    type = varible.getType();
                }

                if (type instanceof IPointerType) {
                    type = ((IPointerType) type).getType();
                }

                // Types that are not classes are not checked.
                if (type instanceof ICPPClassType) {
                    if (type instanceof ICPPClassType) {
                        ICPPMethod[] methods = ((ICPPClassType) type).getAllDeclaredMethods();
                        ResolvedParameter[] resolvedParameters = resolveParmeters(functionParameters, thisScope, name);
                        // Any declared method with the written name and matching parameters ends
                        // the check. Otherwise the problem names the class, e.g.
                        // "Button.clicked(bool)".
                        for (int i = 0; i < methods.length; i++) {
                            if (methods[i].getName().equals(functionName)) {
                                if (isParameterSame(resolvedParameters, methods[i])) {
                                    return;
                                }
                            }
                        }

                        reportProblem(
                                ERR_ID,
                                name,
                                NLS.bind(
                                        Messages.SignalSlot_Not_Defined_Msg,
                                        NLS.bind(SUB_ERROR_MESSAGE, new Object[] { ((ICPPClassType) type).getName(),
                                                functionSignatures[0], functionSignatures[1] })));
                    }
                    return;
                } else {
                    return;
                }
            }
        } else {
            // With no usable object, or with this, the function name is looked up from the
            // enclosing function body's scope.
            validateInCurrentClassScope(thisScope, name, functionSignatures);
        }
    }

    private String[] getParameterArray(String parameter) {
        String[] functionParameters;
        // Blank text, as from "clicked()", means the function takes no parameters.
        if (parameter.trim().isEmpty()) {
            functionParameters = new String[] {};
        } else {
            // The parameter list is split on commas outside angle brackets, so a template type
            // such as "QMap<int,int>" stays one parameter.
            functionParameters = splitParameters(parameter);
        }
        return functionParameters;
    }

    private String[] splitParameters(String parameter) {
        List<String> parts = new ArrayList<String>();
        // depth counts open angle brackets, so "QMap<int,int>, bool" splits into "QMap<int,int>"
        // and " bool". The pieces are not trimmed here; resolveParmeters trims them.
        int depth = 0;
        int start = 0;
        for (int i = 0; i < parameter.length(); i++) {
            char c = parameter.charAt(i);
            if (c == '<') {
                depth++;
            } else if (c == '>') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(parameter.substring(start, i));
                start = i + 1;
            }
        }
        // The last piece is always added, so text without commas gives one element and a trailing
        // comma gives an empty last element.
        parts.add(parameter.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    private void validateInCurrentClassScope(IScope scope, IASTName name, String[] functionSignatures) {
        // These are all bindings for the function name in this scope; isFunctionDefined accepts
        // the name when any of them is a method with matching parameters.
        IBinding[] bindings = scope.find(functionSignatures[0]);
        String[] stringParameterArray = getParameterArray(functionSignatures[1]);
        ResolvedParameter[] resolvedParameterArray = resolveParmeters(stringParameterArray, scope, name);
        if (!isFunctionDefined(resolvedParameterArray, bindings)) {

            // The problem names the searched scope by its simple id.
            reportProblem(
                    ERR_ID,
                    name,
                    NLS.bind(
                            Messages.SignalSlot_Not_Defined_Msg,
                            NLS.bind(SUB_ERROR_MESSAGE, new Object[] {
                                    String.valueOf(scope.getScopeName().getSimpleID()), functionSignatures[0],
                                    functionSignatures[1] })));
        }
    }

    private ICPPASTFunctionCallExpression getConnectFunctionExpression(IASTNode node) {
        // Checks the node itself first, then each ancestor, returning the nearest call to connect
        // or disconnect; reaching the root gives null.
        if (node instanceof ICPPASTFunctionCallExpression) {
            IASTExpression name = ((ICPPASTFunctionCallExpression) node).getFunctionNameExpression();
            if (isInterestedName(name)) {
                return (ICPPASTFunctionCallExpression) node;
            }
        }
        IASTNode parent = node.getParent();
        if (parent == null) {
            return null;
        } else {
            return getConnectFunctionExpression(parent);
        }

    }

    private boolean isInterestedName(IASTExpression name) {
        String stringName = "";
        // For obj.connect or obj->connect only the member name counts; any other callee is judged
        // by its whole text.
        if (name instanceof IASTFieldReference) {
            stringName = ((IASTFieldReference) name).getFieldName().getRawSignature();
        } else {
            stringName = name.getRawSignature();
        }

        if ("connect".equals(stringName) || "disconnect".equals(stringName)) {
            return true;
        } else {
            // "QObject::connect" matches here. Because find is not anchored at the end, any text
            // containing "::connect" or "::disconnect" also matches.
            Pattern p = Pattern.compile(CONNECT_STATIC_PATTERN);
            Matcher m = p.matcher(stringName);
            if (m.find()) {
                return true;
            } else {
                return false;
            }
        }

    }
}
