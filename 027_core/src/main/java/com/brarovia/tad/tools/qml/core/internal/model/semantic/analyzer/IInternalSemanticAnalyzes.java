/*
 * Adds to the public semantic analyzes interface a way to invalidate the results.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.ISemanticAnalyzes;

public interface IInternalSemanticAnalyzes extends ISemanticAnalyzes
{
  /**
   * Invalidate this semantic analyzes
   */
  public void invalidate();
}
