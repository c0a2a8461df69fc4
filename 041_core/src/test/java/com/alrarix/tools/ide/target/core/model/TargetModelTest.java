package com.alrarix.tools.ide.target.core.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The target model's refresh, data-key and snapshot rules. */
class TargetModelTest {

	/**
	 * The last argument marks the key persistent. Snapshots keep PARTITIONS but leave DERIVED out.
	 */
	static final DataKey PARTITIONS = new DataKey(DataKey.CLASS_SYSTEM, "parts", "Integer", "Partitions", true);
	static final DataKey DERIVED = new DataKey(DataKey.CLASS_SYSTEM, "derived", "String", "Derived", false);

	boolean connected = true;
	int processes = 2;
	String failure;
	final List<TargetEvent> events = new ArrayList<>();
	TargetModel model;

	/** Lists processes 100, 101, ... */
	class Processes extends TargetDataProvider {
		public DataKey[] getKeys() {
			return new DataKey[] { IDataKeyList.sysProcesses, IDataKeyList.procPid };
		}

		public IStatus refresh(ITargetRefreshRequest target, IRefreshRequest[] requests, IProgressMonitor monitor) {
			for (IRefreshRequest request : requests) {
				// With processes at 2 this makes pids 100 and 101 named "/bin/p0" and "/bin/p1".
				// The first test expects the same element back for the same process on a later
				// refresh.
				ITargetDataElement[] children = new ITargetDataElement[processes];
				for (int i = 0; i < processes; i++) {
					children[i] = getChildElement(request.getElement(), ITargetElement.TYPE_PROC, 100 + i, "/bin/p" + i);
					getElementInfo(children[i]).setData(request.getRefreshIndex(), IDataKeyList.procPid, 100 + i, true);
				}
				getElementInfo(request.getElement()).setData(request.getRefreshIndex(), IDataKeyList.sysProcesses, children, true);
				notifyListeners(request);
			}
			return Status.OK_STATUS;
		}
	}

	/** Counts the system's processes, as the partition provider reads the elements below. */
	class Counts extends TargetDataProvider {
		public DataKey[] getKeys() {
			return new DataKey[] { PARTITIONS, DERIVED };
		}

		public IStatus refresh(ITargetRefreshRequest target, IRefreshRequest[] requests, IProgressMonitor monitor) {
			for (IRefreshRequest request : requests) {
				// A set failure reports the request as failed, so its keys join the model's failed
				// keys.
				if (failure != null) {
					notifyListeners(request, failure);
					continue;
				}
				// This reads the children, so it is right only if sysProcesses was refreshed
				// first. With two processes it stores 2 and "n2".
				int count = request.getElement().getChildren().length;
				getElementInfo(request.getElement()).setData(request.getRefreshIndex(), PARTITIONS, count, true);
				getElementInfo(request.getElement()).setData(request.getRefreshIndex(), DERIVED, "n" + count, true);
				notifyListeners(request);
			}
			return Status.OK_STATUS;
		}
	}

	@BeforeAll
	static void plugin() {
		// This creates the plug-in instance that TargetCorePlugin.getDefault() returns below.
		new TargetCorePlugin();
	}

	@BeforeEach
	void model() {
		ITargetConnection connection = new ITargetConnection() {
			public String getName() {
				return "device";
			}

			public ITargetConfiguration getTargetConfiguration() {
				return null;
			}

			public ITargetModel getTargetModel() {
				return model;
			}

			public boolean isConnected() {
				return connected;
			}

			public IStatus getConnectionStatus() {
				return connected ? Status.OK_STATUS : NOT_CONNECTED;
			}
		};
		// Counts is listed before Processes. The refresh must still fill the children before
		// PARTITIONS reads them.
		model = new TargetModel(connection, List.of(new Counts(), new Processes()));
		// Collects every event the registry hands out, for the CHANGED assertion.
		TargetCorePlugin.getDefault().getTargetRegistry().addTargetListener(e -> events.addAll(List.of(e)));
	}

	private void refresh(DataKey... keys) {
		// Runs the request in the calling thread, so the data is in place when this returns.
		model.getSystem().createRefreshRequest(keys).run(new NullProgressMonitor());
	}

