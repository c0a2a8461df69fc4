package com.brarovia.tad.tools.qml.sim;

/**
 * Available themes and their numeric identifiers.
 */
public enum Theme {
	BRIGHT(1),
	DARK(2);
	
	private int theme;
	/**
	 * The numeric value is what getTheme hands out; the enum order alone carries no meaning.
	 */
	Theme(int theme) {
		this.theme = theme;
	}
	
	public int getTheme() {
		return this.theme;
	}	
}
