/*
 * Holds one row of an event statistics table: the source profiler event, its text columns and its
 * timing figures, all fixed at construction. Each comparator orders rows ascending by a single
 * column, and getReverseComparatorFor wraps any of them to produce the descending order. Sorting a
 * table in either direction therefore needs only the comparator of the chosen column, optionally
 * passed through the wrapper.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.events;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerEvent;

import java.util.Comparator;

final class EventTableItemData
{
    /**
     * Kept so a row can lead back to the event it summarises; toString prints only this field.
     */
    final ProfilerEvent event;
    final String location, type, details;
    /**
     * A double, unlike the long time fields, so its comparator compares floating-point values.
     */
    final double timeInPercent;
    final long totalTime, meanTime, maxTime, minTime, medianTime;
    final int calls;

    /**
     * Flips the sign of the wrapped comparator's result; the comparators here return -1, 0 or 1,
     * or a String.compareTo value, so negation turns each ascending order into its descending one.
     */
    private static class ReverseComparator implements Comparator<EventTableItemData>
    {
        private final Comparator<EventTableItemData> comparator;

        public ReverseComparator(final Comparator<EventTableItemData> comparator)
        {
            this.comparator = comparator;
        }

        @Override
        public int compare(final EventTableItemData o1, final EventTableItemData o2)
        {
            return -1 * comparator.compare(o1, o2); // when comparator returns '1' (meaning 'o1 is larger'), do return '-1' (meaning 'o1 is smaller')
        }

    }

    static Comparator<EventTableItemData> getReverseComparatorFor(final Comparator<EventTableItemData> comparator)
    {
        return new ReverseComparator(comparator);
    }

    /**
     * The parameters come in a different order from the field declarations (calls follows
     * totalTime, min precedes max), so callers must pass them in this order; each argument is
     * stored unchanged and none is checked for null.
     */
    EventTableItemData(final ProfilerEvent event, final String location, final String type, final double timeInPercent, final long totalTime, final int calls, final long meanTime, final long minTime, final long maxTime, final long medianTime, final String details)
    {
        this.event = event;
        this.location = location;
        this.type = type;
        this.timeInPercent = timeInPercent;
        this.totalTime = totalTime;
        this.calls = calls;
        this.meanTime = meanTime;
        this.minTime = minTime;
        this.maxTime = maxTime;
        this.medianTime = medianTime;
        this.details = details;
    }

    @Override
    public String toString()
    {
        return "EventTableItemData[event=" + event + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    static final Comparator<EventTableItemData> PERCENT_COMPARATOR = new Comparator<EventTableItemData>()
    {
        @Override
        public int compare(final EventTableItemData o1, final EventTableItemData o2)
        {
            // If either value is NaN, both tests are false and the method returns 1, whichever
            // argument holds the NaN.
            if (o1.timeInPercent < o2.timeInPercent)
                return -1;
            else if (o1.timeInPercent == o2.timeInPercent)
                return 0;
            return 1;
        }
    };

    static final Comparator<EventTableItemData> TOTAL_TIME_COMPARATOR = new Comparator<EventTableItemData>()
    {
        @Override
        public int compare(final EventTableItemData o1, final EventTableItemData o2)
        {
            // Uses comparisons rather than subtraction, so values far apart still give the right
            // sign without narrowing a long difference to int. Example: 3 and 7 give -1, 7 and 7
            // give 0, 7 and 3 give 1.
            if (o1.totalTime < o2.totalTime)
                return -1;
            else if (o1.totalTime == o2.totalTime)
                return 0;
            return 1;
        }
    };

    static final Comparator<EventTableItemData> CALLS_COMPARATOR = new Comparator<EventTableItemData>()
    {
        @Override
        public int compare(final EventTableItemData o1, final EventTableItemData o2)
        {
            if (o1.calls < o2.calls)
                return -1;
            else if (o1.calls == o2.calls)
                return 0;
            return 1;
        }
    };

    static final Comparator<EventTableItemData> MEAN_TIME_COMPARATOR = new Comparator<EventTableItemData>()
    {
        @Override
        public int compare(final EventTableItemData o1, final EventTableItemData o2)
        {
            if (o1.meanTime < o2.meanTime)
                return -1;
            else if (o1.meanTime == o2.meanTime)
                return 0;
            return 1;
        }
    };

    static final Comparator<EventTableItemData> MIN_TIME_COMPARATOR = new Comparator<EventTableItemData>()
    {
        @Override
        public int compare(final EventTableItemData o1, final EventTableItemData o2)
        {
            if (o1.minTime < o2.minTime)
                return -1;
            else if (o1.minTime == o2.minTime)
                return 0;
            return 1;
        }
    };

    static final Comparator<EventTableItemData> MAX_TIME_COMPARATOR = new Comparator<EventTableItemData>()
    {
        @Override
        public int compare(final EventTableItemData o1, final EventTableItemData o2)
        {
            if (o1.maxTime < o2.maxTime)
                return -1;
            else if (o1.maxTime == o2.maxTime)
                return 0;
            return 1;
        }
    };

    static final Comparator<EventTableItemData> MEDIAN_TIME_COMPARATOR = new Comparator<EventTableItemData>()
    {
        @Override
        public int compare(final EventTableItemData o1, final EventTableItemData o2)
        {
            if (o1.medianTime < o2.medianTime)
                return -1;
            else if (o1.medianTime == o2.medianTime)
                return 0;
            return 1;
        }
    };

    static final Comparator<EventTableItemData> LOCATION_COMPARATOR = new Comparator<EventTableItemData>()
    {
        @Override
        public int compare(final EventTableItemData o1, final EventTableItemData o2)
        {
            // String.compareTo is case-sensitive and orders by character code; a null location
            // throws NullPointerException. The type and details comparators behave the same way on
            // their fields.
            return o1.location.compareTo(o2.location);
        }
    };

    static final Comparator<EventTableItemData> TYPE_COMPARATOR = new Comparator<EventTableItemData>()
    {
        @Override
        public int compare(final EventTableItemData o1, final EventTableItemData o2)
        {
            return o1.type.compareTo(o2.type);
        }
    };

    static final Comparator<EventTableItemData> DETAILS_COMPARATOR = new Comparator<EventTableItemData>()
    {
        @Override
        public int compare(final EventTableItemData o1, final EventTableItemData o2)
        {
            return o1.details.compareTo(o2.details);
        }
    };

}
