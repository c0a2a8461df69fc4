/*
 * Builds the syntax coloring preference block: a list of QML highlighting styles, a color selector
 * and Bold/Italic checkboxes for the selected style, and a read-only preview editor below them.
 * The constructor makes one list entry per QMLStyle and registers a string color key and an int
 * font key for each in the overlay store. Selecting an entry loads its stored color and font flags
 * into the controls. Changing a control writes the value to the matching QMLStyle and to the
 * preference store under that entry's key. The selected list index is used with QMLStyle.getColor,
 * as an index into listModel and as the widget position, and the widget and listModel are both
 * filled in QMLStyle.values() order, so these orders must stay the same.
 */
package com.brarovia.tad.tools.qml.core.internal.preferences;

import com.brarovia.tad.tools.qml.core.IInputFile;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLProjectionViewer;
import com.brarovia.tad.tools.qml.core.internal.editor.StyleManager;
import com.brarovia.tad.tools.qml.core.internal.editor.TextSnapshot;
import com.brarovia.tad.tools.qml.core.internal.model.DefaultMasterModelController;
import com.brarovia.tad.tools.qml.core.internal.model.DocumentInputFile;
import com.brarovia.tad.tools.qml.core.internal.model.MasterModel;
import com.brarovia.tad.tools.qml.core.internal.preferences.OverlayPreferenceStore.OverlayKey;
import com.brarovia.tad.tools.qml.parser.TextRange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.ChainedPreferenceStore;

/**
 * Configures QML Editor Syntax Coloring preferences.
 * 
 */

public class SyntaxColoringConfigurationBlock extends AbstractConfigurationBlock {

	/**
	 * Pairs a style's display name with its color and font preference keys; the constructor
	 * creates one per QMLStyle, in values() order.
	 */
	private static class HighlightingColorListItem {
		/** Display name */
		private String fDisplayName;

		/** Color preference key */
		private String fColorKey;

		/** Font preference key */
		private String fFontKey;

		/**
		 * Initialize the item with the given values.
		 * 
		 * @param displayName
		 *            the display name
		 * @param colorKey
		 *            the key in the preference store
		 */
		public HighlightingColorListItem(String displayName, String colorKey, String fontKey) {
			fDisplayName = displayName;
			fColorKey = colorKey;
			fFontKey = fontKey;
		}

		/**
		 * @return the preference key for the font
		 */
		public String getFontKey() {
			return fFontKey;
		}

		/**
		 * @return the preference key for the color
		 */
		public String getColorKey() {
			return fColorKey;
		}

		/**
		 * @return the display name
		 */
		public String getDisplayName() {
			return fDisplayName;
		}
	}

	/**
	 * List of the highlighting styles that can be edited.
	 */
	private List appearanceColorList;

	/**
	 * Color picker for the selected style; updateAppearanceColorListSelection sets its value, and
	 * its button's listener reads the value back.
	 */
	private ColorSelector appearanceColorEditor;

	/**
	 * Its checked state becomes the SWT.BOLD bit of the stored font int.
	 */
	private Button boldFontButton;

	private Button italicFontButton;

	/** The text control for preview */
	private QMLProjectionViewer previewViewer;

	/** The color list model */
	private final java.util.List<HighlightingColorListItem> listModel = new ArrayList<HighlightingColorListItem>();

	/**
	 * Creates the syntax coloring block and registers its keys in the given
	 * overlay store.
	 */
	public SyntaxColoringConfigurationBlock(OverlayPreferenceStore store) {
		super(store);

		// create color list model
		ArrayList<String[]> colorList = new ArrayList<String[]>();
		ArrayList<String[]> fontList = new ArrayList<String[]>();

		for (StyleManager.QMLStyle color : StyleManager.QMLStyle.values()) {
			colorList.add(new String[] { color.getName(), StyleManager.QMLStyle.getColorPreferenceName(color) });
			fontList.add(new String[] { color.getName(), StyleManager.QMLStyle.getFontPreferenceName(color) });
		}

		// Entries are added in QMLStyle.values() order, the same order initializeValues uses to
		// fill the list widget, because a widget selection index is used directly as a listModel
		// index.
		for (StyleManager.QMLStyle style : StyleManager.QMLStyle.values()) {
			listModel.add(new HighlightingColorListItem(style.getName(), StyleManager.QMLStyle
					.getColorPreferenceName(style), StyleManager.QMLStyle.getFontPreferenceName(style)));
		}

		// Keys are registered during construction, before createControl reads or writes them.
		store.addKeys(createOverlayStoreKeys());
	}

