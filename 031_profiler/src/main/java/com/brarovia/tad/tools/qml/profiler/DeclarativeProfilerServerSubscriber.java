/*
 * Turns each packet from a declarative debug server into a trace event and passes it to registered
 * listeners. The server handle is stored in serviceActivated, cleared in serviceDeactivated and
 * read through getServer. messageReceived decodes the buffer into trace data and wraps it in an
 * event tagged with the packet's module. It fires that event to every listener on the calling
 * thread and returns the same event object to the caller. The listener list and the add and remove
 * methods share this object's monitor.
 */
package com.brarovia.tad.tools.qml.profiler;

import com.brarovia.tad.tools.qml.declarative.commands.JQCommand;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;
import com.brarovia.tad.tools.qml.declarative.extensions.IDeclarativeServerSubscriber;
import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeEvent;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;
import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.ListIterator;

public class DeclarativeProfilerServerSubscriber implements IDeclarativeServerSubscriber {
	/**
	 * Public command built from the "CanvasFrameRate" string with a null second argument.
	 */
	public final static JQCommand CMD_TRACE = JQCommand.build(JQUTFString.build("CanvasFrameRate"), null); //$NON-NLS-1$
	/**
	 * Null before serviceActivated and after serviceDeactivated, so getServer can return null.
	 */
	private IDeclarativeServerSubscriber.IDeclarativeServer server;
	/**
	 * Guarded by this object's monitor; add does not reject duplicates, so a listener added twice
	 * is notified twice per event.
	 */
	private ArrayList<IDeclarativeEventListener> messageReceivedListeners = new ArrayList<IDeclarativeEventListener>();

	public DeclarativeProfilerServerSubscriber() {
	}

	@Override
	public void serviceActivated(IDeclarativeServer server) {
		this.server = server;
		Log.getLogger().info("Profiling service activated"); //$NON-NLS-1$
	}

	@Override
	public void serviceDeactivated() {
		this.server = null;
	}

	@Override
	public DeclarativePacket messageReceived(JQUTFString assignedModule, ByteBuffer buffer) throws IOException {

		JQDeclarativeTraceData j = JQDeclarativeTraceData.build(buffer);
		if (j.getMessageType() == JQDeclarativeTraceData.MessageType.RangeStart) {
			if (j.getType() == JQDeclarativeTraceData.Type.Painting) {
			}
		}
		if (j.getMessageType() == JQDeclarativeTraceData.MessageType.RangeEnd) {
			if (j.getType() == JQDeclarativeTraceData.Type.Painting) {
			}
		}

		long x = j.time;
		// The command is built from the module the packet was assigned to, so listeners can tell
		// which module the trace data came from.
		DeclarativeEvent ret = new DeclarativeEvent(JQCommand.build(assignedModule), j);
		// Listeners run synchronously, before the event is returned to the server side.
		fireDeclarativeEventReceived(ret);
		return ret;
	}

	public IDeclarativeServer getServer() {
		return server;
	}

	public synchronized void addDeclarativeEventListener(IDeclarativeEventListener listener) {
		// A null listener is ignored rather than stored, so firing never meets a null entry.
		if (listener == null) {
			return;
		}
		messageReceivedListeners.add(listener);
	}

	public synchronized void removeDeclarativeEventListener(IDeclarativeEventListener listener) {
		if (listener == null) {
			return;
		}
		// Matches by identity, not equals, and stops at the first hit, so a listener added twice
		// must be removed twice.
		for (ListIterator<IDeclarativeEventListener> iter = messageReceivedListeners.listIterator(); iter.hasNext();) {
			IDeclarativeEventListener il = iter.next();
			if (il == listener) {
				iter.remove();
				break;
			}
		}
	}

	/**
	 * Iterates over a copy of the listeners taken under the lock, so adding or removing a listener
	 * while events are being fired does not affect this loop.
	 */
	private void fireDeclarativeEventReceived(DeclarativeEvent event) {
		IDeclarativeEventListener[] listeners;
		synchronized (this) {
			listeners = messageReceivedListeners.toArray(new IDeclarativeEventListener[0]);
		}
		for (IDeclarativeEventListener il : listeners) {
			il.declarativeEventReceived(event);
		}
	}
}
