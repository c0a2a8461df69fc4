package com.brarovia.tad.tools.qml.core.uia;

import org.eclipse.core.resources.IResource;

/**
 * Thrown if an UIA URI cannot resolve a selectable file, or an assets folder
 * does not exist nested under the project root
 *
 */
public final class MissingResourceException extends Exception {

	private static final long serialVersionUID = 7683310658486023198L;
private final IResource resource;

   /**
    * The constructor is package-private, so only classes in this package can throw this exception.
    */
   MissingResourceException(final IResource resource) {
      super("Missing resource: " + resource);
      this.resource = resource;
   }

   /**
    * The resource that could not be found, as passed by the thrower.
    */
   public IResource getResource() {
      return this.resource;
   }
}
