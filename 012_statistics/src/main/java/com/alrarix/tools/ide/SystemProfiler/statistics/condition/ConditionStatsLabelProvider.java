/*
 * Supplies the cell text for the condition statistics table, reading counts from a gatherer handed
 * to it directly and turning bucket cycles into time through an optional event provider. Column
 * titles and cells follow the content provider's two layouts: conditions down the side with
 * buckets across, or buckets down the side with conditions across. A formatted-time flag switches
 * between readable time strings and raw nanoseconds, and the export hooks clear it for CSV output
 * and put it back afterwards.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.condition;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceUtil;
import com.alrarix.tools.ide.SystemProfiler.core.condition.ITraceEventCondition;
import com.alrarix.tools.ide.SystemProfiler.ui.IExportableLabelProvider;
import com.alrarix.tools.utils.Fmt;
import com.alrarix.tools.utils.TimeFmt;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class ConditionStatsLabelProvider extends LabelProvider implements ITableLabelProvider,
        IExportableLabelProvider {

    ConditionStatsGatherer fStatsGatherer = null;

    ITraceEventProvider fEventProvider;

    boolean fTimeInColumns;
    /**
     * Starts true so the table shows readable times until an export clears it.
     */
    boolean fTimeFormatted = true;

    public ConditionStatsLabelProvider(boolean timeincolumns) {
        fTimeInColumns = timeincolumns;
    }

    public void setConditionStatsGatherer(ConditionStatsGatherer gatherer) {
        fStatsGatherer = gatherer;
    }

    public void setEventProvider(ITraceEventProvider provider) {
        fEventProvider = provider;
    }

    public void setTimeDisplayFormatted(boolean formatTime) {
        fTimeFormatted = formatTime;
    }

    public boolean getTimeDisplayFormatted() {
        return fTimeFormatted;
    }

    /**
     * Builds count + 1 titles: one leading label column plus one per bucket or condition, so with
     * no gatherer only the leading title is returned.
     */
    public String[] getColumnTitles() {
        String[] headers;
        if (fTimeInColumns) {
            int count = (fStatsGatherer != null ? fStatsGatherer.getNumberOfBuckets() : 0);
            headers = new String[count + 1];
            headers[0] = "Condition"; //$NON-NLS-1$
            for (int i = 0; i < count; i++) {
                // Bucket titles are always formatted, whatever fTimeFormatted holds.
                headers[i + 1] = "< " //$NON-NLS-1$
                        + makeTimeString(fStatsGatherer.getBucketStartCycle(i), fStatsGatherer
                                .getBucketEndCycle(i), true);
            }
        } else {
            ITraceEventCondition conditions[] = (fStatsGatherer != null ? fStatsGatherer.getConditions() : null);
            int count = (fStatsGatherer != null ? conditions.length : 0);
            headers = new String[count + 1];
            headers[0] = "Time";//$NON-NLS-1$
            for (int i = 0; i < count; i++) {
                headers[i + 1] = conditions[i].getConditionName();
            }
        }
        return headers;
    }

    public String getColumnText(Object obj, int index) {
        if (fStatsGatherer == null) {
            return "";//$NON-NLS-1$
        }
        ConditionStatsSlice rowEntry;
        try {
            rowEntry = (ConditionStatsSlice) obj;
        } catch (Exception e) {
            return "??";//$NON-NLS-1$
        }
        // An fSliceIndex of -1 marks a condition row from the time-in-columns layout, so column k
        // > 0 is that condition's count in bucket k - 1.
        if (rowEntry.fSliceIndex == -1) {
            ITraceEventCondition conditions[] = rowEntry.fStatsGatherer.getConditions();
            if (index == 0) {
                return conditions[rowEntry.fConditionIndex].getConditionName();
            } else {
                return Long
                        .toString(fStatsGatherer.getConditionStatistics(conditions[rowEntry.fConditionIndex], index - 1));
            }
        } else {
            ITraceEventCondition conditions[] = rowEntry.fStatsGatherer.getConditions();
            if (index == 0) {
                long startcycle = fStatsGatherer.getBucketStartCycle(rowEntry.fSliceIndex);
                long endcycle = fStatsGatherer.getBucketEndCycle(rowEntry.fSliceIndex);
                // A bucket whose start and end cycles are both 0 is shown as N/A rather than as a
                // time.
                if (startcycle == 0 && endcycle == 0) {
                    return "N/A"; //$NON-NLS-1$
                }
                return makeTimeString(startcycle, endcycle, fTimeFormatted);
            } else {
                // In a bucket row, column k > 0 maps to condition k - 1; for example, column 3 of
                // bucket row 5 reads conditions[2] in bucket 5.
                return Long
                        .toString(fStatsGatherer.getConditionStatistics(conditions[index - 1], rowEntry.fSliceIndex));
            }
        }
    }

    public Image getColumnImage(Object obj, int index) {
        return null;
    }

    protected String makeTimeString(long startcycle, long endcycle, boolean format) {
        // Without an event provider cycles cannot be turned into time, so the start cycle is shown
        // through Fmt.toHex with a c suffix.
        if (fEventProvider == null) {
            return Fmt.toHex(8, startcycle) + "c"; //$NON-NLS-1$
        }

        long ns = TraceUtil.cycle2ns(startcycle, fEventProvider, true);
        return format ? TimeFmt.toString(ns) : Long.toString(ns);
    }

    /**
     * @see com.alrarix.tools.ide.SystemProfiler.ui.IExportableLabelProvider#prepareForExport()
     */
    public Object prepareForExport() {
        // Returns the previous flag so resetAfterExport can restore it; the report action calls
        // the pair around each export and restores in a finally block.
        Boolean b = new Boolean(getTimeDisplayFormatted());
        setTimeDisplayFormatted(false);
        return b;
    }

    /**
     * @see com.alrarix.tools.ide.SystemProfiler.ui.IExportableLabelProvider#resetAfterExport(java.lang.Object)
     */
    public void resetAfterExport(Object o) {
        setTimeDisplayFormatted(((Boolean) o).booleanValue());
    }

}
