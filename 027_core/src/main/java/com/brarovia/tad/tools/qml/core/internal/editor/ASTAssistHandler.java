/*
 * Turns the parser's code-completion hints for a QML document into Eclipse completion proposals.
 * The constructor fixes the replacement span from the caret offset and the typed prefix. handle
 * then stores each hint as the current one and dispatches on its kind to a handler that consults
 * the model info, the semantic analysis or the AST. Those handlers, and resolution contexts that
 * receive this object, call the insertAs methods, which match candidates against the prefix with
 * camelHumpStartsWith and append to one shared list that getProposals sorts. condClue is written
 * while JavaScript hints are handled and is read by the filter built there and through
 * getCondClue.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.editor.ASTAssistProcessor.AssistImage;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLCompletionProposal.InfoProvider;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLCompletionProposal.Relevance;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ValueType;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.QMLIDContext;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.QMLSemantics;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.QMLSemantics.Annotation;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.ResolutionContext;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.SemanticAnalyzer.Filter;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.SemanticAnalyzer.PropertyFilter;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.SemanticInfo;
import com.brarovia.tad.tools.qml.core.model.IAssetLocation;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo.Kind;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IIndexerSnapshot;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.ILibraryInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.IValueType;
import com.brarovia.tad.tools.qml.parser.ast.ASTBlock;
import com.brarovia.tad.tools.qml.parser.ast.ASTComment;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTError;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpressionStatement;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTMethodInvocation;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLVersion;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTStatement;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;
import com.brarovia.tad.tools.qml.parser.ast.ASTVarDeclaration;
import com.brarovia.tad.tools.qml.parser.ast.ASTVarDeclarationFragment;
import com.brarovia.tad.tools.qml.parser.codecomp.ICodeCompletionProposal;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.graphics.Image;

@SuppressWarnings({"restriction", "unused"})
public class ASTAssistHandler {

	// Full document text, read for indentation, the character after the replaced span, and the raw
	// text of import statements.
	private final IDocument document;

	private final IQMLModelContext context;
	// Snapshot taken once in the constructor; getIndexedImageFiles reads from it for the handler's
	// whole lifetime.
	private final IIndexerSnapshot indexer;
	private final IModelInfo modelInfo;

	// Text typed just before the caret; every candidate must match it through camelHumpStartsWith,
	// and it is the span that proposals replace.
	private final String prefix;

	// Images are fetched once per handler and shared by every proposal it creates.
	private final Image objectImage = AssistImage.CA_OBJECT.getImage();
	private final Image propertyImage = AssistImage.CA_PROPERTY.getImage();
	private final Image roPropertyImage = AssistImage.CA_RO_PROPERTY.getImage();
	private final Image functionImage = AssistImage.CA_FUNCTION.getImage();
	private final Image keywordImage = AssistImage.CA_KEYWORD.getImage();
	private final Image enumImage = AssistImage.CA_ENUM.getImage();
	private final Image varImage = AssistImage.CA_VAR.getImage();

	// Start of the typed prefix: with offset 120 and prefix "Rec", replacementStart is 117 and
	// replacementLength is 3.
	private final int replacementStart;
	private final int replacementLength;
	// Accumulates proposals across all hints passed to handle; it stays unsorted until
	// getProposals.
	private final List<QMLCompletionProposal> proposals = new ArrayList<QMLCompletionProposal>();
	// Last clue returned by ASTStatement.getCondClue, stored by condClueNeedVal; handleJavascript
	// resets it to 0, and the value 3 makes its filter keep only non-simple types.
	private int condClue;

	// Hint currently being processed; getCurrentElement and most handlers read it, so they only
	// give meaningful results during or after handle.
	private ICodeCompletionProposal astProposal;

	// Workspace file being edited; components whose asset, or whose super component's asset, is
	// this file are left out of object proposals.
	private IFile cif;

	public ASTAssistHandler(IDocument document, IQMLModelContext context, int offset, String prefix) {
		this.document = document;
		this.context = context;
		// createIndexer is called once here, and only its snapshot is kept.
		this.indexer = context.createIndexer().getSnapshot();
		this.modelInfo = context.getModelInfo();
		this.prefix = prefix;
		this.replacementStart = offset - prefix.length();
		this.replacementLength = prefix.length();
		this.cif = context.getInputFile().getWorkspaceFile();
	}

	// Sorts the shared list in place with QMLCompletionProposal.COMPARATOR on each call and
	// returns a new array of the sorted entries.
	public ICompletionProposal[] getProposals() {
		Collections.sort(proposals, QMLCompletionProposal.COMPARATOR);
		return proposals.toArray(new ICompletionProposal[proposals.size()]);
	}

	// astProposal is set before each dispatch because every handler reads it. An unknown kind
	// throws IllegalStateException, which skips the remaining hints but keeps proposals already
	// added.
	public void handle(List<ICodeCompletionProposal> astProposals) {
		for (ICodeCompletionProposal proposal : astProposals) {
			this.astProposal = proposal;
			switch (proposal.getKind()) {
			case QML_ROOT:
				handleObjectName();
				break;
			case QML_NAMED_VALUE_NAME:
				handleNamedValueName();
				break;
			case QML_NAMED_VALUE_NON_OBJECT_VALUE:
				handleNamedValueValue();
				break;
			case QML_NAMED_VALUE_OBJECT_VALUE:
				handleNamedValueObjectValue();
				break;
			case JAVASCRIPT:
				handleJavascript();
				break;
			case QML_PROPERTY_TYPE:
				handlePropertyType();
				break;
			case QML_IMPORT:
				handleImport();
				break;
			case QUALIFIED_NAME:
				handleQualifiedName();
				break;
			case KEYWORD:
				handleKeyword();
				break;
			default:
				throw new IllegalStateException("Unsupported kind: " + proposal.getKind());
			}
		}
	}

	// Runs only when the hint carries no qualified id parts. It offers every visible component
	// except those defined by the edited file or derived from a component defined there, so a
	// component is not proposed inside its own file.
	private void handleObjectName() {

		if (astProposal.getQualifiedIDParts() == null) {
			for (IComponentInfo info : modelInfo.getComponentInfoList()) {
				if (modelInfo.isVisibleComponentInfo(info) && !hasSameAssetOrParentFile(info)) {
					insertAsObject(info, astProposal.isNameOnly());
				}
			}
		}
	}

	// Checks the component's own asset first, then each entry of its super component list.
	private boolean hasSameAssetOrParentFile(IComponentInfo info) {

		if (hasSameAssetFile(info, cif)) {
			return true;
		}
		for (IComponentInfo sci : info.getSuperComponentInfoList()) {
			if (hasSameAssetFile(sci, cif)) {
				return true;
			}
		}
		return false;
	}

	// A component with no asset location, or with type NO_ASSET, never matches.
	private boolean hasSameAssetFile(IComponentInfo info, IFile cif) {
		IAssetLocation aloc = info.getAssetLocation();
		if (aloc != null && aloc.getAssetType() != IAssetLocation.Type.NO_ASSET) {
			if (cif.equals(aloc.getFile())) {
				return true;
			}
		}
		return false;
	}

	// Proposals for the name side of a binding come from the resolution context of the enclosing
	// QML object. The filter is a PropertyFilter built from the named-value names already present
	// in the hint.
	private void handleNamedValueName() {
		QMLSemantics semanticAnalyzes = (QMLSemantics) context.getSemanticAnalyzes();
		if (semanticAnalyzes != null) {
			ASTQMLObject qobj = ASTElement.getParentQMLObject(getCurrentElement());
			ResolutionContext ctx = semanticAnalyzes.resolveNamedValueName(qobj);
			if (ctx != null) {
				ctx.addProposals(this, new PropertyFilter(astProposal.getExistingNamedValueNameList()),
						astProposal.getQualifiedIDParts(), astProposal.isNameOnly(), false);
			}
		}
	}

	// Expects the current element to be an ASTQMLNamedValue, or otherwise an ASTQMLProperty,
	// because of the cast below. The filter is taken from the semantic info of that element's name
	// and stays null when the name or its info is missing.
	private void handleNamedValueValue() {
		QMLSemantics semanticAnalyzes = (QMLSemantics) context.getSemanticAnalyzes();
		if (semanticAnalyzes != null) {
			ASTElement elem = getCurrentElement();
			Filter filter = null;
			if (elem != null) {
				ASTName name;
				if (elem instanceof ASTQMLNamedValue) {
					name = ((ASTQMLNamedValue) elem).getName();
				} else {
					name = ((ASTQMLProperty) elem).getPropertyName();
				}
				SemanticInfo si;
				if (name != null && (si = semanticAnalyzes.getSemanticInfo(name)) != null) {
					filter = si.getProposalFilter();
				}
			}
			// The context from resolveNamedValueValue is used without a null check, unlike in
			// handleNamedValueName.
			ResolutionContext ctx = semanticAnalyzes.resolveNamedValueValue(astProposal);
			ctx.addProposals(this, filter, null, astProposal.isNameOnly(), true);
		}
	}

	// Handles an object-typed value in two stages. If no qualified id part has been typed yet, it
	// first offers concrete components that fit the property's value type. Unless the caret sits
	// directly in an object or in a nameless named value, it then offers ids of objects whose
	// component fits the value type or has a property of the same value type.
	private void handleNamedValueObjectValue() {
		IPropertyInfo propertyInfo = resolvePropertyInfo();
		String[] parts = astProposal.getQualifiedIDParts();
		// firstNamePart is null both when no parts exist and when the array is empty.
		String firstNamePart = (parts != null && parts.length > 0) ? parts[0] : null;
		if (propertyInfo != null) {
			final IValueType valueType = propertyInfo.getValueType();

			if (firstNamePart == null) {
				for (IComponentInfo info : modelInfo.getPossibleComponentInfoList(valueType)) {
					if (!info.isAbstract() && !hasSameAssetOrParentFile(info)) {
						insertAsObject(info, astProposal.isNameOnly());
					}
				}
			}
			ASTElement elem = getCurrentElement();
			// Stops after the component proposals when ids make no sense at this position.
			if (elem != null && (ASTElement.isQMLObject(elem.getParent())
					|| elem instanceof ASTQMLNamedValue && ((ASTQMLNamedValue) elem).getName() == null)) {
				return;
			}

			final QMLSemantics sa = (QMLSemantics) context.getSemanticAnalyzes();
			final QMLIDContext idCtx = sa.getIDContext(context.getCompilationUnit());
			// Accepts an id only when it resolves to an object whose semantic info is a component.
			// That component must be allowed by the value type, or must pass isPropMatch.
			Filter filter = new Filter() {

				@Override
				public boolean accept(String id) {
					ASTQMLObject qmlObj = idCtx.getObjectOrNullByID(id);
					if (qmlObj != null) {
						SemanticInfo si = sa.getSemanticInfo(qmlObj.getObjectID());
						if (si != null) {
							IAtomInfo ai = si.getModelElementInfo();
							if (ai != null && ai.getKind() == Kind.COMPONENT_INFO) {
								IBaseComponentInfo ci = (IBaseComponentInfo) ai;
								return valueType.isComponentInfoAllowed(ci) || isPropMatch(ci);
							}
						}
					}
					return false;
				}

				// Group properties are rejected, so this context contributes only ids.
				@Override
				public boolean accept(IPropertyInfo groupProperty, IAtomInfo elem) {
					return false;
				}
			};

			idCtx.addProposals(this, filter, parts, true, false);
		}
	}

	// True when any property of the component has a value type equal to that of the property
	// resolved for the current hint. The resolution is repeated for each property checked.
	private boolean isPropMatch(IBaseComponentInfo componentInfo) {
		if (componentInfo != null) {
			for (IPropertyInfo prop : componentInfo.getPropertyInfoList()) {
				IPropertyInfo target = resolvePropertyInfo();
				if (target != null && target.getValueType().equals(prop.getValueType()))
					return true;
			}
		}
		return false;
	}

	// Takes proposals from the resolution context of the last typed part. For parts
	// {"parent","wid"}, index is 1, and the name annotation must have at least 2 parts.
	private void handleQualifiedName() {
		ASTExpression elem = (ASTExpression) astProposal.getElement();
		QMLSemantics semanticAnalyzes = (QMLSemantics) context.getSemanticAnalyzes();

		if (semanticAnalyzes != null) {
			Annotation nameSemantics = semanticAnalyzes.getNameSemantics(elem);
			if (nameSemantics != null) {
				String[] parts = astProposal.getQualifiedIDParts();
				int index;
				if (parts != null && (index = parts.length - 1) >= 0 && index < nameSemantics.getPartNum()) {
					Filter filter = null;
					String[] filterParts = null;
					// A qualified name that is the value of a binding takes its filter from the
					// binding name's semantic info. Otherwise, when existing names are known, a
					// PropertyFilter is used, and the typed parts are passed along with it.
					if (elem.getParent().getType() == QMLParser.QML_NAMED_VALUE) {
						ASTQMLNamedValue nv = (ASTQMLNamedValue) elem.getParent();
						SemanticInfo si;
						if (nv.getValue() == elem
								&& (si = semanticAnalyzes.getSemanticInfo(nv.getName())) != null) {
							filter = si.getProposalFilter();
						} else if (astProposal.getExistingNamedValueNameList() != null) {
							filter = new PropertyFilter(astProposal.getExistingNamedValueNameList());
							filterParts = parts;
						}
					}

					else if (ASTElement.hasParent(elem, 112)
							|| ASTElement.hasParent(elem, 170)) {
						// InvokableFilter removes functions that have no return type and keeps
						// everything else.
						filter = new InvokableFilter();
					}
					ResolutionContext ctx = nameSemantics.getPart(index).getContext();
					if (ctx != null) {
						// The last argument is true when the name lies inside JavaScript or is the
						// value of a property.
						ctx.addProposals(this, filter, filterParts, astProposal.isNameOnly(),
								ASTElement.getJavascriptRoot(elem) != null || isCurrPropValue());
					}
				}
			}
		}
	}

	// Finds the property that the hint's object name and named-value name refer to, or returns
	// null when nothing is found.
	private IPropertyInfo resolvePropertyInfo() {
		String qmlName = astProposal.getObjectName();
		if (qmlName != null) {
			// The object name is tried first as a component QML name. If that fails, the id of the
			// enclosing object is tried as a type name instead.
			IComponentInfo contextComponent = modelInfo.getComponentInfoOrNullForQMLName(qmlName);
			if (contextComponent == null) {
				ASTElement el = getCurrentElement();
				if (el != null) {
					ASTQMLObject po = ASTElement.getParentQMLObject(el);
					if (po != null) {
						String objN = po.getObjectID().getID();
						contextComponent = modelInfo.getComponentInfoOrNullForQMLName(objN);
						// When the enclosing object's id equals the hint's object name, the lookup
						// moves one object further out.
						if (contextComponent == null && objN.equals(qmlName)) {
							po = ASTElement.getParentQMLObject(po.getParent());
							if (po != null) {
								objN = po.getObjectID().getID();
								contextComponent = modelInfo.getComponentInfoOrNullForQMLName(objN);
							}
						}
						if (contextComponent != null) {
							String nv = astProposal.getNamedValueName();
							// Joins the names with a dot unless the object name already ends with
							// the named-value name. For example, "anchors" and "fill" become
							// "anchors.fill", which is then searched in the component's properties
							// and in the attached ones.
							if (nv != null && !qmlName.endsWith(nv)) {
								qmlName = qmlName + "." + nv;
							}
							// Returns from this path even when the property is null;
							// contextComponent is then still null below.
							return findPropertyInfoByQMLName(contextComponent.getPropertyInfoList(), qmlName);
						}
					}
				}
			}
			if (contextComponent != null) {
				String namedValueName = astProposal.getNamedValueName();
				if (namedValueName == null) {
					// A hint without a named-value name refers to the component's default
					// property.
					return contextComponent.getDefaultPropertyInfo();
				}
				IPropertyInfo prop = findPropertyInfoByQMLName(contextComponent.getPropertyInfoList(), namedValueName);
				if (prop != null) {
					return prop;
				}
				int idx;
				// idx > 0 requires a dot after the first character. For "Layout.fillWidth", idx is
				// 6; the whole name is tried among attached properties, then "Layout", and then
				// "fillWidth" in the base components of that attached property's value type.
				if ((idx = namedValueName.indexOf('.')) > 0) {
					prop = findPropertyInfoByQMLName(context.getModelInfo().getAttachedPropertyInfoList(),
							namedValueName);
					if (prop != null) {
						return prop;
					}
					prop = findPropertyInfoByQMLName(context.getModelInfo().getAttachedPropertyInfoList(),
							namedValueName.substring(0, idx));
					if (prop != null) {
						List<IComponentInfo> propList = prop.getValueType().getBaseComponentInfoList();
						for (IComponentInfo comp : propList) {
							prop = findPropertyInfoByQMLName(comp.getPropertyInfoList(),
									namedValueName.substring(idx + 1));
							if (prop != null) {
								return prop;
							}
						}
					}
				}
			}
		}
		return null;
	}

	// Offers every visible component as a bare name. Unlike handleObjectName, it does not exclude
	// components tied to the edited file.
	private void handlePropertyType() {
		for (IComponentInfo info : modelInfo.getComponentInfoList()) {
			if (modelInfo.isVisibleComponentInfo(info)) {
				insertAsObject(info, true);
			}
		}
	}

	private void handleKeyword() {
		String kw = astProposal.getKeyword();
		// true and false are dropped when the resolved property's declared type is not "bool".
		// When no property resolves, they are still offered.
		if ("true".equals(kw) || "false".equals(kw)) {
			IPropertyInfo prInfo = resolvePropertyInfo();
			if (prInfo != null) {
				IValueType vt = prInfo.getValueType();
				if (!"bool".equals(vt.getDeclaredType())) {
					return;
				}
			}
		}
		// nameOnly is false here, so the keyword is inserted with a trailing space, and "{}"
		// becomes an object block.
		insertAsKeyword(astProposal.getKeyword(), false, QMLCompletionProposal.Relevance.KEYWORD);
	}

	// Completes an import statement with "plugin major.minor" entries taken from the model's
	// library set.
	private void handleImport() {
		ASTElement el = getCurrentElement();
		if (el instanceof ASTList) {
			// When the caret is in a list rather than in the import itself, the element just
			// before the caret is used instead.
			el = getPrevElement();
		}
		ASTQMLImport impel = el instanceof ASTQMLImport ? (ASTQMLImport) el
				: (ASTQMLImport) ASTElement.getParent(el, 162);

		if (impel != null) {
			ASTQMLVersion qver = impel.getVersion();

			// Nothing is proposed when the prefix ends exactly at the end of the import and a
			// version is already present.
			if (replacementStart + prefix.length() != impel.getStopCharIndex() || qver == null) {
				String imptxt = document.get().substring(impel.getStartCharIndex(), impel.getStopCharIndex());
				String path = impel.getPathAsString();
				int idxcrlf;
				// 7 is the length of "import "
				if ((idxcrlf = imptxt.indexOf('\r')) >= 7 || (idxcrlf = imptxt.indexOf('\n')) >= 7) {
					path = imptxt.substring(7, idxcrlf).trim();
				}
				// idx is negative when the path is null or shorter than the typed prefix; in that
				// case every library is offered as a plain word.
				int idx = path == null ? -1 : path.length() - replacementLength;
				int roffs = 0, rlen = 0;
				for (ILibraryInfo li : modelInfo.getLibraryInfoSet()) {
					// A library with major 2 and minor 15 gives ver "2.15". The trailing space in
					// plgN lets startsWith match only whole plugin names once a space has been
					// typed.
					String ver = li.getVersionMajor() + "." + li.getVersionMinor();
					String plgN = li.getPluginName() + " ";
					// stdimplen is the offset within the import text where the version starts, for
					// example 15 for "import QtQuick ".
					int stdimplen = 7 + plgN.length();
					String prop = "";
					if (idx >= 0) {
						if (plgN.startsWith(path)) {
							ASTElement impath = impel.getPath();
							// The caret is past a complete path, so only the version is proposed.
							// It replaces an existing version element, or otherwise the text after
							// the plugin name that ends at replacementStart.
							if (impath != null && replacementStart > impath.getStopCharIndex()
									&& path.length() == plgN.length() - 1) {
								if (qver != null) {
									prop = ver;
									roffs = qver.getStartCharIndex();
									rlen = ASTElement.getText(qver).length();
								} else {
									// For "import QtQuick 2." without a version element, qverText
									// is "2.", so rlen is 2 and roffs is replacementStart - 2.
									String qverText = imptxt.length() > stdimplen ? imptxt.substring(stdimplen) : "";
									rlen = qverText.length();
									roffs = replacementStart - rlen;
									prop = ver;
								}
							} else if (impath != null && replacementStart >= (roffs = impath.getStartCharIndex())) {
								prop = plgN + ver;
								rlen = imptxt.indexOf('\n') <= 0 && imptxt.indexOf('\r') <= 0
										? impel.getStopCharIndex() - roffs
										: replacementStart - roffs + replacementLength;
							} else if (impath == null) {
								// No path has been parsed yet, so the proposal starts right after
								// "import ".
								prop = plgN + ver;
								roffs = impel.getStartCharIndex() + 7;
								rlen = replacementStart - roffs;
							}
							if (!prop.isEmpty()) {
								QMLCompletionProposal qprop = new QMLCompletionProposal(prop, roffs, rlen, prop.length(),
										keywordImage, null, QMLCompletionProposal.Relevance.IMPORT, null, context);
								proposals.add(qprop);
							}
						}
					} else {
						// a prefix of length 6 is the bare "import" keyword
						if (replacementLength == 6) {
							prop = "import ";
						}
						prop = prop + plgN + ver;
						insertAsWord(prop, null, null, keywordImage, Relevance.IMPORT, null);
					}
				}
			}
		}
	}

	// Proposes JavaScript names from the context resolved for the current element. A value filter
	// is installed only where a value is expected: a method argument, a variable initializer, or a
	// statement whose condition clue has bit 1 set.
	private void handleJavascript() {

		QMLSemantics semanticAnalyzes = (QMLSemantics) context.getSemanticAnalyzes();
		ASTElement jsel;

		if (semanticAnalyzes != null && (jsel = getCurrentElement()) != null) {

			Filter filter = null;
			ResolutionContext jsContext = semanticAnalyzes.resolveJavascript(jsel);

			ASTElement parel = jsel.getParent();
			ASTElement stpar;

			// methInv is the invocation when the current element is its argument list, or when the
			// element sits directly in that list.
			ASTMethodInvocation methInv = jsel instanceof ASTList
					&& parel instanceof ASTMethodInvocation ? (ASTMethodInvocation) parel
							: (parel instanceof ASTList
									&& parel.getParent() instanceof ASTMethodInvocation
											? (ASTMethodInvocation) parel.getParent() : null);

			// Must be reset before the condition below, because condClueNeedVal sets condClue only
			// when it runs, and the filter reads the field later.
			condClue = 0;

			// The checks short-circuit: if an invocation or a variable fragment matches, condClue
			// stays 0; otherwise the statement of the parent element may overwrite the value set
			// for the element's own statement.
			if (methInv != null || parel instanceof ASTVarDeclarationFragment
					|| ((stpar = ASTElement.getStatementOrParent(jsel)) != null
							&& condClueNeedVal((ASTStatement) stpar) > 0)
					|| ((stpar = ASTElement.getStatementOrParent(jsel.getParent())) != null
							&& condClueNeedVal((ASTStatement) stpar) > 0)) {

				if (methInv != null) {
					ASTName an = ASTElement.getSymbolName(methInv.getMethod());
					if (an != null) {
						SemanticInfo si = jsContext.resolve(an, an.getPartNum() - 1);
						if (si != null) {
							IAtomInfo ai = si.getModelElementInfo();
							if (ai instanceof IInvokableInfo) {
								List<String> pl = ((IInvokableInfo) ai).getQMLFunctionParameterList();

								// If the resolved invokable has no parameters (a null list, an
								// empty list or a single empty name), no proposals are made at
								// all.
								if (pl == null || pl.size() == 0 || pl.size() == 1 && pl.get(0).isEmpty()) {
									return;
								}
							}
						}
					}
				}

				// Every id passes. An invokable needs a non-empty return type, and a property is
				// accepted; any other info is rejected.
				filter = new Filter() {
					public boolean accept(String id) {
						return true;
					}

					public boolean accept(IPropertyInfo gpInfo, IAtomInfo info) {

						if (info instanceof IInvokableInfo) {
							String rt = ((IInvokableInfo) info).getReturnType();

							if (rt == null || rt.isEmpty()) {
								return false;
							}

							// condClue is read when addProposals calls accept, so the value set
							// above applies. With clue 3, the return type is taken after its last
							// colon ("ns:Item" gives "Item"), and it must resolve to a non-simple
							// type.
							if (condClue == 3) {
								int lcol = rt.lastIndexOf(':');
								IValueType valueType = modelInfo.resolveType(lcol > 0 ? rt.substring(lcol + 1) : rt);
								if (valueType != null) {
									return !valueType.isSimpleType();
								}
							}

							return true;
						}

						if (info instanceof IPropertyInfo) {

							if (condClue == 3) {
								IValueType valueType = ((IPropertyInfo) info).getValueType();
								// Only ValueType instances are checked for simplicity; other value
								// types are accepted.
								if (valueType instanceof ValueType) {
									return !((ValueType) valueType).isSimpleType();
								}
							}

							return true;
						}
						return false;
					}
				};
			}
			// filter stays null when none of the value positions matched.
			jsContext.addProposals(this, filter, null, astProposal.isNameOnly(), true);
		}
	}

	// Keeps every id and every non-invokable info; an invokable is kept only if it declares a
	// return type.
	private class InvokableFilter implements Filter {
		public boolean accept(String id) {
			return true;
		}

		@Override
		public boolean accept(IPropertyInfo gpInfo, IAtomInfo elem) {
			if (elem instanceof IInvokableInfo) {
				String retT = ((IInvokableInfo) elem).getReturnType();
				return retT != null && !retT.isEmpty();
			}
			return true;
		}
	}

	/**
	 * Case-insensitive prefix match; otherwise each further prefix character must match
	 * the next upper-case character of the name.
	 */
	public static boolean camelHumpStartsWith(String prefix, String name) {

		int prefLen;
		// A null or empty prefix matches every name; a name shorter than the prefix never matches.
		if (prefix == null || (prefLen = prefix.length()) <= 0) {
			return true;
		}
		int nameLen;
		if (name == null || (nameLen = name.length()) < prefLen) {
			return false;
		}

		// The first characters must match regardless of case. For prefix "mA" and name
		// "mouseArea", the plain comparison fails at index 1, so the hump scan runs.
		if (Character.toLowerCase(prefix.charAt(0)) == Character.toLowerCase(name.charAt(0))) {
			int i;
			int len = Math.min(prefLen, nameLen);
			for (i = 0; i < len; i++) {
				if (Character.toLowerCase(prefix.charAt(i)) != Character.toLowerCase(name.charAt(i))) {
					break;
				}
			}
			if (i == len) {
				return true;
			}

			int j;
			// Each later prefix character is compared only with the next upper-case letter of the
			// name, and lower-case letters in between are skipped. "mA" matches "mouseArea" at the
			// 'A' at index 5, but "moA" fails because 'o' is compared with 'A'.
			for (i = j = 1; i < prefLen; i++) {
				char pChar = Character.toLowerCase(prefix.charAt(i));
				do {
					if (j >= nameLen) {
						return false;
					}
				} while (!Character.isUpperCase(name.charAt(j++)));
				char nChar;
				if (pChar != Character.toLowerCase(nChar = name.charAt(j - 1))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	// Abstract components and names that do not match the prefix are skipped. A bare name is
	// inserted when nameOnly is set or the element under the caret already spells this name;
	// otherwise an object block is inserted.
	private void insertAsObject(IComponentInfo componentInfo, boolean nameOnly) {
		if (componentInfo.isAbstract()) {
			return;
		}

		String qmlName = componentInfo.getQMLName(modelInfo);
		if (!camelHumpStartsWith(prefix, qmlName)) {
			return;
		}
		String elN = null;

		ASTElement el = getCurrentElement();
		if (el instanceof ASTName) {
			elN = ((ASTName) el).getID();
		}

		if (nameOnly || qmlName.equals(elN)) {
			int rlen = replacementLength;
			ASTElement curel = getCurrentElement();
			// A simple name or error under the caret is replaced whole, not just up to the prefix
			// length.
			if (curel instanceof ASTSimpleName || curel instanceof ASTError) {
				rlen = curel.getStopCharIndex() - curel.getStartCharIndex();
			}

			StringBuilder sb = new StringBuilder(qmlName);
			int caret = sb.length();
			boolean isSame = false;
			boolean hasSp = false;

			int ld = document.getLength();
			try {
				// hasSp tells whether a space follows the replaced span; isSame tells whether the
				// document already holds the full name at replacementStart.
				hasSp = ld >= replacementStart + rlen + 1 && rlen > 0
						&& " ".equals(document.get(replacementStart + rlen, 1));

				// A space is appended unless the name is already present and followed by a space.
				// For "Rec " and "Rectangle", the text becomes "Rectangle " with caret 10, and
				// rlen grows from 3 to 4 below so that the existing space is replaced.
				if (ld < replacementStart + caret
						|| !(isSame = sb.toString().equals(document.get(replacementStart, caret)))
						|| !hasSp) {
					sb.append(" ");
					caret++;
				}
			} catch (BadLocationException e) {
				e.printStackTrace();
			}

			if (!isSame && hasSp) {
				rlen++;
			}
			// When the name is already present, the replacement is empty and has length 0.
			proposals.add(new QMLCompletionProposal(isSame ? "" : sb.toString(), replacementStart, isSame ? 0 : rlen,
					caret,
					objectImage, nameOnly ? qmlName : qmlName + " {}", Relevance.OBJECT,
					QMLCompletionProposal.getInfoProvider(componentInfo), context));
		} else {
			insertAsObjBlock(qmlName, qmlName + " {}", Relevance.OBJECT,
					QMLCompletionProposal.getInfoProvider(componentInfo));
		}
	}

	// A nameOnly proposal is the bare name. In code or for a grouped property, it is the name,
	// with "." after a grouped one. Otherwise it is "name: ", offered only when the enclosing
	// element of type 174 exists and has no binding with that name yet.
	public void insertAsProperty(String qmlName, boolean isGrouped, boolean nameOnly, boolean inCode,
			QMLCompletionProposal.Relevance relevance, InfoProvider info, boolean isRO) {
		Image propImage = isRO ? roPropertyImage : propertyImage;

		if (nameOnly) {
			insertAsWord(qmlName, null, null, propImage, relevance, info);
		} else if (inCode || isGrouped) {
			insertAsWord(qmlName, isGrouped ? "." : null, null, propImage, relevance, info);
		} else {
			ASTQMLObject pObj = (ASTQMLObject) ASTElement.getParent(getCurrentElement(), 174);
			if (pObj != null && pObj.getNamedValue(qmlName) == null) {
				insertAsWord(qmlName, ": ", ":", propImage, relevance, info);
			}
		}
	}

	public void insertAsSignal(String qmlName, String qmlFunctionName, List<String> parameters, boolean nameOnly,
			boolean inCode, QMLCompletionProposal.Relevance relevance, InfoProvider info) {
		// Without a prefix and outside code, a single generic "on...:" entry replaces the
		// per-signal proposals.
		if (prefix != null && prefix.length() != 0 || inCode) {
			if (nameOnly) {
				insertAsWord(inCode ? qmlFunctionName : qmlName, null, null, functionImage, relevance, info);
			} else {
				if (inCode) {
					// Inside code, a signal is completed as a call to its function name.
					insertAsFunction(qmlFunctionName, parameters, false, nameOnly, inCode, relevance, info);
				} else if (camelHumpStartsWith(prefix, qmlName)) {
					int lce = 0;
					ASTElement curel = getCurrentElement();
					// The block is indented from the start of a qualified name under the caret,
					// otherwise from replacementStart; a simple name or error under the caret is
					// replaced whole.
					int indfrm = replacementStart;
					if (!(curel instanceof ASTSimpleName || curel instanceof ASTError)) {
						if (curel instanceof ASTQualifiedName) {
							indfrm = curel.getStartCharIndex();
						}
					} else {
						lce = curel.getStopCharIndex() - curel.getStartCharIndex();
					}
					StringBuilder sb = new StringBuilder(qmlName);
					int caret = sb.length();
					// nameOnly is always false on this branch, so the handler block "name: {", an
					// indented empty line with the caret, and "}" is always built.
					if (!nameOnly) {
						String indent = createIndentFrom(indfrm);
						sb.append(": {\n").append(indent).append("    ");
						caret = sb.length();
						sb.append("\n").append(indent).append("}");
					}
					addIfNotAlready(new QMLCompletionProposal(sb.toString(), replacementStart,
							lce > 0 ? lce : replacementLength, caret, objectImage,
							nameOnly ? qmlName : qmlName + ": {}", relevance, info, context));
				}
			}
		} else {
			insertAsWord("on", null, null, "...:", functionImage, relevance,
					QMLCompletionProposal.GENERAL_SIGNAL_INFO_PROVIDER);
		}
	}

	// Builds a call: with no parameters and no varargs, "()" goes before the caret. Otherwise "("
	// goes before the caret and the closing ")" after it, unless the first parameter name is
	// empty.
	public void insertAsFunction(String qmlFunctionName, List<String> parameters, boolean hasVarArgs, boolean nameOnly,
			boolean inCode, QMLCompletionProposal.Relevance relevance, InfoProvider info) {
		String prefix = "(";
		StringBuilder sufix = new StringBuilder("");
		int pn = parameters != null ? parameters.size() : 0;

		if (pn <= 0 && !hasVarArgs) {
			prefix += ")";
		} else {
			// One comma is emitted for each non-empty parameter after the first, so three
			// parameters give "fn(" with ",,)" after the caret.
			if (pn > 1 && !hasVarArgs) {
				String sep = "";
				for (String par : parameters) {
					String parTxt = par.trim();
					if (!parTxt.isEmpty()) {
						sufix.append(sep);
						sep = ",";
					}
				}
			}
			if (pn > 0 && parameters.get(0).isEmpty()) {
				prefix += ")";
			} else {
				sufix.append(")");
			}
		}
		insertAsWord(qmlFunctionName, prefix, sufix.toString(), "()", functionImage, relevance, info);
	}

	public void insertAsEnum(IEnumInfo enumInfo) {
		String enumID = enumInfo.getQMLName();
		// The trailing "." leaves the caret ready for an enum member.
		insertAsWord(enumID, ".", null, enumImage, Relevance.ENUM,
				QMLCompletionProposal.getInfoProvider(enumInfo));
	}

	private void insertAsKeyword(String keyword, boolean nameOnly, QMLCompletionProposal.Relevance relevance) {
		// "{}" becomes a multi-line object block with no type name; other keywords get a trailing
		// space unless nameOnly is set.
		if ("{}".equals(keyword) && !nameOnly) {
			insertAsObjBlock("", keyword, relevance, null);
		} else {
			insertAsWord(keyword, nameOnly ? null : " ", null, keywordImage, relevance, null);
		}
	}

	// Inserts "Name {", an indented empty line with the caret, and "}" aligned to indfrm.
	private void insertAsObjBlock(String qmlName, String dispName, Relevance relevance, InfoProvider info) {
		int rlen = replacementLength;
		int roffset = replacementStart;
		int indfrm = roffset;

		ASTElement prEl = getPrevElement();
		String prfx = "";
		// After a binding whose colon lies before replacementStart, the replacement starts right
		// after the colon and covers any text up to the prefix plus a simple-name value, with a
		// leading space. For "  delegate:Rec", "Rec" is replaced by " Rectangle {" and the inner
		// line is indented by 2 + 4 spaces.
		if (prEl instanceof ASTQMLNamedValue) {
			int pei = ((ASTQMLNamedValue) prEl).getColonTokenIndex();
			indfrm = prEl.getStartCharIndex();
			if (pei < roffset) {
				roffset = pei + 1;
				if (replacementStart - roffset >= 0) {
					rlen = replacementStart - roffset;
					ASTElement vE = ((ASTQMLNamedValue) prEl).getValue();
					if (vE instanceof ASTSimpleName) {
						rlen += vE.getStopCharIndex() - vE.getStartCharIndex();
					}
				}
			}
			prfx = " ";
		}
		String indent = createIndentFrom(indfrm);
		StringBuilder sb = new StringBuilder(prfx);
		if (!qmlName.isEmpty()) {
			sb.append(qmlName).append(" ");
		}
		sb.append("{\n").append(indent).append("    ");
		int caret = sb.length();
		sb.append("\n").append(indent).append("}");

		proposals.add(new QMLCompletionProposal(sb.toString(), roffset, rlen, caret, objectImage, dispName, relevance,
				info, context));
	}

	// Inserts the path in double quotes with the caret after the closing quote. It replaces the
	// current expression, or the value expression of the current binding, and otherwise replaces
	// nothing.
	public void insertAsString(String path) {

		String qpath = "\"" + path + "\"";
		int rlen = 0;
		ASTElement el = getCurrentElement();

		if (el instanceof ASTExpression || (el instanceof ASTQMLNamedValue
				&& (el = ((ASTQMLNamedValue) el).getValue()) instanceof ASTExpression)) {
			rlen = ASTElement.getText(el).length();
		}
		int caret = qpath.length();
		proposals.add(new QMLCompletionProposal(qpath, replacementStart, rlen, caret, keywordImage, qpath,
				Relevance.JS_VAR, null, context));
	}

	// Adds no text after the caret; suffix goes between the word and the caret.
	public void insertAsWord(String word, String suffix, String displaySuffix, Image image,
			QMLCompletionProposal.Relevance relevance, InfoProvider info) {
		insertAsWord(word, suffix, null, displaySuffix, image, relevance, info);
	}

	// Skips words that do not match the prefix. The replacement length is chosen from the element
	// under the caret, and duplicates are merged through addIfNotAlready.
	private void insertAsWord(String word, String preCaretSuffix, String postCaretSuffix, String displaySuffix,
			Image image, QMLCompletionProposal.Relevance relevance, InfoProvider info) {

		String displayName = displaySuffix != null ? word + displaySuffix : word;

		if (camelHumpStartsWith(prefix, word)) {
			StringBuffer sb = new StringBuffer(word);
			if (preCaretSuffix != null) {
				sb.append(preCaretSuffix);
			}
			int caret = sb.length();

			if (postCaretSuffix != null) {
				sb.append(postCaretSuffix);
			}

			int rlen = replacementLength;
			ASTElement curel = getCurrentElement();

			if (curel instanceof ASTSimpleName) {
				rlen = curel.getStopCharIndex() - curel.getStartCharIndex();
			} else if (curel instanceof ASTQualifiedName && document.get().charAt(replacementStart) > ' ') {
				ASTQualifiedName aqn = (ASTQualifiedName) curel;
				int pidx = aqn.getPartIndex(context.getCaretPosition());
				if (pidx >= 0) {
					int pidx_;
					if ((pidx_ = aqn.getStartCharIndexForPart(pidx)) < 0 && pidx > 0) {
						pidx_ = aqn.getStartCharIndexForPart(pidx - 1);
					}
					if (pidx_ >= 0) {
						rlen = aqn.getStopCharIndex() - pidx_;
					}
				}
			} else if (curel instanceof ASTVarDeclaration) {
				// replace up to the name of the first variable whose initializer has not been reached
				for (ASTVarDeclarationFragment vdf : ((ASTVarDeclaration) curel).getVariables()) {
					if (replacementStart < vdf.getAssignTokenIndex()) {
						rlen = vdf.getVariableName().getStopCharIndex() - curel.getStartCharIndex();
						break;
					}
				}
			}
			addIfNotAlready(new QMLCompletionProposal(sb.toString(), replacementStart, rlen, caret, image, displayName,
					relevance,
					info, context));
		}
	}

	// For a proposal equal by isSameProposal, whichever sorts first under COMPARATOR is kept. Only
	// proposals routed through here are merged; the others are appended directly.
	private void addIfNotAlready(QMLCompletionProposal qprop) {
		for (int i = 0; i < proposals.size(); i++) {
			QMLCompletionProposal cp = proposals.get(i);
			if (cp.isSameProposal(qprop)) {
				if (QMLCompletionProposal.COMPARATOR.compare(cp, qprop) > 0) {
					proposals.set(i, qprop);
				}
				return;
			}
		}
		proposals.add(qprop);
	}

	public ASTElement getCurrentElement() {
		// Falls back to the element at replacementStart in the model's AST when the hint carries
		// no element.
		ASTElement curel = astProposal.getElement();
		if (curel == null) {
			curel = ASTUtils.getElementAtIndex2(context.getASTElementFor(context.getModel()), replacementStart);
		}
		return curel;
	}

	public ASTElement getPrevElement() {

		// Element ending before replacementStart, ignoring whitespace.
		return ASTUtils.getElementBeforeIndexIgnoreSpace(context.getASTElementFor(context.getModel()),
				replacementStart);
	}

	// Returns as many spaces as the column of offset within its line, even where the line uses
	// tabs; offset 24 on a line starting at 20 gives 4 spaces, and a bad offset gives "".
	private String createIndentFrom(int offset) {
		IRegion info;
		try {
			info = document.getLineInformationOfOffset(offset);
		} catch (BadLocationException e) {
			e.printStackTrace();
			return "";
		}

		int lineStart = info.getOffset();
		char[] buf = new char[offset - lineStart];
		Arrays.fill(buf, 0, buf.length, ' ');
		return new String(buf);
	}

	public Image getKeywordImage() {
		return keywordImage;
	}

	public Image getVarImage() {
		return varImage;
	}

	// The first exact match in the list wins; the model's attached properties are searched next,
	// then null is returned.
	private IPropertyInfo findPropertyInfoByQMLName(List<IPropertyInfo> list, String name) {
		for (IPropertyInfo pi : list) {
			if (pi.getQMLName().equals(name))
				return pi;
		}

		for (IPropertyInfo attachedPi : modelInfo.getAttachedPropertyInfoList()) {
			if (attachedPi.getQMLName().equals(name))
				return attachedPi;
		}

		return null;
	}

	/**
	 * Returns a bit set: 1 if the property element is in the current list, 2 if a named value
	 * with the given signal name is.
	 */
	public int hasPropOrSigName(ASTQMLProperty propElem, String sigName) {
		int hasPSN = 0;
		ASTElement el;
		ASTElement curel = getCurrentElement();
		// An error inside a list is lifted to the list, and the simple name of a binding is lifted
		// to the list holding that binding. Otherwise the result is 0; when both bits are set it
		// is 3.
		if (curel instanceof ASTError && curel.getParent() instanceof ASTList) {
			curel = curel.getParent();
		}

		if (curel instanceof ASTList || (curel instanceof ASTSimpleName
				&& (curel.getParent()) instanceof ASTQMLNamedValue && (curel = curel.getParent().getParent()) instanceof ASTList)) {
			Iterator<ASTElement> it = ((ASTList) curel).iterator();
			while (it.hasNext()) {
				if (propElem.equals(el = it.next())) {
					hasPSN |= 1;
					continue;
				}
				ASTName ne;
				if (el instanceof ASTQMLNamedValue && (ne = ((ASTQMLNamedValue) el).getName()) != null
						&& sigName.equals(ne.getID())) {
					hasPSN |= 2;
				}
			}
		}
		return hasPSN;
	}

	// True when the caret is on the value side of a binding or a property declaration.
	public boolean isCurrPropValue() {
		ASTElement curel = getCurrentElement();
		if (curel instanceof ASTList) {

			// In a list, a valueless binding that ends before the list ends, or an error inside a
			// qualified name that is a binding's value, counts. Otherwise the check continues from
			// the previous element, or from the parent of an error.
			ASTElement prvel = getPrevElement();
			if (prvel instanceof ASTQMLNamedValue && ((ASTQMLNamedValue) prvel).getValue() == null
					&& prvel.getStopCharIndex() < curel.getStopCharIndex()) {
				return true;
			} else if (prvel instanceof ASTError
					&& (curel = prvel.getParent()) instanceof ASTQualifiedName
					&& isNamedValueVal(prvel.getParent().getParent(), curel)) {
				return true;
			}
			curel = (prvel instanceof ASTError) ? prvel.getParent() : prvel;
		}
		ASTElement parel = curel.getParent();
		if (isNamedValueVal(parel, curel)) {
			return true;
		}
		if (isPropValue(parel, curel)) {
			return true;
		}
		// Also accepts an element one level below the property value, such as one part of a
		// qualified name.
		if (isPropValue(parel.getParent(), parel)) {
			return true;
		}
		return false;
	}

	private boolean isNamedValueVal(ASTElement nv, ASTElement val) {
		// A binding without a name does not count.
		if (nv instanceof ASTQMLNamedValue && val.equals(((ASTQMLNamedValue) nv).getValue())
				&& ((ASTQMLNamedValue) nv).getName() != null) {
			return true;
		}
		return false;
	}

	private boolean isPropValue(ASTElement prop, ASTElement val) {

		if (prop instanceof ASTQMLProperty
				&& val.equals(((ASTQMLProperty) prop).getPropertyValue())) {
			return true;
		}
		return false;
	}

	// Returns the start of the prefix, not the caret offset.
	public int getCurrentIndex() {
		return replacementStart;
	}

	// Tells whether the caret is where a new member or statement may start, rather than in a
	// value.
	public boolean isInBlockOrObjList() {
		ASTElement curel = getCurrentElement();

		// At the start of a block, a list or a comment, the previous element is used when it ends
		// at the caret or only whitespace separates them; an error is replaced by its parent.
		if (curel instanceof ASTBlock || curel instanceof ASTList || curel instanceof ASTComment
				&& curel.getStartCharIndex() == replacementStart) {
			ASTElement prevel = getPrevElement();
			int stpidx = prevel.getStopCharIndex();
			if (stpidx == replacementStart
					|| (stpidx < replacementStart && ASTUtils.onlyWhiteSpaces(context.getText().substring(stpidx, replacementStart)))) {
				curel = (prevel instanceof ASTError) ? prevel.getParent() : prevel;
			}
		}
		ASTElement parel = curel.getParent();

		// A qualified name that starts its parent is judged one level higher when the parent's
		// text spans lines.
		if (curel instanceof ASTQualifiedName && curel.getStartCharIndex() == parel.getStartCharIndex()) {
			String txt = context.getText().substring(parel.getStartCharIndex(), parel.getStopCharIndex());
			if (txt.indexOf('\r') > 0 || txt.indexOf('\n') > 0) {
				parel = parel.getParent();
			}
		}

		int cidx = 0;
		// cidx stays 0 unless a binding parent set it to its colon index, so replacementStart <
		// cidx is true only before a binding's colon. A binding in an object's list is excluded
		// once the caret is at or after its colon, or when it lacks a colon and a name.
		if (curel instanceof ASTBlock || (parel instanceof ASTQMLObject
				&& ((curel instanceof ASTList && !isPropValErr()) || curel instanceof ASTQualifiedName))
				|| (curel instanceof ASTName
						&& ((parel instanceof ASTQMLNamedValue
								&& (cidx = ((ASTQMLNamedValue) parel).getColonTokenIndex()) < 0)
								|| isExprStmtInBlock(parel)
								|| replacementStart < cidx))
				|| (parel instanceof ASTList && parel.getParent() instanceof ASTQMLObject
						&& !(curel instanceof ASTQMLNamedValue
								&& ((cidx = ((ASTQMLNamedValue) curel).getColonTokenIndex()) <= 0
										|| replacementStart >= cidx)
								&& (cidx >= 0 || ((ASTQMLNamedValue) curel).getName() == null)))
				|| (parel instanceof ASTQualifiedName && isExprStmtInBlock(parel.getParent()))) {
			return true;
		}
		return false;
	}

	// True when the previous element is an error in a qualified name that belongs to a property
	// declaration, meaning an unfinished property value precedes the caret.
	private boolean isPropValErr() {
		ASTElement prevel = getPrevElement();
		ASTElement parel = prevel.getParent();
		if (prevel instanceof ASTError && parel instanceof ASTQualifiedName
				&& parel.getParent() instanceof ASTQMLProperty) {
			return true;
		}
		return false;
	}

	private boolean isExprStmtInBlock(ASTElement el) {
		if (el instanceof ASTExpressionStatement && el.getParent() instanceof ASTBlock) {
			return true;
		}
		return false;
	}

	public int getCondClue() {
		return condClue;
	}

	// Stores the statement's clue for the filter and returns bit 0: clue 3 gives 1, and clue 2
	// gives 0.
	public int condClueNeedVal(ASTStatement stmt) {
		return (condClue = stmt.getCondClue(replacementStart)) & 1;
	}

	public String getParentQMLObjectName() {
		// Expects an enclosing element of type 174 to exist, since its object id is read without a
		// check.
		ASTQMLObject obj = (ASTQMLObject) ASTElement.getParent(getCurrentElement(), 174);
		return obj.getObjectID().getID();
	}

	public Set<IFile> getIndexedImageFiles() {
		// Reads from the snapshot taken in the constructor, so files indexed later are not seen.
		return indexer.getImageFiles();
	}
}
