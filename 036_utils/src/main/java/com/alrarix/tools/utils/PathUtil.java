package com.alrarix.tools.utils;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Path helpers that understand <code>${workspace_loc:/project/path}</code> expressions.
 */
public final class PathUtil {

	private static final String WORKSPACE_LOC = "${workspace_loc:"; //$NON-NLS-1$

	private PathUtil() {
	}

	/**
	 * Appends a relative path with a single separator. When the base is one variable expression
	 * such as <code>${workspace_loc:/p}</code>, the segments go inside it, giving
	 * <code>${workspace_loc:/p/rel}</code>.
	 */
	public static String append(String base, String relative) {
		// A blank base yields the relative path alone, with null turned into "".
		if (StringUtil.isBlank(base)) {
			return StringUtil.safeBlank(relative);
		}
		if (StringUtil.isBlank(relative)) {
			return base;
		}
		// Backslashes become slashes and leading slashes go, so exactly one separator joins the
		// two.
		String rel = relative.replace('\\', '/');
		while (rel.startsWith("/")) { //$NON-NLS-1$
			rel = rel.substring(1);
		}
		// Counts as a variable only when its single '}' is the last character. "${a}/b" and
		// "${a}${b}" are joined as plain strings.
		boolean variable = base.startsWith("${") && base.endsWith("}") && base.indexOf('}') == base.length() - 1; //$NON-NLS-1$ //$NON-NLS-2$
		// The closing brace is removed here and restored after the join.
		String head = variable ? base.substring(0, base.length() - 1) : base;
		// No separator after '/', '\' or ':'. append("${workspace_loc:/p}", "\\src/a") gives
		// "${workspace_loc:/p/src/a}".
		String sep = head.endsWith("/") || head.endsWith("\\") || head.endsWith(":") ? "" : "/"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		return head + sep + rel + (variable ? "}" : ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static IPath append(IPath base, IPath relative) {
		return new Path(append(base.toString(), relative.toString()));
	}

	/** The last segment of a path string, or the empty string for a blank one. */
	public static String lastSegment(String path) {
		String p = StringUtil.safeBlank(path).replace('\\', '/');
		// Trailing separators are dropped, so "a/b/" gives "b".
		while (p.endsWith("/")) { //$NON-NLS-1$
			p = p.substring(0, p.length() - 1);
		}
		return p.substring(p.lastIndexOf('/') + 1);
	}

	public static String lastSegment(IPath path) {
		String result = path.lastSegment();
		// IPath.lastSegment is null for a path without segments.
		return result == null ? "" : result; //$NON-NLS-1$
	}

	public static boolean isWorkspaceLoc(String path) {
		// Only the prefix and the closing brace are checked, not the contents.
		return path != null && path.startsWith(WORKSPACE_LOC) && path.endsWith("}"); //$NON-NLS-1$
	}

	public static boolean isWorkspaceLoc(IPath path) {
		return path != null && isWorkspaceLoc(path.toString());
	}

	/** Wraps a workspace path into a <code>${workspace_loc:...}</code> expression. */
	public static String workspaceLoc(String workspacePath) {
		return WORKSPACE_LOC + workspacePath + "}"; //$NON-NLS-1$
	}

	public static IPath workspaceLoc(IPath workspacePath) {
		return new Path(workspaceLoc(workspacePath.toString()));
	}

	/** The workspace path inside a <code>${workspace_loc:...}</code> expression; other paths are returned as is. */
	public static String workspaceRelativePath(String path) {
		// Strips the prefix and the final brace: "${workspace_loc:/p/f}" gives "/p/f".
		return isWorkspaceLoc(path) ? path.substring(WORKSPACE_LOC.length(), path.length() - 1) : path;
	}

	public static IPath workspaceRelativePath(IPath path) {
		return isWorkspaceLoc(path) ? new Path(workspaceRelativePath(path.toString())) : path;
	}
}
