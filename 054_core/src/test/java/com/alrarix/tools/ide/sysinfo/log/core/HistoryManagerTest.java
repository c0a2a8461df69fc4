package com.alrarix.tools.ide.sysinfo.log.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.target.core.model.DataKey;
import com.alrarix.tools.ide.target.core.model.IDataKeyList;
import com.alrarix.tools.ide.target.core.model.ITargetDataElementSnapshot;
import com.alrarix.tools.ide.target.core.model.ITargetModel;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The history's rules, and the key names a launch configuration keeps turned into keys. */
class HistoryManagerTest {

	/**
	 * Answers getRegisteredDataKeys with the given result and every other method with null. equals
	 * is identity and hashCode is a constant 1, so two proxies collide in hashing and can only be
	 * told apart by equals.
	 */
	static <T> T proxy(Class<T> type, Object result) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> m.getName().equals("getRegisteredDataKeys") ? result
						: m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 1 : null));
	}

	@Test
	void aSystemIsKeptOnceAndListenersHearOfEachChange() {
		// The manager is shared, so the finally block removes the listener and the system this
		// test adds.
		HistoryManager history = HistoryManager.getManager();
		List<String> heard = new ArrayList<>();
		IHistoryManagerListener recorder = (IHistoryManagerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IHistoryManagerListener.class }, (p, m, a) -> heard.add(m.getName()));
		ITargetDataElementSnapshot a = proxy(ITargetDataElementSnapshot.class, null);
		ITargetDataElementSnapshot b = proxy(ITargetDataElementSnapshot.class, null);
		history.addHistoryManagerListener(recorder);
		try {
			history.addTargetSystem(a);
			history.addTargetSystem(b);
			// Adding a kept system again keeps one entry and is heard as systemChanged, not
			// systemAdded.
			history.addTargetSystem(a);
			assertArrayEquals(new Object[] { a, b }, history.getTargetSystems());
			history.removeTargetSystem(a);
			// Removing a system already gone is heard by no listener.
			history.removeTargetSystem(a);
			assertFalse(history.contains(a));
			assertTrue(history.contains(b));
			assertEquals(List.of("systemAdded", "systemAdded", "systemChanged", "systemRemoved"), heard);
		} finally {
			history.removeHistoryManagerListener(recorder);
			history.removeTargetSystem(b);
		}
	}

	@Test
	void keyNamesAndWildcardsNameTheModelsKeys() {
		DataKey[] registered = { IDataKeyList.sysCPU, IDataKeyList.sysProcesses, IDataKeyList.procPid, IDataKeyList.threadTid };
		ITargetModel model = proxy(ITargetModel.class, registered);
		// The model registers procPid, but no name matches it. "process.unknown" names no
		// registered key and is dropped without an error.
		assertEquals(List.of(IDataKeyList.sysCPU, IDataKeyList.sysProcesses, IDataKeyList.threadTid),
				Arrays.asList(SysinfoLogUtil.toDataKey(model, List.of("system.*", "thread.tid", "process.unknown"))));
		assertEquals(0, SysinfoLogUtil.toDataKey(model, null).length);
		assertEquals(null, SysinfoLogUtil.toSystemElement(null));
	}
}
