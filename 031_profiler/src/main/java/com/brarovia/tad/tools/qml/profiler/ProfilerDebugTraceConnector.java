/*
 * Connects a declarative debug session's profiler subscriber to a start/stop trace cycle and
 * rebuilds the trace messages it receives into a tree of spans. The connector listens to the
 * session for profiler subscriber activation and deactivation and attaches its inner listener to
 * the active subscriber. Status changes go to its own listeners under SUBSCRIBER_STATUS_PROP.
 * startProfiling sends a trace request built with true and moves to Profiling; stopProfiling
 * resets the span tree, arms a one-second watchdog, moves to Collecting and sends a request built
 * with false. Incoming messages then grow the tree until a Complete message or a silent watchdog
 * tick calls finishDataCollecting.
 */
package com.brarovia.tad.tools.qml.profiler;

import com.brarovia.tad.tools.qml.declarative.connection.DeclarativeSessionManager;
import com.brarovia.tad.tools.qml.declarative.datastructures.JQDeclarativeServerModules;
import com.brarovia.tad.tools.qml.declarative.extensions.IDeclarativeServerSubscriber;
import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeEvent;
import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeRequest;
import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQCoverage;
import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ProfilerDebugTraceConnector implements PropertyChangeListener
{
    public static enum SubscriberStatus
    {
        Unknown,
        Disconnected,
        Connected,
        Profiling,
        Collecting,
        CollectingComplete
    }

    /**
     * Ordinal of the Invalid type, used as the count of accepted span types. Non-Complete messages
     * are rejected when their type's ordinal is at or above this value; if Invalid sat at ordinal
     * 5, only types 0 to 4 would pass.
     */
    private static final int SPAN_TYPES_CNT = JQDeclarativeTraceData.Type.Invalid.ordinal();

    public static final String SUBSCRIBER_STATUS_PROP = "DeclarativeServerSubscriber";
    private final PropertyChangeSupport pcs;
    private SubscriberStatus subscriberStatus = SubscriberStatus.Unknown;
    private DeclarativeProfilerServerSubscriber subscriberService = null;
    /**
     * A single-thread scheduler, used only for the collecting watchdog that initDataColecting
     * schedules.
     */
    private final ScheduledExecutorService readDataWatchDog = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> readDataWatchDogServiceHandle = null;   
    /**
     * Wall-clock milliseconds between entering Profiling and entering Collecting; it stays 0 while
     * profiling is still running.
     */
    private int profilingDurationMs;
    private long profilingStartTimeStamp;
    /**
     * One listener instance for the connector's whole life, so the same object keeps receiving
     * events across subscriber changes; initDataColecting resets its tree.
     */
    private final ProfilerSubscriberDeclarativeEventListener profilerSubscriberDeclarativeEventListener = new ProfilerSubscriberDeclarativeEventListener();
    private final DeclarativeSessionManager.DeclarativeSession session;

    public ProfilerDebugTraceConnector(DeclarativeSessionManager.DeclarativeSession session){
        this.session = session;
        session.addPropertyChangeListener(this);
        subscriberStatus = SubscriberStatus.Unknown;
        // pcs must exist before updateSubscriberStatus fires through it. No listener is registered
        // yet, so the initial Unknown to Disconnected change reaches no one.
        pcs = new PropertyChangeSupport(this);
        updateSubscriberStatus();
    }

    public DeclarativeProfilerServerSubscriber getSubscriberService() {
        return subscriberService;
    }

    /**
     * A non-null subscriber gets the inner listener attached; null detaches it from the current
     * subscriber. The status is then recomputed to Connected or Disconnected, which replaces any
     * Profiling or Collecting state.
     */
    public void setSubscriberService(DeclarativeProfilerServerSubscriber subscriber) {
        if (subscriber != null) {
            subscriber.addDeclarativeEventListener(this.profilerSubscriberDeclarativeEventListener);
        } else if (subscriberService != null){
            subscriberService.removeDeclarativeEventListener(this.profilerSubscriberDeclarativeEventListener);
        }
        subscriberService = subscriber;
        updateSubscriberStatus();
    }

    public int getProfilingDurationMs() {
        return profilingDurationMs;
    }
    
    /**
     * Milliseconds between the first trace message of the current collection and the latest one
     * that carried a time, usable as a collecting progress value.
     */
    public int getRecentlyReceivedTraceMessageTimeOffsetMs() {
        return profilerSubscriberDeclarativeEventListener.recentlyReceivedTraceMessageTimeOffsetMs;
    }

    public SubscriberStatus getSubscriberStatus() {
        return (subscriberStatus);
    }

    /**
     * Side effects depend on the target status and run before the change is published. Profiling
     * stamps the start time; Collecting computes the duration, for example 12500 minus 10000 gives
     * 2500 ms; CollectingComplete cancels the watchdog without interrupting a running tick.
     */
    public void setSubscriberStatus(SubscriberStatus status) {
        if (status == SubscriberStatus.Profiling){
            profilingStartTimeStamp = System.currentTimeMillis();
            profilingDurationMs = 0;
        } else if (status == SubscriberStatus.Collecting){
            profilingDurationMs = (int) (System.currentTimeMillis() - profilingStartTimeStamp);
        } else if (status == SubscriberStatus.CollectingComplete){
           if (readDataWatchDogServiceHandle != null){
              readDataWatchDogServiceHandle.cancel(false);
              readDataWatchDogServiceHandle = null;
           }
        }
        SubscriberStatus previousStatus = subscriberStatus;
        subscriberStatus = status;
        // PropertyChangeSupport sends nothing when the old and new statuses are the same enum
        // constant, so repeated calls with one status notify only once.
        this.pcs.firePropertyChange(SUBSCRIBER_STATUS_PROP, previousStatus, subscriberStatus);
    }

    private void updateSubscriberStatus(){
        setSubscriberStatus(subscriberService == null ? SubscriberStatus.Disconnected: SubscriberStatus.Connected);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        this.pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        this.pcs.removePropertyChangeListener(listener);
    }


    /**
     * Builds the span tree. spansRoot is an Invalid-typed root, processedSpan is the innermost
     * open span and acts as a stack cursor, and currentFrameSpan holds the one open painting span.
     */
    class ProfilerSubscriberDeclarativeEventListener implements IDeclarativeEventListener {
        public ProfilerTraceSpan spansRoot;
        private ProfilerTraceSpan processedSpan;
        private ProfilerTraceSpan currentFrameSpan;
        private int receivedMessageCount;
        private int receivedSpanCount;
        private long firstReceivedMessageTime;
        private int recentlyReceivedTraceMessageTimeOffsetMs;


        public ProfilerSubscriberDeclarativeEventListener() {
            clear();
        }

        /**
         * Replaces the root instead of emptying it, so a tree already handed out by getSpans stays
         * intact. The counters are reset by initDataColecting, not here.
         */
        private void clear(){
            spansRoot = new ProfilerTraceSpan(JQDeclarativeTraceData.Type.Invalid);
            processedSpan = spansRoot;
            currentFrameSpan = null;
        }

        @Override
		public void declarativeEventReceived(DeclarativeEvent event) {
            // The event data is cast directly, so every event delivered here has to carry
            // JQDeclarativeTraceData.
            JQDeclarativeTraceData data = (JQDeclarativeTraceData) event.getData();
            processTraceData(data);
        }

        private void processTraceData(JQDeclarativeTraceData data) {
            Log.getLogger().finest(">>> " + this + " Trace data: " + data.toString());
            JQDeclarativeTraceData.MessageType message_type = data.getMessageType();
            // The first message after a reset anchors the time base. With a first time of
            // 5000000000 ns and a later one of 5250000000 ns, the offset is 250000000 ns, reported
            // as 250 ms. An anchor of 0 turns the offset updates off.
            if (receivedMessageCount == 0) {
                recentlyReceivedTraceMessageTimeOffsetMs = 0;
                if (data.time != null) {
                    this.firstReceivedMessageTime = data.time;
                } else {
                    Log.getLogger().warning("Initial trace message has no time information, can't generate trace collection progress info.");
                    this.firstReceivedMessageTime = 0;
                }
            } else if (this.firstReceivedMessageTime > 0 && data.time != null) {
                long offset_ns = data.time - this.firstReceivedMessageTime;
                recentlyReceivedTraceMessageTimeOffsetMs = (int)(offset_ns / 1000000);
            }

            // Counted for every message, Event messages included, so the watchdog sees activity
            // even when no span changes.
            receivedMessageCount++;


            if (message_type == JQDeclarativeTraceData.MessageType.Event) {
                return;
            }

            JQDeclarativeTraceData.Type data_type = data.getType();
            int data_type_ordinal = data_type.ordinal();
            // Complete messages skip this range check, so they reach the switch whatever type they
            // carry.
            if (message_type != JQDeclarativeTraceData.MessageType.Complete
                    && data_type_ordinal >= SPAN_TYPES_CNT) {
                Log.getLogger().warning("range type " + data_type_ordinal + " out of range. max val: " + (SPAN_TYPES_CNT - 1));
                return;
            }

            // Frame painting spans are kept directly under the root, outside the nested span stack
            if (data_type == JQDeclarativeTraceData.Type.Painting) {
                switch (message_type) {
                case RangeStart:
                    // Warns when a nested span is still open, but the frame span is still created
                    // under the root rather than under the cursor.
                    if (data_type == JQDeclarativeTraceData.Type.Painting && processedSpan.getParent() != null) {
                        Log.getLogger().warning("FramePainting span started on level > 1");
                    }
                    currentFrameSpan = new ProfilerTraceSpan(data_type, spansRoot);
                    long start_time = data.time;
                    currentFrameSpan.setStartTimeNs(start_time);
                    break;
                case RangeData:
                    if (data.detailData != null) {
                        String span_data = data.detailData.toString();
                        if (currentFrameSpan != null) {
                            currentFrameSpan.setDetailData(data_type, span_data);
                        }
                    }
                    break;
                case RangeLocation:
                    if (data.detailData != null) {
                      if (currentFrameSpan != null) {
                        currentFrameSpan.setLocation(data_type, data.line, data.detailData.toString());
                      }
                    }
                    break;
                case RangeEnd:
                    if (currentFrameSpan != null) {
                        receivedSpanCount++;

                        // Painting spans keep their raw end minus start duration; the minimum
                        // duration applied to nested spans is not used here.
                        long span_duration = (long) data.time - currentFrameSpan.getStartTimeNs();
                        currentFrameSpan.setDurationNs(data_type, span_duration);

                        Log.getLogger().finer("ProfilerTraceSpan: " + processedSpan);
                        // Clearing the frame span makes later painting data, location or end
                        // messages without a new start be ignored.
                        currentFrameSpan =  null;
                    }
                    break;
                default:
                        Log.getLogger().severe("Unknown message type: " + message_type);
                }
            } else {
                switch (message_type) {
                case RangeStart:
                    // Pushes a new span as a child of the cursor and makes it the cursor, so later
                    // data and location messages go to the innermost open span.
                    processedSpan = new ProfilerTraceSpan(data_type, processedSpan);
                    long start_time = data.time;
                    processedSpan.setStartTimeNs(start_time);
                    break;
                case RangeData:
                    if (data.detailData != null) {
                        String span_data = data.detailData.toString();
                        if (processedSpan != null) {
                            processedSpan.setDetailData(data_type, span_data);
                        }
                    }
                    break;
                case RangeLocation:
                    if (data.detailData != null) {
                        if (processedSpan != null) {
                          processedSpan.setLocation(data_type, data.line, data.detailData.toString());
                        }
                    }
                    break;
                case RangeEnd:
                    if (processedSpan != null) {
                        receivedSpanCount++;
                        long span_duration = (long) data.time - processedSpan.getStartTimeNs();
                        // zero-length spans get a minimal duration
                        if (span_duration == 0)
                            span_duration = 1000;
                        processedSpan.setDurationNs(data_type, span_duration);

                        // Pops the cursor to the parent. An unmatched RangeEnd at the root sets a
                        // duration on the root itself, finds no parent, warns, and returns to the
                        // root so later spans still attach.
                        processedSpan = processedSpan.getParent();
                        if (processedSpan == null) {
                            Log.getLogger().warning("ProfilerTraceSpan: span nesting error");
                            processedSpan = spansRoot;
                        }
                        Log.getLogger().finer("ProfilerTraceSpan: " + processedSpan);
                    }
                    break;
                case Complete:
                    Log.getLogger().fine("Span collecting complete. Got span cnt: " + receivedSpanCount);
                    // Completes collection early through the outer connector, which also cancels
                    // the watchdog.
                    finishDataCollecting();
                    break;
                default:
                        Log.getLogger().severe("Unknown message type: " + message_type);
                }
            }
        }
            

        /**
         * Must run before the stop request is sent, so every message of this collection goes into
         * a fresh tree with zeroed counters.
         */
        public void initDataColecting(){
            clear();
            receivedSpanCount = 0;
            receivedMessageCount = 0;
            // finishes collecting once no new message arrived within a one second period
            readDataWatchDogServiceHandle = readDataWatchDog.scheduleAtFixedRate(new Runnable() {
                public int prevMessageCnt = 0;
                @Override
                public void run() {
                    if (receivedMessageCount == prevMessageCnt) {
                        Log.getLogger().warning("Spans collecting timeout");
                        // Runs on the watchdog thread. Through the CollectingComplete status it
                        // cancels this task, so the timeout fires once.
                        finishDataCollecting();
                    } else {
                        prevMessageCnt = receivedMessageCount;
                    }                    
                }
            }, 1, 1, TimeUnit.SECONDS );
        }
    }

    /**
     * Returns true only when both the subscriber and its server exist. The request is sent before
     * the status change, so an IOException from sendMessage leaves the status as it was.
     */
    public boolean startProfiling() throws IOException{
       DeclarativeProfilerServerSubscriber subscriber = getSubscriberService();
       if (subscriber != null){
          DeclarativeRequest msg = new DeclarativeRequest(DeclarativeProfilerServerSubscriber.CMD_TRACE, JQCoverage.build(true));
          if (subscriber.getServer() != null)   {
             subscriber.getServer().sendMessage(msg);
             setSubscriberStatus(SubscriberStatus.Profiling);
             return true;
          }
       }else{
          Log.getLogger().severe("!!!!! subscriber is NULL");
       }

       return false;
    }

    public boolean stopProfiling() throws IOException{
       DeclarativeProfilerServerSubscriber subscriber = getSubscriberService();

       if (subscriber != null){
          DeclarativeRequest msg = new DeclarativeRequest(DeclarativeProfilerServerSubscriber.CMD_TRACE, JQCoverage.build(false));
          // Resetting the listener before the request goes out keeps any pre-stop state out of the
          // new tree.
          this.profilerSubscriberDeclarativeEventListener.initDataColecting();
          if(subscriber.getServer() != null){
             // Collecting is set before the request goes out, so a quick Complete is not
             // overwritten by it.
             setSubscriberStatus(SubscriberStatus.Collecting);
             subscriber.getServer().sendMessage(msg);
             return true;
          }
       }
       return false;
    }

    /**
     * Can be called from the watchdog thread or from the message handler, and status listeners are
     * notified on whichever thread calls it.
     */
    public void finishDataCollecting(){
        setSubscriberStatus(SubscriberStatus.CollectingComplete);
    }

    /**
     * Returns the root of the current tree. The next stopProfiling swaps in a new root, so a
     * reference kept from earlier still points to the old tree.
     */
    public ProfilerTraceSpan getSpans(){
        return profilerSubscriberDeclarativeEventListener.spansRoot;
    }


    @Override
	public void propertyChange(PropertyChangeEvent evt) {
        if (!"connected".equals(evt.getPropertyName())) {
            if ("disconnected".equals(evt.getPropertyName())) {
                session.removePropertyChangeListener(this);
            } else if ("subscriber_activated".equals(evt.getPropertyName())) {
               Log.getLogger().fine("PROP_SERVICE_ACTIVATED - old: " + evt.getOldValue() + " new: " + evt.getNewValue());
                String module_name =  (String) evt.getNewValue();
                if (module_name.equals(JQDeclarativeServerModules.PROFILER_MODULE.toString())) {
                    IDeclarativeServerSubscriber iservice = session.getSubscriberService(module_name);
                    setSubscriberService((DeclarativeProfilerServerSubscriber) iservice);
                }
            } else if ("subscriber_deactivated".equals(evt.getPropertyName())){
                String module_name =  (String) evt.getOldValue();
                if (module_name.equals(JQDeclarativeServerModules.PROFILER_MODULE.toString())) {
                    setSubscriberService(null);
                }
            }
        }
    }

    /**
     * Unregisters from the session so it no longer delivers subscriber events to this connector.
     */
    public void dispose() {
        if (session != null) {
            session.removePropertyChangeListener(this);
        }
    }
}
