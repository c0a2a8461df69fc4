package com.alrarix.tools.bbt.xml.core.validation;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.alrarix.tools.bbt.appdescriptor.util.LocationAdapter;
import com.alrarix.tools.bbt.appdescriptor.util.TextLocationResolver;
import com.alrarix.tools.bbt.xml.core.model.AppDescriptorFunctions;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * This class makes basic validation problems available to the resource of a
 * particular resource. This mechanism can be used when a single resource is
 * being validated as it marks the error in the resource through "Problem"
 * markers that can be displayed in the Eclipse Problems view.
 * 
 * @see ValidationProblemAdapter
 */
public class ValidationProblemMarker {

	/**
	 * The marker type for BBT XML validation problems.
	 */
	public static final String TYPE = "com.alrarix.tools.bbt.xml.core.bbtXMLProblem"; //$NON-NLS-1$

	/**
	 * The code of a problem.
	 */
	public static final String ATTR_CODE = "code"; //$NON-NLS-1$

	/**
	 * The URI-fragment of an {@link EObject problem element}.
	 * 
	 * @see ValidationProblemMarker#getProblemElement(IMarker, ResourceSet)
	 */
	public static final String ATTR_ELEMENT = "element"; //$NON-NLS-1$

	/**
	 * The <code>EStructuralFeature</code> of a problem within its
	 * {@link ValidationProblemMarker#ATTR_ELEMENT problem element}.
	 */
	public static final String ATTR_FEATURE = "feature"; //$NON-NLS-1$

	private static final int MAX_LINES_TO_HIGHLIGHT = 5;

	/**
	 * Created lazily on first use and cached; creation is unsynchronized.
	 */
	private static Function<Resource, IFile> resourceToIFile;

	private ValidationProblemMarker() {
	}

	public static List<IMarker> createMarkers(Diagnostic diagnostic, TextLocationResolver textLocator) throws CoreException {
		return createMarkers(diagnostic, getResourceToIFile(), textLocator);
	}

	public static List<IMarker> createMarkers(Diagnostic diagnostic,
			Map<? super Resource, ? extends IFile> resourceToFile, TextLocationResolver textLocator) throws CoreException {
		return createMarkers(diagnostic, Functions.forMap(resourceToFile), textLocator);
	}

	public static List<IMarker> createMarkers(Diagnostic diagnostic,
			Function<? super Resource, ? extends IFile> resourceToFile, TextLocationResolver textLocator) throws CoreException {
		List<IMarker> result;
		// An OK diagnostic yields an immutable empty list; otherwise the tree is walked
		// recursively.
		if (diagnostic.getSeverity() == Diagnostic.OK) {
			result = Collections.emptyList();
		} else {
			result = Lists.newArrayList();
			createMarkers(result, diagnostic, resourceToFile, textLocator);
		}

		return result;
	}

	public static Function<Resource, IFile> getResourceToIFile() {
		if (resourceToIFile == null) {
			resourceToIFile = new Function<Resource, IFile>() {

				@Override
				public IFile apply(Resource from) {
					return toIFile(from.getURI());
				}
			};
		}

		return resourceToIFile;
	}

	/**
	 * Translates a (possibly <em>file:</em>) URI into a corresponding IFile.
	 * 
	 * @param uri
	 *            a URI referencing a file
	 * @return the file in the workspace, or <code>null</code>
	 */
	public static IFile toIFile(URI uri) {
		IFile result = null;

		if (uri.isPlatformResource()) {
			// Platform URIs map straight to a workspace file, which may not exist yet.
			result = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(uri.toPlatformString(true)));
		} else {
			try {
				// Other URIs are looked up by file-system location; the first match wins and an
				// unparsable URI yields null.
				IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(new java.net.URI(uri.toString()));
				if ((files != null) && (files.length > 0)) {
					result = files[0];
				}
			} catch (URISyntaxException e) {
				// enough said
			}
		}

