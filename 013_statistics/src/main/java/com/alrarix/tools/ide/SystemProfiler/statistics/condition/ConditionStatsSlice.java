/*
 * Public-field holder pairing a ConditionStatsGatherer with a slice index and a condition index.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.condition;

public class ConditionStatsSlice {
    public ConditionStatsGatherer fStatsGatherer;
    public int fSliceIndex;
    public int fConditionIndex;
}
