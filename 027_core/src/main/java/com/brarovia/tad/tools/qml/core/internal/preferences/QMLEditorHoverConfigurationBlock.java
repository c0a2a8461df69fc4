package com.brarovia.tad.tools.qml.core.internal.preferences;

import com.brarovia.tad.tools.qml.core.internal.editor.hover.QMLEditorHoverDescriptor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * The QML editor hovers page: which hovers are on, and the modifier keys each one shows on.
 * Pressing a modifier key in the modifier field writes its name.
 */
public class QMLEditorHoverConfigurationBlock extends AbstractConfigurationBlock {

	private final PreferencePage page;
	/**
	 * Row i of the table, modifiers[i] and enabled[i] all belong to descriptors[i].
	 */
	private final QMLEditorHoverDescriptor[] descriptors = QMLEditorHoverDescriptor.getSortedHoverDescriptors();
	private final String[] modifiers = new String[descriptors.length];
	private final boolean[] enabled = new boolean[descriptors.length];

	private Button rolloverButton;
	private Table table;
	private Text modifierText;
	private Label description;

	public QMLEditorHoverConfigurationBlock(PreferencePage page, OverlayPreferenceStore store) {
		super(store);
		this.page = page;
		// Added in the constructor so the keys are covered before the page loads the store.
		store.addKeys(new OverlayPreferenceStore.OverlayKey[] {
				new OverlayPreferenceStore.OverlayKey(OverlayPreferenceStore.BOOLEAN, PreferenceConstants.EDITOR_ANNOTATION_ROLL_OVER),
				new OverlayPreferenceStore.OverlayKey(OverlayPreferenceStore.STRING, PreferenceConstants.EDITOR_TEXT_HOVER_MODIFIERS),
				new OverlayPreferenceStore.OverlayKey(OverlayPreferenceStore.STRING, PreferenceConstants.EDITOR_TEXT_HOVER_MODIFIER_MASKS) });
	}

