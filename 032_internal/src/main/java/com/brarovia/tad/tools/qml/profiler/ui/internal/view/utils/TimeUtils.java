package com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils;

/**
 * Time Helper
 * 
 */
public class TimeUtils {
	/** Precision order for {@link TimeUtils#getDurationAsString(long, TimestampPrecision)} */
	public static enum TimestampPrecision {
		USEC, MSEC, SEC, MIN, HOUR;
	}

	/** Constants 10E9. */
	public static final long C_10E9 = 1000000000L;
	/** Constants 10E6. */
	public static final long C_10E6 = 1000000L;
	/** Constants 10E3. */
	public static final long C_10E3 = 1000L;
	/** Time unit reference. */
	public static final long USEC_IN_NSEC = C_10E3;
	/** Time unit reference. */
	public static final long MSEC_IN_NSEC = C_10E6;
	/** Time unit reference. */
	public static final long SEC_IN_NSEC = C_10E9;
	/** Time unit reference. */
	public static final long MIN_IN_NSEC = 60L * SEC_IN_NSEC;
	/** Time unit reference. */
	public static final long HOUR_IN_NSEC = 60L * MIN_IN_NSEC;
	
	/**
	 * Constructor (hide default Constructor)
	 */
	private TimeUtils() {
		throw new AssertionError();
	}

	/**
	 * Format a time in nanoseconds to a string.
	 * 
	 * @param nanosec
	 *            Time in nanoseconds to process.
	 * @param ts_precision
	 *            Precision UI level request.
	 * @return The corresponding formatted String.
	 */
	public static String getDurationAsString(final long nanosec, final TimestampPrecision ts_precision) {
		if (nanosec < 0L) {
			throw new IllegalArgumentException("Time could not be negative"); //$NON-NLS-1$
		}

		if (ts_precision == TimestampPrecision.USEC) {
			if (nanosec < C_10E3) {
				return Messages.TimeUtils_less_1us;
			}
		}
		else // all other precision level are treated using milliseconds
		{
			if (nanosec < C_10E6) {
				return Messages.TimeUtils_less_1ms;
			}
		}
		return getTimestampAsStringWithPrecision(nanosec, ts_precision);
	}

	/**
	 * Gets a readable string from a given nanosecond.
	 * 
	 * @param nanosec
	 *            Nanosecond to process.
	 * @param calls
	 *            Call count for a signal.
	 * @return A readable string from a given nanosecond.
	 */
	public static String getSummaryDurationAsString(final long nanosec, final int calls) {
		if (nanosec < 0L) {
			throw new IllegalArgumentException("Time could not be negative"); //$NON-NLS-1$ 
		}
		// Exactly one millisecond with zero calls is shown as "0 sec".
		if (nanosec == C_10E6 && calls == 0) {
			return new StringBuilder("0 ").append(Messages.TimeUtils_sec).toString(); //$NON-NLS-1$ 
		}
		if (nanosec < C_10E6) {
			return new StringBuilder("< 1 ").append(Messages.TimeUtils_msec).toString(); //$NON-NLS-1$ 
		}

		return getTimestampAsStringWithPrecision(nanosec, TimestampPrecision.MSEC);
	}

	/**
	 * Gets a readable string from a given nanosecond.
	 * 
	 * @param nanosec
	 *            Nanosecond to process.
	 * @return A readable string from a given nanosecond.
	 */
	public static String getTimestampAsString(final long nanosec) {
		if (nanosec < 0) {
			throw new IllegalArgumentException("Time could not be negative"); //$NON-NLS-1$
		}
		return getTimestampAsStringWithPrecision(nanosec, TimestampPrecision.MSEC);
	}

	/**
	 * Format a time in nanosecond to a readable string.
	 * 
	 * @param nanosec
	 *            Nanosecond to process.
	 * @param stepSize
	 *            Graduation step.
	 * @return The corresponding formatted string.
	 */
	static public String getScaleTimestampAsString(final long nanosec, final long stepSize) {
		if (nanosec < 0) {
			throw new IllegalArgumentException("Time could not be negative"); //$NON-NLS-1$
		}
		if (stepSize < 0) {
			throw new IllegalArgumentException("Time step could not be negative"); //$NON-NLS-1$
		}

		// The step size picks the coarsest unit that still distinguishes the scale graduations:
		// under 1 s uses MSEC, under 1 min uses SEC, under 1 h uses MIN.
		if (stepSize < C_10E9) {
			return getTimestampAsStringWithPrecision(nanosec, TimestampPrecision.MSEC);
		}
		if (stepSize < MIN_IN_NSEC) {
			return getTimestampAsStringWithPrecision(nanosec, TimestampPrecision.SEC);
		}
		if (stepSize < HOUR_IN_NSEC) {
			return getTimestampAsStringWithPrecision(nanosec, TimestampPrecision.MIN);
		}
		return getTimestampAsStringWithPrecision(nanosec, TimestampPrecision.HOUR);

	}

