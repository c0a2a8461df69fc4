/*
 * Builds the preference page that edits three core-store settings for QML/JS debugging: a checkbox
 * that enables debugging, a checkbox for asking about it, and a port text field. Because
 * createContents is overridden and createFieldEditors is left empty, the page lays out its own
 * nested composites and wires each field editor through initEditor. initEditor registers each
 * editor with the page so the base class can store it on OK. The port editor checks every
 * keystroke against the range 5000 to 60999 and pushes its error text and validity to the page.
 */
package com.brarovia.tad.tools.qml.javascript.debug.internal.ui.preferences;

import com.brarovia.tad.tools.qml.javascript.debug.internal.QmlJsDebugPlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Preferences page for qmljs debugging.
 *
 */
public class QmlJsDebugPreferencePage extends FieldEditorPreferencePage
implements IWorkbenchPreferencePage
{

	/**
	 * Preference page ID.
	 */
	public static final String PAGE_ID = "com.brarovia.tad.tools.qml.javascript.debug.internal.ui.debug.pref.page"; //$NON-NLS-1$

	/**
	 * Default constructor.
	 */
	public QmlJsDebugPreferencePage() {
		// GRID chooses the base class's grid layout style; the page store is the same core store
		// that initEditor hands to each editor.
		super(FieldEditorPreferencePage.GRID);
		setDescription(Messages.jsqml_pref_page_desc);
		setPreferenceStore(QmlJsDebugPlugin.getCorePreferenceStore());
	}
	
	/* (non-Javadoc)
     * @see org.eclipse.jface.preference.IPreferencePage#init(org.eclipse.ui.IWorkbench)
     */
	@Override
	public void init(final IWorkbench wb) {
	    // Nothing to do.
	}

	/* (non-Javadoc)
     * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
     */
	@Override
	protected void createFieldEditors() {
	    // Nothing to do here, handled in createContents
	}
	
	/*
	* (non-Javadoc)
	* @see org.eclipse.jface.preference.PreferencePage#createControl(org.eclipse.swt.widgets.Composite)
	*/
	@Override
	public void createControl(final Composite parent) {
		// The base call builds the page contents first; the help context is then attached to the
		// parent composite, so help requests on the page resolve to this context id.
		super.createControl(parent);
		PlatformUI.getWorkbench().getHelpSystem()
		.setHelp(parent, "com.brarovia.tad.tools.qml.javascript.debug.ui.qmljs_preference_page"); //$NON-NLS-1$
	}
	
    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
     */
	@Override
	protected Control createContents(final Composite parent) {
	    GridData gd;
	    	    
	    // The root panel fills the page; the enabler, question and target sections stack in its
	    // single-column GridLayout, in that order.
	    Composite panel = new Composite(parent, SWT.NONE);
	    gd = new GridData(SWT.FILL, SWT.FILL, true, true);
	    panel.setLayoutData(gd);
	    GridLayout gl = new GridLayout();
	    panel.setLayout(gl);
	    
	    // Each editor gets its own composite because the field editor sets that composite's
	    // layout, which the add*Section helpers then adjust.
	    Composite enablerPanel = new Composite(panel, SWT.NONE);
        gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        enablerPanel.setLayoutData(gd);
        addEnablerSection(enablerPanel);
        
        Composite questionPanel = new Composite(panel, SWT.NONE);
        gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        questionPanel.setLayoutData(gd);
        addQuestionSection(questionPanel);
        
		// The group needs its own GridLayout here: createSubsection only sets layout data, not a
		// layout, and the port panel placed in it uses GridData.
		Composite targetGroup = createSubsection(panel, Messages.targetSettings);
        gl = new GridLayout();
        targetGroup.setLayout(gl);
        
        Composite portPanel = new Composite(targetGroup, SWT.NONE);
        gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        portPanel.setLayoutData(gd);
        addPortSection(portPanel);
 
	    return panel;
	}
	
	/*
	 * Helper for the preference sections
	 */

	/**
	 * Creates a new group composite
	 * @param parent The parent composite to add to
	 * @param label The group label
	 * @return Returns the new group
	 */
    protected Composite createSubsection(final Composite parent,
			final String label) {
		GridData gd;

		// The group fills both directions and grabs extra space, so the target group takes the
		// remaining height of the panel.
		Group group = new Group(parent, SWT.SHADOW_NONE);

		group.setText(label);

		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		group.setLayoutData(gd);

		return group;
	}
	
	/*
	 * Helper to add the different sections
	 */
	
	/**
	 * Adds the enable debugging checkbox
	 * @param composite
	 */
    private void addEnablerSection(Composite composite) {
		BooleanFieldEditor booleanFieldEditor = new BooleanFieldEditor(
				"com.brarovia.tad.tools.qml.javascript.debug.debug_enabled", //$NON-NLS-1$
				Messages.enableDebugging, composite);
		initEditor(booleanFieldEditor, QmlJsDebugPlugin.getCorePreferenceStore());
		
		// The cast only works after the BooleanFieldEditor is built: the composite came from
		// createContents with no layout, and the field editor installs a GridLayout on it.
		GridLayout layout = (GridLayout) composite.getLayout();
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		layout.marginLeft = 5;
		layout.marginTop = 5;
	}

	private void addQuestionSection(Composite composite) {
		BooleanFieldEditor booleanFieldEditor = new BooleanFieldEditor(
				"com.brarovia.tad.tools.qml.javascript.debug.enable_debug_question", //$NON-NLS-1$
				Messages.askEnableDebugging, composite);
		initEditor(booleanFieldEditor, QmlJsDebugPlugin.getCorePreferenceStore());
		
		GridLayout layout = (GridLayout) composite.getLayout();
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		layout.marginLeft = 5;
		layout.marginTop = 5;
	}
	
	private void addPortSection(final Composite composite) {
		// The text field is sized for 6 characters, and VALIDATE_ON_KEY_STROKE makes
		// refreshValidState run on each edit.
		StringFieldEditor stringFieldEditor = new StringFieldEditor(
				"com.brarovia.tad.tools.qml.javascript.debug.debug_port", Messages.defaultPort, 6, //$NON-NLS-1$
				StringFieldEditor.VALIDATE_ON_KEY_STROKE, composite) {
			
			// Holds the result of the last refreshValidState call; isValid reports it instead of
			// the base check.
			private boolean valid;

			/* (non-Javadoc)
             * @see org.eclipse.jface.preference.FieldEditor#isValid()
             */
			@Override
			public boolean isValid() {
				return valid;
			}

			/* (non-Javadoc)
             * @see org.eclipse.jface.preference.StringFieldEditor#refreshValidState()
             */
			@Override
			protected void refreshValidState() {
				try {
					// Accepts only whole numbers from 5000 to 60999. '4999' and '-1' give the
					// range error, while '', 'abc' or '50.5' throw and give the invalid-number
					// error.
					int val = Integer.parseInt(getStringValue());
					if (val < 5000 || val > 60999) {
						QmlJsDebugPreferencePage.this.setErrorMessage(Messages.QmlJsDebugPreferencePage_Error_OutOfrange);
						valid = false;
						// Firing IS_VALID reaches the page, which initEditor set as the editor's
						// listener, so the page can update whether it is valid.
						fireStateChanged(IS_VALID, true, false);			
					} else {
						QmlJsDebugPreferencePage.this.setErrorMessage(null);
						valid = true;
						fireStateChanged(IS_VALID, false, true);			
					}
				} catch (Exception e) {
						QmlJsDebugPreferencePage.this.setErrorMessage(Messages.QmlJsDebugPreferencePage_Error_InvalidNumber);
						valid = false;
						fireStateChanged(IS_VALID, true, false);			
				}
			}
		};

		// Caps input at 5 characters, enough for the largest accepted port, 60999.
		stringFieldEditor.setTextLimit(5);
		initEditor(stringFieldEditor, QmlJsDebugPlugin.getCorePreferenceStore());
		
		GridLayout layout = (GridLayout) composite.getLayout();
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		layout.marginLeft = 5;
		layout.marginTop = 5;
	}
	
		
	/**
	 * Initializes the given editor and adds it to the page
	 * @param f The {@link FieldEditor} to initialize
	 * @param store
	 */
	void initEditor(FieldEditor f, IPreferenceStore store) {

		// Does by hand what the base page would do for editors made in createFieldEditors.
		// addField lists the editor so performOk and performDefaults reach it, the page and
		// listener route messages and IS_VALID events here, and load fills the control from the
		// store.
		addField(f);
		f.setPage(this);
		f.setPropertyChangeListener(this);
		f.setPreferenceStore(store);
		f.load();
	}
}
