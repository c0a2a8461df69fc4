/*
 * Gives the QML editor one fixed help context for every target; a change mask of 0 means it never
 * updates, and no search expression is offered.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.help.IContextProvider;

public class QMLEditorHelpContextProvider  implements IContextProvider
{
	  public IContext getContext(Object target)
	  {
	    return HelpSystem.getContext("com.brarovia.tad.tools.qml.help.qml_editor");
	  }

	  public int getContextChangeMask()
	  {
	    return 0;
	  }

	  public String getSearchExpression(Object target)
	  {
	    return null;
	  }
	}
