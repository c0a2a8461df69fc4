/*
 * Replays a trace's events in order and builds one SystemTiming per CPU, while also counting
 * buffer events and gaps in their indices. gather runs startPerEventGather, passes each event from
 * the provider to nextEvent, then runs finishPerEventGather. Callers that feed events themselves
 * must keep that order, because nextEvent uses the per-CPU stacks, timings and owner map that
 * start creates and finish releases. Kernel call, interrupt and thread events set the mode each
 * CPU is in from that event onward.
 */
package com.alrarix.tools.ide.SystemProfiler.summary.timing;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;
import com.alrarix.tools.ide.SystemProfiler.core.TraceProgress;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.NeutrinoTraceUtil;
import com.alrarix.tools.ide.utils.nto.QNXKerCalls;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class SystemTimingSummaryGenerator {

    /**
     * The input to the generator. This also provides various information about
     * the trace events
     */
    ITraceEventProvider fEventProvider;

    /**
     * The output from the generator
     */
    SystemTiming[] fTimings;

    /**
     * Various package private variables used during the generation process
     */
    int fBufferCount;

    int fDroppedBuffers;

    IProgressMonitor globalProgressMonitor;

    int cpu;

    TraceEvent ev;

    TraceProgress progress;

    /**
     * Per CPU, the modes saved on interrupt entry, with the innermost on top.
     */
    Stack[] intStack;

    SystemTiming[] currentTimings;

    ITraceElement owner;

    /**
     * Owners last seen entering a kernel call, mapped to MODE_SYSTEM.
     */
    HashMap ownerStateMap;

    public SystemTimingSummaryGenerator(ITraceEventProvider provider) {
        fEventProvider = provider;
    }

    public void startPerEventGather() {
        // A null monitor is replaced so TraceProgress always gets one.
        if (globalProgressMonitor == null) {
            globalProgressMonitor = new NullProgressMonitor();
        }
        ev = null;
        progress = new TraceProgress(fEventProvider,
            globalProgressMonitor);
        progress.beginTask("Gathering general system information");

        // These arrays are indexed by ev.getCPU(), so every event's CPU must be below
        // getCPUCount().
        intStack = new Stack[fEventProvider.getCPUCount()];
        for (int i = 0; i < intStack.length; i++) {
            intStack[i] = new Stack();
        }
        currentTimings = new SystemTiming[fEventProvider.getCPUCount()];
        for (int i = 0; i < currentTimings.length; i++) {
            currentTimings[i] = new SystemTiming();
        }
        ownerStateMap = new HashMap();
        lastBufferIndex = -1;
        fBufferCount = 0;
        fDroppedBuffers = 0;
    }

    public void finishPerEventGather() {
        progress.done();
        for (int i = 0; i < currentTimings.length; i++) {
            // Each CPU's last open interval is closed at the last event seen overall, which may
            // belong to another CPU.
            currentTimings[i].finalize(fEventProvider, ev);
        }
        fTimings = currentTimings;
        ownerStateMap.clear();
        ownerStateMap = null;
        globalProgressMonitor = null;
    }

    int lastBufferIndex = -1;

    public void nextEvent(TraceEvent ev) {
        this.ev = ev;
        if (progress.update(ev)) {
            return; // aborted
        }

        /**
         * this is used by the drop buffer detection
         */
        if (ev.getClassId() == 1 && ev.getEventId() == 2) {
            fBufferCount++;
            int bufferIndex = ev.getDataInt(0);

            if (lastBufferIndex != -1
                && lastBufferIndex != bufferIndex - 1) {
                fDroppedBuffers++;
            }
            lastBufferIndex = bufferIndex;
        }
        owner = ev.getOwner();
        // Events without an owner still count toward buffers but change no mode.
        if (ev.getOwner() == null) {
            return;
        }
        cpu = ev.getCPU();

        switch (ev.getClassId()) {
        case 2: // kernel call events
            // A kernel call event means no interrupt is still nested on this CPU, so any saved
            // modes are dropped.
            intStack[cpu].clear();
            if (isIdle(owner)) {
                currentTimings[cpu].accumulate(ev,
                    SystemTiming.MODE_IDLE);
            } else if (QNXKerCalls.isKernelEntry(ev.getEventId())) {
                ownerStateMap.put(owner, new Integer(
                    SystemTiming.MODE_SYSTEM));
                currentTimings[cpu].accumulate(ev,
                    SystemTiming.MODE_SYSTEM);
            } else {
                // A kernel call event that is not an entry ends the call, so the owner goes back
                // to user mode.
                ownerStateMap.remove(owner);
                currentTimings[cpu].accumulate(ev,
                    SystemTiming.MODE_USER);
            }
            break;
        case 3: // interrupt events
            switch (ev.getEventId()) {
            case 1: // interrupt entry
                // Nested interrupts push again and keep MODE_INT; each saved mode is the one
                // restored when that interrupt exits.
                int currentMode = currentTimings[cpu].getCurrentMode();
                intStack[cpu].push(new Integer(currentMode));
                currentTimings[cpu].accumulate(ev,
                    SystemTiming.MODE_INT);
                break;
            case 2: // interrupt exit
                // An exit with no matching entry on the stack resumes MODE_USER.
                Integer prev = intStack[cpu].isEmpty() ? null
                    : (Integer) intStack[cpu].pop();
                if (prev != null) {
                    currentTimings[cpu].accumulate(ev, prev
                        .intValue());
                } else {
                    currentTimings[cpu].accumulate(ev,
                        SystemTiming.MODE_USER);
                }
                break;
            }
            break;
        case 4: // thread events
            switch (ev.getEventId()) {
            case 1:
                // Thread event 1 sets the mode for the owner now running on this CPU.
                int newMode = isIdle(owner) ? SystemTiming.MODE_IDLE
                    : SystemTiming.MODE_USER;

                /**
                 * we overrule MODE_USER since the thread can still be
                 * running in the kernel
                 */
                if (newMode == SystemTiming.MODE_USER) {
                    Integer inKernel = (Integer) ownerStateMap
                        .get(ev.getOwner());
                    // The owner entered a kernel call before being switched out, so it resumes in
                    // MODE_SYSTEM.
                    if (inKernel != null) {
                        newMode = inKernel.intValue();
                    }
                }
                int currentMode = currentTimings[cpu].getCurrentMode();
                switch (currentMode) {
                /**
                 * an INT state is not changed directly; the mode to
                 * return to after the interrupt is updated instead
                 */
                case SystemTiming.MODE_INT:
                    if (!intStack[cpu].isEmpty()) {
                        // Index 0 is the bottom of the stack, the mode restored when the outermost
                        // interrupt exits. Inner saved entries stay MODE_INT.
                        intStack[cpu].set(0, new Integer(newMode));
                    } else {
                        intStack[cpu].push(new Integer(newMode));
                    }
                    break;
                default:
                    currentTimings[cpu].accumulate(ev, newMode);
                    break;
                }
                break;
            }
            break;
        }
    }

    public void gather(IProgressMonitor monitor) {

        globalProgressMonitor = monitor;

        startPerEventGather();

        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }

        for (Iterator it = fEventProvider.iterator(); it.hasNext();) {
            TraceEvent ev = (TraceEvent) it.next();
            nextEvent(ev);
        }

        finishPerEventGather();
    }

    public int getDroppedBufferCount() {
        return fDroppedBuffers;
    }

    public int getTotalBufferCount() {
        return fBufferCount;
    }

    public SystemTiming[] getTimings() {
        return fTimings;
    }

    protected boolean isIdle(ITraceElement owner) {
        // The provider's CPU count is passed along with the owner so the idle check can take it
        // into account.
        return NeutrinoTraceUtil.isIdle(owner, fEventProvider
            .getCPUCount());
    }
}
