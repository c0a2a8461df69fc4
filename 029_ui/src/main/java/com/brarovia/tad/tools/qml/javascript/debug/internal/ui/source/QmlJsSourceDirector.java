package com.brarovia.tad.tools.qml.javascript.debug.internal.ui.source;

import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;

/**
 * QML Javascript source locator associated with a launch configuration
 *
 */
public class QmlJsSourceDirector extends AbstractSourceLookupDirector
{

	@Override
	public void initializeParticipants()
	{
		// The director consults only this participant, so lookups resolve solely through
		// QmlJsSourceLookupParticipant; any other participant must be added to this array.
		addParticipants(new ISourceLookupParticipant[]
		{new QmlJsSourceLookupParticipant()});
	}

	/**
	 * Returns true so that all matching source elements are found.
	 */
	@Override
	public boolean isFindDuplicates()
	{
		// Lookups then report every matching source element rather than stopping at the first.
		return true;
	}
}
