/*
 * A static selector for one visual-style theme, whose value has the form "VisualStyle.<theme>".
 */
package com.brarovia.tad.tools.qml.core.uia;

public class VisualStyleSelector extends AbstractSelector {

	private static final String VISUAL_STYLE = "VisualStyle."; 
	private final String theme;
	
	protected VisualStyleSelector(String theme) {
		super(Kind.STATIC);
		this.theme = theme;
	}

	@Override
	public boolean isApplicable(String string) {
		// With theme "dark", "VisualStyle.Dark" matches because the theme is compared ignoring
		// case, "VisualStyle.dark.x" fails because it splits into three parts, and
		// "visualstyle.dark" fails because the prefix check is case-sensitive.
		if(string != null && string.startsWith(VISUAL_STYLE)) {
			String[] split = string.split("\\.");
			if(split.length != 2 || !theme.equalsIgnoreCase(split[1])) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public String getValue() {
		return VISUAL_STYLE + theme;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		VisualStyleSelector that = (VisualStyleSelector) o;

		// Equality and hashCode compare the theme case-sensitively, unlike isApplicable.
		if (theme != null ? !theme.equals(that.theme) : that.theme != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return theme != null ? theme.hashCode() : 0;
	}
}
