package com.alrarix.tools.ide.target.core.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A refresh index at a given time.
 */
public class RefreshIndex implements IRefreshIndex {

	private final long time;

	public RefreshIndex(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	/**
	 * Equal to any index of the same time, whatever its class, so indexes compare by time alone.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof IRefreshIndex && ((IRefreshIndex) obj).getTime() == time;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(time);
	}

	/** @return the time as a date and time of day, to the millisecond */
	@Override
	public String toString() {
		// SimpleDateFormat is not thread-safe, hence a new one on each call; the default time zone
		// applies.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time)); //$NON-NLS-1$
	}
}