	/*
	 * One color key and one font key for every entry of the list model.
	 */
	private OverlayKey[] createOverlayStoreKeys() {

		// For n entries this yields 2n keys, color then font for each, so three styles give six
		// keys; colors are stored as StringConverter RGB strings and fonts as int SWT style bits.
		ArrayList<OverlayKey> overlayKeys = new ArrayList<OverlayKey>();

		int i = 0, n = listModel.size();
		while (i < n) {
			HighlightingColorListItem item = listModel.get(i);
			overlayKeys.add(new OverlayKey(OverlayPreferenceStore.STRING, item.getColorKey()));
			overlayKeys.add(new OverlayKey(OverlayPreferenceStore.INT, item.getFontKey()));
			i++;
		}

		OverlayKey[] keys = new OverlayKey[overlayKeys.size()];
		overlayKeys.toArray(keys);
		return keys;
	}

	/**
	 * Shared by both checkboxes: on either change it rebuilds the whole font flag from the state
	 * of both boxes instead of toggling a single bit, so the stored value always matches both
	 * checkboxes.
	 */
	private class FontSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			int i = appearanceColorList.getSelectionIndex();
			if (i == -1) {
				return;
			}
			StyleManager.QMLStyle color = StyleManager.QMLStyle.getColor(i);
			// Example: Bold checked and Italic unchecked gives SWT.NORMAL | SWT.BOLD, which is
			// just SWT.BOLD because SWT.NORMAL is 0.
			int font = SWT.NORMAL;
			if (color != null) {

				if (boldFontButton.getSelection()) {
					font |= SWT.BOLD;
				}

				if (italicFontButton.getSelection()) {
					font |= SWT.ITALIC;
				}

				color.setFont(font);
			} else {
				QMLCorePlugin.warning("Color is not found for index " + i);//$NON-NLS-1$
			}

