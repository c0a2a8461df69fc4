package com.alrarix.tools.bbt.appdescriptor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.AssetFilter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssetInclusionFileFilterTest {

	@TempDir
	Path dir;

	@BeforeEach
	void files() throws IOException {
		// The editor backup and .git files should fall to the default excludes; old.bak should
		// not.
		for (String next : Arrays.asList("icon.png", "qml/main.qml", "qml/parts/row.qml", "qml/main.qml~", "qml/old.bak", ".git/config", "doc/readme.txt")) {
			Files.createDirectories(dir.resolve(next).getParent());
			Files.write(dir.resolve(next), new byte[0]);
		}
	}

	@Test
	void expandsTheFolderOfTheLoadedDescriptor() throws Exception {
		Asset folder = Descriptors.load(dir.resolve("project"), Descriptors.DEMO).getAppDescriptor().getAssets().get(1);
		// notes.txt matches neither pattern and so must not appear.
		Files.write(dir.resolve("project/assets/qml/notes.txt"), new byte[0]);
		assertEquals(Arrays.asList(dir.resolve("project/assets/icon.png").toString(), dir.resolve("project/assets/qml/main.qml").toString()),
				expand(folder, dir.resolve("project/assets")));
	}

	@Test
	void appliesIncludesExcludesAndDefaultExcludes() {
		Asset asset = AppDescriptorFactory.eINSTANCE.createAsset();
		// by default only the version control and editor files are left out
		assertEquals(Arrays.asList("doc/readme.txt", "icon.png", "qml/main.qml", "qml/old.bak", "qml/parts/row.qml"), expand(asset));

		// an exclusion alone keeps everything else
		asset.getExcludes().add(pattern(AppDescriptorFactory.eINSTANCE.createExcludePattern(), "**/*.bak"));
		assertEquals(Arrays.asList("doc/readme.txt", "icon.png", "qml/main.qml", "qml/parts/row.qml"), expand(asset));

		// with inclusions a file must match one of them and no exclusion; '*' stays in one folder
		asset.getIncludes().add(pattern(AppDescriptorFactory.eINSTANCE.createIncludePattern(), "qml/**"));
		asset.getIncludes().add(pattern(AppDescriptorFactory.eINSTANCE.createIncludePattern(), "*.png"));
		// The trailing slash excludes the folder and everything below it.
		asset.getExcludes().add(pattern(AppDescriptorFactory.eINSTANCE.createExcludePattern(), "qml/parts/"));
		assertEquals(Arrays.asList("icon.png", "qml/main.qml"), expand(asset));

		// without default excludes and filters every file is taken
		asset.getFilters().clear();
		asset.setDefaultExcludes(false);
		assertEquals(7, expand(asset).size());
	}

	private List<String> expand(Asset asset) {
		// The folder prefix is cut and separators are turned to '/' so the expected lists hold on
		// every platform.
		return expand(asset, dir).stream().map(s -> s.substring(dir.toString().length() + 1).replace(File.separatorChar, '/')).toList();
	}

	private static List<String> expand(Asset asset, Path folder) {
		// A TreeSet sorts and merges the results, so the order of get() does not matter.
		TreeSet<String> result = new TreeSet<String>();
		for (File next : new AssetInclusionFileFilter(asset, folder.toFile()).get()) {
			result.add(next.getPath());
		}
		return List.copyOf(result);
	}

	private static <T extends AssetFilter> T pattern(T filter, String name) {
		filter.setName(name);
		return filter;
	}
}
