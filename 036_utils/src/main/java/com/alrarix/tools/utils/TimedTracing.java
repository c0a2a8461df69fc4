package com.alrarix.tools.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.Platform;

/**
 * Trace output with named timers, written to standard output when the plug-in's debug option is
 * "true". Each line gives the time since the timer was added and since its last line.
 */
public class TimedTracing {

	private final String option;
	/**
	 * Each timer holds {start, last line} in nanoseconds.
	 */
	private final Map<String, long[]> timers = new ConcurrentHashMap<>();

	public TimedTracing(String option) {
		this.option = option;
	}

	private boolean isEnabled() {
		// Read on every call, so the option can be switched while running.
		return "true".equalsIgnoreCase(Platform.getDebugOption(option)); //$NON-NLS-1$
	}

	/** Starts a timer, or restarts it when it exists. */
	public void addTimer(String name) {
		long now = System.nanoTime();
		// Both slots start now, so the first line shows equal times.
		timers.put(name, new long[] { now, now });
	}

	/** Writes a line with the timer's elapsed times; an unknown timer is started first. */
	public void traceTimer(String name, String message) {
		// While disabled, unknown timers are not started either.
		if (!isEnabled()) {
			return;
		}
		long now = System.nanoTime();
		long[] timer = timers.computeIfAbsent(name, k -> new long[] { now, now });
		// Integer division truncates: 1,999,999 ns shows as 1ms.
		String line = String.format("[%s] %s +%dms (%dms total): %s", option, name, (now - timer[1]) / 1_000_000, //$NON-NLS-1$
				(now - timer[0]) / 1_000_000, message);
		// Updated after formatting, so "+" measures the time since the previous line.
		timer[1] = now;
		System.out.println(line);
	}
}
