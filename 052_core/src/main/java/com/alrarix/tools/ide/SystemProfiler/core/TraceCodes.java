package com.alrarix.tools.ide.SystemProfiler.core;

import com.alrarix.tools.ide.utils.nto.QNXProcessThread;

/**
 * Event classes and codes of the kernel trace, and the event header that packs a class, a code and
 * a CPU into one int: bits 24-31 the CPU, bits 16-23 the class, bits 0-15 the code.
 */
public final class TraceCodes {
	/** Trace control events; code 2 marks a new trace buffer, data word 0 its sequence number. */
	public static final int CLASS_CONTROL = 1;
	/** Kernel calls: the code is the call number, with bit 7 set on the call's exit. */
	public static final int CLASS_KERNEL_CALL = 2;
	/** Interrupts: 1 entry, 2 exit, 3 handler entry, 4 handler exit; owned by the interrupt or handler. */
	public static final int CLASS_INTERRUPT = 3;
	/** Thread states: the code is the state the owning thread enters, data words priority and partition. */
	public static final int CLASS_THREAD = 4;
	/** Process events. */
	public static final int CLASS_PROCESS = 5;
	/** User events. */
	public static final int CLASS_USER = 6;
	/** Messages: 0 send (data: receive id, pid), 2 receive (data: receive id, sender pid). */
	public static final int CLASS_COMM = 7;

	public static final int KERNEL_CALL_EXIT = 0x80;

	/**
	 * Indexed by class number; any other class is named "Class n".
	 */
	private static final String[] CLASS_NAMES = { "Unknown", "Control", "Kernel Call", "Interrupt", "Thread",
			"Process", "User", "Communication" };

	private TraceCodes() {
	}

	public static int makeEventHeader(int eventClass, int eventCode) {
		// Bits 24-31 (the CPU) are left 0. makeEventHeader(4, 3) gives 0x00040003.
		return ((eventClass & 0xff) << 16) | (eventCode & 0xffff);
	}

	public static int getEventClass(int header) {
		return (header >> 16) & 0xff;
	}

	public static int getEventCode(int header) {
		return header & 0xffff;
	}

	public static int getCPU(int header) {
		// Header 0x02040003 gives CPU 2, class 4 and code 3.
		return (header >>> 24) & 0xff;
	}

	public static String getClassName(int eventClass) {
		return eventClass >= 0 && eventClass < CLASS_NAMES.length ? CLASS_NAMES[eventClass] : "Class " + eventClass;
	}

	/**
	 * The built-in name of an event; a trace may name its codes itself (see EventPropertiesContainer).
	 */
	public static String getDefaultEventName(int eventClass, int eventCode) {
		switch (eventClass) {
		case CLASS_CONTROL:
			if (eventCode == 2)
				return "Buffer";
			break;
		case CLASS_KERNEL_CALL:
			// The exit bit is cleared, so entry and exit share a name: code 0x85 gives "Call 5".
			return "Call " + (eventCode & ~KERNEL_CALL_EXIT);
		case CLASS_INTERRUPT:
			switch (eventCode) {
			case 1: return "Interrupt Entry";
			case 2: return "Interrupt Exit";
			case 3: return "Handler Entry";
			case 4: return "Handler Exit";
			}
			break;
		case CLASS_THREAD:
			return QNXProcessThread.toString(eventCode);
		case CLASS_COMM:
			if (eventCode == 0)
				return "Send Message";
			if (eventCode == 2)
				return "Receive Message";
			break;
		}
		// Codes with no built-in name fall through to here. Class 6 code 12 gives "User 12", and
		// class 9 code 1 gives "Class 9 1".
		return getClassName(eventClass) + " " + eventCode;
	}
}
