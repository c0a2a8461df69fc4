/*
 * Names build variants and tests configurations against them by their debug, profile and coverage
 * flags. NULL, marked as the null value with an empty key, stands for no variant. The matches
 * predicates work like those of ArtifactType and BuildStyle.
 */
package com.alrarix.tools.ide.bbt.internal.core.mbs;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.alrarix.tools.utils.IEnumerator;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;

@SuppressWarnings("restriction")
public enum BuildVariant implements IEnumerator<BuildVariant> {
	/**
	 * Keys are single letters except for NULL, whose key is empty.
	 */
	@NullValue
	NULL("", "<None>"), DEBUG("g", "Debug"), RELEASE("r", "Release"), PROFILE("p", "Profile"), COVERAGE("c", "Coverage");

	private final String displayName;
	private final String key;

	private BuildVariant(String key, String displayName) {
		this.key = key;
		this.displayName = displayName;
	}

	@Override
	public String displayName() {
		return displayName;
	}

	@Override
	public String key() {
		return key;
	}

	public boolean isRelease() {
		return this == RELEASE;
	}

	public boolean isDebug() {
		return this == DEBUG;
	}

	public boolean isProfile() {
		return this == PROFILE;
	}

	public boolean isCoverage() {
		return this == COVERAGE;
	}

	/**
	 * Only DEBUG and RELEASE count as usable with makefile builds.
	 */
	public boolean isMakefileCompatible() {
		return this == DEBUG || this == RELEASE;
	}

	public boolean matches(IConfiguration config) {
		// All three flags must agree. A configuration with none of them set matches both RELEASE
		// and NULL, since both answer false to all three. A configuration that is both debug and
		// profile matches no constant.
		return MBSUtil.isDebug(config) == isDebug() && MBSUtil.isProfile(config) == isProfile() && MBSUtil.isCoverage(config) == isCoverage();
	}

	private final Predicate<IConfiguration> matches = new Predicate<IConfiguration>() {
		@Override
		public boolean apply(IConfiguration input) {
			return matches(input);
		}
	};

	public Predicate<IConfiguration> matches() {
		return matches;
	}

	public Predicate<IProject> matchesProject() {
		// Yields false when the project has no active configuration.
		return Predicates.compose(Predicates.and(Predicates.notNull(), matches()), MBSUtil.ACTIVE_CONFIGURATION);
	}

	public static BuildVariant forKey(String key) {
		return IEnumerator.Util.valueForKey(BuildVariant.class, key);
	}

	@Override
	public boolean isNull() {
		// Only NULL reports itself as null.
		return this == NULL;
	}

	@Override
	public BuildVariant[] otherValues() {
		return Util.otherValues(this);
	}
}