	@Test
	void refreshFillsTheChildrenBeforeTheKeysThatReadThem() {
		refresh(PARTITIONS, IDataKeyList.children);

		ITargetDataElement[] children = model.getChildren();
		assertEquals(2, children.length);
		assertEquals(101, ProcessHelper.getPid(children[1]));
		assertEquals("p1", ProcessHelper.getShortName(children[1]));
		assertSame(model, children[1].getParent());
		assertEquals(2, model.getData(PARTITIONS));
		assertEquals(0, model.getFailedRefreshKeys().length);
		assertTrue(events.stream().anyMatch(e -> e.getElement() == model && e.getType() == TargetEvent.CHANGED));

		refresh(IDataKeyList.sysProcesses);
		assertSame(children[0], model.getChildren()[0], "a process keeps its element across refreshes");
	}

	@Test
	void failedKeysAreMarkedUntilTheyRefreshAgain() {
		failure = "busy";
		// No provider serves sysCPU, so it fails too. Failed keys keep the order they were asked
		// in.
		refresh(PARTITIONS, IDataKeyList.sysCPU);
		assertArrayEquals(new DataKey[] { PARTITIONS, IDataKeyList.sysCPU }, model.getFailedRefreshKeys());

		failure = null;
		// A successful refresh clears only the marks of its own keys.
		refresh(PARTITIONS);
		assertArrayEquals(new DataKey[] { IDataKeyList.sysCPU }, model.getFailedRefreshKeys(), "no provider serves the CPU");

		connected = false;
		// While disconnected, the key fails and no children appear.
		refresh(IDataKeyList.sysProcesses);
		assertArrayEquals(new DataKey[] { IDataKeyList.sysCPU, IDataKeyList.sysProcesses }, model.getFailedRefreshKeys());
		assertEquals(0, model.getChildren().length);
	}

	@Test
	void canceledRefreshMarksTheSkippedKeysFailed() {
		NullProgressMonitor canceled = new NullProgressMonitor();
		canceled.setCanceled(true);
		// The monitor is canceled before the run starts. No key is refreshed, all keys are marked
		// failed in order, and the status is CANCEL.
		IStatus status = model.getSystem().createRefreshRequest(new DataKey[] { IDataKeyList.sysProcesses, PARTITIONS }).run(canceled);
		assertArrayEquals(new DataKey[] { IDataKeyList.sysProcesses, PARTITIONS }, model.getFailedRefreshKeys());
		assertEquals(IStatus.CANCEL, status.getSeverity());
	}

	@Test
	void snapshotKeepsThePersistentHistoryAndReplaysIt() {
		refresh(IDataKeyList.sysProcesses, PARTITIONS);
		long first = model.getCurrentSnapshotIndex().getTime();
		processes = 3;
		refresh(IDataKeyList.sysProcesses, PARTITIONS);

		// The snapshot is taken after the second refresh, at 3 processes. The third refresh at 5
		// must not reach it.
		ITargetDataElementSnapshot snapshot = model.getSnapshot(model);
		processes = 5;
		refresh(IDataKeyList.sysProcesses, PARTITIONS);

		assertEquals(3, snapshot.getChildren().length, "later refreshes leave the snapshot alone");
		assertEquals(3, snapshot.getData(PARTITIONS));
		assertNull(snapshot.getData(DERIVED), "data that is not persistent stays out");
		assertSame(snapshot, ((ITargetDataElementSnapshot) snapshot.getChildren()[0]).getParentSnapshot());
		// The snapshot's history reaches back to the first refresh, so that refresh can be
		// replayed.
		assertEquals(first, snapshot.getEarliestIndex().getTime());

		// Replaying the first index on the snapshot brings back 2 processes and PARTITIONS 2. It
		// also moves the snapshot's current index, while the live model keeps 5 children.
		ITargetRefreshRequest back = ((TargetModel) snapshot).createRefreshRequest(new RefreshIndex(first), null);
		back.run(null);
		assertEquals(2, snapshot.getChildren().length);
		assertEquals(2, snapshot.getData(PARTITIONS));
		assertEquals(first, snapshot.getTargetModel().getCurrentSnapshotIndex().getTime());
		assertEquals(5, model.getChildren().length);
	}
}
