/*
 * Keeps at most one debug session for each host and port pair, in a static map. Asking for a new
 * session on a pair already in use either stops the old session and waits for its thread to end,
 * or fails with an IOException. Each session starts its own thread as soon as it is built. That
 * thread retries attaching until it connects or is stopped, then wraps the connection in a
 * DebugSession and polls until the connection closes. Along the way it fires connecting,
 * not-connected, connected and disconnected events. Events from the subscriber are re-fired to the
 * session's own listeners, so listeners register only on the session.
 */
package com.brarovia.tad.tools.qml.declarative.connection;

import com.brarovia.tad.tools.qml.declarative.extensions.IDeclarativeServerSubscriber;
import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeSubscriber;
import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeTransportService;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;
import com.brarovia.tad.tools.wst.jsdt.debug.transport.Connection;
import com.brarovia.tad.tools.wst.jsdt.debug.transport.DebugSession;
import com.brarovia.tad.tools.wst.jsdt.debug.transport.TransportService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a declarative manager, it handles basic connection
 * 
 * 
 */
public class DeclarativeSessionManager {

    private static final Map<SessionKey, DeclarativeSession> sessions = new HashMap<SessionKey, DeclarativeSession>();

    /**
     * A default constructor, this is not used.
     * 
     */
    private DeclarativeSessionManager() {
    }

    /**
     * Defaults to replacing any existing session on the same host and port.
     */
    public static DeclarativeSession createDeclarativeSession(Map arguments) throws IOException {
        return createDeclarativeSession(arguments, true);
    }

    @SuppressWarnings("rawtypes")
    public static DeclarativeSession createDeclarativeSession(Map arguments, boolean stop_existing_session) throws IOException {

        // Port is kept as a string. If it is not numeric, Integer.parseInt in run throws inside
        // the retry try block, which fires PROP_NOT_CONNECTED and retries until the session is
        // stopped.
        String host = (String) arguments.get(IConnectionConstants.HOST);
        String port = (String) arguments.get(IConnectionConstants.PORT);

        SessionKey key = new SessionKey(host, port);

        DeclarativeSession ds = sessions.get(key);

        // An existing session is replaced if the caller asks for it or if its thread has already
        // ended. Setting stop ends the runner's retry and poll loops, and join waits for that
        // before the key is freed.
        if (ds != null) {
            // Only allow one connection to the same device/port.
            if (stop_existing_session || !ds.runner.isAlive()) {
                synchronized (ds) {
                    ds.stop = true;
                    ds.notifyAll();
                }
                try {
                    ds.runner.join();
                } catch (InterruptedException e) {
                    // Ignore
                }
                sessions.remove(key);
            } else{    
                // A live session is kept and the request is rejected when stop_existing_session is
                // false.
                throw new IOException("Session connected to " + host + ":" + port + " already in use.");
            }
        }
       
        // The subscriber is configured from the "launch_type" argument, which may be absent and
        // then passes null.
        DeclarativeSubscriber subscriber = new DeclarativeSubscriber((String) arguments.get("launch_type"));
        ds = new DeclarativeSession(subscriber, key);

        sessions.put(key, ds);

        return ds;
    }

    /**
     * This class is used to keep track of declarative sessions using their host / port.
     * 
     */
    public final static class DeclarativeSession implements Runnable {
        public final static String PROP_CONNECTING = "connecting";
        public final static String PROP_NOT_CONNECTED = "not_connected";
        public final static String PROP_CONNECTED = "connected";
        public final static String PROP_DISCONECTED = "disconnected";

        final PropertyChangeSupport pcs;

