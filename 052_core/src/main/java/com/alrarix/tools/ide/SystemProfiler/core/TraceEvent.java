package com.alrarix.tools.ide.SystemProfiler.core;

/**
 * One kernel event: its class and code (see TraceCodes), the CPU and cycle it happened at, its
 * place in the trace, the element that owns it and its integer data words.
 */
public class TraceEvent {
	final int fClassId;
	final int fEventId;
	final int fCPU;
	final long fCycle;
	final long fIndex;
	final ITraceElement fOwner;
	final boolean fLittleEndian;
	/**
	 * The caller's array is kept, not copied.
	 */
	final int[] fData;
	final ITraceEventProvider fProvider;

	public TraceEvent(int classId, int eventId, int cpu, long cycle, long index, ITraceElement owner,
			boolean littleEndian, int[] data, ITraceEventProvider provider) {
		fClassId = classId;
		fEventId = eventId;
		fCPU = cpu;
		fCycle = cycle;
		fIndex = index;
		fOwner = owner;
		fLittleEndian = littleEndian;
		// Null data is stored as an empty array, so no reader needs a null check.
		fData = data != null ? data : new int[0];
		fProvider = provider;
	}

	public int getClassId() {
		return fClassId;
	}

	public int getEventId() {
		return fEventId;
	}

	public int getCPU() {
		return fCPU;
	}

	public long getCycle() {
		return fCycle;
	}

	public long getIndex() {
		return fIndex;
	}

	/** The owning element, or null for events of no process, thread or interrupt. */
	public ITraceElement getOwner() {
		return fOwner;
	}

	public ITraceEventProvider getEventProvider() {
		return fProvider;
	}

	/** @return data word i, 0 when the event has fewer words */
	public int getData(int i) {
		// A negative or too large index gives 0, just like a word that holds 0.
		return i >= 0 && i < fData.length ? fData[i] : 0;
	}

	public int getDataInt(int i) {
		return getData(i);
	}

	/** The data words as bytes, four per word in the event's byte order. */
	public byte[] getDataArray() {
		byte[] b = new byte[fData.length * 4];
		for (int i = 0; i < fData.length; i++) {
			for (int k = 0; k < 4; k++) {
				// Word 0x11223344 gives bytes 44 33 22 11 when little endian, and 11 22 33 44
				// otherwise.
				int shift = fLittleEndian ? 8 * k : 8 * (3 - k);
				b[i * 4 + k] = (byte) (fData[i] >>> shift);
			}
		}
		return b;
	}

	public boolean isLittleEndian() {
		return fLittleEndian;
	}

	public String toString() {
		// Reads like "1000 cpu0 4/3 server Thread 2", or "-" in place of the name when there is no
		// owner.
		return fCycle + " cpu" + fCPU + " " + fClassId + "/" + fEventId + " " + (fOwner == null ? "-" : fOwner.getFullName());
	}
}
