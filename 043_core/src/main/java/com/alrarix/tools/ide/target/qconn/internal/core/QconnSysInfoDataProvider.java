package com.alrarix.tools.ide.target.qconn.internal.core;

import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.model.DataKey;
import com.alrarix.tools.ide.target.core.model.IDataKeyList;
import com.alrarix.tools.ide.target.core.model.IRefreshIndex;
import com.alrarix.tools.ide.target.core.model.IRefreshRequest;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetDataInfo;
import com.alrarix.tools.ide.target.core.model.ITargetElement;
import com.alrarix.tools.ide.target.core.model.ITargetRefreshRequest;
import com.alrarix.tools.ide.target.core.model.TargetDataProvider;
import com.alrarix.tools.ide.utils.target.QConnException;
import com.alrarix.tools.ide.utils.target.QConnSocket;
import com.alrarix.tools.ide.utils.target.TargetServiceSysInfo;
import com.alrarix.tools.ide.utils.target.TargetServiceSysInfo.ProcessInfo;
import com.alrarix.tools.ide.utils.target.TargetServiceSysInfo.ThreadInfo;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Gathers a target-agent target's system data through the agent's system-information service:
 * the CPU, the processes (each with its pid and threads) and the threads of a process (each with
 * its tid and scheduling partition).
 */
public class QconnSysInfoDataProvider extends TargetDataProvider {

	/**
	 * Each call to the agent fails after 5000 ms without an answer.
	 */
	private static final int TIMEOUT = 5000;

	private static final DataKey[] KEYS = { IDataKeyList.sysCPU, IDataKeyList.sysProcesses, IDataKeyList.procPid,
			IDataKeyList.procThreads, IDataKeyList.threadTid, IDataKeyList.threadExtSched };

	public DataKey[] getKeys() {
		// A copy, so callers cannot change the shared array.
		return KEYS.clone();
	}

	public IStatus refresh(ITargetRefreshRequest targetRequest, IRefreshRequest[] refreshRequests, IProgressMonitor monitor) {
		ITargetConnection connection = getTargetConnection();
		TargetServiceSysInfo service;
		try {
			// Each refresh opens its own socket, apart from the connection thread's. It assumes a
			// QconnTargetConnection.
			QConnSocket socket = new QConnSocket(((QconnTargetConnection) connection).getQConnDescriptor());
			try {
				socket.setSoTimeout(TIMEOUT);
				service = new TargetServiceSysInfo(socket);
			} catch (IOException e) {
				// Closes the socket when the service cannot be made on it, so it is not left open.
				socket.close();
				throw e;
			}
		} catch (IOException e) {
			// An unreachable agent fails every request through its listeners, yet the method still
			// returns OK.
			for (IRefreshRequest request : refreshRequests) {
				notifyListeners(request, e.getMessage());
			}
			return Status.OK_STATUS;
		}
		try {
			for (IRefreshRequest request : refreshRequests) {
				// On cancel, the remaining requests are neither refreshed nor notified.
				if (monitor.isCanceled()) {
					break;
				}
				try {
					refresh(service, request);
					notifyListeners(request);
				} catch (IOException | RuntimeException e) {
					notifyListeners(request, e.getMessage());
				}
			}
		} finally {
			service.dispose();
		}
		return Status.OK_STATUS;
	}

	private void refresh(TargetServiceSysInfo service, IRefreshRequest request) throws IOException {
		ITargetDataElement element = request.getElement();
		ITargetDataInfo info = getElementInfo(element);
		IRefreshIndex index = request.getRefreshIndex();
		for (DataKey key : request.getKeys()) {
			// A key is served only for its element type. Any other pairing is skipped with no data
			// and no failure.
			if (key.equals(IDataKeyList.sysCPU) && element.getType() == ITargetElement.TYPE_SYS) {
				info.setData(index, key, service.getCPU(), true);
			} else if (key.equals(IDataKeyList.sysProcesses) && element.getType() == ITargetElement.TYPE_SYS) {
				ProcessInfo[] processes = service.getProcessesInfo();
				ITargetDataElement[] children = new ITargetDataElement[processes.length];
				for (int i = 0; i < processes.length; i++) {
					children[i] = getChildElement(element, ITargetElement.TYPE_PROC, processes[i].pid, processes[i].name);
					getElementInfo(children[i]).setData(index, IDataKeyList.procPid, processes[i].pid, true);
					// Every listed process costs one more call to fetch its threads.
					refreshThreads(service, children[i], index);
				}
				info.setData(index, key, children, true);
			} else if (key.equals(IDataKeyList.procThreads) && element.getType() == ITargetElement.TYPE_PROC) {
				refreshThreads(service, element, index);
			}
		}
	}

	/** A process that ended since it was listed has no threads. */
	private void refreshThreads(TargetServiceSysInfo service, ITargetDataElement process, IRefreshIndex index)
			throws IOException {
		ThreadInfo[] threads;
		try {
			threads = service.getThreadsInfo(process.getID());
		} catch (QConnException e) {
			threads = new ThreadInfo[0];
		}
		ITargetDataElement[] children = new ITargetDataElement[threads.length];
		for (int i = 0; i < threads.length; i++) {
			children[i] = getChildElement(process, ITargetElement.TYPE_THREAD, threads[i].tid, threads[i].name);
			ITargetDataInfo info = getElementInfo(children[i]);
			info.setData(index, IDataKeyList.threadTid, threads[i].tid, true);
			// The cast keeps the low eight bits, so a partition of 300 becomes 44.
			info.setData(index, IDataKeyList.threadExtSched, new Byte[] { (byte) threads[i].partition }, true);
		}
		getElementInfo(process).setData(index, IDataKeyList.procThreads, children, true);
	}
}
