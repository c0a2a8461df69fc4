package com.alrarix.tools.ide.utils.nto;

/**
 * Kernel-call trace events (class 2): the event code is the kernel call number, with bit 7 (128)
 * set on the event of the call's exit.
 */
public final class QNXKerCalls {

	private static final int EXIT_BIT = 0x80;

	private QNXKerCalls() {
	}

	/**
	 * @param code the event code of a kernel-call event
	 * @return whether the event is the entry into a kernel call rather than its exit
	 */
	public static boolean isKernelEntry(int code) {
		// E.g. code 0x85 is the exit of call 5, and 0x05 its entry.
		return (code & EXIT_BIT) == 0;
	}
}
