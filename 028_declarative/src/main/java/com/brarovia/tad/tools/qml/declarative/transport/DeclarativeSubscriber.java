/*
 * Routes incoming packets from the declarative server to plug-in services by module name, and
 * tracks which modules the server reports as active. open loads the services registered in the
 * extension registry for the launch type, keyed by service name. processPacket reads the module
 * name at the front of each packet and hands the rest to the matching service, or treats it as a
 * control message listing the active modules. Control messages activate and deactivate services,
 * which receive a sender bound to the current DebugSession, and each change is announced to
 * PropertyChangeListeners. setDebugSession must come before activation, and open must come before
 * any packet is processed, since the service map is created there.
 */
package com.brarovia.tad.tools.qml.declarative.transport;

import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;
import com.brarovia.tad.tools.qml.declarative.datastructures.JQDeclarativeServerModules;
import com.brarovia.tad.tools.qml.declarative.extensions.IDeclarativeServerSubscriber;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;
import com.brarovia.tad.tools.wst.jsdt.debug.transport.DebugSession;
import com.brarovia.tad.tools.wst.jsdt.debug.transport.exception.DisconnectedException;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Subscriber is the liaison between JQDeclarative packet dispatcher and individual
 * clients of JQDeclarative (QDeclarativeService).
 *
 */
public class DeclarativeSubscriber {
    /**
     * The sender handed to services when they are activated; it stays null until setDebugSession
     * runs.
     */
    private IDeclarativeServerSubscriber.IDeclarativeServer server = null;

    /**
     * Subscribers listen on specific DeclarativePacket serviceIDs.  When received, messages
     * for a QDeclarativeService identified by the serviceID will be consumed by respective
     * DeclarativeSubscriber. 
     */
    private Map<JQUTFString, IDeclarativeServerSubscriber> subscribers;

    /**
     * Modules named in the last accepted control message, whether or not a local service is
     * registered for them.
     */
    private final Set<JQUTFString> activatedSubscribers = new HashSet<JQUTFString>();

    /**
     * Guards open so that services are loaded once per open/close cycle.
     */
    private boolean opened = false;

    private final String launchType;
    private DebugSession session;

    private final PropertyChangeSupport pcs; 
    
    /**
     * 
     * Creates a Subscriber. 
     * @param launchType determines the list of services to subscribe
     * 
     */    
    public DeclarativeSubscriber(String launchType) {
        this.launchType = launchType;
        pcs = new PropertyChangeSupport(this);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }
    
    /**
     * By setting this session, any DeclarativeServerService client connected to this subscriber
     * is able to send message through this session
     */
    public void setDebugSession(DebugSession session) {    
    	if(session == null)  {
    		throw new  IllegalStateException(
    				"Session can not be null");
    	}
    	this.session = session; 
    	// The sender reads the session field at send time, so after removeDebugSession it fails
    	// with IOException instead of using a stale session. A DisconnectedException is also
    	// rethrown as an IOException.
    	server = new IDeclarativeServerSubscriber.IDeclarativeServer() {
    		public void sendMessage(DeclarativePacket packet) throws IOException  {
    			try {
    				if(DeclarativeSubscriber.this.session == null)  
    					throw new IOException("Session is not active");
    				DeclarativeSubscriber.this.session.send(packet);
    			} catch (DisconnectedException de) {
    				throw new IOException(de);
    			}
    		}
    	};
    }
    
    public void removeDebugSession() {
    	this.session = null;
    }

    DeclarativePacket processPacket(final byte[] data) throws IOException {
        final ByteBuffer buffer =  ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);
        
        // The module name is read from the front of the buffer in big-endian order, which leaves
        // the buffer positioned at the module's own data.
        final JQUTFString assignedModule = JQUTFString.build(buffer);

        final IDeclarativeServerSubscriber subscriber = subscribers.get(assignedModule);
        
        // The service lookup comes before the control check. Packets that match no service and are
        // not control messages are dropped, and null is returned.
        if (subscriber != null) {
            return subscriber.messageReceived(assignedModule, buffer);
        }
        
        // Control messages update the set of active modules and never produce a reply packet.
        if (DeclarativePacket.DECLARATIVE_CLIENT.equals(assignedModule)) {
            processControlPacket(assignedModule, buffer);
        }
        