	public Control createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		rolloverButton = new Button(composite, SWT.CHECK);
		rolloverButton.setText(PreferencesMessages.QMLEditorHoverConfigurationBlock_annotationRollover);
		rolloverButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		Label label = new Label(composite, SWT.NONE);
		label.setText(PreferencesMessages.QMLEditorHoverConfigurationBlock_hoverPreferences);
		label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		table = new Table(composite, SWT.CHECK | SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		// Room for about six rows.
		data.heightHint = table.getItemHeight() * 6;
		table.setLayoutData(data);
		TableColumn name = new TableColumn(table, SWT.NONE);
		name.setText(PreferencesMessages.QMLEditorHoverConfigurationBlock_nameColumnTitle);
		name.setWidth(200);
		TableColumn modifier = new TableColumn(table, SWT.NONE);
		modifier.setText(PreferencesMessages.QMLEditorHoverConfigurationBlock_modifierColumnTitle);
		modifier.setWidth(150);
		for (QMLEditorHoverDescriptor descriptor : descriptors) {
			new TableItem(table, SWT.NONE).setText(0, descriptor.getLabel());
		}
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int i = table.indexOf((TableItem) e.item);
				// Only a check toggle changes the store. Any selection updates the modifier field.
				if (e.detail == SWT.CHECK) {
					enabled[i] = ((TableItem) e.item).getChecked();
					store();
				}
				showSelected();
			}
		});

		new Label(composite, SWT.NONE).setText(PreferencesMessages.QMLEditorHoverConfigurationBlock_keyModifier);
		modifierText = new Text(composite, SWT.BORDER);
		modifierText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		modifierText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Only a bare modifier key, pressed with no other modifier held, is written as its
				// name, and the key itself is not typed. Other keys type as usual.
				if (e.stateMask == SWT.NONE && e.keyCode != SWT.NONE && (e.keyCode & SWT.MODIFIER_MASK) != 0) {
					insertModifier(Action.findModifierString(e.keyCode));
					e.doit = false;
				}
			}
		});
		modifierText.addModifyListener(e -> {
			int i = table.getSelectionIndex();
			// The equality check skips storing when showSelected puts the row's own text back.
			if (i >= 0 && !modifierText.getText().equals(modifiers[i])) {
				modifiers[i] = modifierText.getText();
				table.getItem(i).setText(1, modifiers[i]);
				store();
			}
		});

		new Label(composite, SWT.NONE).setText(PreferencesMessages.QMLEditorHoverConfigurationBlock_description);
		description = new Label(composite, SWT.WRAP);
		description.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		return composite;
	}

	/** Writes a modifier name at the caret, with the delimiters it needs. */
	private void insertModifier(String name) {
		String text = modifierText.getText();
		int caret = modifierText.getCaretPosition();
		String delimiter = PreferencesMessages.QMLEditorHoverConfigurationBlock_delimiter;
		// A delimiter is added on a side only when that side has text not already ending or
		// starting with the trimmed delimiter. Typing Ctrl at the end of "Shift" gives a
		// delimiter, then "Ctrl".
		boolean before = caret > 0 && !text.substring(0, caret).trim().endsWith(delimiter.trim());
		boolean after = caret < text.length() && !text.substring(caret).trim().startsWith(delimiter.trim());
		String insert = before && after
				? NLS.bind(PreferencesMessages.QMLEditorHoverConfigurationBlock_insertDelimiterAndModifierAndDelimiter, name)
				: before ? NLS.bind(PreferencesMessages.QMLEditorHoverConfigurationBlock_insertDelimiterAndModifier, name)
						: after ? NLS.bind(PreferencesMessages.QMLEditorHoverConfigurationBlock_insertModifierAndDelimiter, name) : name;
		modifierText.insert(insert);
	}

	@Override
	public void initialize() {
		rolloverButton.setSelection(getPreferenceStore().getBoolean(PreferenceConstants.EDITOR_ANNOTATION_ROLL_OVER));
		// Added here rather than in createControl; the store is read first.
		rolloverButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				getPreferenceStore().setValue(PreferenceConstants.EDITOR_ANNOTATION_ROLL_OVER, rolloverButton.getSelection());
			}
		});
		load();
	}

	private void load() {
		// The stored descriptors must have the same order and length as this block's.
		QMLEditorHoverDescriptor[] stored = QMLEditorHoverDescriptor.getSortedHoverDescriptors(getPreferenceStore());
		for (int i = 0; i < descriptors.length; i++) {
			modifiers[i] = stored[i].getModifierString();
			enabled[i] = stored[i].isEnabled();
			TableItem item = table.getItem(i);
			item.setChecked(enabled[i]);
			item.setText(1, modifiers[i]);
		}
		table.setSelection(0);
		showSelected();
	}

	private void showSelected() {
		int i = table.getSelectionIndex();
		modifierText.setEnabled(i >= 0);
		if (i >= 0) {
			// Text is set only when it differs, so the modify listener does not store again.
			if (!modifierText.getText().equals(modifiers[i])) {
				modifierText.setText(modifiers[i]);
			}
			description.setText(descriptors[i].getDescription());
			description.getParent().layout();
		}
	}

	/** Writes the table to the store, and tells the page whether the modifiers are valid. */
	private void store() {
		StringBuilder modifierList = new StringBuilder();
		StringBuilder maskList = new StringBuilder();
		String error = null;
		for (int i = 0; i < descriptors.length; i++) {
			// -1 marks a modifier string that cannot be read.
			int mask = QMLEditorHoverDescriptor.computeStateMask(modifiers[i]);
			// Only the first error is reported. An unreadable modifier is an error even for a
			// disabled hover.
			if (error == null && mask == -1) {
				error = enabled[i]
						? NLS.bind(PreferencesMessages.QMLEditorHoverConfigurationBlock_modifierIsNotValidForHover,
								modifiers[i], descriptors[i].getLabel())
						: NLS.bind(PreferencesMessages.QMLEditorHoverConfigurationBlock_modifierIsNotValid, modifiers[i]);
			}
			// Duplicates count only among enabled hovers with equal masks, each pair checked once.
			for (int j = 0; error == null && j < i; j++) {
				if (enabled[i] && enabled[j] && mask == QMLEditorHoverDescriptor.computeStateMask(modifiers[j])) {
					error = NLS.bind(PreferencesMessages.QMLEditorHoverConfigurationBlock_duplicateModifier,
							descriptors[i].getLabel(), descriptors[j].getLabel());
				}
			}
			String id = descriptors[i].getId();
			// A blank modifier is stored as "0".
			String value = modifiers[i].trim().isEmpty() ? "0" : modifiers[i]; //$NON-NLS-1$
			// Entry layout: id, separator, the disabled tag when off, the modifier, separator.
			modifierList.append(id).append(QMLEditorHoverDescriptor.VALUE_SEPARATOR)
					.append(enabled[i] ? "" : QMLEditorHoverDescriptor.DISABLED_TAG).append(value) //$NON-NLS-1$
					.append(QMLEditorHoverDescriptor.VALUE_SEPARATOR);
			maskList.append(id).append(QMLEditorHoverDescriptor.VALUE_SEPARATOR).append(mask)
					.append(QMLEditorHoverDescriptor.VALUE_SEPARATOR);
		}
		// A null error clears the message.
		page.setErrorMessage(error);
		page.setValid(error == null);
		// Nothing is written while invalid. The store keeps the last valid values.
		if (error == null) {
			getPreferenceStore().setValue(PreferenceConstants.EDITOR_TEXT_HOVER_MODIFIERS, modifierList.toString());
			getPreferenceStore().setValue(PreferenceConstants.EDITOR_TEXT_HOVER_MODIFIER_MASKS, maskList.toString());
		}
	}

	@Override
	public void performDefaults() {
		// The page has already reset the store. The table is reloaded from it and written back so
		// the page's validity is checked again.
		rolloverButton.setSelection(getPreferenceStore().getBoolean(PreferenceConstants.EDITOR_ANNOTATION_ROLL_OVER));
		load();
		store();
	}
}
