/*
 * Supplies library categories, lookup of one category by ID, all library descriptors, and the
 * library search paths.
 */
package com.alrarix.tools.ide.bbt.core.libraries;

import java.util.Collection;
import java.util.List;

public interface ILibraryDescriptorProvider {
    
    Collection<LibraryCategory> getLibraryCategories();
    
    LibraryCategory getLibraryCategory(String categoryID);
    
    Collection<LibraryDescriptor> getLibraries();

    List<String> getLibrarySearchPaths();

}
