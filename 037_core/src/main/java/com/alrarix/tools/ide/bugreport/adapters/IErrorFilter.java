package com.alrarix.tools.ide.bugreport.adapters;

/** Decides whether an error, given by its stack trace, belongs to a plug-in's bug reports. */
public interface IErrorFilter {

	/**
	 * True includes the error in this plug-in's reports.
	 */
	boolean accept(String stackTrace);
}
