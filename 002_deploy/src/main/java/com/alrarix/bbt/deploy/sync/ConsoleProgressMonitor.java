/*
 * Prints deploy progress as a console bar. Each bar ends in a carriage return, so the next bar
 * overwrites it on the same line; info pads its message with spaces to PROGRESS_LINE_CHARS so it
 * covers a bar left there, and complete ends the line. In verbose mode every upload call prints a
 * bar for the current file, preceded by an info line when the file changes; otherwise a bar for
 * the whole transfer is printed only when the total fraction has moved more than 0.01 past the
 * last one printed.
 */
package com.alrarix.bbt.deploy.sync;

import com.alrarix.bbt.deploy.Messages;

import java.io.PrintStream;

/**
 * Implementation of SyncProgressMonitor that sends progress to a PrintStream.
 * 
 */
public class ConsoleProgressMonitor implements SyncService.SyncProgressMonitor {

	private static final double MB = 1e6; // SI prefix for megabyte (1 000 000
											// bytes)

	private static final double KB = 1e3; // SI prefix for kilobyte

	// the number of chars for the progress bar (does not include percentage or
	// rate)
	private static final int PROGRESS_BAR_CHARS = 30;

	// the number of chars to output for each file line
	private static final int PROGRESS_LINE_CHARS = 48;

	private final PrintStream out;
	private final boolean verbose;

	private String lastFile;
	private double lastPercentOutput;

	public ConsoleProgressMonitor(PrintStream out, boolean verbose) {
		this.out = out;
		this.verbose = verbose;
	}

	@Override
	public void info(String message) {
		message = Messages.getString("Deploy.Info", message); //$NON-NLS-1$
		final int numberOfCharsInLine = message.length();
		if (numberOfCharsInLine < PROGRESS_LINE_CHARS) {
			out.println(message
					+ repeat(' ', PROGRESS_LINE_CHARS - numberOfCharsInLine));
		} else {
			out.println(message);
		}
	}

	@Override
	public void uploadFile(String file, long fileTotalBytes,
			double fileFractionSent, long totalBytesSent,
			double totalFractionSent, long bytesPerSecond) {
		if (this.verbose) {
			// lastFile starts null, so the first call always prints the header.
			if (!file.equals(this.lastFile)) {
				info("Uploading " + file); //$NON-NLS-1$
			}
			out.print(buildProgressBar(fileFractionSent, bytesPerSecond));
		} else if ((totalFractionSent - this.lastPercentOutput) > .01) {
			out.print(buildProgressBar(totalFractionSent, bytesPerSecond));
			this.lastPercentOutput = totalFractionSent;
		}
		this.lastFile = file;
	}

	@Override
	public void deleting(String file) {
		if (this.verbose) {
			info("Deleting " + file); //$NON-NLS-1$
		}
	}

	@Override
	public void complete() {
		out.println();
	}

	private String buildProgressBar(double totalFractionSent,
			long bytesPerSecond) {
		StringBuffer progressBar = new StringBuffer();
		// Rounds up so any progress shows a block: 0.01 gives ceil(0.3) = 1 '#' and 29 spaces,
		// while 0.5 gives 15 of each.
		int blocksFilled = (int) Math.ceil(PROGRESS_BAR_CHARS
				* totalFractionSent);
		progressBar.append('[');
		progressBar.append(repeat('#', blocksFilled));
		progressBar.append(repeat(' ', PROGRESS_BAR_CHARS - blocksFilled));
		progressBar.append("] "); //$NON-NLS-1$
		progressBar.append(String.format("%3.0f", totalFractionSent * 100d)); //$NON-NLS-1$
		progressBar.append('%');
		progressBar.append(" at "); //$NON-NLS-1$
		// Comparisons are strict: 2,500,000 B/s prints "2.5MB/s", exactly 1,000,000 falls to the
		// kB branch as "1000kB/s", and 800 prints " 800B/s".
		if (bytesPerSecond > MB) {
			progressBar.append(String.format("%3.1f", bytesPerSecond / MB)); //$NON-NLS-1$
			progressBar.append("MB/s"); //$NON-NLS-1$
		} else if (bytesPerSecond > KB) {
			progressBar.append(String.format("%4.0f", bytesPerSecond / KB)); //$NON-NLS-1$
			progressBar.append("kB/s"); //$NON-NLS-1$
		} else {
			progressBar.append(String.format("%4d", bytesPerSecond)); //$NON-NLS-1$
			progressBar.append("B/s"); //$NON-NLS-1$
		}
		progressBar.append('\r');
		return progressBar.toString();
	}

	private static String repeat(char c, int count) {
		StringBuffer sb = new StringBuffer(count);
		for (int i = 0; i < count; i++) {
			sb.append(c);
		}
		return sb.toString();
	}
}