        private final DeclarativeSubscriber subscriber;
        private final SessionKey key;
        private DebugSession debugSession = null;
        private final Thread runner;
        /**
         * Written by dispose or the manager and read by the runner thread's loops, so it must be
         * volatile for the loops to see the change.
         */
        private volatile boolean stop;
        /**
         * Re-fires each subscriber event through this session's pcs. dispose detaches it from the
         * subscriber.
         */
        private PropertyChangeListener proxy = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                pcs.firePropertyChange(evt);
            }
        };

        private DeclarativeSession(DeclarativeSubscriber subscriber, SessionKey key) {
            this.subscriber = subscriber;
            this.key = key;
            pcs = new PropertyChangeSupport(this);

            subscriber.addPropertyChangeListener(proxy);

            runner = new Thread(this);
            // The thread starts before the constructor returns, so a listener added after creation
            // can miss the first PROP_CONNECTING event.
            runner.start();
        }

        public void addPropertyChangeListener(PropertyChangeListener l) {
            pcs.addPropertyChangeListener(l);
        }

        public void removePropertyChangeListener(PropertyChangeListener l) {
            pcs.removePropertyChangeListener(l);
        }

        /**
         * Order matters: stop is set first, then the 50 ms wait is woken early, then the runner is
         * joined. Only after that is the subscriber detached and the key removed from the shared
         * map.
         */
        public void dispose() {
            stop = true;
            if (debugSession != null) {
                synchronized (debugSession) {
                    debugSession.notifyAll();
                }
            }

            try {
                runner.join();
            } catch (InterruptedException e) {
                // Ignore ...
            }

            subscriber.removePropertyChangeListener(proxy);
            subscriber.removeDebugSession();
            sessions.remove(key);
            debugSession = null;
        }

        @Override
        public void run() {
            TransportService service = new DeclarativeTransportService(subscriber);
            Connection c = null;

            pcs.firePropertyChange(PROP_CONNECTING, null, null);

            // Keep retrying until connected or stopped.
            do {
                try {
                    // An Exception from attach is not fatal here. It is reported as
                    // PROP_NOT_CONNECTED, and the loop tries again.
                    c = service.attach(key.getHost() + ":" + Integer.parseInt(key.getPort()), 300L, 1000L);
                } catch (Exception e) {
                    pcs.firePropertyChange(PROP_NOT_CONNECTED, null, e);
                }
            } while (c == null && !stop);

            // Stopped before any connection was made, so the thread returns without firing
            // PROP_DISCONECTED.
            if (c == null) {
                return;
            }

            debugSession = new DebugSession(c);
            // The subscriber gets the session and its threads start before PROP_CONNECTED fires,
            // so listeners reacting to that event find the session running.
            subscriber.setDebugSession(debugSession);
            debugSession.startThreads();
            pcs.firePropertyChange(PROP_CONNECTED, null, null);

            synchronized (debugSession) {
                try {
                    do {
                        // Timed wait under the session's lock. Connection state and stop are
                        // rechecked at least every 50 ms, and a notifyAll from dispose wakes it
                        // sooner.
                        debugSession.wait(50L);
                    } while ((debugSession != null) && c.isOpen() && !stop);

                } catch (InterruptedException e) {
                    // Ignore
                }
            }
            // Fired once the connection closes or the session is stopped after having connected.
            pcs.firePropertyChange(PROP_DISCONECTED, null, null);
        }

        public DebugSession getDebugSession() {
            return debugSession;
        }

        /**
         * The plain module name is converted to JQUTFString, because the subscriber looks services
         * up by that type.
         */
        public IDeclarativeServerSubscriber getSubscriberService(String module_name) {
            JQUTFString utf_module_name = JQUTFString.build(module_name);
            return subscriber.getSubscriberService(utf_module_name);
        }
    }

    /**
     * This class is a key class for sessionkeys, it is immutable
     * 
     */
    private static class SessionKey {
        private final String host;
        private final String port;

        private SessionKey(String host, String port) {
            super();
            this.host = host;
            this.port = port;
        }

        public String getHost() {
            return host;
        }

        public String getPort() {
            return port;
        }

        /**
         * A null field contributes 0, so two keys with the same nulls get the same hash, matching
         * equals.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((host == null) ? 0 : host.hashCode());
            result = prime * result + ((port == null) ? 0 : port.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Host and port are compared field by field, and a null only matches another null.
            SessionKey other = (SessionKey) obj;
            if (host == null) {
                if (other.host != null)
                    return false;
            } else if (!host.equals(other.host))
                return false;
            if (port == null) {
                if (other.port != null)
                    return false;
            } else if (!port.equals(other.port))
                return false;
            return true;
        }
    }
}
