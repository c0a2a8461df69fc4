/*
 * Lists the kinds of build artefact a CDT managed-build configuration can produce, and tests
 * configurations and projects against them. Each constant holds a short key that is expanded to a
 * full CDT artefact-type id. Predicates built from matches() can be combined with those of
 * BuildStyle and BuildVariant.
 */
package com.alrarix.tools.ide.bbt.internal.core.mbs;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.alrarix.tools.utils.IEnumerator;

import org.eclipse.cdt.managedbuilder.buildproperties.IBuildPropertyValue;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;

@SuppressWarnings("restriction")
public enum ArtifactType implements IEnumerator<ArtifactType> {
	EXECUTABLE("exe", "Executable Program"),
	SHLIB("sharedLib", "Shared Library"),
	ARCHIVE("staticLib", "Static Library");

	private final String displayName;
	private final String key;

	private ArtifactType(String key, String displayName) {
		this.key = key;
		this.displayName = displayName;
	}

	@Override
	public String displayName() {
		return displayName;
	}

	/**
	 * Produces the full id compared in matches(), e.g. SHLIB gives
	 * "org.eclipse.cdt.build.core.buildArtefactType.sharedLib".
	 */
	public String key() {
		return "org.eclipse.cdt.build.core.buildArtefactType." + key;
	}

	public boolean matches(IConfiguration config) {
		IBuildPropertyValue type = config.getBuildArtefactType();
		// A configuration without an artefact type matches no constant.
		if (type != null && key().equals(type.getId())) {
			return true;
		}

		return false;
	}

	/**
	 * One predicate per constant, created once and returned by every matches() call.
	 */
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
		// Applies the predicate to the project's active configuration; a null configuration fails
		// the notNull check and yields false.
		return Predicates.compose(Predicates.and(Predicates.notNull(), matches()), MBSUtil.ACTIVE_CONFIGURATION);
	}

	public boolean isExecutable() {
		return this == EXECUTABLE;
	}

	public boolean isLibrary() {
		return this == SHLIB || this == ARCHIVE;
	}

	public static ArtifactType forKey(String key) {
		return IEnumerator.Util.valueForKey(ArtifactType.class, key);
	}

	@Override
	public boolean isNull() {
		return false;
	}

	@Override
	public ArtifactType[] otherValues() {
		return Util.otherValues(this);
	}
}
