package com.alrarix.tools.ide.SystemProfiler.core;

/**
 * Conversions between trace cycles and nanoseconds by the trace's clock rate.
 */
public final class TraceUtil {
	private static final long NS_PER_SECOND = 1000000000L;

	private TraceUtil() {
	}

	/**
	 * @param cycles a cycle count, or a cycle stamp when absolute
	 * @param absolute true to measure a cycle stamp from the start of the trace
	 * @return the nanoseconds the cycles take
	 */
	public static long cycle2ns(long cycles, ITraceEventProvider provider, boolean absolute) {
		// A cycle stamp is measured from the first event.
		if (absolute)
			cycles -= provider.getStartCycle();
		// Divides by the rate, so it must not be 0. At 2,000,000,000 per second, 3,000,000,001
		// cycles give 1,000,000,000 + 500,000,000 = 1,500,000,000 ns.
		long rate = provider.getCyclesPerSecond();
		// split to keep cycles * 1e9 from overflowing
		return cycles / rate * NS_PER_SECOND + cycles % rate * NS_PER_SECOND / rate;
	}

	/**
	 * @param absolute true to turn a time from the start of the trace into a cycle stamp
	 */
	public static long ns2cycle(long ns, ITraceEventProvider provider, boolean absolute) {
		long rate = provider.getCyclesPerSecond();
		// The same split the other way round: 1,500,000,000 ns at 2,000,000,000 per second give
		// 3,000,000,000 cycles.
		long cycles = ns / NS_PER_SECOND * rate + ns % NS_PER_SECOND * rate / NS_PER_SECOND;
		return absolute ? cycles + provider.getStartCycle() : cycles;
	}
}
