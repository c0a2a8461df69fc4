/*
 * Accepts an error report's stack trace only when it is non-null and contains the
 * com.brarovia.tad.tools.qml. package prefix.
 */
package com.brarovia.tad.tools.qml.core.internal;

import com.alrarix.tools.ide.bugreport.adapters.IErrorFilter;

public class QMLNamespaceErrorFilter implements IErrorFilter {

   @Override
   public boolean accept(final String stackTrace) {
      if (stackTrace != null && stackTrace.contains("com.brarovia.tad.tools.qml.")) { //$NON-NLS-1$
         return true;
      }

      return false;
   }

}