	/**
	 * Format a time in nanosecond to a readable string.
	 * 
	 * @param nanosec
	 *            NanoSecond to process.
	 * @param precision
	 *            Level of precision for format.
	 * @return The corresponding formatted string.
	 */
	public static String getTimestampAsStringWithPrecision(final long nanosec, final TimestampPrecision precision) {
		if (nanosec < 0) {
			throw new IllegalArgumentException("Time could not be negative"); //$NON-NLS-1$
		}

		// Truncating to a hundredth of the chosen unit before splitting keeps the displayed
		// decimals from rounding up across a unit boundary.
		final long stripFactor;
		if (precision == TimestampPrecision.HOUR) {
			stripFactor = C_10E9 * 36L; // 10E-2 hour
		}
		else if (precision == TimestampPrecision.MIN) {
			stripFactor = C_10E6 * 600L; // 10E-2 min
		}
		else if (precision == TimestampPrecision.SEC) {
			stripFactor = C_10E3 * C_10E3 * 10L; // 10E-2 sec
		}
		else if (precision == TimestampPrecision.MSEC) {
			// For MSEC this is 10 µs, so 1 234 567 ns becomes 1 230 000 ns, which is 1.23 ms.
			stripFactor = C_10E3 * 10L; // 10E-2 msec
		}
		else {
			stripFactor = 1;
		}

		final long reducedNanosec = (nanosec / stripFactor) * stripFactor;

		// Each component is the remainder below the next larger unit divided by its own unit. For
		// example, 90 s gives 0.025 h, 1.5 min and 30 s.
		final double result_hour = reducedNanosec / (double) (C_10E6 * C_10E3 * 60L * 60L);
		final double result_min = (reducedNanosec % (C_10E6 * C_10E3 * 60L * 60L)) / (double) (C_10E6 * C_10E3 * 60L);
		final double result_sec = (reducedNanosec % (C_10E6 * C_10E3 * 60L)) / (double) (C_10E6 * C_10E3);
		final double result_msec = (reducedNanosec % (C_10E6 * C_10E3)) / (double) (C_10E6);
		final double result_usec = (reducedNanosec % (C_10E6)) / (double) (C_10E3);

		String result = ""; //$NON-NLS-1$
		if (precision == TimestampPrecision.HOUR) {
			if (result_hour == Math.floor(result_hour)) {
				result += (long) result_hour + " " + Messages.TimeUtils_hour; //$NON-NLS-1$
			}
			else {
				result += roundToDecimalPlaces(result_hour, 2) + " " + Messages.TimeUtils_hour; //$NON-NLS-1$
			}
		}
		else if (precision == TimestampPrecision.MIN) {
			// In MIN mode the hour is followed directly by the unit text with no space, unlike the
			// other modes.
			if ((long) result_hour != 0) {
				result += (long) result_hour + Messages.TimeUtils_hour;
				if ((long) result_min == 0) {// if only hour is not null, skip other component
					return result;
				}
			}
			if (!result.isEmpty()) {
				result += " "; //$NON-NLS-1$
			}
			if (result_min == Math.floor(result_min)) {
				result += (long) result_min + " " + Messages.TimeUtils_min; //$NON-NLS-1$
			}
			else {
				result += roundToDecimalPlaces(result_min, 2) + " " + Messages.TimeUtils_min; //$NON-NLS-1$
			}
		}
		else if (precision == TimestampPrecision.SEC) {
			boolean hourDisplayed = false;
			if ((long) result_hour != 0) {
				result += (long) result_hour + " " + Messages.TimeUtils_hour; //$NON-NLS-1$
				hourDisplayed = true;
				if ((long) result_min == 0 && (long) result_sec == 0) {// if only hour is not null, skip other
					// component
					return result;
				}
			}

			if (!result.isEmpty()) {
				result += " "; //$NON-NLS-1$
			}

			// if hour is displayed or min are not null => display min
			if (hourDisplayed || (long) result_min != 0) {
				result += (long) result_min + " " + Messages.TimeUtils_min; //$NON-NLS-1$
				if ((long) result_sec == 0) {// if sec are null, skip them
					return result;
				}
			}
			if (!result.isEmpty()) {
				result += " "; //$NON-NLS-1$
			}
			if (result_sec == Math.floor(result_sec)) {
				result += (long) result_sec + " " + Messages.TimeUtils_sec; //$NON-NLS-1$
			}
			else {
				result += roundToDecimalPlaces(result_sec, 2) + " " + Messages.TimeUtils_sec; //$NON-NLS-1$
			}
		}
		else // treats MSEC& USEC precision
		{
			boolean hourDisplayed = false, minDisplayed = false;

			if ((long) result_hour != 0) {
				result += (long) result_hour + " " + Messages.TimeUtils_hour; //$NON-NLS-1$
				hourDisplayed = true;
				if ((long) result_min == 0 && (long) result_sec == 0 && (long) result_msec == 0) {// if only hour is
					// not null, skip other
					// component
					return result;
				}
			}

			if (!result.isEmpty()) {
				result += " "; //$NON-NLS-1$
			}

			// if hour is displayed or min are not null => display min
			if (hourDisplayed || (long) result_min != 0) {
				result += (long) result_min + " " + Messages.TimeUtils_min; //$NON-NLS-1$
				minDisplayed = true;
				if ((long) result_sec == 0 && (long) result_msec == 0) {// if only hour and min aren't null, skip
					// others
					// component
					return result;
				}
			}

			if (!result.isEmpty()) {
				result += " "; //$NON-NLS-1$
			}

			// if previous field sec, min or hour are not null => display sec
			if (minDisplayed || (long) result_sec != 0) {
				if ((long) result_msec == 0) {// if only sec are not null, display then
					result += (long) result_sec + " " + Messages.TimeUtils_sec; //$NON-NLS-1$
					return result;
				}
				else {
					// Seconds absorb milliseconds as decimals: 3 places for MSEC and 6 for USEC,
					// for example 2.5 s.
					final int round = (precision == TimestampPrecision.MSEC ? 3 : 6);
					result += roundToDecimalPlaces(result_sec, round) + " " + Messages.TimeUtils_sec; //$NON-NLS-1$
					return result;
				}
			}

			// if others fields are null, we try to display msec
			if ((long) result_msec != 0) {
				// In MSEC mode milliseconds are always rounded to a whole number.
				if (result_msec == Math.floor(result_msec) || precision == TimestampPrecision.MSEC) {
					result += Math.round(result_msec) + " " + Messages.TimeUtils_msec; //$NON-NLS-1$
				}
				else {
					result += roundToDecimalPlaces(result_msec, 3) + " " + Messages.TimeUtils_msec; //$NON-NLS-1$
				}
			}
			else {
				if (precision == TimestampPrecision.MSEC) {
					result += "0 " + Messages.TimeUtils_msec; // everything is 0 //$NON-NLS-1$
				}
				else {
					result += Math.round(result_usec) + " " + Messages.TimeUtils_usec; //$NON-NLS-1$
				}
			}
		}

		return result;
	}

