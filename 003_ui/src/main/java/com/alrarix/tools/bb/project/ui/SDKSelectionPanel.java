/*
 * SWT composite with hooks to load from and store to a model; both methods leave the model and the
 * widget unchanged.
 */
package com.alrarix.tools.bb.project.ui;

import com.alrarix.tools.model.AnnotationModel;

import org.eclipse.swt.widgets.Composite;

public class SDKSelectionPanel extends Composite {

	public SDKSelectionPanel(Composite parent, int style) {
		super(parent, style);
	}

	public void loadFrom(AnnotationModel model) {
	}

	public void storeTo(AnnotationModel model) {
	}

}
