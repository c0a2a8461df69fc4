/*
 * Finds the QNX install whose version matches a requested version. Installs are checked in the
 * order the QNX configuration lists them, and the first match is returned.
 */
package com.alrarix.tools.ide.bbt.internal.core;

import com.alrarix.tools.ide.core.IInstallDataLocator;
import com.alrarix.tools.ide.core.QNXIdePlugin;
import com.alrarix.tools.ide.core.QnxConfig;
import com.alrarix.tools.utils.ExtendedVersion;
import com.alrarix.tools.utils.VersionDelta;

import java.text.MessageFormat;
import java.util.List;

public class BBTInstallDataLocator implements IInstallDataLocator {
	public QnxConfig.InstallData locateInstallData(ExtendedVersion version) {
		List<QnxConfig.InstallData> installs
			= QNXIdePlugin.getQnxConfig().getInstalls();

		for (QnxConfig.InstallData install : installs) {
			// An install whose version string cannot be parsed is logged as an error and skipped,
			// not treated as a failure of the whole lookup.
			ExtendedVersion installVersion = ExtendedVersion.parseString(install.getVersion());

			if (installVersion == null) {
				BBTCorePlugin.error(MessageFormat.format(
						"Unable to parse version from install data {0}",
						install.getName()),
						null);
				continue;
			}

			// Compares four version segments plus the qualifier, and the delta reports which of
			// them match.
			final VersionDelta delta
				= installVersion.compareTo(
					version,
					ExtendedVersion.getFullSegment(4));

			// Accepts an exact four-segment match, or a match on the first three segments when the
			// qualifier delta is exactly -2.
			if (delta.doAllSegmentsMatch() || (
					delta.doSegmentsMatch(ExtendedVersion.getFullSegment(3))
					&& delta.getQualifierDelta() == -2)) {
				return install;
			}
		}

		// Null means that no listed install matched the requested version.
		return null;
	}
}
