/*
 * Supplies the filtered content adapter for a target. It returns a new TargetAdapter only when the
 * target has the named core nature. Otherwise it returns null, also when the nature check throws,
 * in which case the exception's status is logged.
 */
package com.alrarix.tools.ide.bbt.target.fsys.internal.ui.adapters;

import com.alrarix.tools.ide.bbt.target.fsys.internal.ui.BBTFsysUIPlugin;
import com.alrarix.tools.ide.fsys.ui.FsysWTargetResource;
import com.alrarix.tools.ide.fsys.ui.IFsysFilteredContentAdapter;

import org.eclipse.core.runtime.CoreException;

public class BBTTargetFilteredContentAdapterProvider extends IFsysFilteredContentAdapter.Provider {

	public IFsysFilteredContentAdapter getAdapter(FsysWTargetResource target) {
		IFsysFilteredContentAdapter result= null;
		try {
			if (! target.getTarget().hasNature("com.alrarix.tools.ide.bbt.target.core.nature")) { //$NON-NLS-1$
				return result;
			}
			result = new TargetAdapter();
		} catch (CoreException e) {
			BBTFsysUIPlugin.getDefault().getLog().log(e.getStatus());
		}
		return result;
	}

}
