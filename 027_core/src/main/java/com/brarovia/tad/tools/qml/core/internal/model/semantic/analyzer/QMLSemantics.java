/*
 * Holds the semantic results for one QML file: a map from AST expressions to annotations, a cache
 * of ID contexts per QML tree, and shared type and model contexts. Callers read these results
 * through getNameSemantics and getSemanticInfo, and any read of them fails once invalidate has
 * been called. The resolve methods put together ResolutionContextChains from the ID context, the
 * model context and the annotation contexts of the enclosing objects. These chains are used for
 * JavaScript code and for named-value names and values.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.ISemanticAnalyzes;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLCompletionProposal;
import com.brarovia.tad.tools.qml.core.internal.indexer.ComponentID;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.core.model.IValueType;
import com.brarovia.tad.tools.qml.core.model.TypeInfoRegistry;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLSignal;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.codecomp.ICodeCompletionProposal;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IFile;

public final class QMLSemantics implements IInternalSemanticAnalyzes {
	
	/**
	 * Result of resolving a name, split into one SemanticInfo per part of the name, together with
	 * the context that follows the name.
	 */
	public static interface Annotation {
		ResolutionContext getContext();
		
		int getErrorStartCharIndex();

		int getPartNum();

		SemanticInfo getPart(int index);

		SemanticInfo getLastPart();
	}

	/**
	 * Single-part annotation that also acts as its own resolution context, so members can be
	 * resolved directly against it.
	 */
	abstract static class SimpleAnnotation extends ResolutionContext implements SemanticInfo {
		protected final ASTExpression expr;
		protected final SemanticInfo.Kind kind;
		
		protected SimpleAnnotation(QMLSemantics semantics, ASTExpression expr, SemanticInfo.Kind kind) {
			super(semantics);
			// Every annotation must be tied to an expression, so a null expr is rejected at
			// construction.
			if (expr == null) {
				throw new IllegalArgumentException();
			}
			this.expr = expr;
			this.kind = kind;
		}

		@Override
		public SemanticInfo.Kind getKind() {
			return kind;
		}

		@Override
		public ResolutionContext getContext() {
			return this;
		}
		
		@Override
		public int getErrorStartCharIndex() {
			return -1;
		}
		
		@Override
		public ASTExpression getASTElement() {
			return expr;
		}
		
		@Override
		public int getPartNum() {
			return 1;
		}
		
		@Override
		public SemanticInfo getPart(int index) {
			if (index != 0) {
				throw new IllegalArgumentException("The only allowed index value is 0");
			}
			return this;
		}
		
		@Override
		public SemanticInfo getLastPart() {
			return this;
		}
		
		@Override
		public ITypeInfo getValueType() {
			return null;
		}
		
		@Override
		public IPropertyInfo.Writable getWritable() {
			return IPropertyInfo.Writable.YES;
		}
		
		@Override
		public String toString() {
			return kind.toString();
		}
		
		@Override
		public SemanticAnalyzer.Filter getProposalFilter() {
			return null;
		}
	}

	/**
	 * Annotation for a qualified name, with one resolved SemanticInfo per segment in order; the
	 * list may be shorter than the name when resolution stopped early.
	 */
	static final class CompositeAnnotation implements Annotation {
		private final ASTQualifiedName qName;
		private final List<SemanticInfo> parts;
	
		CompositeAnnotation(ASTQualifiedName qName, List<SemanticInfo> parts) {
			this.qName = qName;
			this.parts = parts;
		}
		
		@Override
		public ResolutionContext getContext() {
			SemanticInfo actual;
			// The context comes from the last part, so it is null whenever the name is not fully
			// resolved.
			if ((actual = getLastPart()) != null) {
				return actual.getContext();
			}
			return null;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			String sep = "";
			for (SemanticInfo part : parts) {
				// Stops at the first null part, so only the resolved prefix is printed,
				// comma-separated.
				if (part == null) {
					break;
				}
				sb.append(sep);
				sb.append(part.toString());
				sep = ",";
			}
			return sb.toString();
		}
		
		@Override
		public int getErrorStartCharIndex() {
			// Points at the first segment that was not resolved; for a three-part name with two
			// parts, it returns the start of part index 2.
			if (parts.size() < qName.getPartNum()) {
				return qName.getStartCharIndexForPart(parts.size());
			}
			return -1;
		}
		
		@Override
		public int getPartNum() {
			return parts.size();
		}
		
		@Override
		public SemanticInfo getPart(int index) {
			return parts.get(index);
		}
		
		@Override
		public final SemanticInfo getLastPart() {
			// Gives null unless every segment of the qualified name was resolved.
			return (parts.size() == qName.getPartNum()) ? parts.get(qName.getPartNum()-1) : null;
		}
	}

	/**
	 * Fixed single-part result with a given kind, an optional model element and an optional
	 * context; it is not a resolution context itself.
	 */
	static final class Constant implements SemanticInfo {
		private final ASTName name;
		private final SemanticInfo.Kind kind;
		private final ResolutionContext context;
		private final IAtomInfo info;
		
		Constant(ASTName name) {
			// Defaults to an enum value with no model element and no context.
			this(name, SemanticInfo.Kind.ENUM_VALUE, null);
		}
		
		Constant(ASTName name, SemanticInfo.Kind kind) {
			this(name, kind, null);
		}
		
		Constant(ASTName name, SemanticInfo.Kind kind, IAtomInfo info) {
			this(name, kind, info, null);
		}
		
		Constant(ASTName name, SemanticInfo.Kind kind, IAtomInfo info, ResolutionContext context) {
			this.name = name;
			this.kind = kind;
			this.info = info;
			this.context = context;
		}
		
		@Override
		public SemanticInfo.Kind getKind() {
			return kind;
		}
		
		@Override
		public ASTExpression getASTElement() {
			return name;
		}
		
		@Override
		public ResolutionContext getContext() {
			return context;
		}
		
		@Override
		public int getErrorStartCharIndex() {
			return -1;
		}

		@Override
		public int getPartNum() {
			return 1;
		}
		
		@Override
		public SemanticInfo getPart(int index) {
			// The index is ignored here, unlike in SimpleAnnotation, which rejects any index other
			// than 0.
			return this;
		}
		
		@Override
		public SemanticInfo getLastPart() {
			return this;
		}
		
		@Override
		public ITypeInfo getValueType() {
			return null;
		}
		
		@Override
		public IPropertyInfo.Writable getWritable() {
			return IPropertyInfo.Writable.YES;
		}
		
		@Override
		public String toString() {
			return kind.toString();
		}
		
		@Override
		public IAtomInfo getModelElementInfo() {
			return info;
		}
		
		@Override
		public SemanticAnalyzer.Filter getProposalFilter() {
			return null;
		}
	}

	private final IFile file;
	private final String componentID;
	private final IModelInfo mInfo;
	private final TypeInfoRegistry typeRepository;
	/**
	 * Cleared by invalidate; it is atomic so that the flag can be set from another thread without
	 * locking.
	 */
	private final AtomicBoolean valid = new AtomicBoolean(true);
	/**
	 * Keyed by AST expression; each expression may hold one annotation, and addTypeInfo enforces
	 * this.
	 */
	private final Map<ASTExpression, Annotation> infoMap = new HashMap<ASTExpression, Annotation>();
	private final Map<ASTQML, QMLIDContext> idContexts = new HashMap<ASTQML, QMLIDContext>();
	private final KnownTypesContext typesContext;
	private final ModelContext modelContext;
	/**
	 * Counter behind getAnnonymousName, incremented once per generated name.
	 */
	private int annonCount = 0;
	
	QMLSemantics(IModelInfo mInfo, IFile file) {
		this.mInfo = mInfo;
		this.file = file;
		this.componentID = ComponentID.toComponentID(file);
		this.typesContext = new KnownTypesContext(this);
		this.modelContext = new ModelContext(this);
		this.typeRepository = (TypeInfoRegistry)mInfo.getTypeRegistry();
	}

	public IFile getFile() {
		return this.file;
	}

	public String getComponentID() {
		return componentID;
	}
	
	public TypeInfoRegistry getTypeRepository() {
		return typeRepository;
	}
	
	@Override
	public void invalidate() {
		valid.set(false);
	}
	
	@Override
	public final ISemanticAnalyzes.IElementSemantics getElementSemantics(ASTElement elem) {
		if (elem != null) {
			// raw AST node type codes
			switch(elem.getType()) {
			case QMLParser.QML_ID:
			case QMLParser.QML_QUALIFIED_NAME:
				return new ElementSemantics(this, (ASTName)elem);
			case QMLParser.QML_DEFAULT_PROPERTY:
			case QMLParser.QML_PROPERTY:
				return new ElementSemantics(this, ((ASTQMLProperty)elem).getPropertyName());
			case QMLParser.QML_MEMBERS:
				return new ElementSemantics(this, ((ASTQMLObject)elem.getParent()).getObjectID());		
			case QMLParser.QML_NAMED_VALUE:
				return new ElementSemantics(this, ((ASTQMLNamedValue)elem).getName());		
			case QMLParser.QML_SIGNAL:
				return new ElementSemantics(this, ((ASTQMLSignal)elem).getName());
			case QMLParser.QML_OBJECT:
				return new ElementSemantics(this, ((ASTQMLObject)elem).getObjectID());
			}
		}
		return null;
	}
	
	@Override
	public ITypeInfo getExpressionType(ASTExpression expr) {
		SemanticInfo si = getSemanticInfo(expr);
		// Null when the expression has no annotation or when its qualified name is only partly
		// resolved.
		return (si != null) ? si.getValueType() : null;
	}
	
	public final Annotation getNameSemantics(ASTExpression name) {
		// Fails after invalidate, so stale results are never read.
		assertAccess();
		return name != null ? infoMap.get(name) : null;
	}
	
	public final SemanticInfo getSemanticInfo(ASTExpression name) {
		Annotation an = getNameSemantics(name);
		if (an != null) {
			return an.getLastPart();
		}
		return null;
	}
	
	public final Collection<Annotation> getAllSemantics() {
		assertAccess();
		// This is the live values view of the map, so later addInfo calls show up in it.
		return infoMap.values();
	}
	
	public final ResolutionContext resolveJavascript(ASTElement jsRoot) {
		// The chain starts from the JavaScript context of the code root. The ID context, the model
		// context, the root object's context and then the nearest enclosing object's context are
		// pushed after it.
		ResolutionContextChain rcc = new ResolutionContextChain(this,
				new JavascriptContext(this, jsRoot));
		ASTQML qml = jsRoot.getQML();
		rcc.push(getIDContext(qml));
		rcc.push(getModelContext());
		ASTQMLObject robj = qml.getRootObject();
		if (robj != null) {
			Annotation an = getNameSemantics(robj.getObjectID());
			if (an != null) {
				rcc.push(an.getContext());
			}
		}
		// 174 is the QML object node type
		ASTQMLObject pobj =
				(jsRoot.getType() == QMLParser.QML_OBJECT) ?
					(ASTQMLObject)jsRoot :
						(ASTQMLObject)ASTElement.getParent(jsRoot, 174);
		if (pobj != null && robj != pobj) {
			Annotation an = getNameSemantics(pobj.getObjectID());
			if (an != null) {
				SemanticInfo si = an.getLastPart();
				// When the enclosing object is a group property, the context of the object that
				// owns it is pushed first, so the group's context ends up last in the chain.
				if (si != null && si.getKind() == SemanticInfo.Kind.GROUP_PROPERTY) {
					pobj = (ASTQMLObject)ASTElement.getParent(pobj, 174);
					if (pobj != null && pobj != robj) {
						Annotation an1 = getNameSemantics(pobj.getObjectID());
						if (an1 != null) {
							rcc.push(an1.getContext());
						}
					}
				}
				rcc.push(an.getContext());
			}
		}
		return rcc;
	}
	
	public final ResolutionContext resolveNamedValueName(ASTQMLObject qmlObj) {
		Annotation ns = getNameSemantics(qmlObj.getObjectID());
		return (ns != null) ? ns.getContext() : null;
	}
	
	public final ResolutionContext resolveNamedValueValue(ICodeCompletionProposal proposal) {
		ASTElement elem = proposal.getElement();
		// Like resolveJavascript but without a JavaScript context: the model context for the
		// proposal element and the ID context come first, then the root object and the enclosing
		// object.
		ResolutionContextChain rcc = new ResolutionContextChain(
				this,
				new ModelContext(this, elem),
				getIDContext(elem.getQML()));
		ASTQMLObject root = elem.getQML().getRootObject();
		addObjectContext(root, rcc);
		ASTQMLObject obj = QMLObjectContext.getParentObject(elem);
		if (root != obj) {
			addObjectContext(obj, rcc);
		}
		return rcc;
	}
	
	final Annotation addInfo(ASTExpression expr, Annotation info) {
		if (info != null) {
			// Returns the annotation that was replaced, if any; a null info is not stored and
			// gives null.
			return infoMap.put(expr, info);
		}
		return null;
	}
	
	final void addTypeInfo(ASTExpression expr, ITypeInfo type) {
		if(type == null) {
			throw QMLCorePlugin.error("No type for elem: " + expr);
		}
		Annotation an;
		// Types that are already annotations are stored as they are; other types are wrapped in an
		// EXPRESSION type annotation.
		if (type instanceof Annotation) {
			an = (Annotation)type;
		}
		else {
			an = getTypeAnnotation(SemanticInfo.Kind.EXPRESSION, type);
			if (an == null) {
				an = new TypeInfoAnnotation(type);
			}
		}
		// Each expression may receive a type only once; a second call for the same expression
		// raises an error.
		if (addInfo(expr, an) != null) {
			throw QMLCorePlugin.error("The type annotation already set for elem: " + expr);
		}
	}
	
	public final QMLIDContext getIDContext(ASTQML qml) {
		// ID contexts are created lazily and cached, one per QML tree, so repeated resolutions
		// share a single instance.
		QMLIDContext ctx = idContexts.get(qml);
		if (ctx == null) {
			ctx = new QMLIDContext(this, qml);
			idContexts.put(qml, ctx);
		}
		return ctx;
	}
	
	public final ResolutionContext getTypesContext() {
		return typesContext;
	}

	final ModelContext getModelContext() {
		return modelContext;
	}

	public final IComponentInfo getComponentInfo(ASTQMLObject qmlObject) {
		if (qmlObject != null) {
			ASTName name = qmlObject.getObjectID();
			if (name != null) {
				return getModelInfo().getComponentInfoOrNullForQMLName(name.getID());
			}
		}
		return null;
	}
	
	String getAnnonymousName() {
		// Pre-increment, so the first generated name ends in "$1".
		return ComponentID.toQMLName(componentID) + "$" + ++annonCount;
	}
	
	final IValueType resolvePropertyType(ASTElement elem) {
		// An explicitly declared property type wins when the model can resolve it.
		if (elem instanceof ASTQMLProperty) {
			ASTSimpleName pt = ((ASTQMLProperty)elem).getPropertyType();
			if (pt != null) {
				IValueType vt = mInfo.resolveType(pt.getID());
				if (vt != null) {
					return vt;
				}
			}
		}
		ASTQMLNamedValue nv = ASTElement.getNamedValue(elem);
		if (nv != null) {
			ASTQMLObject qmlObj = ASTElement.getParentQMLObject(elem);
			ASTName name;
			if (qmlObj != null && (name = qmlObj.getObjectID()) != null) {
				IComponentInfo cInfo = getModelInfo()
						.getComponentInfoOrNullForQMLName(name.getID());
				IPropertyInfo pInfo = null;
				if (cInfo != null) {
					if (nv.isDefault()) {
						pInfo = cInfo.getDefaultPropertyInfo();
					}
					else {
						pInfo = cInfo.getPropertyInfoOrNullFor(nv.getName().getID());
					}
				}
				else {
					// The enclosing object is not a known component, as with a group such as "font
					// { pixelSize: 12 }". Its name is then treated as a group on the parent
					// object's component, and "font.pixelSize" is looked up there.
					ASTQMLObject pqmlObj = ASTElement.getParentQMLObject(qmlObj);
					ASTName pname;
					if (pqmlObj != null && (pname = pqmlObj.getObjectID()) != null) {
						cInfo = getModelInfo().getComponentInfoOrNullForQMLName(pname.getID());
						if (cInfo != null) {
							pInfo = cInfo.getPropertyInfoOrNullFor(name.getID() + "." + nv.getName().getID());
						}
					}
				}
				if (pInfo != null) {
					return pInfo.getValueType();
				}
			}
		}
		return null;
	}

	protected final IModelInfo getModelInfo() {
		return mInfo;
	}
	
	private void addObjectContext(ASTQMLObject obj, ResolutionContextChain contexts) {
		if (obj != null) {
			Annotation an = getNameSemantics(obj.getObjectID());
			if (an != null) {
				contexts.push(an.getContext());
				// Group properties also push the context of their parent object, recursively, so
				// group members resolve against the enclosing component as well.
				if (an instanceof QMLGroupPropertySemanticInfo) {
					addObjectContext(QMLObjectContext.getParentObject(obj), contexts);
				}
			}
		}
	}
	
	private final void assertAccess() {
		if (!valid.get()) {
			throw QMLCorePlugin.error("SemanticAnalyzes is not valid: " + this);
		}
	}
	
	private static final class ElementSemantics implements ISemanticAnalyzes.IElementSemantics {
		protected final IAtomInfo elemInfo;
		
		private ElementSemantics(QMLSemantics semantics, ASTName name) {
			SemanticInfo si = semantics.getSemanticInfo(name);
			this.elemInfo = (si != null) ? si.getModelElementInfo() : null;
		}

		@Override
		public IAtomInfo getModelElementInfo() {
			return elemInfo;
		}
		
		@Override
		public IAtomInfo.ILink getDeclaration() {
			IAtomInfo.ILink link;
			if (elemInfo == null) {
				return null;
			}
			// A signal without its own declaration falls back to the declaration of the property
			// that Utils.getPropertyID derives from the signal's QML name, on the declaring
			// component.
			if (elemInfo.getKind() == IAtomInfo.Kind.SIGNAL_INFO) {
				link = elemInfo.getDeclaration();
				if (link == null) {
					ISignalInfo si = (ISignalInfo)elemInfo;
					String propertyID = Utils.getPropertyID(si.getQMLName());
					if (propertyID != null) {
						IPropertyInfo pi = si.getDeclaringComponent().getPropertyInfoOrNullFor(propertyID);
						if (pi != null) {
							link = pi.getDeclaration();
						}
					}
				}
			}
			else {
				link = elemInfo.getDeclaration();
			}
			return link;
		}
	}
	
	public Annotation getTypeAnnotation(SemanticInfo.Kind kind, ITypeInfo type) {
		IAtomInfo aInfo = this.typeRepository.getAtomInfoOrNull(type);
		ResolutionContext ctx = null;
		// A completion context is attached only when the type maps to a component; for other types
		// the context stays null.
		if (aInfo instanceof IBaseComponentInfo) {
			ctx = new QMLTypeContext(this, (IBaseComponentInfo)aInfo, QMLCompletionProposal.DEFAULT);
		}
		return new TypeInfoAnnotation(kind, aInfo, ctx, type);
	}

	public Annotation getTypeAnnotation(SemanticInfo.Kind kind, IValueType valueType, boolean isArray) {
		// Turns a value type and an array flag into a registry type, then annotates it the same
		// way as a plain type.
		ITypeInfo type = this.typeRepository.getType(valueType, isArray);
		return getTypeAnnotation(kind, type);
	}
}
