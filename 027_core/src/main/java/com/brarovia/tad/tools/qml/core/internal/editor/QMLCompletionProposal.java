package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.editor.hover.QMLDocumentHover;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ValueType;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumValueInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.model.ISlotInfo;
import com.brarovia.tad.tools.qml.core.model.IValueType;

import java.util.Comparator;
import java.util.Objects;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.internal.text.html.BrowserInformationControl;
import org.eclipse.jface.internal.text.html.HTMLPrinter;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension3;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A completion proposal for QML.
 */
public class QMLCompletionProposal implements ICompletionProposal, ICompletionProposalExtension3, IInformationControlCreator {

	static final String GENERAL_SIGNAL_ITEM_PREFIX = "on"; //$NON-NLS-1$
	static final String GENERAL_SIGNAL_ITEM_SUFFIX = "...:"; //$NON-NLS-1$
	/**
	 * This is GENERAL_SIGNAL_ITEM_PREFIX followed by GENERAL_SIGNAL_ITEM_SUFFIX; the constructor
	 * compares display strings against it.
	 */
	private static final String GENERAL_SIGNAL_ITEM = "on...:"; //$NON-NLS-1$

	/**
	 * A lower orderPosition sorts earlier in the list. Entries that share a value, such as the
	 * ones at 35, tie, and the comparator then orders them by name.
	 */
	public enum Relevance {
		JS_VAR(1), 
		
		OBJECT_PROPERTY(2), 
		OBJECT_SIGNAL(3), 
		OBJECT_FUNCTION(4),
		
		TYPE_PROPERTY(10), 
		TYPE_SIGNAL(11), 
		TYPE_FUNCTION(12),
		
		SUPER_TYPE_PROPERTY(20), 
		SUPER_TYPE_SIGNAL(21), 
		SUPER_TYPE_FUNCTION(22),

		ID(30), 
		
		CONTEXT_PROPERTY(35),
		CONTEXT_INVOKABLE(35),
		ATTACHED_PROPERTY(35),
		ENUM(35),
		
		OBJECT(40), 
		FCE_PARAM(50), 
		KEYWORD(100), 
		IMPORT(100),
		;
		
		private final int orderPosition;

		private Relevance(int orderPos) {
			this.orderPosition = orderPos;
		}
	}

	public static final InfoProvider ID_INFO_PROVIDER = new InfoProvider() {
		@Override
		public void addInfo(StringBuffer sb) {
			sb.append("<b>id</b></p>"); //$NON-NLS-1$
			sb.append("<p></p>"); //$NON-NLS-1$
			sb.append("<p>A special id value that allows the object to be identified and referred to by other objects.</p>"); //$NON-NLS-1$
		}

		@Override
		public IDisplayDesc getDisplayDesc() {
			return null;
		}
	};

	public static final InfoProvider GENERAL_SIGNAL_INFO_PROVIDER = new InfoProvider() {
		@Override
		public void addInfo(StringBuffer sb) {
			sb.append("<b>on...:</b></p>"); //$NON-NLS-1$
			sb.append("<p></p>"); //$NON-NLS-1$
			sb.append("<p>Common prefix for all signal handlers. When selected, all available signal handlers will appear in the list of suggestions."); //$NON-NLS-1$
		}

		@Override
		public IDisplayDesc getDisplayDesc() {
			return null;
		}
	};

	public static interface IRelevanceResolver {

		Relevance getRelevance(IBaseComponentInfo cInfo, IPropertyInfo prop);

		Relevance getRelevance(IBaseComponentInfo cInfo, ISignalInfo signal);

		Relevance getRelevance(IBaseComponentInfo cInfo, ISlotInfo slot);

		Relevance getRelevance(IBaseComponentInfo cInfo, IInvokableInfo invokable);
	}

