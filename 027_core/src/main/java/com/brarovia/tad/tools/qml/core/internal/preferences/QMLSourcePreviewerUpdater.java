/*
 * Keeps a source viewer's rendering in step with a preference store. The constructor registers a
 * listener that, for each property change the viewer configuration reports as affecting text
 * presentation, invalidates the viewer's presentation so it is recomputed.
 */
package com.brarovia.tad.tools.qml.core.internal.preferences;

import com.brarovia.tad.tools.qml.core.internal.editor.QMLSourceViewerConfiguration;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class QMLSourcePreviewerUpdater 
{
	public QMLSourcePreviewerUpdater(final SourceViewer viewer, final QMLSourceViewerConfiguration configuration, IPreferenceStore preferenceStore)
	{
		// Null arguments fail here, before a listener that would dereference them is registered.
		Assert.isNotNull(viewer);
		Assert.isNotNull(configuration);
		Assert.isNotNull(preferenceStore);
		
		IPropertyChangeListener propertyChangeListener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if (configuration.affectsTextPresentation(event))
					viewer.invalidateTextPresentation();
			}
		};
		
		preferenceStore.addPropertyChangeListener(propertyChangeListener);
	}
}
