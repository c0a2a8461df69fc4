/*
 * Guava predicates for filtering assets and map entries. The path predicates first resolve each
 * asset's source path through the given IPathResolver against the asset's container and then
 * compare it. An asset with no source path never matches.
 */
package com.alrarix.tools.bbt.xml.core.model;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.alrarix.tools.bbt.appdescriptor.Asset;

import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class AppDescriptorPredicates {

	private AppDescriptorPredicates() {
	}

	public static Predicate<Asset> isEntryPoint() {
		return new Predicate<Asset>() {

			@Override
			public boolean apply(Asset input) {
				return input.isEntry();
			}
		};
	}

	public static Predicate<Asset> hasSourcePath(final IPathResolver pathResolver, final IPath path) {
		return new Predicate<Asset>() {

			@Override
			public boolean apply(Asset input) {
				// The null check comes first so the resolver is never asked to resolve a missing
				// source path.
				return input.getSourcePath() != null && new Path(pathResolver.resolve(
						input.getContainer(), input.getSourcePath()))
						.equals(path);
			}
		};
	}

	public static Predicate<Asset> hasSourcePathPrefixedBy(final IPathResolver pathResolver, final IPath pathPrefix) {
		return new Predicate<Asset>() {

			@Override
			public boolean apply(Asset input) {
				boolean result = input.getSourcePath() != null;
				if (result) {
					final IPath sourcePath = new Path(pathResolver.resolve(
							input.getContainer(), input.getSourcePath()));
					// The comparison is by whole segments: the prefix /a/b matches /a/b and /a/b/c
					// but not /a/bc.
					result = pathPrefix.isPrefixOf(sourcePath);
				}
				return result;
			}
		};
	}

	public static <K> Predicate<Map.Entry<K, ?>> hasKey(final K key) {
		return new Predicate<Map.Entry<K, ?>>() {

			@Override
			public boolean apply(Map.Entry<K, ?> input) {
				// Objects.equal accepts null on either side, so hasKey(null) matches entries whose
				// key is null.
				return Objects.equal(input.getKey(), key);
			}
		};
	}

}