	/**
	 * Members declared directly on cInfo rank above inherited ones. The check uses reference
	 * identity, not equals.
	 */
	public static final IRelevanceResolver DEFAULT = new IRelevanceResolver() {

		@Override
		public Relevance getRelevance(IBaseComponentInfo cInfo, IPropertyInfo prop) {
			return prop.getDeclaringComponent() == cInfo ? Relevance.TYPE_PROPERTY : Relevance.SUPER_TYPE_PROPERTY;
		}

		@Override
		public Relevance getRelevance(IBaseComponentInfo cInfo, ISignalInfo signal) {
			return signal.getDeclaringComponent() == cInfo ? Relevance.TYPE_SIGNAL : Relevance.SUPER_TYPE_SIGNAL;
		}

		@Override
		public Relevance getRelevance(IBaseComponentInfo cInfo, ISlotInfo slot) {
			return slot.getDeclaringComponent() == cInfo ? Relevance.TYPE_FUNCTION : Relevance.SUPER_TYPE_FUNCTION;
		}

		@Override
		public Relevance getRelevance(IBaseComponentInfo cInfo, IInvokableInfo invokable) {
			return invokable.getDeclaringComponent() == cInfo ? Relevance.TYPE_FUNCTION : Relevance.SUPER_TYPE_FUNCTION;
		}

	};

	/**
	 * Every member ranks as CONTEXT_PROPERTY, whatever its kind.
	 */
	public static final IRelevanceResolver GLOBAL = new IRelevanceResolver() {

		@Override
		public Relevance getRelevance(IBaseComponentInfo cInfo, IPropertyInfo prop) {
			return Relevance.CONTEXT_PROPERTY;
		}

		@Override
		public Relevance getRelevance(IBaseComponentInfo cInfo, ISignalInfo signal) {
			return Relevance.CONTEXT_PROPERTY;
		}

		@Override
		public Relevance getRelevance(IBaseComponentInfo cInfo, ISlotInfo slot) {
			return Relevance.CONTEXT_PROPERTY;
		}

		@Override
		public Relevance getRelevance(IBaseComponentInfo cInfo, IInvokableInfo invokable) {
			return Relevance.CONTEXT_PROPERTY;
		}

	};

	public static interface InfoProvider {
		void addInfo(StringBuffer sb);
		IDisplayDesc getDisplayDesc();
	}

	/**
	 * Compares <code>QMLCompletionProposal</code>s. Proposals are sorted by the
	 * order position of their relevance first; proposals of equal relevance
	 * are compared by replacement string, ignoring case.
	 */
	public static final Comparator<QMLCompletionProposal> COMPARATOR = new Comparator<QMLCompletionProposal>() {
		@Override
		public int compare(QMLCompletionProposal cp1, QMLCompletionProposal cp2) {
			int p1 = cp1.relevance.orderPosition;
			int p2 = cp2.relevance.orderPosition;
			if (p1 != p2) {
				// The positions are compared explicitly rather than subtracted.
				return p1 < p2 ? -1 : 1;
			}
			return cp1.fReplacementString.compareToIgnoreCase(cp2.fReplacementString);
		}
	};

	/**
	 * The string to be displayed in the completion proposal popup.
	 */
	private final String fDisplayString;
	/**
	 * The replacement string.
	 */
	private final String fReplacementString;
	/**
	 * The replacement offset.
	 */
	private final int offset;
	/**
	 * The replacement length.
	 */
	private final int length;
	/**
	 * The cursor position relatively to {@link #offset}.
	 */
	private final int cursorPos;
	/**
	 * The image to be displayed in the completion proposal popup.
	 */
	private final Image fImage;
	/**
	 * The context information of this proposal.
	 */
	private final IContextInformation contextInfo;
	/**
	 * Relevance of this proposal.
	 */
	private final Relevance relevance;
	/**
	 * The additional info of this proposal.
	 */
	private final InfoProvider provider;

	/**
	 * QML model context to show code-completion for. Typically used to activate code completion after
	 * special proposals like {@link #GENERAL_SIGNAL_ITEM}.
	 */
	private final IQMLModelContext modelContext;