			HighlightingColorListItem item = listModel.get(i);
			// This int is what updateAppearanceColorListSelection later reads back to set the two
			// checkboxes.
			getPreferenceStore().setValue(item.getFontKey(), font);
		}

	}

	@Override
	public Control createControl(Composite parent) {

		GridLayout layout;

		// This layout object is reused below for otherStylesComposite.
		GridLayout singleColumnLayout = new GridLayout();
		singleColumnLayout.numColumns = 1;
		singleColumnLayout.marginHeight = 0;
		singleColumnLayout.marginWidth = 0;

		Composite mainComposite = parent;
		mainComposite.setLayout(singleColumnLayout);
		mainComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL
				| GridData.VERTICAL_ALIGN_BEGINNING));

		Label colorOptionsLabel = new Label(mainComposite, SWT.NONE);
		colorOptionsLabel.setText("Appearance color options:");

		// Appearance color options group
		Composite editorComposite = new Composite(mainComposite, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.makeColumnsEqualWidth = true;
		editorComposite.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		editorComposite.setLayoutData(gd);

		// Single selection, so getSelectionIndex returns either one index or -1.
		appearanceColorList = new List(editorComposite, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
		gd = new GridData(GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_BEGINNING);
		// Sized to show about twelve rows.
		gd.heightHint = appearanceColorList.getItemHeight() * 12;
		appearanceColorList.setLayoutData(gd);
		appearanceColorList.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateAppearanceColorListSelection();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		Composite colorStylesComposite = new Composite(editorComposite, SWT.NONE);
		colorStylesComposite.setLayout(new GridLayout(2, false));
		colorStylesComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));

		Label colorLabel = new Label(colorStylesComposite, SWT.LEFT);
		colorLabel.setText("Color:");
		gd = new GridData();
		gd.horizontalAlignment = GridData.BEGINNING;
		colorLabel.setLayoutData(gd);

		appearanceColorEditor = new ColorSelector(colorStylesComposite);
		Button foregroundColorButton = appearanceColorEditor.getButton();
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalAlignment = GridData.BEGINNING;
		foregroundColorButton.setLayoutData(gd);

		// Copies the picked color into the selected QMLStyle and stores it as a string under that
		// entry's color key.
		foregroundColorButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int i = appearanceColorList.getSelectionIndex();

				if (i == -1) {
					return;
				}

				StyleManager.QMLStyle color = StyleManager.QMLStyle.getColor(i);

				if (color != null) {
					color.setRGB(appearanceColorEditor.getColorValue());
				} else {
					QMLCorePlugin.warning("Color is not found for index " + i);//$NON-NLS-1$
				}

				HighlightingColorListItem item = listModel.get(i);
				getPreferenceStore().setValue(item.getColorKey(), StringConverter.asString(color.getRGB()));
			}

		});

		Composite otherStylesComposite = new Composite(colorStylesComposite, SWT.NONE);
		otherStylesComposite.setLayout(singleColumnLayout);
		otherStylesComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		boldFontButton = new Button(otherStylesComposite, SWT.CHECK);
		boldFontButton.setText("Bold");
		boldFontButton.addSelectionListener(new FontSelectionListener());

		italicFontButton = new Button(otherStylesComposite, SWT.CHECK);
		italicFontButton.setText("Italic");
		italicFontButton.addSelectionListener(new FontSelectionListener());

		// Fills the list now; the selection and the control values are applied later, through
		// asyncExec.
		initializeValues();

		mainComposite.pack();

		// The previewer is added after packing, so it sits below the options group in the
		// single-column layout.
		createPreviewer(mainComposite);

		return mainComposite;
	}

	private Control createPreviewer(Composite parent) {

		// The chained store looks up each key in this page's store first and falls back to the
		// general text editor preferences, so the preview uses both.
		IPreferenceStore generalTextStore = EditorsUI.getPreferenceStore();
		IPreferenceStore store = new ChainedPreferenceStore(new IPreferenceStore[] { getPreferenceStore(),
				generalTextStore });

		final String PREVIEW_FILE_NAME = "preview.qml";
		String content = loadPreviewContentFromFile(PREVIEW_FILE_NAME);
		IDocument document = new Document(content);
		final DocumentInputFile input = new DocumentInputFile(document);

		// The anonymous editor supplies the configurator with a model context built from the
		// preview text; each call creates a new controller and MasterModel over the same document
		// input.
		QMLEditor editor = new QMLEditor() {
			@Override
			public IQMLModelContext getContext() {
				SimpleMasterModelController controller = new SimpleMasterModelController(input);
				TextSnapshot snapshot = new TextSnapshot(content, TextRange.EMPTY);
				controller.setLastTextSnapshot(snapshot);
				return new MasterModel(controller);
			}
		};

		Label previewLabel = new Label(parent, SWT.NONE);
		previewLabel.setText("Preview:");

		previewViewer = new QMLProjectionViewer(parent, null, null, false, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER,
				store);

		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
		previewViewer.getTextWidget().setLayoutData(data);
		Font font = JFaceResources.getFont(JFaceResources.TEXT_FONT); // Try to
		// use the
		// default
		// text
		// font
		previewViewer.getTextWidget().setFont(font);

		SimpleQMLSourceViewConfigurator configuration = new SimpleQMLSourceViewConfigurator(editor, new StyleManager(),
				store);

		previewViewer.configure(configuration);
		// The updater instance is not kept in a field here.
		new QMLSourcePreviewerUpdater(previewViewer, configuration, store);
		// Read-only preview that shows an arrow cursor instead of the text cursor.
		previewViewer.setEditable(false);

		Cursor arrowCursor = previewViewer.getTextWidget().getDisplay().getSystemCursor(SWT.CURSOR_ARROW);
		previewViewer.getTextWidget().setCursor(arrowCursor);
		// The document is set after configure has run.
		previewViewer.setDocument(document);

		return previewViewer.getControl();

	}

	/**
	 * Reads the resource next to this class line by line and joins the lines with the platform
	 * line separator, so non-empty content always ends with a separator and an empty resource
	 * gives an empty string; on an IOException the lines read so far are returned.
	 */
	private String loadPreviewContentFromFile(String filename) {
		String line;
		String separator = System.getProperty("line.separator");
		StringBuffer buffer = new StringBuffer(512);
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(filename)));
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
				buffer.append(separator);
			}
		} catch (IOException io) {
			QMLCorePlugin.error(io);
		} finally {
			// Close failures are ignored because the content has already been collected.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		return buffer.toString();
	}

	/**
	 * Initializes itself from the stored preference values.
	 */
	private void initializeValues() {
		// The selection is saved before removeAll so that a reset from performDefaults keeps the
		// same style selected.
		final int slectionIndex = appearanceColorList.getSelectionIndex();
		appearanceColorList.removeAll();

		for (StyleManager.QMLStyle color : StyleManager.QMLStyle.values()) {
			appearanceColorList.add(color.getName());
		}

		// Runs later on the UI thread; the disposal check covers a page closed before it runs, and
		// with no earlier selection (for example on first open) the first entry is selected.
		appearanceColorList.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (appearanceColorList != null && !appearanceColorList.isDisposed()) {
					if (slectionIndex < 0) {
						appearanceColorList.select(0);
					} else {
						appearanceColorList.select(slectionIndex);
					}
					updateAppearanceColorListSelection();
				}
			}
		});
	}

	/**
	 * Reverse of the control listeners: reads the entry's color string and font int from the
	 * preference store and shows them, so a font of SWT.BOLD | SWT.ITALIC checks both boxes.
	 */
	private void updateAppearanceColorListSelection() {
		int i = appearanceColorList.getSelectionIndex();
		if (i == -1) {
			return;
		}

		HighlightingColorListItem item = listModel.get(i);

		if (item != null) {
			RGB rgb = StringConverter.asRGB(getPreferenceStore().getString(item.getColorKey()));
			int font = getPreferenceStore().getInt(item.getFontKey());
			appearanceColorEditor.setColorValue(rgb);
			// Each flag is tested by its own bit, so either box can be set without the other.
			boldFontButton.setSelection((font & SWT.BOLD) > 0);
			italicFontButton.setSelection((font & SWT.ITALIC) > 0);
		} else {
			QMLCorePlugin.warning("Color is not found for index " + i);
		}
	}

	@Override
	public void performDefaults() {

		// Resets each QMLStyle to its default color and font, then rebuilds the list and reloads
		// the controls from the preference store.
		for (StyleManager.QMLStyle color : StyleManager.QMLStyle.values()) {
			color.restoreDefaultRGB();
			color.restoreDefaultFont();
		}

		initializeValues();
	}

	@Override
	public boolean performCancel() {
		// Puts every style back to its saved color and font; returning true lets the cancel go
		// ahead.
		for (StyleManager.QMLStyle color : StyleManager.QMLStyle.values()) {
			color.restoreSavedRGB();
			color.restoreSavedFont();
		}

		return true;
	}

	/**
	 * Adds nothing to DefaultMasterModelController; the preview editor's model context is built on
	 * it.
	 */
	private class SimpleMasterModelController extends DefaultMasterModelController {

		SimpleMasterModelController(IInputFile inputFile) {
			super(inputFile);
		}
	}
}
