package com.alrarix.tools.bbt.xml.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Container;

import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

import com.google.common.base.Predicate;
import com.google.common.base.Suppliers;

/**
 * How descriptor paths are resolved to locations, and which assets a renamed, moved or deleted
 * resource touches.
 */
class PathResolversTest {

	static Asset asset(AppDescriptor app, String source, String target) {
		Asset result = AppDescriptorFactory.eINSTANCE.createAsset();
		result.setSourcePath(source);
		result.setTargetPath(target);
		app.getAssets().add(result);
		return result;
	}

	/** The project-relative resolver of a project at /ws/demo, as the participants use it. */
	static IPathResolver projectRelative() {
		// Any call other than getLocation returns null, so the resolver under test may ask the
		// project for nothing but its location.
		IProject project = (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(), new Class<?>[] { IProject.class },
				(p, m, a) -> "getLocation".equals(m.getName()) ? new Path("/ws/demo") : null);
		return new ProjectRelativePathResolver(Suppliers.ofInstance(project));
	}

	@Test
	void aResourceTouchesTheAssetsBelowIt() {
		AppDescriptor app = AppDescriptorFactory.eINSTANCE.createAppDescriptor();
		Asset notes = asset(app, "data/notes.txt", null);
		// Starts with the characters "data" but not with the segment data; the prefix test must
		// compare whole segments to reject it.
		Asset other = asset(app, "database/x.txt", null);
		// An absolute source path is left as it is by the resolver and matches only itself.
		Asset outside = asset(app, "/opt/lib.so", null);
		// An asset without a source path matches no prefix.
		Asset none = asset(app, null, "x");
		IPathResolver resolver = projectRelative();

		Predicate<Asset> underData = AppDescriptorPredicates.hasSourcePathPrefixedBy(resolver, new Path("/ws/demo/data"));
		assertTrue(underData.apply(notes));
		assertFalse(underData.apply(other));
		assertFalse(underData.apply(outside));
		assertFalse(underData.apply(none));
		assertTrue(AppDescriptorPredicates.hasSourcePathPrefixedBy(resolver, new Path("/opt/lib.so")).apply(outside));
		assertTrue(AppDescriptorPredicates.hasSourcePath(resolver, new Path("/ws/demo/data/notes.txt")).apply(notes));
		// An empty path stays empty and does not become the project's location.
		assertEquals("", resolver.resolve(null, ""));
	}

	@Test
	void anImageNamesAnAssetTargetThatResolvesToItsSource() {
		AppDescriptor app = AppDescriptorFactory.eINSTANCE.createAppDescriptor();
		asset(app, "res/icon.png", "icon.png");
		IPathResolver assets = new AssetBasedPathResolver(Suppliers.ofInstance(app));
		// the composition of the refactoring: the asset's source first, then the project's location
		IPathResolver resolver = PathResolvers.compose(projectRelative(), assets);
		assertEquals("/ws/demo/res/icon.png", resolver.resolve((Container) null, "icon.png"));
		// No asset targets other.png, so only the project resolver applies.
		assertEquals("/ws/demo/other.png", resolver.resolve((Container) null, "other.png"));
		// Deresolving maps an asset's source back to its target.
		assertEquals("icon.png", assets.deresolve(null, "res/icon.png"));
		// the adapter handed to the model resolves the same way
		assertEquals("/ws/demo/res/icon.png", PathResolvers.adapt(resolver).resolvePath(null, "icon.png"));
	}
}
