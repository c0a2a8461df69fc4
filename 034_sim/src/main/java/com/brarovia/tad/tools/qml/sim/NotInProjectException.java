/*
 * Unchecked exception that only carries the message given to its constructor.
 */
package com.brarovia.tad.tools.qml.sim;

public class NotInProjectException extends RuntimeException {

	public NotInProjectException(String qmlPreviewNotInProject) {
		super(qmlPreviewNotInProject);
	}

}
