/*
 * Walks a parsed QML compilation unit with a single visitor and reports errors, warnings and info
 * notes to a collector. The notes cover object ids, property assignments, default-property values,
 * unresolved names, array items, asset strings, imports, script assignments, method calls and
 * deprecated elements. Each visit method either hands chosen children to acceptElement itself and
 * returns SKIP, or returns CONTINUE so the normal traversal goes on. Two sets are created for each
 * validate call and shared by all visit methods, so duplicate ids and repeated property
 * assignments are caught across the whole file. Every note is built by createAnnotation, which
 * turns a character offset into coordinates through the compilation unit.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.validation;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.ISemanticAnalyzes;
import com.brarovia.tad.tools.qml.core.ISemanticAnnotation;
import com.brarovia.tad.tools.qml.core.ISemanticAnnotation.Collector;
import com.brarovia.tad.tools.qml.core.ISemanticAnnotation.Kind;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexerUtil;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.QMLSemantics;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.QMLSemantics.Annotation;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.SemanticInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.Utils;
import com.brarovia.tad.tools.qml.core.internal.util.HyperlinkUtil;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo.ILink;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.ILibraryInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo.Writable;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfoRegistry.TypeMatch;
import com.brarovia.tad.tools.qml.core.model.TypeInfoRegistry;
import com.brarovia.tad.tools.qml.core.uia.AssetResolver;
import com.brarovia.tad.tools.qml.core.uia.UIAdaptability;
import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTAssignment;
import com.brarovia.tad.tools.qml.parser.ast.ASTBinaryExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTBlock;
import com.brarovia.tad.tools.qml.parser.ast.ASTConditionalExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpressionStatement;
import com.brarovia.tad.tools.qml.parser.ast.ASTFieldAccess;
import com.brarovia.tad.tools.qml.parser.ast.ASTMethodInvocation;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTNewExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLMember;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLVersion;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTStatement;
import com.brarovia.tad.tools.qml.parser.ast.ASTString;
import com.brarovia.tad.tools.qml.parser.ast.ASTUnaryExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTVarDeclarationFragment;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor.State;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Holds no instance state: every validate call builds its own sets and visitor, so one instance
 * can validate any number of files in turn.
 */
public final class QMLSemanticValidator {
	/**
	 * Format string with one %s slot that takes the offending symbol; the name and qualified-name
	 * visitors use it.
	 */
	static final String UNKNOWN_SYMBOL = "Unknown symbol '%s'"; //$NON-NLS-1$
	/**
	 * Prepended to the model's deprecation text to build the warning message for deprecated
	 * elements.
	 */
	static final String DEPRECATED_MESSAGE_PREFIX = "Deprecated.";		//$NON-NLS-1$

