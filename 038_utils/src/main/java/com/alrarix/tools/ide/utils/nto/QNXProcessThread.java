package com.alrarix.tools.ide.utils.nto;

/**
 * The scheduling states of a thread on the target OS. In a trace, the thread events (class 4) carry
 * the state a thread enters as their event code, so the code indexes this table.
 */
public final class QNXProcessThread {

	/**
	 * The index is the state code, so entries must keep their order; codes 0 to 20 are named.
	 */
	private static final String[] STATES = {
		"Dead", "Running", "Ready", "Stopped", "Send", "Receive", "Reply", "Stack", "WaitThread",
		"WaitPage", "SigSuspend", "SigWaitInfo", "NanoSleep", "Mutex", "CondVar", "Join", "Intr",
		"Sem", "WaitCtx", "NetSend", "NetReply",
	};

	private QNXProcessThread() {
	}

	/**
	 * @param state a thread state code
	 * @return whether the code names a thread state
	 */
	public static boolean validState(int state) {
		return state >= 0 && state < STATES.length;
	}

	/**
	 * @param state a thread state code
	 * @return the state's name, or "Unknown (n)" for a code that names no state
	 */
	public static String toString(int state) {
		// toString(21) gives "Unknown (21)" and toString(-1) gives "Unknown (-1)"; no code throws.
		return validState(state) ? STATES[state] : "Unknown (" + state + ")";
	}
}
