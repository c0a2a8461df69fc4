/*
 * Holds one row of a call table as values fixed at construction, plus one comparator per column
 * that orders rows ascending by that column alone. getReverseComparatorFor wraps any of these
 * comparators to give the descending order, so each column needs only one comparator for both
 * directions.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.events;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerEvent;

import java.util.Comparator;

final class CallTableItemData
{
    /**
     * The event the row was built from; toString prints only this field, so rows sharing an event
     * print alike.
     */
    final ProfilerEvent event;
    final String location, type, details;
    final long totalTime;
    final int calls;

    /**
     * Negates the wrapped comparator's result, which turns its order around; it keeps no state
     * beyond the wrapped comparator.
     */
    private static class ReverseComparator implements Comparator<CallTableItemData>
    {
        private final Comparator<CallTableItemData> comparator;

        public ReverseComparator(final Comparator<CallTableItemData> comparator)
        {
            this.comparator = comparator;
        }

        @Override
        public int compare(final CallTableItemData o1, final CallTableItemData o2)
        {
            return -1 * comparator.compare(o1, o2); // when comparator returns '1' (meaning 'o1 is larger'), do return '-1' (meaning 'o1 is smaller')
        }

    }

    /**
     * Example: TOTAL_TIME_COMPARATOR returns -1 for rows with 5 and 10, the wrapper returns 1, and
     * a sort then puts the 10 row first.
     */
    static Comparator<CallTableItemData> getReverseComparatorFor(final Comparator<CallTableItemData> comparator)
    {
        return new ReverseComparator(comparator);
    }

    /**
     * Stores every argument unchanged; nothing is checked for null, so a null location, type or
     * details reaches the string comparators below.
     */
    CallTableItemData(final ProfilerEvent event, final String location, final String type, final long totalTime, final int calls, final String details)
    {
        this.event = event;
        this.location = location;
        this.type = type;
        this.totalTime = totalTime;
        this.calls = calls;
        this.details = details;
    }

    @Override
    public String toString()
    {
        return "CallTableItemData[event=" + event + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    static final Comparator<CallTableItemData> TOTAL_TIME_COMPARATOR = new Comparator<CallTableItemData>()
    {
        @Override
        public int compare(final CallTableItemData o1, final CallTableItemData o2)
        {
            // Comparing with less-than and equals yields the sign directly, so no long difference
            // has to be narrowed to the int that compare returns.
            if (o1.totalTime < o2.totalTime)
                return -1;
            else if (o1.totalTime == o2.totalTime)
                return 0;
            return 1;
        }
    };

    static final Comparator<CallTableItemData> CALLS_COMPARATOR = new Comparator<CallTableItemData>()
    {
        @Override
        public int compare(final CallTableItemData o1, final CallTableItemData o2)
        {
            if (o1.calls < o2.calls)
                return -1;
            else if (o1.calls == o2.calls)
                return 0;
            return 1;
        }
    };

    static final Comparator<CallTableItemData> LOCATION_COMPARATOR = new Comparator<CallTableItemData>()
    {
        @Override
        public int compare(final CallTableItemData o1, final CallTableItemData o2)
        {
            // String.compareTo orders by character code, so it is case-sensitive and "Z" sorts
            // before "a"; a null location throws NullPointerException here.
            return o1.location.compareTo(o2.location);
        }
    };

    static final Comparator<CallTableItemData> TYPE_COMPARATOR = new Comparator<CallTableItemData>()
    {
        @Override
        public int compare(final CallTableItemData o1, final CallTableItemData o2)
        {
            return o1.type.compareTo(o2.type);
        }
    };

    static final Comparator<CallTableItemData> DETAILS_COMPARATOR = new Comparator<CallTableItemData>()
    {
        @Override
        public int compare(final CallTableItemData o1, final CallTableItemData o2)
        {
            return o1.details.compareTo(o2.details);
        }
    };

}