	/**
	 * Does nothing when the context has no compilation unit. The context's semantic analyses must
	 * be a QMLSemantics, because they are cast without a check.
	 */
	public void validate(final IQMLModelContext context,
		final ISemanticAnnotation.Collector collector) {
		ASTQML qml;
		if ((qml = context.getCompilationUnit()) != null) {
			final QMLSemantics semantics =
				(QMLSemantics)context.getSemanticAnalyzes();
			final TypeInfoRegistry types = semantics.getTypeRepository();
			// Keys made from an object's start offset and a property name; a failed add means the
			// same property is assigned twice on the same object.
			final Set<String> propInits = new HashSet<String>();
			// Receives every id that passes checkIdentifier, so a second object with the same id
			// is reported as a duplicate.
			final Set<String> objectIDs = new HashSet<String>();
			final IModelInfo mInfo = context.getModelInfo();
			// Component of the file being validated. It may be null, in which case the
			// cyclic-dependency check below is skipped.
			final IComponentInfo fCInfo = mInfo.getComponentInfoOrNullForFile(context.getInputFile().getWorkspaceFile());
			qml.accept(new ASTVisitor.Adapter() {
				@Override
				public State visit(final ASTQMLObject qmlObj) {
					ASTName objIDElem = qmlObj.getObjectID();
					if (objIDElem != null) {
						// An object whose type name has no semantic info gets only an info note
						// (problem id 1), and only if the name is not whitelisted. Its members are
						// still visited below.
						if (semantics.getSemanticInfo(objIDElem) == null) {
							if (!mInfo.isWhitelisted(objIDElem.getID())) {
								collector.add(createAnnotation(Kind.INFO, objIDElem,
									String.format("The %s component might be an unknown or custom component. Its properties are not validated.", //$NON-NLS-1$
										objIDElem.getID()), qml, 1));
							}
						} else {
							IComponentInfo cInfo = semantics.getComponentInfo(qmlObj);
							if (cInfo != null) {
								// Only nested objects are checked, because the root object's
								// parent is the ASTQML. A nested custom type that is, or derives
								// from, this file's own component would instantiate itself.
								if (!(qmlObj.getParent() instanceof ASTQML) && fCInfo != null && cInfo.isCustomComponent()) {
									if (cInfo.isOrIsDerivedFrom(fCInfo)) {
										collector.add(createAnnotation(Kind.ERROR, objIDElem,
											String.format("Cyclic dependency - the type '%s' is or is derived from the type '%s'.", //$NON-NLS-1$
												objIDElem.getID(), mInfo.getQMLNameForComponentInfo(fCInfo)), qml));
									}
								}
								IPropertyInfo pInfo = cInfo.getDefaultPropertyInfo();
								// Without a default property, every member that counts as a
								// default value is an error.
								if (pInfo == null) {
									for (ASTQMLMember m : qmlObj.getMembers()) {
										if (isDefaultNamedValue(semantics, m)) {
											collector.add(createAnnotation(Kind.ERROR, m,
												"No default property defined for " + objIDElem.getID(), qml)); //$NON-NLS-1$
										}
									}
								} else {
									// Counts members that reach the default property and pass the
									// type check. Example: a component whose default property is
									// not an array gets two child objects; the first raises the
									// count to 1, the second to 2, and the second is reported.
									int defaultNum = 0;
									String defPropName = pInfo.getQMLName();
									for (ASTQMLMember m : qmlObj.getMembers()) {
										ASTQMLNamedValue nv = null;
										// A member targets the default property either as an
										// unnamed default value or by naming the default property
										// explicitly.
										if (isDefaultNamedValue(semantics, m)) {
											nv = (ASTQMLNamedValue)m;
										} else if (ASTElement.isNamedValue(m)) {
											nv = (ASTQMLNamedValue)m;
											ASTName propName = nv.getName();
											if (propName == null || !defPropName.equals(propName.getID())) {
												nv = null;
											}
										}
										if (nv != null) {
											ASTExpression valueElem = nv.getValue();
											if (valueElem != null) {
												// The expected type comes from the property's value
												// type together with its array flag.
												ITypeInfo expectedType = types.getType(pInfo.getValueType(), pInfo.isArray());
												ITypeInfo valueType = semantics.getExpressionType(valueElem);
												if (valueType != null) {
													if (types.getTypeMatch(expectedType, valueType, false) ==
														TypeMatch.NONE) {
														String msg = String.format("Type mismatch of value of the '%s' property. Expecting %s and found %s", //$NON-NLS-1$
															pInfo.getDisplayDesc().getDisplayName(), expectedType.getDisplayName(),
															valueType.getDisplayName());
														collector.add(createAnnotation(Kind.ERROR, valueElem, msg, qml));
														// A mismatched value is not counted, so it cannot
														// also cause the several-objects error.
														continue;
													}
													if (++defaultNum > 1) {
														if (!expectedType.isArray()) {
															collector.add(createAnnotation(Kind.ERROR, nv,
																"The default property for the component '" + //$NON-NLS-1$
																cInfo.getQMLName(mInfo) + "' does not accept several objects.", qml)); //$NON-NLS-1$
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
					// Members are handed to acceptElement and the method returns SKIP, so nested
					// values are reached here and the default descent does not visit them a second
					// time.
					acceptElement(qmlObj.getMembers());
					checkDeprecatedDescription(context, qmlObj, collector);
					return State.SKIP;
				}

				@Override
				public State visit(final ASTQMLNamedValue nv) {
					// Takes the named value's grandparent as the owning object; anything else
					// there causes a ClassCastException.
					ASTQMLObject parentObj = (ASTQMLObject)nv.getParent().getParent();
					ASTName propNameElem = nv.getName();
					// Set only when the property name resolves and is writable; the type check on
					// the value further down relies on it.
					SemanticInfo nameSi = null;
					String propName = null;
					if (propNameElem != null && (propName = propNameElem.getID()) != null) {
						// The id pseudo-property is handled on its own and returns SKIP, so its
						// value never reaches the name or type checks below.
						if ("id".equals(propName)) { //$NON-NLS-1$
							ASTExpression value = nv.getValue();
							if (value != null) {
								String errMsg = null;
								Kind kind = Kind.ERROR;
								switch (value.getType()) {
								// A bare identifier is rejected if it resolves as a type.
								// Otherwise checkIdentifier validates it and records it in
								// objectIDs.
								case QMLParser.QML_ID: // simple name
									ASTSimpleName sn = (ASTSimpleName)value;
									if (semantics.getTypesContext().resolve(sn, 0) != null) {
										errMsg = "Invalid object identifier; " + sn.getID() + " is name of the type"; //$NON-NLS-1$ //$NON-NLS-2$
									} else {
										errMsg = checkIdentifier(sn.getID(), objectIDs);
									}
									break;
								// A quoted id that is otherwise valid only gets a warning, and it
								// is still recorded, so a later duplicate is caught. Example: id:
								// "foo" gives the quotes warning; id: "Foo" gives the lower-case
								// error.
								case QMLParser.QML_STRING: // string
									if ((errMsg = checkIdentifier(((ASTString)value).getValue(), objectIDs)) == null) {
										errMsg = "Unnecessary quotes in ID value"; //$NON-NLS-1$
										kind = Kind.WARNING;
									}
									break;
								default:
									errMsg = "Invalid object identifier"; //$NON-NLS-1$
								}
								if (errMsg != null) {
									collector.add(createAnnotation(kind, value, errMsg, qml));
								}
							}
							return State.SKIP;
						}
						SemanticInfo objectSi;
						// Property names are checked only when the owning object's type name
						// resolved; under an unknown type nothing can be checked.
						if (parentObj != null && (objectSi = semantics.getSemanticInfo(parentObj.getObjectID())) != null) {
							Annotation an;
							int errorStart;
							// When there is no name annotation, the error position falls back to
							// the name's own start. A negative position sends the name to the
							// resolved branch, which reads the annotation's last part.
							an = semantics.getNameSemantics(propNameElem);
							if (an != null) {
								errorStart = an.getErrorStartCharIndex();
							} else {
								errorStart = propNameElem.getStartCharIndex();
							}
							if (errorStart >= 0) {
								// The checks run in a fixed order: a signal-handler name, a
								// lower-case property name, a one-part attached property, and
								// lastly any other name, which becomes an info note unless
								// whitelisted. The ERROR notes use problem id 4 and the info note
								// problem id 2.
								if (Utils.canBeSignalHandler(propName)) {
									collector.add(createAnnotation(Kind.ERROR, errorStart, propNameElem.getStopCharIndex(),
										"Invalid signal", propName, qml, //$NON-NLS-1$
										4));
								} else if (Character.isLowerCase(propName.charAt(0))) {
									collector.add(createAnnotation(Kind.ERROR, errorStart, propNameElem.getStopCharIndex(),
										"Invalid property", propName, qml, //$NON-NLS-1$
										4));
								}  else if (an != null && an.getPartNum() == 1 &&
									an.getPart(0).getKind() == SemanticInfo.Kind.ATTACHED_PROPERTY) {
									collector.add(createAnnotation(Kind.ERROR, errorStart, propNameElem.getStopCharIndex(),
										"Invalid attached property", propName, qml, //$NON-NLS-1$
										4));
								} else if (!mInfo.isWhitelisted(propName)) {
									collector.add(createAnnotation(Kind.INFO, errorStart, propNameElem.getStopCharIndex(),
										"Unknown property '" + propName + "'", propName, qml, //$NON-NLS-1$ //$NON-NLS-2$
										2));
								}
							} else {
								// Properties marked Writable.NO cannot be assigned in an object
								// body.
								if ((nameSi = an.getLastPart()).getWritable() == Writable.NO) {
									collector.add(createAnnotation(Kind.ERROR, propNameElem, "Read only property cannot be set", qml)); //$NON-NLS-1$
								} else {
									String id;
									// Inside a group property, the key is the enclosing object's
									// start offset (or "root"), then the group name, a dot and the
									// property. Otherwise the key is the object's start offset
									// followed by the property. Example: an object at offset 120
									// setting width twice yields "120width" both times, so the
									// second is reported.
									if (objectSi.getKind() == SemanticInfo.Kind.GROUP_PROPERTY) {
										ASTQMLObject pObj = ASTElement.getParentQMLObject(parentObj);
										if (pObj != null) {
											id = String.valueOf(pObj.getStartCharIndex());
										} else {
											id = "root"; //$NON-NLS-1$
										}
										id += parentObj.getObjectID().getID() + "." + propName; //$NON-NLS-1$
									} else {
										id = parentObj.getStartCharIndex() + propName;
									}
									if (!propInits.add(id)) {
										collector.add(createAnnotation(Kind.ERROR, propNameElem, "Property value has been already set", qml)); //$NON-NLS-1$
									}
								}
							}
						}
					}
					ASTExpression propValueElem = nv.getValue();
					if (propValueElem != null) {
						// A plain name value with no semantic info that resolves as a type, such
						// as color: Rectangle, most likely lacks braces. It is reported and the
						// value is not visited further.
						if (ASTElement.isSimpleName(propValueElem) && !"id".equals(propName)) { //$NON-NLS-1$
							ASTSimpleName name = (ASTSimpleName)propValueElem;
							SemanticInfo valueSi = semantics.getSemanticInfo(name);
							if (valueSi == null) {
								if (semantics.getTypesContext().resolve(name, 0) != null) {
									collector.add(createAnnotation(Kind.ERROR, name,
										"Unknown " + name.getID() + " property - maybe you want to specify it as an object, then append '{}'", qml)); //$NON-NLS-1$ //$NON-NLS-2$
									return State.SKIP;
								}
							}
						}
						ITypeInfo expectedType;
						// The value type is checked only for named (not default) values whose
						// property resolved and is writable; an unknown value type is not
						// reported.
						if (!nv.isDefault() && nameSi != null && (expectedType = nameSi.getValueType()) != null) {
							ITypeInfo valueType = semantics.getExpressionType(propValueElem);
							if (valueType != null && types.getTypeMatch(expectedType, valueType, false) == TypeMatch.NONE) {
								String msg = String.format("Type mismatch of value of the '%s' property. Expecting %s and found %s", propName, //$NON-NLS-1$
									expectedType.getDisplayName(), valueType.getDisplayName());
								collector.add(createAnnotation(Kind.ERROR, propValueElem, msg, qml));
							}
						}
						// The value is visited here because the method returns SKIP.
						acceptElement(propValueElem);
					}
					checkDeprecatedDescription(context, nv, collector);
					return State.SKIP;
				}

				public State visit(ASTQualifiedName name) {
					Annotation an = semantics.getNameSemantics(name);
					if (an != null) {
						int size;
						// A missing last part means resolution stopped partway. The last resolved
						// part is at index size-1, and the first unresolved symbol is the name
						// part at index size.
						if ((size = an.getPartNum()) > 0 && an.getLastPart() == null) {
							Kind markerType = null;
							SemanticInfo si = an.getPart(size - 1);
							// How severe the note is depends on what the last resolved part was: a
							// type gives info, an enum gives an error, a group property gives info
							// and a ref id an error (both only with model info). Any other case is
							// not reported.
							switch (si.getKind()) {
							case QML_TYPE:
								markerType = Kind.INFO;
								break;
							case ENUM:
								markerType = Kind.ERROR;
								break;
							case GROUP_PROPERTY:
								if (si.getModelElementInfo() != null) {
									markerType = Kind.INFO;
								}
								break;
							case REF_ID:
								if (si.getModelElementInfo() != null) {
									markerType = Kind.ERROR;
								}
								break;
							default:
								break;
							}
							if (markerType != null) {
								ASTQualifiedName qName = (ASTQualifiedName)name;
								// The note spans from the unresolved part up to the start of the
								// next part. With no next part (-1), it spans to the end of the
								// whole name. Example: in a.b.c where a and b resolve, size is 2,
								// and the note covers c.
								int stop = qName.getStartCharIndexForPart(size + 1);
								if (stop == -1) {
									stop = qName.getStopCharIndex();
								}
								String symbol = qName.getPart(size);
								if (!mInfo.isWhitelisted(symbol)) {
									collector.add(createAnnotation(markerType, qName.getStartCharIndexForPart(size), stop,
										String.format(UNKNOWN_SYMBOL, symbol), symbol, qml, 3));
								}
								// Returns before the deprecation check, since the name did not
								// fully resolve.
								return State.CONTINUE;
							}
						}
					} else {
						// With no annotation at all, only the first part of the name is reported,
						// as an info note.
						String str;
						str = name.getPart(0);
						int start = name.getStartCharIndex();
						if (!mInfo.isWhitelisted(str)) {
							collector.add(createAnnotation(Kind.INFO, start, start + str.length(), String.format(UNKNOWN_SYMBOL, str),
								str, qml, 3));
						}
					}
					checkDeprecatedDescription(context, name, collector);
					return State.CONTINUE;
				}

				public State visit(ASTSimpleName name) {
					String msg, str = name.getID();
					int len;
					Annotation an = semantics.getNameSemantics(name);
					// Only names with no annotation are reported. The default is an info note
					// "Unknown symbol" with problem id 3, and whitelisted names are never
					// reported.
					if (an == null) {
						msg = UNKNOWN_SYMBOL;
						int problemId = 3;
						int start = name.getStartCharIndex();
						len = str.length();
						Kind type = Kind.INFO;
						// An empty name keeps the defaults and gets a zero-length range.
						if (len > 0) {
							char ch = str.charAt(0);
							// Lower-case or underscore names used as the type of a property
							// declaration become errors with problem id 5. Such names after a
							// field access are worded as unknown members.
							if (ch == '_' || Character.isLowerCase(ch)) {
								ASTElement parent = name.getParent();
								// 170: QML property declaration
								if (parent != null && parent.getType() == QMLParser.QML_PROPERTY
									&& ((ASTQMLProperty)parent).getPropertyType() == name) {
									type = Kind.ERROR;
									msg = "Invalid property type '%s'"; //$NON-NLS-1$
									problemId = 5;
								} else if (parent instanceof ASTFieldAccess) {
									msg = "Unknown member '%s'"; //$NON-NLS-1$
								}
							}
						}
						if (!mInfo.isWhitelisted(str)) {
							collector.add(createAnnotation(type, start, start + len, String.format(msg, str),
								str, qml, problemId));
						}
					}
					checkDeprecatedDescription(context, name, collector);
					return State.CONTINUE;
				}

				public State visit(ASTQMLProperty prop) {
					ASTSimpleName propName = prop.getPropertyName();
					// Empty or missing property names are not checked, which also keeps
					// isValidPropertyName's charAt(0) within range.
					if (propName != null && !propName.getID().isEmpty()) {
						if (!isValidPropertyName(propName.getID())) {
							collector.add(createAnnotation(Kind.ERROR, propName, "Property name must start with a lower-case letter and contain only letters, numbers and underscores.", qml)); //$NON-NLS-1$
						}
					}
					checkDeprecatedDescription(context, prop, collector);
					return State.CONTINUE;
				}

				// Reported only when both the array's item type and the array type itself reject
				// the item. Items are visited here and SKIP is returned. When the array type is
				// unknown, CONTINUE lets the default traversal visit them.
				public State visit(ASTArray array) {
					int size = array.size();
					ITypeInfo arrayType = semantics.getExpressionType(array);
					if (arrayType != null) {
						ITypeInfo expected = types.getArrayItemType(arrayType);
						for (int i=0; i<size; i++) {
							ASTExpression item = array.get(i);
							if (item != null) {
								ITypeInfo itemType = semantics.getExpressionType(item);
								if (itemType != null &&
									types.getTypeMatch(expected, itemType, false) == TypeMatch.NONE &&
									types.getTypeMatch(arrayType, itemType, false) == TypeMatch.NONE) {
									String msg = String.format("Type mismatch of an array item. Expecting type %s and found %s.", //$NON-NLS-1$
										expected.getDisplayName(), itemType.getDisplayName());
									collector.add(createAnnotation(Kind.ERROR, item, msg, qml));
								}
								acceptElement(item);
							}
						}
						return State.SKIP;
					}
					return State.CONTINUE;
				}

				public State visit(ASTBinaryExpression element) {
					// A concatenation in a place where a resource link is expected is reported as
					// an unknown asset, and its operands are skipped. Other binary expressions go
					// to the general expression check.
					if (HyperlinkUtil.isLinkableResource(context, element.getParent(), "")) {
						collector.add(createAnnotation(Kind.INFO, element, "Unknown asset", qml)); //$NON-NLS-1$
						return State.SKIP;
					}
					return visit((ASTExpression)element);
				}

				public State visit(ASTString element) {
					final String str = ASTString.decode(element.getValue());
					if (HyperlinkUtil.isLinkableResource(context, element.getParent(), str)) {
						try {
							URI uri = HyperlinkUtil.getURI(str);
							String scheme;
							scheme = uri.getScheme();
							if (HyperlinkUtil.isKnownScheme(scheme)) {
								if (scheme != null && scheme.equals("asset") && !str.startsWith("asset:///")) {
									collector.add(createAnnotation(Kind.ERROR, element, "Invalid scheme format, correct format is 'asset:///'", qml)); //$NON-NLS-1$
								} else if (scheme == null || scheme.equals("asset")) {
									IFile qmlFile = context.getInputFile().getWorkspaceFile();
									if (qmlFile != null) {
										IProject project = qmlFile.getProject();
										try {
											AssetResolver uia = UIAdaptability.get(project);
											URI resolvedAssetURI = uia.resolveURI(qmlFile, uri);
											if (resolvedAssetURI != null) {
												String path = resolvedAssetURI.getPath();
												// The resolved file type must be tracked by the
												// indexer, or the string gets the unsupported-asset
												// warning.
												if (!FileIndexerUtil.isTrackedFile(path)) {
													collector.add(createAnnotation(Kind.WARNING, element,
														NLS.bind("\"{0}\" is not a supported asset file.", new Object[] {str}), qml)); //$NON-NLS-1$
												} else if (resolvedAssetURI.getPath().length() > 1) {
													List<IFile> files = uia.getFilesForAsset(resolvedAssetURI);
													if (files.isEmpty()) {
														collector.add(createAnnotation(Kind.WARNING, element, "Asset is not found.", qml)); //$NON-NLS-1$
													}
												} else {
													collector.add(createAnnotation(Kind.WARNING, element, "Asset is not found.", qml)); //$NON-NLS-1$
												}
											} else {
												collector.add(createAnnotation(Kind.WARNING, element, "Asset is located outside of 'assets' folder.", qml)); //$NON-NLS-1$
											}
										} catch (CoreException e) {
											// A CoreException is rethrown wrapped and stops the
											// rest of this validation.
											throw QMLCorePlugin.error(e);
										}
									}
								}
							} else {
								collector.add(createAnnotation(Kind.WARNING, element, "Unknown scheme:" + "'" + //$NON-NLS-1$
									scheme + "'", qml));
							}
						} catch (URISyntaxException e) {
							collector .add(createAnnotation(Kind.ERROR, element, e.getMessage(), qml));
						}
					}
					checkDeprecatedDescription(context, element, collector);
					return State.CONTINUE;
				}

				public State visit(ASTQMLImport importElement) {
					ASTElement path = importElement.getPath();
					// String imports with a known scheme are checked only when the URI is relative
					// and the project has an "assets" member. Absolute URIs are accepted without
					// checks.
					if (path instanceof ASTString) {
						IFile qmlFile = context.getInputFile().getWorkspaceFile();
						if (qmlFile != null) {
							IProject project = qmlFile.getProject();
							try {
								String importString = ASTString.decode(((ASTString)path).getValue());
								URI uri = new URI(importString);
								String scheme = uri.getScheme();
								if (HyperlinkUtil.isKnownScheme(scheme)) {
									if (!uri.isAbsolute()) {
										IResource assets = qmlFile.getProject().findMember("assets"); //$NON-NLS-1$
										if (assets != null) {
											AssetResolver uia = UIAdaptability.get(project);
											URI resolvedURI = uia.resolveURI(qmlFile, uri);
											if (resolvedURI != null) {
												IPath assetFolderPath = assets.getProjectRelativePath();
												String strPath = resolvedURI.getPath();
												if (strPath != null && !strPath.isEmpty()) {
													// The resolved path's first character is dropped
													// before it is appended to the assets folder.
													// Example: "/ui/parts" becomes assets/ui/parts, with
													// the relative part ui/parts.
													IPath importPath = assetFolderPath.append(strPath.substring(1));
													IPath relativePath = importPath.makeRelativeTo(assetFolderPath);
													// The status is compared by reference with
													// Status.OK_STATUS. Any other result reports a
													// selector-folder import; otherwise the folder must
													// exist in the project.
													if (uia.isValidReference(relativePath) != Status.OK_STATUS) {
														collector.add(createAnnotation(Kind.ERROR, importElement,
															"Import a selector folder is not allowed.", qml)); //$NON-NLS-1$
													} else {
														IResource res = project.findMember(importPath);
														if (res == null) {
															collector.add(createAnnotation(Kind.WARNING, importElement,
																"Import folder does not exist.", qml)); //$NON-NLS-1$
														}
													}
												}
											} else {
												collector.add(createAnnotation(Kind.WARNING, importElement,
													"Import folder is located outside of 'assets' folder.", qml)); //$NON-NLS-1$
											}
										}
									}
								} else {
									collector.add(createAnnotation(Kind.WARNING, importElement, "Unknown scheme:" + //$NON-NLS-1$
										scheme, qml));
								}
							} catch (URISyntaxException e) {
								collector.add(createAnnotation(Kind.ERROR, importElement, e.getMessage(), qml));
							} catch (CoreException ce) {
								throw QMLCorePlugin.error(ce);
							}
						}
					} else if (path instanceof ASTQualifiedName) {
						String pathStr = ASTElement.getText(path);
						if (!mInfo.isWhitelisted(pathStr)) {
							boolean validPath = false;
							boolean validVer = false;
							ASTQMLVersion ver = importElement.getVersion();
							for (ILibraryInfo li: context.getModelInfo().getLibraryInfoSet()) {
								if (pathStr.equals(li.getPluginName())) {
									validPath = true;
									if (ver != null && li.getVersionMajor() == ver.getMajor() &&
										li.getVersionMinor() == ver.getMinor()) {
										validVer = true;
									}
								}
							}
							if (!validPath) {
								collector.add(createAnnotation(Kind.INFO, path,
									"Unknown library '" + pathStr + "'", qml, //$NON-NLS-1$ //$NON-NLS-2$
									6));
							} else if (!validVer) {
								collector.add(createAnnotation(Kind.INFO,
									ver != null ? ver : importElement,
									"Unknown version library '" + pathStr + " " + ASTElement.getText(importElement.getVersion()) + //$NON-NLS-1$
									"'", pathStr, qml, 6));
							}
						}
					}
					checkDeprecatedDescription(context, importElement, collector);
					// SKIP keeps the import's path and version from being visited as ordinary
					// names.
					return State.SKIP;
				}

				public State visit(ASTAssignment elem) {
					ASTExpression leftSize = elem.getLeftHandSide();
					String msg = null;
					// In script, assigning to the parent reference, or to a property or attached
					// property that is not Writable.YES, is an error with problem id 7. Left sides
					// that are not plain names are not checked.
					if (ASTElement.isName(leftSize)) {
						SemanticInfo si = semantics.getSemanticInfo(leftSize);
						if (si != null) {
							if (si.getKind() == SemanticInfo.Kind.PARENT) {
								msg = "The 'parent' property is read only"; //$NON-NLS-1$
							} else {
								IAtomInfo aInfo = si.getModelElementInfo();
								if (aInfo != null) {
									switch (aInfo.getKind()) {
									case ATTACHED_PROPERTY_INFO:
									case PROPERTY_INFO:
										if (((IPropertyInfo)aInfo).isWritable() != Writable.YES) {
											msg = "The value of the property cannot be set from javascript"; //$NON-NLS-1$
										}
										break;
									default:
										break;
									}
								}
							}
						}
					}
					if (msg != null) {
						collector.add(createAnnotation(Kind.ERROR, leftSize, msg, qml, 7));
					}
					return State.CONTINUE;
				}

				public State visit(ASTMethodInvocation element) {
					ASTExpression expr;
					// Only names, new expressions, unary expressions and field accesses are
					// accepted as callees. A call used as an assignment target is reported on the
					// assignment.
					if (!((expr = element.getMethod()) instanceof ASTName ||
						expr instanceof ASTNewExpression ||
						expr instanceof ASTUnaryExpression ||
						expr instanceof ASTFieldAccess)) {
						String msg = "Invalid method invocation: " + ASTElement.getText(element); //$NON-NLS-1$
						collector.add(createAnnotation(Kind.ERROR, element, msg, qml, 0));
					} else {
						ASTElement parent;
						if ((parent = element.getParent()) instanceof ASTAssignment &&
							((ASTAssignment)parent).getLeftHandSide() == element) {
							collector.add(createAnnotation(Kind.ERROR, parent, ASTElement.getText(element) +
								" cannot be assigned a value", qml, 7)); //$NON-NLS-1$
						}
					}
					// Continues with the callee through the general expression check rather than
					// with the invocation itself.
					return visit(expr);
				}

				@Override
				public State visit(ASTExpression element) {
					SemanticInfo si = semantics.getSemanticInfo(element);
					if (si != null) {
						ITypeInfo ti = si.getValueType();
						// An error type carries its message in its display name, which becomes the
						// note text.
						if (ti != null && ti.isError()) {
							collector.add(createAnnotation(Kind.ERROR, element, ti.getDisplayName(), qml, 7));
						} else {
							ASTElement parent;
							// A callee with no value type is reported only where its result is
							// used: a var initializer, an assignment's right side, a binary
							// operand, the condition of a conditional expression (or a branch of a
							// nested one), or a statement other than a block or expression
							// statement.
							if (ti == null &&
								(parent = element.getParent()) instanceof ASTMethodInvocation) {
								ASTElement grandParent = parent.getParent();
								boolean checkPassed = false;
								if (grandParent instanceof ASTVarDeclarationFragment) {
									checkPassed = ((ASTVarDeclarationFragment)grandParent).getInitValue() == parent;
								} else if (grandParent instanceof ASTAssignment) {
									checkPassed =  ((ASTAssignment)grandParent).getRightHandSide() == parent;
								} else if (grandParent instanceof ASTBinaryExpression) {
									checkPassed = true;
								} else if (grandParent instanceof ASTConditionalExpression) {
									checkPassed = (((ASTConditionalExpression)grandParent).getThenExpression() != parent &&
										((ASTConditionalExpression)grandParent).getElseExpression() != parent || grandParent.getParent() instanceof ASTExpression);
								} if (grandParent instanceof ASTStatement) {
									// anything except them is acceptable
									checkPassed = !(grandParent instanceof ASTBlock ||
										grandParent instanceof ASTExpressionStatement);
								}
								if (checkPassed) {
									// Calls declared in an asset file only get info, since their
									// return value is not known. All other calls get a warning
									// that they return nothing.
									boolean isAsset = isAsset(si.getModelElementInfo());
									collector.add(createAnnotation(isAsset ? Kind.INFO : Kind.WARNING, parent,
										ASTElement.getText(parent) + (isAsset ? " return value not determined" : " does not return a value"), qml, 7)); //$NON-NLS-1$
								}
							}
						}
					}
					checkDeprecatedDescription(context, element, collector);
					return State.CONTINUE;
				}
			});
		}
	}

	/**
	 * True only when the element's declaring file has "/assets/" in its full workspace path.
	 */
	private static boolean isAsset(IAtomInfo ai) {
		if (ai != null) {
			ILink lnk = ai.getDeclaration();
			if (lnk != null) {
				IFile f = lnk.getFile();
				if (f != null && f.getFullPath().toString().contains("/assets/")) { //$NON-NLS-1$
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The first character must be lower-case, so "_x" fails, and every character must be a letter,
	 * digit or underscore. Example: "myProp_2" passes, "my-prop" fails. An empty name throws, so
	 * callers must check it first.
	 */
	private static boolean isValidPropertyName(String name) {
		boolean valid = true;
		if (Character.isLowerCase(name.charAt(0))) {
			int len = name.length();
			char ch;
			for (int i=0; i<len; i++) {
				ch = name.charAt(i);
				if (!(Character.isLetter(ch) || Character.isDigit(ch) || ch == '_')) {
					valid = false;
					break;
				}
			}
		} else {
			valid = false;
		}
		return valid;
	}

	/**
	 * Uses the element's own text and offsets with problem id 0.
	 */
	private static SemanticAnnotation createAnnotation(final Kind kind, final ASTElement elem,
		final String message, final ASTQML qml) {
		return createAnnotation(kind, elem.getStartCharIndex(), elem.getStopCharIndex(), message, ASTElement.getText(elem), qml, 0);
	}

	private static SemanticAnnotation createAnnotation(final Kind kind, final ASTElement elem,
		final String message, final ASTQML qml, int problemId) {
		return createAnnotation(kind, elem.getStartCharIndex(), elem.getStopCharIndex(), message, ASTElement.getText(elem), qml, problemId);
	}

	/**
	 * Takes the element's offsets but a separate text, so the note can name just the offending
	 * symbol.
	 */
	private static SemanticAnnotation createAnnotation(final Kind kind, final ASTElement elem,
		final String message, String element, final ASTQML qml, int problemId) {
		return createAnnotation(kind, elem.getStartCharIndex(), elem.getStopCharIndex(), message, element, qml, problemId);
	}

	private static SemanticAnnotation createAnnotation(final Kind kind, final int start, final int stop,
		final String message, final String element, final ASTQML qml, int problemId) {
		// Coordinates are computed for the start offset only; the first two values are passed to
		// the annotation along with the raw offsets.
		int[] loc = qml.getCoordinates(start, null);
		return new SemanticAnnotation(kind, loc[0], loc[1], start, stop, message, element, problemId);
	}

	/**
	 * True for an unnamed default value whose value is present. An object value counts unless its
	 * type name resolves as a group property, because that object sets grouped properties rather
	 * than filling the default property.
	 */
	private static boolean isDefaultNamedValue(QMLSemantics semantics, ASTQMLMember m) {
		if (ASTElement.isDefaultNamedValue(m)) {
			ASTExpression valueElem = ((ASTQMLNamedValue)m).getValue();
			if (valueElem != null) {
				if (ASTElement.isQMLObject(valueElem)) {
					SemanticInfo si = semantics.getSemanticInfo(((ASTQMLObject)valueElem).getObjectID());
					if (si != null && si.getKind() == SemanticInfo.Kind.GROUP_PROPERTY) {
						return false;
					}
					return true;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns quietly when there are no analyses, no semantics for the element or no model info.
	 * An anonymous component is judged by its first super component, if it has one.
	 */
	private static void checkDeprecatedDescription(IQMLModelContext context, ASTElement element, Collector collector) {
		ISemanticAnalyzes semanticAnalyzes = context.getSemanticAnalyzes();
		if (semanticAnalyzes == null) {
			return;
		}
		ISemanticAnalyzes.IElementSemantics semanticInfo = semanticAnalyzes.getElementSemantics(element);
		if (semanticInfo == null) {
			return;
		}
		IAtomInfo atomInfo = semanticInfo.getModelElementInfo();
		if (atomInfo == null) {
			return;
		}
		// For an anonymous component use its first super component, if any
		if (IAtomInfo.Kind.ANONYMOUS_COMP_INFO.equals(atomInfo.getKind())) {
			List<IComponentInfo> superInfoList = ((IBaseComponentInfo) atomInfo).getSuperComponentInfoList();
			if (superInfoList.size() > 0) {
				atomInfo = superInfoList.get(0);
			}
		}
		String deprecatedDescription = atomInfo.getDeprecatedDescription();
		if (deprecatedDescription != null) {
			createdDeprecatedAnnotation(context, element, atomInfo, collector);
		}
	}

	private static void createdDeprecatedAnnotation(IQMLModelContext context, ASTElement element, IAtomInfo atomInfo,
			Collector collector) {
		// The element's symbol name is used when there is one, so the warning marks the name
		// rather than the whole element.
		ASTName name = ASTElement.getSymbolName(element);
		if (name != null) {
			element = name;
		}
		int start;
		// For a qualified name only the last part is marked. Example: in a.b.Item the range starts
		// at part index 2 and ends where the whole name ends.
		if (ASTName.isQualifiedName(element)) {
			ASTQualifiedName qName = (ASTQualifiedName)element;
			start = qName.getStartCharIndexForPart(qName.getPartNum() - 1);
		} else {
			start = element.getStartCharIndex();
		}
		// stop should be the same for both cases.
		int stop = element.getStopCharIndex();
		collector.add(createAnnotation(Kind.WARNING, start, stop, DEPRECATED_MESSAGE_PREFIX
				+ atomInfo.getDeprecatedDescription(), ASTElement.getText(element), context.getCompilationUnit(), 0));
	}

	/**
	 * Returns null on success and an error message otherwise. The checks run in order: empty,
	 * first character, remaining characters, duplicate. Because the id is added only after it
	 * passes, invalid ids are never recorded. Example: "item1" passes once, and a second "item1"
	 * is a duplicate.
	 */
	private static final String checkIdentifier(String id, Set<String> existingIDs) {
		int len;
		char ch;
		if (id != null && (len = id.length()) > 0) {
			if (!((ch=id.charAt(0)) == '_' || Character.isLowerCase(ch))) {
				return "Invalid object id; it must begin with a lower-case letter or an underscore"; //$NON-NLS-1$
			}
			for (int i=1; i<len; i++) {
				ch = id.charAt(i);
				if (!(ch == '_' || Character.isDigit(ch) || Character.isLetter(ch))) {
					return "Invalid object id; it cannot contain characters other than letters, numbers and underscores"; //$NON-NLS-1$
				}
			}
			if (existingIDs != null) {
				if (!existingIDs.add(id)) {
					return "Duplicate object id"; //$NON-NLS-1$
				}
			}
		} else {
			return "Invalid object id; null or empty id is not allowed"; //$NON-NLS-1$
		}
		return null;
	}
}
