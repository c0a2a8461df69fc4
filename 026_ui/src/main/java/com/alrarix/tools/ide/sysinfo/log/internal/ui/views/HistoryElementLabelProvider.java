/*
 * Extends the target label provider so that system-type data elements show their model's current
 * snapshot index in brackets after the usual text, while every other object keeps the base label.
 */
package com.alrarix.tools.ide.sysinfo.log.internal.ui.views;

import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetElement;
import com.alrarix.tools.ide.target.ui.TargetElementLabelProvider;

import org.eclipse.jface.viewers.IBaseLabelProvider;

/**
 * Provide labels for history elements.
 */
public class HistoryElementLabelProvider extends TargetElementLabelProvider 
implements IBaseLabelProvider {

	/* (non-Javadoc)
	 * @see com.alrarix.tools.ide.target.ui.TargetElementLabelProvider#getText(java.lang.Object)
	 */
	public String getText(Object obj) {
		if (obj instanceof ITargetDataElement) {
			ITargetDataElement element = (ITargetDataElement)obj;
			if (element.getType() == ITargetElement.TYPE_SYS) {
				// For example, a base text of X and an index whose toString gives 7 produce "X
				// [7]". The index is read from the element's target model on each call, so the
				// label follows the model's current snapshot.
				return super.getText(element) + " [" + element.getTargetModel().getCurrentSnapshotIndex().toString() +"]";
			}
		}
	
		return super.getText(obj);
	}
}