	/**
	 * Get a string from on a nanosecond time over a step size.
	 * 
	 * @param nanosec
	 *            Nanosecond to process.
	 * @param stepSize
	 *            Graduation step.
	 * @return The corresponding string.
	 */
	static public String getPreviewTimestampAsString(final long nanosec, final long stepSize) {
		if (nanosec < 0) {
			throw new IllegalArgumentException("Time could not be negative"); //$NON-NLS-1$
		}
		if (stepSize < 0) {
			throw new IllegalArgumentException("Time step could not be negative"); //$NON-NLS-1$
		}
		// Thresholds: under 1 ms uses µs, under 100 ms uses ms, under 10 s uses s, and under 10
		// min uses min; anything larger uses hours.
		if (stepSize < MSEC_IN_NSEC) {
			return getPreviewTimestampAsStringImpl(nanosec, USEC_IN_NSEC, Messages.TimeUtils_usec);
		}
		if (stepSize < MSEC_IN_NSEC * 100L) {
			return getPreviewTimestampAsStringImpl(nanosec, MSEC_IN_NSEC, Messages.TimeUtils_msec);
		}
		if (stepSize < SEC_IN_NSEC * 10L) {
			return getPreviewTimestampAsStringImpl(nanosec, SEC_IN_NSEC, Messages.TimeUtils_sec);
		}
		if (stepSize < MIN_IN_NSEC * 10L) {
			return getPreviewTimestampAsStringImpl(nanosec, MIN_IN_NSEC, Messages.TimeUtils_min);
		}
		return getPreviewTimestampAsStringImpl(nanosec, HOUR_IN_NSEC, Messages.TimeUtils_hour);

	}

	/**
	 * Get a string on a nanosecond time with a suffix.
	 * 
	 * @param nanosec
	 *            Nanosecond to get.
	 * @param factor
	 *            Time factor.
	 * @param suffix
	 *            Time suffix.
	 * @return The corresponding formatted string.
	 */
	private static String getPreviewTimestampAsStringImpl(final long nanosec, final long factor, final String suffix) {
		// The value is truncated to a hundredth of the unit and then rounded to two decimals.
		// Example with ms: 1 236 000 ns becomes 1.23.
		final long stripFactor = factor / 100L;
		final long reducedNanosec = (nanosec / stripFactor) * stripFactor;
		final double value = roundToDecimalPlaces(reducedNanosec / (double) factor, 2);
		// A whole value prints without ".0", so 1.0 is shown as "1".
		if (value == Math.floor(value)) // 1.0 e 1.00 should be displayed as "1"
		{
			return ((long) value) + " " + suffix; //$NON-NLS-1$
		}
		return value + " " + suffix; //$NON-NLS-1$ //$NON-NLS-1$
	}

	/**
	 * Round value to a certain scale.
	 * 
	 * @param value
	 *            Value to processed.
	 * @param decimalPlaces
	 *            Decimals for rounding.
	 * @return The computed value.
	 */
	private static double roundToDecimalPlaces(final double value, final int decimalPlaces) {
		final double divider = Math.pow(10, decimalPlaces);
		// Math.round rounds halves upward, and the double result can still show binary artifacts
		// for some inputs.
		return Math.round(value * divider) / divider;
	}
}
