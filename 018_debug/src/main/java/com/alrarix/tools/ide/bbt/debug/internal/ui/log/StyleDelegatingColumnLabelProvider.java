/*
 * Column label provider whose subclasses supply the text, while foreground and background colors
 * come from one delegate IColorProvider. StreamPanel passes its HighlightManager, so every column
 * shares the same coloring.
 */
package com.alrarix.tools.ide.bbt.debug.internal.ui.log;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.swt.graphics.Color;

public class StyleDelegatingColumnLabelProvider extends ColumnLabelProvider {

	private IColorProvider delegateColorProvider;

	public StyleDelegatingColumnLabelProvider(IColorProvider delegateColorProvider) {
		this.delegateColorProvider = delegateColorProvider;
	}

	@Override
	public Color getForeground(Object element) {
		return delegateColorProvider.getForeground(element);
	}

	@Override
	public Color getBackground(Object element) {
		return delegateColorProvider.getBackground(element);
	}
}
