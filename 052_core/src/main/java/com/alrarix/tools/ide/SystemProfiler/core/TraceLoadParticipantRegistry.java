package com.alrarix.tools.ide.SystemProfiler.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;

/**
 * The participants come from the extension point traceLoadParticipants (element "participant",
 * attribute "class").
 */
class TraceLoadParticipantRegistry implements ITraceLoadParticipantRegistry {
	static final String EXTENSION_POINT = SystemProfilerCorePlugin.PLUGIN_ID + ".traceLoadParticipants"; //$NON-NLS-1$

	/**
	 * Keyed by provider instance, not by equals, and guarded by its own lock.
	 */
	final Map<ITraceEventProvider, List<ITraceLoadParticipant>> fLoaded = new IdentityHashMap<ITraceEventProvider, List<ITraceLoadParticipant>>();

	public void load(ITraceEventProvider provider, IProgressMonitor monitor) {
		List<ITraceLoadParticipant> participants = new ArrayList<ITraceLoadParticipant>();
		// With no extension registry no participant is made, yet the events are still walked for
		// progress.
		if (Platform.getExtensionRegistry() != null) {
			IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT);
			for (int i = 0; i < elements.length; i++) {
				try {
					// A participant whose creation fails is logged and left out; the others still
					// load.
					participants.add((ITraceLoadParticipant) elements[i].createExecutableExtension("class")); //$NON-NLS-1$
				} catch (CoreException e) {
					Platform.getLog(getClass()).log(e.getStatus());
				}
			}
		}
		TraceProgress progress = new TraceProgress(provider, monitor);
		progress.beginTask("Loading trace events");
		for (ITraceLoadParticipant p : participants)
			p.beginLoad(provider);
		for (Iterator it = provider.iterator(); it.hasNext();) {
			TraceEvent ev = (TraceEvent) it.next();
			for (ITraceLoadParticipant p : participants)
				p.nextEvent(ev);
			progress.update(ev);
		}
		for (ITraceLoadParticipant p : participants)
			p.finishLoad(provider);
		progress.done();
		// Participants become visible only after finishLoad. Until then getTraceLoadParticipant
		// gives null for this trace, and a second load replaces the list.
		synchronized (fLoaded) {
			fLoaded.put(provider, participants);
		}
	}

	public void unload(ITraceEventProvider provider) {
		synchronized (fLoaded) {
			fLoaded.remove(provider);
		}
	}

	public ITraceLoadParticipant getTraceLoadParticipant(Class type, ITraceEventProvider provider) {
		synchronized (fLoaded) {
			List<ITraceLoadParticipant> participants = fLoaded.get(provider);
			if (participants != null) {
				for (ITraceLoadParticipant p : participants) {
					// The first match in extension order wins; a superclass or interface type
					// matches too.
					if (type.isInstance(p))
						return p;
				}
			}
		}
		return null;
	}
}
