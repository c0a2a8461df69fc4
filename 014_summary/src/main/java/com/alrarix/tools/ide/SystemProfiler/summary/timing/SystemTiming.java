/*
 * Sums, for one CPU, the trace cycles spent in idle, system, user and interrupt modes, then turns
 * those sums into nanoseconds. Each accumulate call charges the cycles since the previous event to
 * the mode set by the previous call, and records the mode that starts now. finalize closes the
 * last interval and converts the sums, so the getters report cycles until finalize has run.
 */
package com.alrarix.tools.ide.SystemProfiler.summary.timing;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;
import com.alrarix.tools.ide.SystemProfiler.core.TraceUtil;

public class SystemTiming {

    public static final int MODE_NONE = -1;

    public static final int MODE_IDLE = 0;

    public static final int MODE_SYSTEM = 1;

    public static final int MODE_USER = 2;

    public static final int MODE_INT = 3;

    /**
     * These times start out as cycle counts and get converted in finalize()
     */
    long fIdleTime = 0;

    long fSystemTime = 0;

    long fUserTime = 0;

    long fInterruptTime = 0;

    public SystemTiming() {
    }

    /**
     * Passing -1 as the next mode charges the final open span up to lastEvent and leaves no mode
     * running. Call this once only: a second call would convert values that are already in
     * nanoseconds.
     */
    public void finalize(ITraceEventProvider provider, TraceEvent lastEvent) {
        accumulate(lastEvent, -1);
        fUserTime = TraceUtil.cycle2ns(fUserTime, provider, false);
        fSystemTime = TraceUtil.cycle2ns(fSystemTime, provider, false);
        fIdleTime = TraceUtil.cycle2ns(fIdleTime, provider, false);
        fInterruptTime = TraceUtil.cycle2ns(fInterruptTime, provider,
            false);
    }

    /**
     * @return total timing duration
     */
    public long getTotalTime() {
        // Spans spent while lastMode was MODE_NONE, such as before the first mode was set, are
        // counted in none of the four sums.
        return fIdleTime + fSystemTime + fUserTime + fInterruptTime;
    }

    /**
     * @return total time in the idle state
     */
    public long getIdleTime() {
        return fIdleTime;
    }

    /**
     * @return total time in the sys state
     */
    public long getSystemTime() {
        return fSystemTime;
    }

    /**
     * @return total time in the user state
     */
    public long getUserTime() {
        return fUserTime;
    }

    /**
     * @return total time in the interrupt state
     */
    public long getInterruptTime() {
        return fInterruptTime;
    }

    int lastMode = MODE_NONE;

    TraceEvent lastEvent = null;

    public void accumulate(TraceEvent ev, int nextMode) {
        // The first event has no predecessor, so it only opens the first interval. Example:
        // previous event at cycle 1000 with lastMode MODE_USER and this event at 1500 adds 500 to
        // fUserTime.
        long diff = lastEvent != null ? ev.getCycle()
            - lastEvent.getCycle()
            : 0;
        switch (lastMode) {
        case MODE_IDLE:
            fIdleTime += diff;
            break;
        case MODE_SYSTEM:
            fSystemTime += diff;
            break;
        case MODE_USER:
            fUserTime += diff;
            break;
        case MODE_INT:
            fInterruptTime += diff;
        default:
            break;
        }
        // nextMode holds from this event until the next accumulate call.
        lastMode = nextMode;
        lastEvent = ev;
    }

    public int getCurrentMode() {
        return lastMode;
    }
}
