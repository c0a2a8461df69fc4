/*
 * Holds the summary results for one trace provider: general statistics, system timings with buffer
 * counts, and an idle time array. resync runs a background job that copies these from the
 * provider's SummaryDataLoadParticipant, passing progress through both the job's own monitor and
 * the caller's monitor. Once the job is done, the listener is told on the UI thread. Until a
 * participant supplies data, the timing getters return an empty array or zero, and
 * getGeneralStatistics returns null.
 */
package com.alrarix.tools.ide.SystemProfiler.summary.pane;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceLoadParticipantRegistry;
import com.alrarix.tools.ide.SystemProfiler.core.TraceUtil;
import com.alrarix.tools.ide.SystemProfiler.statistics.general.GeneralStatisticsGatherer;
import com.alrarix.tools.ide.SystemProfiler.summary.SummaryDataLoadParticipant;
import com.alrarix.tools.ide.SystemProfiler.summary.timing.SystemTiming;
import com.alrarix.tools.ide.SystemProfiler.summary.timing.SystemTimingSummaryGenerator;
import com.alrarix.tools.ide.SystemProfiler.ui.editor.ForwardingProgressMonitor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.widgets.Display;

/**
 * Summary Data
 *
 * A set of summary data for a log file. A summary combines three different
 * core components:
 *
 * Timing Summary :: system timings and buffer counts
 * General Statistics :: general statistics gathered from the log
 * Idle measurement :: idle time.
 */
public class SummaryData {

	public interface ISummaryDataUpdateListener {
		void summaryUpdated(SummaryData summary);
	}
	
	ITraceEventProvider fEventProvider;

	/**
	 * Must be non-null whenever resync is used, since the done handler calls it without a check.
	 */
	ISummaryDataUpdateListener fListener;
	
	GeneralStatisticsGatherer fGeneralStatsSummary;
	
	SystemTimingSummaryGenerator fTimingSummary;

	/**
	 * Idle time values copied from the load participant during resync.
	 */
	long[] fIdleTime;

	/**
	 * Creates a new dataset for the summary view.
	 * 
	 * @param provider Log file to load and process
	 */
	public SummaryData(ITraceEventProvider provider, ISummaryDataUpdateListener listener) {
		fEventProvider = provider;
		fListener = listener;
	}
	
	/**
	 * Refreshes the statistics in a background job and notifies the listener when done
	 */
	void resync(final IProgressMonitor inMonitor) {
		Job updateJob = new Job("Generating Summary") {
			
			protected IStatus run(IProgressMonitor monitor) {
				// Wraps the job's monitor together with the caller's monitor, so the update
				// reports through both.
				ForwardingProgressMonitor forwardingMonitor = new ForwardingProgressMonitor(new IProgressMonitor[] {monitor, inMonitor});
				runDataModelUpdates(forwardingMonitor);
				return Status.OK_STATUS;
			}

		};
		// done fires however the job ends. The listener call is posted with asyncExec to the
		// default display's thread, so it runs on the widget thread after the job has finished.
		updateJob.addJobChangeListener(new JobChangeAdapter() {

			/* (non-Javadoc)
			 * @see org.eclipse.core.runtime.jobs.JobChangeAdapter#done(org.eclipse.core.runtime.jobs.IJobChangeEvent)
			 */
			public void done(IJobChangeEvent event) {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						fListener.summaryUpdated(SummaryData.this);
					}
				});
			}
		});
		updateJob.setUser(false);
		
		updateJob.schedule();
	}
	
	/**
	 * With no participant registered, the fields keep their previous values, which are null on a
	 * first run, so the getters fall back to their defaults.
	 */
	protected void runDataModelUpdates(IProgressMonitor monitor) {
		SummaryDataLoadParticipant summaryData = (SummaryDataLoadParticipant) ITraceLoadParticipantRegistry.INSTANCE.getTraceLoadParticipant(SummaryDataLoadParticipant.class, fEventProvider);
		if(summaryData != null) {
			fGeneralStatsSummary = summaryData.getGeneralStatistics();
			fIdleTime = summaryData.getIdleTime();
			fTimingSummary = summaryData.getSystemTimingStatistics();
		}
	}
	
	public long getLogTime() {
		// Takes the span between the first and last cycle and converts it to nanoseconds with
		// TraceUtil.cycle2ns. It reads the provider directly, so it works before resync completes.
		long time = fEventProvider.getEndCycle() - fEventProvider.getStartCycle();
		return TraceUtil.cycle2ns(time, fEventProvider, false);
	}
		
	public SystemTiming[] getSystemTimings() {
		// Returns an empty array rather than null before timing data exists, so callers can
		// iterate without a check.
		return fTimingSummary == null ? new SystemTiming[0] : fTimingSummary.getTimings(); 
	}

	public GeneralStatisticsGatherer getGeneralStatistics() {
		return fGeneralStatsSummary;
	}
	
	public int getDroppedBufferCount() {
		return fTimingSummary == null ? 0 : fTimingSummary.getDroppedBufferCount();
	}
	
	public int getTotalBufferCount() {
		return fTimingSummary == null ? 0 : fTimingSummary.getTotalBufferCount();
	}
}