	/**
	 * Simple content assist tip for additional property information.
	 * */
	private String info = null;

	/**
	 * Creates a new completion proposal. All fields are initialized based on the provided information.
	 * 
	 * @param replacementString the actual string to be inserted into the document
	 * @param replacementOffset the offset of the text to be replaced
	 * @param replacementLength the length of the text to be replaced
	 * @param cursorPosition the position of the cursor following the insert relative to replacementOffset
	 * @param image the image to display for this proposal
	 * @param displayString the string to be displayed for the completion proposal
	 * @param relevance the proposal relevance used to compare items
	 * @param provider info provider (optional) of this proposal
	 * @param modelContext the QML model to open code-completion automatically after invoking this proposal
	 *  (optional).
	 */
	public QMLCompletionProposal(String replacementString, int replacementOffset, int replacementLength,
		int cursorPosition, Image image, String displayString, Relevance relevance, InfoProvider provider,
		IQMLModelContext modelContext) {
		Assert.isNotNull(replacementString);
		Assert.isTrue(replacementOffset >= 0);
		Assert.isTrue(replacementLength >= 0);
		Assert.isTrue(cursorPosition >= 0);

		this.fReplacementString = replacementString;
		this.offset = replacementOffset;
		this.length = replacementLength;
		this.cursorPos = cursorPosition;
		this.fImage = image;
		this.fDisplayString = displayString;
		contextInfo = null;
		this.provider = provider;
		this.relevance = relevance;

		// only non-null model context for the {@link #GENERAL_SIGNAL_ITEM} proposal
		this.modelContext = GENERAL_SIGNAL_ITEM.equals(fDisplayString) ? modelContext : null;
	}

	@Override
	public void apply(IDocument document) {
		// Replacing an empty range with an empty string changes nothing. The early return also
		// skips reopening completion.
		if (length == 0 && fReplacementString.isEmpty())
			return;

		try {
			// An invalid range leaves the document unchanged, and completion may still be reopened
			// below.
			document.replace(offset, length, fReplacementString);
		} catch (BadLocationException x) {
			// Ignore
		}

		if (modelContext != null) {
			// Deferred so that completion reopens after the current proposal has finished being
			// applied. Display.getCurrent() is only non-null on a UI thread.
			Display.getCurrent().asyncExec(new Runnable() {

				@Override
				public void run() {
					QMLEditor editor = QMLEditor.getEditorFor(modelContext);
					if (editor != null)
						editor.showCodeCompletion();
				}
			});
		}
	}

	@Override
	public Point getSelection(IDocument document) {
		// The caret goes to the replacement offset plus the cursor position, with an empty
		// selection. For example, offset 10 and cursorPos 3 put the caret at 13.
		return new Point(offset + cursorPos, 0);
	}

	@Override
	public IContextInformation getContextInformation() {
		return contextInfo;
	}

	@Override
	public Image getImage() {
		return fImage;
	}

	public String getDisplayString() {
		if (fDisplayString != null)
			return fDisplayString;
		return fReplacementString;
	}

	@Override
	public synchronized String getAdditionalProposalInfo() {
		// The generated HTML is not stored in info, so it is rebuilt on every call. When there is
		// no provider, info is returned as it stands.
		if (this.info == null && provider != null) {
			StringBuffer sb = new StringBuffer();
			// The stylesheet prolog goes in before the provider's fragment, so that fragment
			// renders with the hover styling.
			HTMLPrinter.insertPageProlog(sb, 0, QMLDocumentHover.STYLESHEET);
			provider.addInfo(sb);
			return sb.toString();
		}
		return info;
	}

	@Override
	public String toString() {
		if (provider == null)
			return getDisplayString();

		StringBuilder sb = new StringBuilder();
		sb.append(getDisplayString());
		IDisplayDesc dd = provider.getDisplayDesc();
		if (dd != null) {
			sb.append(" ("); //$NON-NLS-1$
			sb.append(dd.getShortDesc());
			sb.append(")"); //$NON-NLS-1$
		}
		return sb.toString();
	}

