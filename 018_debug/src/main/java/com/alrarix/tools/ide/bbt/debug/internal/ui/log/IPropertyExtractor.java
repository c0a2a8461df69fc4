/*
 * Maps an item to one property value of the given type.
 */
package com.alrarix.tools.ide.bbt.debug.internal.ui.log;

public interface IPropertyExtractor<ItemType, PropertyType>
{
	PropertyType extract(ItemType sourceItem);
}
