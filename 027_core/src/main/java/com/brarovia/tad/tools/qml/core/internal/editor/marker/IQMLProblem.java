/*
 * Declares the read-only view of one QML problem that a problem requestor accepts: severity and
 * priority, message, line, character range, location text, element path and problem ID, along with
 * int codes for kinds of problem.
 */
package com.brarovia.tad.tools.qml.core.internal.editor.marker;

/**
 * Interface that represents QML problems found when parsing QML code.
 *
 */
public interface IQMLProblem {
	
    public static final int UNKNOWN_PROBLEM = 0;
    public static final int UNKNOWN_COMPONENT = 1;
    public static final int UNKNOWN_PROPERTY = 2;
    public static final int UNKNOWN_SYMBOL = 3;
    public static final int INVALID_PROPERTY = 4;
    public static final int INVALID_PROPERTY_TYPE = 5;
    public static final int UNKNOWN_IMPORT_LIBARY = 6;
    public static final int TYPE_ERROR = 7;
    public static final int CANNOT_WRITE = 7;

    /**
     * In QMLProblem, severity is 0 for info, 1 for warning and 2 for error, and isError and
     * isWarning simply test for 2 and 1.
     */
    public int getSeverity();


    public int getPriority();

    public String getMessage();
    
    public int getLineNumber();
    
    public int getStartPos();
   
    public int getEndPos();
    
    public String getLocation();
  
    public boolean isError();
    
    public boolean isWarning();

    public String getElement();
    
    public int getProblemId();
}
