package com.alrarix.tools.ide.bbt.target.core.internal.log;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base class that provides common infrastructure for services that need
 * to manage listener objects and state.
 */
public abstract class StreamingEventManager<ListenerType> {

	private transient CopyOnWriteArraySet<ListenerType> listeners = null;
	
	public StreamingEventManager() {
		listeners = new CopyOnWriteArraySet<ListenerType>();
	}
	
	/**
	 * Instructs the object to start sending events to an additional consumer.
	 * The object will automatically start up when a consumer is attached and
	 * shut down when they are detached.
	 * @param listener
	 */
	public final void addConsumer( ListenerType listener ) {
		synchronized( listeners ) {
			// The start hook runs before the listener is added, so this is the point where the
			// service is started.
			if( listeners.size() == 0 ) {
				// We're about to receive the first consumer
				beforeFirstConsumerAttached();
			}
			// Added under the lock, so a concurrent removal of the last consumer cannot stop the
			// service between the check and the add.
			listeners.add( listener );
		}
	}
	
	/**
	 * Detaches a consumer from the service.  Once the number of consumers drops to zero,
	 * this object will automatically shut down its underlying real-time data source.
	 * @param listener previously attached consumer object
	 */
	public final void removeConsumer( ListenerType listener ) {
		synchronized( listeners ) {
			boolean removed = listeners.remove( listener );
			// The stop hook fires only when a registered listener is actually removed, so removing
			// an unknown listener does nothing.
			if( removed && listeners.size() == 0 ) {
				afterLastConsumerDetached();
			}
		}
	}
	
	/**
	 * Checks to see if an event consumer is currently attached.
	 * @param listener
	 * @return true if the consumer is already attached to the event stream, false otherwise
	 */
	public final boolean hasConsumer( ListenerType listener ) {
		return listeners.contains( listener );
	}
	
	/**
	 * Clears all consumers from the service.  If any were attached to begin with,
	 * the object will automatically shut down its underlying real-time data source.
	 * Use with caution!
	 */
	protected final void clearConsumers() {
		synchronized( listeners ) {
			if( listeners.size() > 0 ) {
				listeners.clear();
				afterLastConsumerDetached();
			}
		}
	}
	
	/**
	 * Accessor for active consumer listeners.
	 * @return
	 */
	protected final Set<ListenerType> getConsumers() {
		// This is a read-only view of a copy-on-write set, so iterating it during add or remove
		// does not throw.
		return Collections.unmodifiableSet( listeners );
	}
	
	/**
	 * Called when the last consumer is removed, to notify subclasses that
	 * the number of consumers has reached zero.
	 */
	protected void afterLastConsumerDetached() { }
	
	/**
	 * Called when a consumer is attached to the streaming service while no
	 * consumers are attached yet, to notify subclasses.
	 */
	protected void beforeFirstConsumerAttached() { }
}
