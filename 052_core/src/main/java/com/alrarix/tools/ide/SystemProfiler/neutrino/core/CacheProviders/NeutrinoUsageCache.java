package com.alrarix.tools.ide.SystemProfiler.neutrino.core.CacheProviders;

import java.util.Map;
import java.util.TreeMap;

/**
 * The CPU time an element used over a stretch of the trace: cycles and percent of the stretch per
 * CPU, and cycles per thread priority and per scheduler partition.
 */
public class NeutrinoUsageCache {

	public static class CpuUsage {
		public long cycles;
		/** Percent of the stretch's cycles. */
		public double usage;
	}

	public static class PriorityUsage {
		public long cycles;
	}

	public static class PartitionUsage {
		public long cycles;
	}

	public CpuUsage[] cpuUsage;
	/**
	 * TreeMaps keep priorities and partitions in ascending order when iterated.
	 */
	final Map<Integer, PriorityUsage> fPriorities = new TreeMap<Integer, PriorityUsage>();
	final Map<Integer, PartitionUsage> fPartitions = new TreeMap<Integer, PartitionUsage>();

	public NeutrinoUsageCache(int cpuCount) {
		cpuUsage = new CpuUsage[cpuCount];
		for (int i = 0; i < cpuCount; i++)
			cpuUsage[i] = new CpuUsage();
	}

	/** @return the CPU's usage, or null for a CPU the cache does not have */
	public CpuUsage getCPUUsage(int cpu) {
		return cpu >= 0 && cpu < cpuUsage.length ? cpuUsage[cpu] : null;
	}

	/** @return the time spent at the priority, or null when none was */
	public PriorityUsage getPriorityUsage(int priority) {
		return fPriorities.get(priority);
	}

	/** @return the time spent in the partition, or null when none was */
	public PartitionUsage getPartitionUsage(int partition) {
		return fPartitions.get(partition);
	}

	/** Adds another cache's time, for the CPUs both have. */
	public void add(NeutrinoUsageCache other) {
		// Sums only the CPUs both caches have. Percentages are summed too, which gives a combined
		// share only for caches of the same stretch.
		for (int c = 0; c < Math.min(cpuUsage.length, other.cpuUsage.length); c++) {
			cpuUsage[c].cycles += other.cpuUsage[c].cycles;
			cpuUsage[c].usage += other.cpuUsage[c].usage;
		}
		for (Map.Entry<Integer, PriorityUsage> e : other.fPriorities.entrySet())
			fPriorities.computeIfAbsent(e.getKey(), k -> new PriorityUsage()).cycles += e.getValue().cycles;
		for (Map.Entry<Integer, PartitionUsage> e : other.fPartitions.entrySet())
			fPartitions.computeIfAbsent(e.getKey(), k -> new PartitionUsage()).cycles += e.getValue().cycles;
	}

	/**
	 * The CPU index is not checked here. Callers pass one below the count the cache was built
	 * with.
	 */
	void addCycles(int cpu, int priority, int partition, long cycles) {
		cpuUsage[cpu].cycles += cycles;
		fPriorities.computeIfAbsent(priority, k -> new PriorityUsage()).cycles += cycles;
		fPartitions.computeIfAbsent(partition, k -> new PartitionUsage()).cycles += cycles;
	}

	/**
	 * Percent of the stretch: 250 cycles of a 1000-cycle stretch gives 25.0. A stretch of zero or
	 * fewer cycles gives 0 instead of a division.
	 */
	void computeUsage(long spanCycles) {
		for (int c = 0; c < cpuUsage.length; c++)
			cpuUsage[c].usage = spanCycles > 0 ? 100.0 * cpuUsage[c].cycles / spanCycles : 0;
	}
}
