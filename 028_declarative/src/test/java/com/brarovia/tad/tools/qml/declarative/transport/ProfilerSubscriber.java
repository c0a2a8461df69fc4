package com.brarovia.tad.tools.qml.declarative.transport;

import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;
import com.brarovia.tad.tools.qml.declarative.extensions.IDeclarativeServerSubscriber;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * The subscriber the tests register for the profiler service (launch type "profiler"), in an
 * extension registry that also holds this plug-in's plugin.xml.
 */
public class ProfilerSubscriber implements IDeclarativeServerSubscriber {

    /** The instance last activated (each session creates its own). */
    static volatile ProfilerSubscriber active;

    /**
     * Unbounded queue. The test thread polls it with a timeout.
     */
    final BlockingQueue<ByteBuffer> messages = new LinkedBlockingQueue<ByteBuffer>();
    /**
     * These fields are volatile so the test thread sees what the service callbacks wrote.
     */
    volatile IDeclarativeServer server;
    volatile boolean deactivated;

    public void serviceActivated(IDeclarativeServer declarativeServer) {
        server = declarativeServer;
        active = this;
    }

    public void serviceDeactivated() {
        deactivated = true;
        server = null;
    }

    public DeclarativePacket messageReceived(JQUTFString moduleName, ByteBuffer message) {
        messages.add(message);
        // Returns null, so no reply is sent for a received message.
        return null;
    }

    /**
     * Runs once per JVM. An existing default registry is kept as it is, whoever created it.
     */
    static synchronized void register() throws Exception {
        if (RegistryFactory.getRegistry() != null) {
            return;
        }
        // The same token goes to every addContribution call, since the registry accepts
        // contributions only with its key.
        Object token = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
        // Maps service CanvasFrameRate and launch type "profiler" to this class.
        String test = "<plugin><extension point=\"com.brarovia.tad.tools.qml.declarative.declarativeserver\">"
            + "<declarativeServer serviceName=\"CanvasFrameRate\" launchType=\"profiler\" class=\""
            + ProfilerSubscriber.class.getName() + "\"/></extension></plugin>";
        // Resolved against the working directory, so tests must run from the plug-in's directory.
        try (InputStream plugin = new FileInputStream("plugin.xml")) {
            // The contributor carries the plug-in id so the extension point is declared in that
            // namespace.
            registry.addContribution(plugin, ContributorFactorySimple.createContributor("com.brarovia.tad.tools.qml.declarative"),
                false, null, null, token);
        }
        registry.addContribution(new ByteArrayInputStream(test.getBytes(StandardCharsets.UTF_8)),
            ContributorFactorySimple.createContributor("test"), false, null, null, token);
        // The default provider can be set only once, which the early return above guards.
        RegistryFactory.setDefaultRegistryProvider(() -> registry);
    }
}
