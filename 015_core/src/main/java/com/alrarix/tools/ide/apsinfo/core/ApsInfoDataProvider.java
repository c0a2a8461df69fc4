/*
 * Fetches adaptive partitioning scheduler data for target elements over a qconn connection and
 * stores it on each element's data info. refresh holds a read lock, gets the cached
 * TargetServiceApsInfo from getApsService, then walks each request's keys and picks the service
 * call by key id. Partition info, stats and children are built from parameters and partition info
 * already stored on the element. An IOException while fetching drops the shared service under an
 * upgraded lock, so the next refresh reconnects.
 */
package com.alrarix.tools.ide.apsinfo.core;

import com.alrarix.tools.ide.apsinfo.core.data.APSBankruptcyInfo;
import com.alrarix.tools.ide.apsinfo.core.data.APSOverallStats;
import com.alrarix.tools.ide.apsinfo.core.data.APSParameters;
import com.alrarix.tools.ide.apsinfo.core.data.APSPartitionChildren;
import com.alrarix.tools.ide.apsinfo.core.data.APSPartitionHelper;
import com.alrarix.tools.ide.apsinfo.core.data.APSPartitionInfo;
import com.alrarix.tools.ide.apsinfo.core.data.APSPartitionStats;
import com.alrarix.tools.ide.apsinfo.core.data.APSSystemHelper;
import com.alrarix.tools.ide.apsinfo.core.data.TargetServiceApsInfo;
import com.alrarix.tools.ide.target.core.ITargetConnectionType;
import com.alrarix.tools.ide.target.core.model.DataKey;
import com.alrarix.tools.ide.target.core.model.IDataKeyList;
import com.alrarix.tools.ide.target.core.model.IRefreshRequest;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetDataInfo;
import com.alrarix.tools.ide.target.core.model.ITargetElement;
import com.alrarix.tools.ide.target.core.model.ITargetRefreshRequest;
import com.alrarix.tools.ide.target.core.model.TargetDataProvider;
import com.alrarix.tools.ide.utils.LockNotHeld;
import com.alrarix.tools.ide.utils.RWLock;
import com.alrarix.tools.ide.utils.RWLockImpl;
import com.alrarix.tools.ide.utils.UpgradeNotAllowed;
import com.alrarix.tools.ide.utils.target.IQConnDescriptor;
import com.alrarix.tools.ide.utils.target.QConnException;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ApsInfoDataProvider extends TargetDataProvider {

	/**
	 * Cached APS service connection, created lazily by getApsService and cleared by dispose or by
	 * the IOException path in refresh; null means no live connection.
	 */
	private TargetServiceApsInfo smi;
	
	/**
	 * Key table returned by getKeys, ordered so parameters and partition info come before the keys
	 * derived from them.
	 */
	private static final DataKey[] keys = {
		IAPSKeyList.apsSystemInfo,
		IAPSKeyList.apsSystemStats,
		IAPSKeyList.apsBankruptcyInfo,
		IAPSKeyList.apsPartitionInfo,
		IAPSKeyList.apsPartitionStats,
		IAPSKeyList.apsPartitionChildren,
	};

	/**
	 * Guards smi: refreshes share it under the read lock, and the IOException path upgrades to
	 * clear it.
	 */
	private RWLock rwLock = new RWLockImpl(true,false);


	public IStatus refresh(
			ITargetRefreshRequest targetRequest, 
			IRefreshRequest[] refreshRequests, 
			IProgressMonitor monitor) {

		// Five ticks per request: each handled key reports two, and each request two more after
		// its keys.
		monitor.beginTask("", refreshRequests.length*5);

		try {
			rwLock.forReading();
			TargetServiceApsInfo apsService;
			try {
				// A connect failure or a non-qconn target is not returned as an error status;
				// every request gets the message through its listeners and refresh still returns
				// OK.
				apsService = getApsService();
			} catch (IOException e) {
				for (int i = 0; i < refreshRequests.length; i++) {
					notifyListeners(refreshRequests[i], e.getLocalizedMessage());
				}
				return Status.OK_STATUS;
			} catch (CoreException e) {
				for (int i = 0; i < refreshRequests.length; i++) {
					notifyListeners(refreshRequests[i], e.getLocalizedMessage());
				}
				return Status.OK_STATUS;
			}
			for (int r = 0; r < refreshRequests.length; r++) {
				IRefreshRequest req = refreshRequests[r];
				ITargetDataElement elem = req.getElement();
				
				DataKey[] key = req.getKeys();
				// On cancel the remaining keys are skipped, but listeners are still notified for
				// this and every later request.
				for (int i = 0; i < key.length && !monitor.isCanceled(); i++) {
					monitor.subTask(elem.getName() + " - " + keys[i].getName());
					
					// first do system level keys
					if (DataKey.CLASS_SYSTEM.equals(keys[i].getKeyClass()) ||
						DataKey.CLASS_ALL.equals(keys[i].getKeyClass()) && 
							elem.getType() == ITargetElement.TYPE_SYS)
					{
						try
						{
							monitor.worked(1);
							ITargetDataInfo info = getElementInfo(elem);
							// A key matching none of the six ids is counted as work but stores
							// nothing.
							if (key[i].getId().equals(IAPSKeyList.apsSystemInfo.getId())) 
							{
								APSParameters s = apsService.getApsParameters();
								if (s != null)
								{
									info.setData(req.getRefreshIndex(), key[i], s, true);
								}
							}
							else if (key[i].getId().equals(IAPSKeyList.apsSystemStats.getId())) 
							{
								APSOverallStats s = apsService.getApsOverallStats();
								if (s != null)
								{
									info.setData(req.getRefreshIndex(), key[i], s, true);
								}
							}
							else if (key[i].getId().equals(IAPSKeyList.apsBankruptcyInfo.getId())) 
							{
								APSBankruptcyInfo s = apsService.getApsBankruptcyInfo();
								if (s != null)
								{
									info.setData(req.getRefreshIndex(), key[i], s, true);
								}
							}
							else if (key[i].getId().equals(IAPSKeyList.apsPartitionInfo.getId())) 
							{
								// Parameters are read from the element, not fetched, so this key
								// yields nothing until apsSystemInfo has been stored; partition
								// count and cycles come from them.
								APSParameters params = (APSParameters)elem.getData(IAPSKeyList.apsSystemInfo);
								if (params != null)
								{
									APSPartitionInfo[] s = apsService.getApsPartitionInfo(
											APSSystemHelper.getNumPartitions(params), APSSystemHelper.getCycles(params));
									if (s != null)
									{
										info.setData(req.getRefreshIndex(), key[i], s, true);
									}
								}
							}
							else if (key[i].getId().equals(IAPSKeyList.apsPartitionStats.getId())) 
							{
								APSParameters params = (APSParameters)elem.getData(IAPSKeyList.apsSystemInfo);
								APSPartitionInfo[] info2 = (APSPartitionInfo[])elem.getData(IAPSKeyList.apsPartitionInfo);
								// If either stored parameters or stored partition info is absent,
								// stats are not fetched.
								if (params != null && info2 != null)
								{
									APSPartitionStats[] s = apsService.getApsPartitionStats(info2, 
											APSSystemHelper.getNumPartitions(params), APSSystemHelper.getCycles(params),
											APSSystemHelper.getWindowSize2(params), APSSystemHelper.getWindowSize3(params));
									if (s != null)
									{
										info.setData(req.getRefreshIndex(), key[i], s, true);
									}
								}
							}
							else if (key[i].getId().equals(IAPSKeyList.apsPartitionChildren.getId())) 
							{
								// compute from a combination of partition info and individual thread info, and individual aps flags for thread
								APSParameters params = (APSParameters)elem.getData(IAPSKeyList.apsSystemInfo);
								if (params != null)
								{
									// get process data
									ITargetDataElement[] procs = elem.getChildren();
									
									// create container object
									APSPartitionChildren[] childinfo = new APSPartitionChildren[APSSystemHelper.getNumPartitions(params)];
									
									// get partition info
									APSPartitionInfo[] info2 = (APSPartitionInfo[])elem.getData(IAPSKeyList.apsPartitionInfo);
									
									
									// Ensures each of the numPartitions slots has an info entry to
									// take its name from; 3 partitions with 4 entries proceed, 4
									// partitions with 3 entries store nothing.
									if (info2 != null && childinfo.length != 0 && info2.length >= childinfo.length)
									{
										for (int p = 0; p < childinfo.length; p++)
										{
											childinfo[p] = new APSPartitionChildren(p, APSPartitionHelper.getName(info2[p]));
										}
										
										// iterate procs
										for (int j = 0; j < procs.length; j++)
										{
											if (procs[j].getType() == ITargetElement.TYPE_PROC)
											{
												// get threads
												ITargetDataElement[] threads = procs[j].getChildren();
												// get their partition id
												for(int k = 0; k < threads.length; k++)
												{
													if (threads[k].getType() == ITargetElement.TYPE_THREAD)
													{
														// call get aps thread info
														Byte[] pid = (Byte[])threads[k].getData(IDataKeyList.threadExtSched);
														Integer pidd = (Integer)procs[j].getData(IDataKeyList.procPid);
														Integer tidd = (Integer)threads[k].getData(IDataKeyList.threadTid);
														Integer flags = apsService.getApsThreadCritFlags(pidd,tidd);
														
														
														// The first byte of the thread's extended scheduling
														// data is its partition index, so a thread with byte
														// 2 is added to childinfo[2] with its process and
														// flags.
														childinfo[pid[0].intValue()].addChild(procs[j], threads[k], flags);
													}
												}
											}
										}
										if (info2.length > 0)
										{
											info.setData(req.getRefreshIndex(), key[i], childinfo, true);
										}
									}
								}
							}
							monitor.worked(1);
						}
						catch(QConnException e)
						{
							// Reports the error to this request and all later ones; r then equals
							// the array length, so the outer loop ends after the current request.
							for (; r < refreshRequests.length; r++) {
								notifyListeners(refreshRequests[r], e.getLocalizedMessage());
							}
	
						} catch (IOException e) {
	
							for (; r < refreshRequests.length; r++) {
								notifyListeners(refreshRequests[r], e.getLocalizedMessage());
							}
							try {
								// Clearing the shared smi needs the write lock; downgrading
								// afterwards leaves a read hold for the outer finally to release,
								// as on the normal path.
								rwLock.upgrade();
								// dispose the smi
								if (smi != null) {
									smi.dispose();
									smi = null;
								}
							} catch (UpgradeNotAllowed e1) {
								// ignore
							} catch (LockNotHeld e1) {
								// ignore
							} finally {
								try {
									rwLock.downgrade();
								} catch (LockNotHeld e1) {
									// ignore
								}
							}
							return Status.OK_STATUS;
	
						}
					}
				}
				monitor.worked(1);
				// Sent once per request after its keys, whether or not any data was stored.
				notifyListeners(req);
				monitor.worked(1);
			}
		} finally {
			try {
				// Runs on the early returns too, so the read lock is released and the monitor
				// ended on every path.
				rwLock.release();
			} catch (LockNotHeld e1) {
				// ignore
			}
			monitor.done();
		}
		return Status.OK_STATUS;
	}
	/**
	 * Synchronized so concurrent refreshes, which hold only the read lock, do not both create a
	 * service. Non-qconn targets throw an IOException that refresh reports to listeners.
	 */
	private synchronized TargetServiceApsInfo getApsService() throws IOException, CoreException {
		if (smi != null)
			return smi;

		ITargetConnectionType type = getTargetConfiguration().getType();
		if (type.matchesType("com.alrarix.tools.ide.target.qconn")) {
			smi = new TargetServiceApsInfo((IQConnDescriptor)type.getDelegate().createConnectionObject(
					getTargetConnection()));
			// A 5000 ms socket timeout makes a stalled target fail with an IOException instead of
			// blocking refresh.
			smi.getQConnSocket().setSoTimeout(5000);
			return smi;
		}
		throw new IOException("Target does not support qconn connections");
	}

	public DataKey[] getKeys() {
		return keys;
	}
	/**
	 * A later refresh reconnects through getApsService once smi is null.
	 */
	public void dispose() {
		if (smi != null)
		{
			smi.dispose();
			smi = null;
		}
	}
}
