package com.alrarix.tools.ide.bbt.internal.core.mbs;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.alrarix.tools.utils.IEnumerator;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;

/**
 * Tells managed-build configurations apart from makefile ones, by display name, key and predicates
 * over configurations and projects.
 */
public enum BuildStyle implements IEnumerator<BuildStyle> {
	MANAGED("Managed Build"), MAKEFILE("Makefile Build");

	private final String displayName;

	private BuildStyle(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String displayName() {
		return displayName;
	}

	@Override
	public String key() {
		// Keys are the lower-cased constant names, "managed" and "makefile".
		return name().toLowerCase();
	}

	public boolean isManaged() {
		return this == MANAGED;
	}

	public boolean matches(IConfiguration config) {
		// Depends only on the managed-build flag, so every configuration matches exactly one of
		// the two constants. MAKEFILE matches any configuration with that flag off.
		return config.isManagedBuildOn() == isManaged();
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
		// False when the project has no active configuration, because of the notNull check.
		return Predicates.compose(Predicates.and(Predicates.notNull(), matches()), MBSUtil.ACTIVE_CONFIGURATION);
	}

	public static BuildStyle forKey(String key) {
		return IEnumerator.Util.valueForKey(BuildStyle.class, key);
	}

	@Override
	public boolean isNull() {
		return false;
	}

	@Override
	public BuildStyle[] otherValues() {
		return Util.otherValues(this);
	}
}
