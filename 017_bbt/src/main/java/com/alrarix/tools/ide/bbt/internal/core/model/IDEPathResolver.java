/*
 * Adds QNX SDK variables to the project-relative path handling of its superclass. resolve expands
 * ${QNX_TARGET}, ${QNX_HOST} and ${CPUVARDIR} before passing the path on. deresolve does the
 * reverse, turning SDK locations and the container's architecture back into variables before the
 * superclass handles the path.
 */
package com.alrarix.tools.ide.bbt.internal.core.model;

import com.google.common.base.Supplier;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.xml.core.model.ProjectRelativePathResolver;
import com.alrarix.tools.ide.bbt.internal.core.BBTCorePlugin;
import com.alrarix.tools.ide.core.QNXIdePlugin;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class IDEPathResolver extends ProjectRelativePathResolver {
   /** Pattern to match a Make-like variable name enclosed in braces: ${...} */
   private final Pattern variableNamePattern = Pattern.compile("\\$\\{([^}]+)\\}");

   public IDEPathResolver(Supplier<IProject> project) {
      super(project);
   }

   @Override
   public String resolve(Container context, String path) {
      // Matches not handled below, such as other variable names or ${CPUVARDIR} without a known
      // architecture, get no appendReplacement, so their text is copied unchanged by the next
      // replacement or appendTail. Example: ${QNX_TARGET}/${CPUVARDIR}/lib with architecture
      // literal L becomes <target>/L/lib.
      Matcher m = variableNamePattern.matcher(path.toString());
      StringBuffer newPath = null;

      // do the substitution
      while (m.find()) {
         if (newPath == null) { // lazy init
            newPath = new StringBuffer();
         }
         String name = m.group(1);
         if (name.equals("QNX_TARGET")) {
            // quoteReplacement keeps backslashes and dollar signs in the SDK paths from being read
            // as group references.
            m.appendReplacement(newPath, Matcher.quoteReplacement(QNXIdePlugin.getQnxTarget(getProject())));
         } else if (name.equals("QNX_HOST")) {
            m.appendReplacement(newPath, Matcher.quoteReplacement(QNXIdePlugin.getQnxHost(getProject())));
         } else if (name.equals("CPUVARDIR")) {
            if (context != null && context.getPlatformArchitecture() != null) {
               m.appendReplacement(newPath, Matcher.quoteReplacement(context.getPlatformArchitecture().getLiteral()));
            }
         }
      }

      // Update the path if needed and pass to super class.
      if (newPath != null) {
         // Appends whatever follows the last match; with no match at all the path goes on
         // untouched.
         m.appendTail(newPath);
         path = newPath.toString();
      }

      return super.resolve(context, path);
   }

   @Override
   public String deresolve(Container context, String path) {
      // Forward slashes come first, so the prefix and segment tests below see a single kind of
      // separator.
      path = path.replace('\\', '/');
      path = replacePrefix(path, QNXIdePlugin.getQnxHostPath(getProject()), "${QNX_HOST}");
      path = replacePrefix(path, QNXIdePlugin.getQnxTargetPath(getProject()), "${QNX_TARGET}");
      path = replacePrefix(path, BBTCorePlugin.getTargetOverridePath(getProject()), "${QNX_TARGET}/../target-override");

      // The architecture segment becomes ${CPUVARDIR} only under the target tree, and only when
      // the container names an architecture.
      if (path.startsWith("${QNX_TARGET}")) {
         if (context != null && context.getPlatformArchitecture() != null) {
            path = replaceSegment(path, context.getPlatformArchitecture().getLiteral(), "${CPUVARDIR}");
         }
      }

      return super.deresolve(context, path);
   }
   
   private String replacePrefix(String path, IPath prefix, String replacement) {
      String result = path;
      final IPath ipath = new Path(path);
      if (prefix.isPrefixOf(ipath)) {
         // Joins through java.io.File, so the separator is the platform's; this is why
         // replaceSegment accepts either slash.
         result = new File(replacement, ipath.makeRelativeTo(prefix).toString()).toString();
      }
      return result;
   }
   
   private String replaceSegment(String path, String segment, String replacement) {
      String result = path;
      if (path.contains(segment)) {
         // The lookahead back-references the captured separator, so the segment must stand alone.
         // With segment x86, ${QNX_TARGET}/x86/usr/x86lib becomes
         // ${QNX_TARGET}/${CPUVARDIR}/usr/x86lib.
         result = path.replaceAll(
               new StringBuilder()
               .append("([/\\\\])")
               .append(Pattern.quote(segment))
               .append("(?=\\1|$)") // must be followed by another path separator or end of string
               .toString(),
               new StringBuilder()
                  .append("$1")
                  .append(Matcher.quoteReplacement(replacement))
                  .toString());
      }
      return result;
   }
}