	// -------------------- ICompletionProposalExtension3 stuff ---------------------------
	
	@Override
	public IInformationControlCreator getInformationControlCreator() {
		return this;
	}
	@Override
	public int getPrefixCompletionStart(IDocument doc, int completionOffset) {
		return offset;
	}
	@Override
	public CharSequence getPrefixCompletionText(IDocument doc, int completionOffset) {
		return fReplacementString;
	}
	@Override
	public IInformationControl createInformationControl(Shell shell) {
		// The HTML browser control is preferred; the plain control is the fallback when no browser
		// widget is available on this platform.
		if (BrowserInformationControl.isAvailable(shell)) {
			return new BrowserInformationControl(shell, "Dialog", false); // font name is hardcoded
		} else {
			return new DefaultInformationControl(shell, false);
		}
	}

	// ---------------- info providers 'static constructors' ----------------------

	public static InfoProvider getInfoProvider(final IComponentInfo cInfo) {
		return new DefaultInfoProvider(null, cInfo.getDisplayDesc());
	}

	public static InfoProvider getInfoProvider(final IEnumInfo eInfo) {
		return new DefaultInfoProvider(null, eInfo.getDisplayDesc());
	}

	public static InfoProvider getInfoProvider(final IInvokableInfo iInfo) {
		return new DefaultInfoProvider(null, iInfo.getDisplayDesc());
	}

	public static InfoProvider getInfoProvider(final ISignalInfo sInfo) {
		return new DefaultInfoProvider(null, sInfo.getDisplayDesc());
	}

	public static InfoProvider getInfoProvider(final ISlotInfo sInfo) {
		return new DefaultInfoProvider(null, sInfo.getDisplayDesc());
	}

	public static InfoProvider getInfoProvider(final IPropertyInfo pInfo) {
		final IValueType vt = pInfo.getValueType();
		// A property without a value type gets no "type: " prefix in its info.
		return new DefaultInfoProvider(vt != null ? ValueType.getTypeDisplayName(vt.getDeclaredType()) : null,
			pInfo.getDisplayDesc());
	}

	public static InfoProvider getInfoProvider(final IEnumValueInfo evInfo) {
		return new DefaultInfoProvider(null, evInfo.getDisplayDesc());
	}

	private static class DefaultInfoProvider implements InfoProvider {
		private final String type;
		private final IDisplayDesc displayDesc;

		private DefaultInfoProvider(String type, IDisplayDesc displayDesc) {
			this.type = type;
			this.displayDesc = displayDesc;
		}

		@Override
		public void addInfo(StringBuffer sb) {
			sb.append("<p>"); //$NON-NLS-1$
			if (type != null) {
				sb.append(type);
				sb.append(": "); //$NON-NLS-1$
			}
			// displayDesc must be non-null here. The short and long descriptions are optional, and
			// each one is added as its own paragraph.
			sb.append("<b>").append(displayDesc.getDisplayName()).append("</b></p>"); //$NON-NLS-1$ //$NON-NLS-2$
			String shortDesc = displayDesc.getShortDesc();
			if (shortDesc != null) {
				sb.append("<p></p>"); //$NON-NLS-1$
				sb.append("<p>").append(shortDesc).append("</p>"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			String longDesc = displayDesc.getLongDesc();
			if (longDesc != null) {
				sb.append("<p></p>"); //$NON-NLS-1$
				sb.append("<p>").append(longDesc).append("</p>"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		@Override
		public IDisplayDesc getDisplayDesc() {
			return displayDesc;
		}

	}

	/**
	 * Two proposals count as the same when the replacement strings are equal and the display
	 * strings are equal or both null. Offset, relevance and image are not compared.
	 */
	public boolean isSameProposal(QMLCompletionProposal prop) {
		if ((prop != null &&
		prop.fReplacementString.equals(fReplacementString) && Objects.equals(prop.fDisplayString, fDisplayString))) {
			return true;
		}

		return false;
	}
}
