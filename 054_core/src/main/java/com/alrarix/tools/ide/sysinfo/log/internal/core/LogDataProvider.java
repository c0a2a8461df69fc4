package com.alrarix.tools.ide.sysinfo.log.internal.core;

import com.alrarix.tools.ide.target.core.model.DataKey;
import com.alrarix.tools.ide.target.core.model.IDataKeyList;
import com.alrarix.tools.ide.target.core.model.IRefreshIndex;
import com.alrarix.tools.ide.target.core.model.IRefreshRequest;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetDataInfo;
import com.alrarix.tools.ide.target.core.model.ITargetElement;
import com.alrarix.tools.ide.target.core.model.ITargetRefreshRequest;
import com.alrarix.tools.ide.target.core.model.RefreshIndex;
import com.alrarix.tools.ide.target.core.model.TargetDataProvider;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;

/**
 * The data provider of a log's model: it serves the keys the log holds, and has read all their
 * data into the model, each sample at its own refresh index, when the connection was made; a
 * refresh has nothing more to gather.
 */
public class LogDataProvider extends TargetDataProvider {

	private final DataKey[] keys;

	public LogDataProvider(DataKey[] keys) {
		this.keys = keys;
	}

	public DataKey[] getKeys() {
		// A copy, so callers cannot change the keys served.
		return keys.clone();
	}

	public IStatus refresh(ITargetRefreshRequest targetRequest, IRefreshRequest[] refreshRequests, IProgressMonitor monitor) {
		// All data is already in the model, so each request is answered at once.
		for (IRefreshRequest request : refreshRequests) {
			notifyListeners(request);
		}
		return Status.OK_STATUS;
	}

	/** Reads every sample of the log into the model. */
	void load(SysinfoLogFile log) {
		ITargetDataElement system = getTargetConnection().getTargetModel().getSystem();
		for (Element sample : log.getSamples()) {
			// The sample's time becomes its refresh index. A missing or non-number time throws
			// NumberFormatException and ends the load.
			IRefreshIndex index = new RefreshIndex(Long.parseLong(sample.getAttribute("time").trim())); //$NON-NLS-1$
			// Each top-level element of a sample is loaded as the system.
			for (Element element : SysinfoLogFile.children(sample, SysinfoLogFile.ELEMENT)) {
				load(element, system, index);
			}
		}
	}

	/** Sets the element's data at the index, and its children: the elements nested in it. */
	private void load(Element from, ITargetDataElement element, IRefreshIndex index) {
		ITargetDataInfo info = getElementInfo(element);
		List<DataKey> logged = Arrays.asList(keys);
		for (Element data : SysinfoLogFile.children(from, SysinfoLogFile.DATA)) {
			String id = data.getAttribute("key"); //$NON-NLS-1$
			// Data is matched by unique identifier. Data for a key the log did not declare is
			// dropped.
			for (DataKey key : keys) {
				if (key.getUniqueIdentifier().equals(id)) {
					info.setData(index, key, SysinfoLogFile.decode(data), false);
				}
			}
		}
		// Systems hold processes and processes hold threads; threads have no child list.
		DataKey childKey = element.getType() == ITargetElement.TYPE_SYS ? IDataKeyList.sysProcesses
				: element.getType() == ITargetElement.TYPE_PROC ? IDataKeyList.procThreads : null;
		// Nested elements are read only when the log declared the child key, mirroring addSample.
		if (childKey != null && logged.contains(childKey)) {
			List<Element> nested = SysinfoLogFile.children(from, SysinfoLogFile.ELEMENT);
			ITargetDataElement[] children = new ITargetDataElement[nested.size()];
			for (int i = 0; i < children.length; i++) {
				Element child = nested.get(i);
				// The child is found or made by its logged type, id and name; type and id must be
				// integers.
				children[i] = getChildElement(element, Integer.parseInt(child.getAttribute("type")), //$NON-NLS-1$
						Integer.parseInt(child.getAttribute("id")), child.getAttribute("name")); //$NON-NLS-1$ //$NON-NLS-2$
				load(child, children[i], index);
			}
			// The list at this index holds exactly the nested elements, so a process absent from
			// this sample is not among the children here.
			info.setData(index, childKey, children, false);
		}
	}
}
