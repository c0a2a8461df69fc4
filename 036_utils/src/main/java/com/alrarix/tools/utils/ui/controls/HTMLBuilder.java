package com.alrarix.tools.utils.ui.controls;

import java.net.URL;
import java.util.Collection;

import com.alrarix.tools.utils.collect.Block;

/**
 * Builds a small HTML document (or, without HTML, its plain-text rendering: paragraphs separated
 * by blank lines and list items as indented "- " lines) through chained calls.
 */
public class HTMLBuilder {

	private final StringBuilder out = new StringBuilder();
	private final boolean noHtml;
	/**
	 * Nesting depth of ulistStart() calls. Plain text indents each item by two spaces per level
	 * beyond the first.
	 */
	private int listDepth;

	/**
	 * @param stylesheet the style sheet that the document links to, or null
	 * @param noHtml whether to build plain text instead of HTML
	 */
	public HTMLBuilder(URL stylesheet, boolean noHtml) {
		this.noHtml = noHtml;
		if (!noHtml) {
			out.append("<html><head>"); //$NON-NLS-1$
			if (stylesheet != null) {
				out.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(escape(stylesheet.toExternalForm())) //$NON-NLS-1$
						.append("\"/>"); //$NON-NLS-1$
			}
			out.append("</head><body>"); //$NON-NLS-1$
		}
	}

	/**
	 * Markup is written only in HTML mode. In plain text, bold, italic, typewriter and colour
	 * calls add nothing.
	 */
	private HTMLBuilder tag(String html) {
		if (!noHtml) {
			out.append(html);
		}
		return this;
	}

	/**
	 * Ends the current line unless one was just ended or nothing is written yet, so plain text
	 * never begins with a blank line.
	 */
	private void newLine() {
		if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
			out.append('\n');
		}
	}

	/** Escaped text. */
	public HTMLBuilder text(String text) {
		// A null text is written as "null".
		out.append(noHtml ? String.valueOf(text) : escape(String.valueOf(text)));
		return this;
	}

	public HTMLBuilder heading(String text) {
		if (noHtml) {
			newLine();
			return text(text).text("\n"); //$NON-NLS-1$
		}
		return tag("<h3>").text(text).tag("</h3>"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A heading styled as a warning (class "warning"). */
	public HTMLBuilder warningHeading(String text) {
		if (noHtml) {
			newLine();
			return text("Warning: ").text(text).text("\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return tag("<h3 class=\"warning\">").text(text).tag("</h3>"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public HTMLBuilder paraStart() {
		if (noHtml) {
			newLine();
		}
		return tag("<p>"); //$NON-NLS-1$
	}

	public HTMLBuilder paraEnd() {
		if (noHtml) {
			newLine();
			// The extra newline leaves a blank line between plain-text paragraphs.
			out.append('\n');
		}
		return tag("</p>"); //$NON-NLS-1$
	}

	public HTMLBuilder boldOn() {
		return tag("<b>"); //$NON-NLS-1$
	}

	public HTMLBuilder boldOff() {
		return tag("</b>"); //$NON-NLS-1$
	}

	public HTMLBuilder italOn() {
		return tag("<i>"); //$NON-NLS-1$
	}

	public HTMLBuilder italOff() {
		return tag("</i>"); //$NON-NLS-1$
	}

	/** Typewriter (fixed-width) text. */
	public HTMLBuilder beginTT() {
		return tag("<tt>"); //$NON-NLS-1$
	}

	public HTMLBuilder endTT() {
		return tag("</tt>"); //$NON-NLS-1$
	}

	/** Text in a colour such as "#D13838". */
	public HTMLBuilder colorOn(String color) {
		return tag("<span style=\"color:" + escape(color) + "\">"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public HTMLBuilder colorOff() {
		return tag("</span>"); //$NON-NLS-1$
	}

	public HTMLBuilder ulistStart() {
		listDepth++;
		if (noHtml) {
			newLine();
		}
		return tag("<ul>"); //$NON-NLS-1$
	}

	public HTMLBuilder ulistEnd() {
		listDepth--;
		if (noHtml) {
			newLine();
		}
		return tag("</ul>"); //$NON-NLS-1$
	}

	public HTMLBuilder itemStart() {
		if (noHtml) {
			newLine();
			// Starts at 1, so top-level items are not indented. At depth 3 an item begins with "
			// - ".
			for (int i = 1; i < listDepth; i++) {
				out.append("  "); //$NON-NLS-1$
			}
			out.append("- "); //$NON-NLS-1$
		}
		return tag("<li>"); //$NON-NLS-1$
	}

	public HTMLBuilder itemEnd() {
		if (noHtml) {
			newLine();
		}
		return tag("</li>"); //$NON-NLS-1$
	}

	/** A list item holding text. */
	public HTMLBuilder item(String text) {
		return itemStart().text(text).itemEnd();
	}

	/** One list item for each block, which writes its content. */
	public HTMLBuilder items(Collection<? extends Block<? super HTMLBuilder>> blocks) {
		for (Block<? super HTMLBuilder> next : blocks) {
			itemStart();
			next.apply(this);
			itemEnd();
		}
		return this;
	}

	/** The finished document. */
	public String done() {
		tag("</body></html>"); //$NON-NLS-1$
		// Trimming drops the blank lines that paragraph and list ends leave at either end of the
		// plain text.
		return noHtml ? out.toString().trim() : out.toString();
	}

	/**
	 * The ampersand is replaced first so that the entities added afterwards are not escaped again.
	 * Attribute values here are always in double quotes, so single quotes stay as they are.
	 */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}
}