		return result;
	}

	private static void createMarkers(List<IMarker> markers, Diagnostic diagnostic,
			Function<? super Resource, ? extends IFile> resourceToFile, TextLocationResolver textLocator) throws CoreException {
		// This means the diagnostic has a problem to display
		//check whether the diagnostic is an EMF diagnostic
		if (diagnostic.getSource() != null && diagnostic.getCode() != 0) {
			List<Object> targets = Lists.newArrayListWithCapacity(2);
			Resource res = null;

			// Only settings and model objects are kept as targets; the resource of the first one
			// decides the marked file.
			for (Object next : diagnostic.getData()) {
				Object object = null;
				if (next instanceof EStructuralFeature.Setting) {
					object = next;
					if (res == null) {
						res = ((EStructuralFeature.Setting) next).getEObject().eResource();
					}
				} else if (next instanceof EObject) {
					object = next;
					if (res == null) {
						res = ((EObject) next).eResource();
					}
				}
				if (object != null) {
					targets.add(object);
				}
			}

			Map<String, Object> attributes = Maps.newHashMap();

			if (res != null) {
				IFile file = resourceToFile.apply(res);
				// If the resource has no workspace file, no marker is made for this diagnostic.
				if (file != null) {
					attributes.clear();
					IMarker marker = file.createMarker(TYPE);
					markers.add(marker);

					attributes.put(IMarker.SOURCE_ID, diagnostic.getSource());
					attributes.put(IMarker.SEVERITY, toMarkerSeverity(diagnostic.getSeverity()));
					attributes.put(ATTR_CODE, diagnostic.getCode());
					attributes.put(IMarker.MESSAGE, diagnostic.getMessage());

					// Targets is non-empty here, since res was set only when a target was added.
					getProblemLocationInfo(attributes, targets, textLocator);

					marker.setAttributes(attributes);
				}
			}
		}

		if (!diagnostic.getChildren().isEmpty()) {
			for (Diagnostic child : diagnostic.getChildren()) {
				createMarkers(markers, child, resourceToFile, textLocator);
			}
		}
	}

	/**
	 * Sets the {@link #ATTR_ELEMENT problem element} of a validation
	 * <code>marker</code>.
	 * 
	 * @param marker
	 *            a marker describing a validation problem
	 * @param element
	 *            the element having the problem
	 * @throws CoreException
	 */
	public static void setProblemElement(IMarker marker, EObject element) throws CoreException {
		if (element == null) {
			marker.setAttribute(ATTR_ELEMENT, null);
		} else {
			marker.setAttribute(ATTR_ELEMENT, EcoreUtil.getURI(element).fragment());
		}
	}

	private static void getProblemLocationInfo(Map<String, Object> attributes, List<?> targets, TextLocationResolver textLocator) {
		EObject owner;
		EStructuralFeature feature;

		Object firstTarget = targets.get(0);
		if (firstTarget instanceof EStructuralFeature.Setting) {
			EStructuralFeature.Setting setting = (EStructuralFeature.Setting) firstTarget;
			owner = setting.getEObject();
			feature = setting.getEStructuralFeature();
		} else {
			owner = (EObject) firstTarget;
			feature = null;
		}

		// A second target, when present, supplies the text range, with the first target's owner as
		// fallback.
		Object secondTarget = targets.size() > 1 ? targets.get(1) : owner;
		EObject rangeOwner = secondTarget instanceof EStructuralFeature.Setting
				? ((EStructuralFeature.Setting) secondTarget).getEObject()
				: (EObject) secondTarget;

		LocationAdapter.Range range = getRange(rangeOwner, feature);
		if ((range == null) && (rangeOwner != owner)) {
			range = getRange(owner, feature);
		}

		if (range != null) {
			// Marker lines are 1-based, ranges 0-based: start line 4 becomes line 5.
			attributes.put(IMarker.LINE_NUMBER, range.getStartLine() + 1);
			int startLine = range.getStartLine();
			int endLine = range.getEndLine();
			int endColumn = range.getEndColumn();

			// A range spanning, say, lines 10 to 20 (more than 5) is cut to line 10 only, ending
			// at that line's end.
			if ((endLine - startLine) > MAX_LINES_TO_HIGHLIGHT) {
				// too many lines to highlight. Just highlight the first one
				endLine = startLine;
				endColumn = textLocator.getLengthOfLine(endLine);
			}

			attributes.put(IMarker.CHAR_START, textLocator.getOffsetOf(startLine, range.getStartColumn()));
			attributes.put(IMarker.CHAR_END, textLocator.getOffsetOf(endLine, endColumn));
		}

		// the marker for the element itself is absolute (to the root in which it occurs)
		attributes.put(ATTR_ELEMENT, EcoreUtil.getURI(owner).fragment());

		if (feature != null) {
			attributes.put(ATTR_FEATURE, feature.getName());
		}
	}

	private static LocationAdapter.Range getRange(EObject element, EStructuralFeature feature) {
		LocationAdapter.Range result = null;
		// With a feature, its own range is used, or the whole element's range if the feature has
		// none.
		if (feature != null) {
			LocationAdapter adapter = AppDescriptorFunctions.GET.apply(element);
			if (adapter != null) {
				result = adapter.getRange(feature);
				if (result == null) {
					result = adapter.getRange();
				}
			}
		} else {
			result = AppDescriptorFunctions.GET_RANGE.apply(element);
		}

		return result;
	}

	/**
	 * Looks up the EMF model element in context of which a <code>marker</code>
	 * represents a validation problem in an EMF model. There is no guarantee
	 * that the marker and the referenced object are still contemporaneous in
	 * the resource.
	 * 
	 * @param marker
	 *            a marker describing a validation problem
	 * @param context
	 *            the resource set in which to find the problem
	 * @return the problem element, or <code>null</code>
	 */
	public static EObject getProblemElement(IMarker marker, ResourceSet context) {
		EObject result = null;

		IResource res = marker.getResource();
		// Only file markers can name an element; other resource types return null.
		switch (res.getType()) {
			case IResource.FILE:
				String fragment = (String) marker.getAttribute(ATTR_ELEMENT, null);
				if (fragment != null) {
					URI uri = URI.createPlatformResourceURI(res.getFullPath().toString(), true);
					// Loads the resource on demand; the fragment may no longer match current
					// content.
					Resource resource = context.getResource(uri, true);
					if ((resource != null) && resource.isLoaded()) {
						result = resource.getEObject(fragment);
					}
				}
				break;
		}

		return result;
	}

	/**
	 * Converts a <code>diagnosticSeverity</code> level to the corresponding
	 * {@link IMarker} attribute value.
	 * 
	 * @param diagnosticSeverity
	 *            an EMF Diagnostic severity level
	 * 
	 * @return the corresponding marker severity that can be written to a marker
	 * 
	 * @see IMarker#SEVERITY
	 */
	public static int toMarkerSeverity(int diagnosticSeverity) {
		int result;

		switch (diagnosticSeverity) {
			case Diagnostic.OK:
			case Diagnostic.INFO:
				result = IMarker.SEVERITY_INFO;
				break;
			case Diagnostic.WARNING:
				result = IMarker.SEVERITY_WARNING;
				break;
			case Diagnostic.ERROR:
			// CANCEL and any unknown severity are shown as errors.
			case Diagnostic.CANCEL:
			default:
				result = IMarker.SEVERITY_ERROR;
				break;
		}

		return result;
	}
}
