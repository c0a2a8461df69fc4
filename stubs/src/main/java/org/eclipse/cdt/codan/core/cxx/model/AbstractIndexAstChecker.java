/*
 * Stand-in for Codan's AbstractIndexAstChecker: runs a checker on the AST of a C/C++ file and
 * reports its problems as markers on that file, in place of the problem markers an earlier run put
 * there. The file is parsed on its own (C++, or C for .c files), with the headers found beside it
 * and in its project folder.
 */
package org.eclipse.cdt.codan.core.cxx.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.codan.core.model.AbstractCheckerWithProblemPreferences;
import org.eclipse.cdt.codan.core.model.CheckerLaunchMode;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.gnu.c.GCCLanguage;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.gnu.cpp.GPPLanguage;
import org.eclipse.cdt.core.model.AbstractLanguage;
import org.eclipse.cdt.core.parser.DefaultLogService;
import org.eclipse.cdt.core.parser.FileContent;
import org.eclipse.cdt.core.parser.IncludeFileContentProvider;
import org.eclipse.cdt.core.parser.ScannerInfo;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public abstract class AbstractIndexAstChecker extends AbstractCheckerWithProblemPreferences {
	private static final List<String> SOURCE_EXTENSIONS = Arrays.asList("c", "cc", "cpp", "cxx", "C", "h",
			"hh", "hpp", "hxx");

	private IFile file;

	/** Checks the translation unit; problems go through {@link #reportProblem(String, IASTNode, Object...)}. */
	public abstract void processAst(IASTTranslationUnit ast);

	/**
	 * Runs the checker on a C/C++ file of a C/C++ project.
	 *
	 * @return whether the resource was checked (it is a C/C++ file, and the checker runs on demand)
	 */
	public synchronized boolean processResource(IResource resource) throws CoreException {
		String extension = resource.getFileExtension();
		if (!(resource instanceof IFile) || resource.getLocation() == null || extension == null
				|| !SOURCE_EXTENSIONS.contains(extension) || !isRunningInMode(CheckerLaunchMode.RUN_ON_DEMAND)) {
			return false;
		}
		AbstractLanguage language = extension.equals("c") ? GCCLanguage.getDefault() : GPPLanguage.getDefault();
		String[] includes = { resource.getLocation().removeLastSegments(1).toOSString(),
				resource.getProject().getLocation().toOSString() };
		IASTTranslationUnit ast = language.getASTTranslationUnit(
				FileContent.createForExternalFileLocation(resource.getLocation().toOSString()),
				new ScannerInfo(Collections.<String, String>emptyMap(), includes),
				IncludeFileContentProvider.getSavedFilesProvider(), null, 0, new DefaultLogService());
		file = (IFile) resource;
		try {
			file.deleteMarkers(MARKER_TYPE, false, IResource.DEPTH_ZERO);
			processAst(ast);
		} finally {
			file = null;
		}
		return true;
	}

	/** Reports a problem at the node, in the file being checked. */
	public void reportProblem(String problemId, IASTNode node, Object... args) {
		IASTFileLocation location = node.getFileLocation();
		if (location == null) {
			reportProblem(problemId, file, 1, -1, -1, args);
		} else {
			reportProblem(problemId, file, location.getStartingLineNumber(), location.getNodeOffset(),
					location.getNodeOffset() + location.getNodeLength(), args);
		}
	}
}