        return null;
    }

    /**
     * Precondition: open has already run, since subscribers is created there.
     */
    JQUTFString[] getSubscribersNames() {
        return subscribers.keySet().toArray(new JQUTFString[subscribers.size()]);    
    }    
    
    public IDeclarativeServerSubscriber[] getSubscribers() {
        return subscribers.values().toArray(new IDeclarativeServerSubscriber[subscribers.size()]);     
    }    
    
    public IDeclarativeServerSubscriber getSubscriberService(JQUTFString module_name) {
        return subscribers.get(module_name);
    }    

    /**
     * Called upon successfully connecting to declarative server, and ready to start sending commands.
     */
    void open() {
       if (!opened) {
           loadServerSubscribers(launchType);
           opened = true;
       }
    }
       
    /**
     * Called upon server disconnection.
     */
    void close() {
        // Deactivates every loaded service, not only the activated ones, then clears both
        // collections so that the next open reloads from the registry.
        for (final IDeclarativeServerSubscriber subscriber : subscribers.values()) {
            subscriber.serviceDeactivated();
        }
        activatedSubscribers.clear();
        subscribers.clear();
        opened = false;
    }

    void processControlPacket(JQUTFString assignedModule, ByteBuffer buffer) {
        JQDeclarativeServerModules mod = JQDeclarativeServerModules.build(buffer);

        // Only control types 0 and 1 change the active set; other types are ignored.
        if (!(mod.type.intValue() == 0 || mod.type.intValue() == 1)) {
            return;
        }

        // removed starts as all previously active modules, and each module named in the message is
        // taken out, leaving those the server no longer lists. Example: with active {A, B} and a
        // message naming {B, C}, C is activated and A is deactivated.
        Set<JQUTFString> removed = new HashSet<JQUTFString>();
        removed.addAll(activatedSubscribers);

        for (final JQUTFString module : mod.modules) {

            removed.remove(module);

            if (!activatedSubscribers.contains(module)) {

                activatedSubscribers.add(module);

                pcs.firePropertyChange(IDeclarativeServerSubscriber.PROP_SUBSCRIBER_ADDED, null, module.toString());
                
                final IDeclarativeServerSubscriber subscriber = subscribers.get(module);
                if (subscriber != null) {
                    // Activation needs a sender, so setDebugSession must have been called before
                    // the first control message that names a registered service.
                    if (server == null) { 
                        throw new IllegalStateException(module.toString() + ": Trying to activate service without server");
                    }
                    subscriber.serviceActivated(server);

                    pcs.firePropertyChange(IDeclarativeServerSubscriber.PROP_SUBSCRIBER_ACTIVATED, null, module.toString());
                }
            }
        }

        for (final JQUTFString module : removed) {

            activatedSubscribers.remove(module);

            IDeclarativeServerSubscriber subscriber = subscribers.get(module);
            if (subscriber != null) {
                subscriber.serviceDeactivated();

                pcs.firePropertyChange(IDeclarativeServerSubscriber.PROP_SUBSCRIBER_DEACTIVATED, module.toString(), null);
                // A deactivated service is also dropped from the map, so it is not activated again
                // until close and open reload the registry.
                subscribers.remove(module);

                pcs.firePropertyChange(IDeclarativeServerSubscriber.PROP_SUBSCRIBER_REMOVED, module.toString(), null);
            }
        }

    }

    
    private void loadServerSubscribers(String launchType) {

        final IExtensionRegistry registry = Platform.getExtensionRegistry();
        final IConfigurationElement[] elements = registry.getConfigurationElementsFor("com.brarovia.tad.tools.qml.declarative.declarativeserver");
        
        subscribers = new HashMap<JQUTFString, IDeclarativeServerSubscriber>();

        for (int i = 0; i < elements.length; i++) {
            IConfigurationElement element = elements[i];

            // Only elements named declarativeServer are considered. An entry with no launchType
            // attribute is skipped, and a null launchType argument accepts every type.
            if (!"declarativeServer".equals(element.getName())) {
                continue;
            }

            final String service_name = element.getAttribute("serviceName");
            final String lType = element.getAttribute("launchType");
            if (lType == null) {
                System.err.println(service_name + " is missing launchType attribute");
                continue;
            }
            else if (launchType != null && !lType.equals(launchType)) {
                continue;
            }
           
            // Services whose class cannot be created are skipped, so the map may hold fewer
            // entries than the registry lists.
            try {
                IDeclarativeServerSubscriber subscriber = (IDeclarativeServerSubscriber) element
                    .createExecutableExtension("class");
                
                subscribers.put(JQUTFString.build(service_name), subscriber);                
            } catch (CoreException ce) {
                // skip subscribers that cannot be created
            }
        }
    }
}
