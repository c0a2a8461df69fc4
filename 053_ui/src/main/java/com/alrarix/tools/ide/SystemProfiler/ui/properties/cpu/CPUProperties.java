package com.alrarix.tools.ide.SystemProfiler.ui.properties.cpu;

import com.alrarix.tools.ide.SystemProfiler.core.properties.SystemProfilerProperties;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.RGB;

/**
 * The properties of each CPU: the colour its time is drawn in.
 */
public class CPUProperties extends SystemProfilerProperties {
	public static final String ID = "com.alrarix.tools.ide.SystemProfiler.ui.properties.cpu"; //$NON-NLS-1$
	public static final String COLOR = "Color"; //$NON-NLS-1$

	static final RGB[] PALETTE = { new RGB(0, 160, 0), new RGB(0, 90, 220), new RGB(200, 100, 0), new RGB(150, 0, 170),
			new RGB(0, 150, 150), new RGB(170, 0, 60), new RGB(110, 110, 0), new RGB(90, 90, 90) };

	final List<SystemProfilerProperties> fCPUs = new ArrayList<SystemProfilerProperties>();

	public synchronized SystemProfilerProperties getCPU(int cpu) {
		// Properties are created for every CPU up to the one asked for. A negative index makes get
		// throw.
		while (fCPUs.size() <= cpu) {
			SystemProfilerProperties props = new SystemProfilerProperties();
			// Colours repeat after eight CPUs, e.g. CPU 9 gets the second one.
			props.setPropertyData(COLOR, PALETTE[fCPUs.size() % PALETTE.length]);
			fCPUs.add(props);
		}
		return fCPUs.get(cpu);
	}
}
