/*
 * Groups library descriptors under an ID, a display name and an editable description, holding them
 * in a name-sorted set and handing out immutable snapshots. Instances come from the nested
 * Builder, which ignores blank inputs, or from newUncategorizedInstance, whose reserved ID
 * isUncategorized recognises. The static predicates let callers filter category collections by
 * that reserved ID or by whether a category holds any libraries.
 */
package com.alrarix.tools.ide.bbt.core.libraries;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.alrarix.tools.ide.bbt.internal.core.BBTCorePlugin;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.collect.Predicates2;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class LibraryCategory {

    /**
     * Reserved ID marking the catch-all category; a builder given this same ID also yields a
     * category reported as uncategorized.
     */
    private static final String UNCATEGORIZED_LIBRARIES_ID = "---";
    
    /**
     * Orders by name alone, so the TreeSet treats two descriptors with the same name as one, and a
     * null name throws.
     */
    private static final Comparator<LibraryDescriptor> LIBRARY_COMPARATOR = new Comparator<LibraryDescriptor>() {
        @Override
        public int compare(LibraryDescriptor first, LibraryDescriptor second) {
            return first.getName().compareTo(second.getName());
        }
    };
    
    private final String id;
    private final String name;
    private String description;
    private Collection<LibraryDescriptor> libraries;
    
    protected LibraryCategory(String id, String name, String description) {
        this.libraries = new TreeSet<LibraryDescriptor>(LIBRARY_COMPARATOR);
        this.id = id;
        this.name = name;
        this.description = description;
    }
    
    public String getID() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    /**
     * Package-private, so only code in this package fills categories; a descriptor whose name
     * matches one already held is not added.
     */
    void addLibrary(LibraryDescriptor library) {
    	libraries.add(library);
    }
    
    public Collection<LibraryDescriptor> getLibraries() {
        // Returns a sorted immutable copy, so callers cannot change the set and later additions do
        // not show up in it.
        return ImmutableList.copyOf(libraries);
    }
    
    public boolean isUncategorized() {
        return UNCATEGORIZED_LIBRARIES_ID.equals(id);
    }
    
    @Override
    public String toString() {
        return String.format("Category(%s: %s)", id, name);
    }
    
    public static LibraryCategory newUncategorizedInstance() {
        return new LibraryCategory(UNCATEGORIZED_LIBRARIES_ID, "Uncategorized", "Other uncategorized libraries.");
    }
    
    public static Predicate<LibraryCategory> uncategorizedPredicate() {
        return Predicates2.forMethod(LibraryCategory.class, "isUncategorized", null, LibraryCategory.class,
                Predicates2.VARIABLE);
    }
    
    public static Predicate<LibraryCategory> emptyPredicate() {
        // Each test copies the category's libraries through getLibraries just to check whether the
        // copy is empty.
        return new Predicate<LibraryCategory>() {
            @Override
            public boolean apply(LibraryCategory input) {
                return input.getLibraries().isEmpty();
            }};
    }
    
    public static Predicate<LibraryCategory> hasLibrariesPredicate() {
        return Predicates.not(emptyPredicate());
    }

    public static Builder builder() {
        return new Builder();
    }
    
    public static class Builder {
        private String id;
        private String name;
        /**
         * This default is kept when addDescription is never called or is called only with blank
         * text.
         */
        private String description = "(no description)";
        
        protected Builder() { }
        
        /**
         * Blank values are ignored rather than clearing the field, so addID("x") followed by
         * addID(" ") keeps x.
         */
        public Builder addID(String id) {  
            if (!StringUtil.isBlank(id)) {
                this.id = id;
            }
            return this;
        }
        
        public Builder addName(String name) { 
            if (!StringUtil.isBlank(name)) {
                this.name = name;
            }
            return this;
        }
        
        public Builder addDescription(String description) {
            if (!StringUtil.isBlank(description)) {
                this.description = description;
            }
            return this;
        }

        /**
         * Checks the name before the ID and reports only the first problem found, so a builder
         * given neither returns the name error.
         */
        public IStatus validate() {
            IStatus result = Status.OK_STATUS;
            if (StringUtil.isBlank(name)) {
                result = BBTCorePlugin.status(IStatus.ERROR, "Category name is required in library category.", null);
            } else if (StringUtil.isBlank(id)) {
                result = BBTCorePlugin.status(IStatus.ERROR,
                        NLS.bind("Category ID is required for category \"{0}\".", name), null);
            } 
            return result;
        }
        
        /**
         * Does not validate: with no ID or name set, the category gets null for them, so call
         * validate first.
         */
        public LibraryCategory build() {
            return new LibraryCategory(id, name, description);
        }
    }
}
