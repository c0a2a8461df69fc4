package com.alrarix.tools.bbt.appdescriptor;

import com.alrarix.tools.bbt.appdescriptor.util.IncrementalTextUpdater;
import com.alrarix.tools.bbt.appdescriptor.util.TextLocationResolver;
import com.alrarix.tools.bbt.appdescriptor.util.XMLPropertyMapping;

import java.io.IOException;
import java.util.Map;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.resource.Resource;
import org.xml.sax.InputSource;

/**
 * EMF resource holding one descriptor along with the text it was parsed from. It maps model
 * properties back to source locations and can update that text incrementally.
 */
public interface AppDescriptorResource extends Resource {
    /**
     * Option key for the internal text store.
     */
    String OPTION_TEXT_STORE = "com.alrarix.tools.bbt.apdescriptor:text_store"; //$NON-NLS-1$
    /**
     * Option key for the managed source range factory used by this resource.
     */
    String OPTION_RANGE_FACTORY = "com.alrarix.tools.bbt.apdescriptor:range_factory"; //$NON-NLS-1$
    /**
     * Option key for the text location resolver.
     */
    String OPTION_TEXT_LOCATION_RESOLVER = "com.alrarix.tools.bbt.apdescriptor:text_location_resolver"; //$NON-NLS-1$

    /**
     * The descriptor held by this resource.
     */
    AppDescriptor getAppDescriptor();

    TextLocationResolver getTextLocator();

    XMLPropertyMapping getPropertyMapping();

    IncrementalTextUpdater getIncrementalTextUpdater();

    /**
     * Loads from a SAX InputSource; the option map may carry the OPTION_ keys defined above.
     */
    void load(InputSource source, Map<?, ?> opt) throws IOException;

    /**
     * Diagnostics collected during the last parse.
     */
    org.eclipse.emf.common.util.Diagnostic getParseDiagnostic();
}
