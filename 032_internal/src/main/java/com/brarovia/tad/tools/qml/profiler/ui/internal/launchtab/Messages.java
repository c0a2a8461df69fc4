/*
 * Holds the launch tab's localized strings. The static initializer loads the bundle named by
 * BUNDLE_NAME and assigns each public static String field the value whose key matches the field's
 * name.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.launchtab;

import org.eclipse.osgi.util.NLS;

/**
 * Localized messages
 *
 */
class Messages extends NLS
{
   private static final String BUNDLE_NAME = "com.brarovia.tad.tools.qml.profiler.ui.internal.launchtab.messages"; //$NON-NLS-1$

   public static String ProfilerLaunchTab_Global_Settings;
   public static String ProfilerLaunchTab_Cascades_Profiler_is_disabled;
   public static String ProfilerLaunchTab_Profiler_is_enabled;
   public static String ProfilerLaunchTab_Profiler_is_disabled;
   public static String ProfilerLaunchTab_Start_during_launch;
   public static String ProfilerLaunchTab_Edit;

   static
   {
      // initialize resource bundle
      NLS.initializeMessages(BUNDLE_NAME, Messages.class);
   }

   private Messages()
   {
   }
}
