package com.alrarix.tools.ide.qde.core.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.cdt.core.IBinaryParser;
import org.eclipse.cdt.core.IBinaryParser.IBinaryExecutable;
import org.eclipse.cdt.core.IBinaryParser.IBinaryShared;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QDEElfParserTest {

	@TempDir
	File dir;

	/**
	 * Writes the source to the temporary directory and builds it with gcc there. The test fails
	 * unless gcc exits with 0. Extra options go after the output name.
	 */
	private Path compile(String name, String source, String... options) throws Exception {
		File c = new File(dir, name + ".c");
		Files.writeString(c.toPath(), source);
		String[] command = new String[options.length + 4];
		command[0] = "gcc";
		command[1] = c.getName();
		command[2] = "-o";
		command[3] = name;
		System.arraycopy(options, 0, command, 4, options.length);
		// The working directory is the temporary directory, so the bare file names and "-L."
		// resolve inside it.
		assertEquals(0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
		return new Path(new File(dir, name).getPath());
	}

	private static boolean isBinary(IBinaryParser parser, Path path) throws Exception {
		byte[] hint = new byte[parser.getHintBufferSize()];
		try (InputStream input = new FileInputStream(path.toFile())) {
			// A file shorter than the hint buffer leaves the rest of the buffer zero.
			input.read(hint);
		}
		return parser.isBinary(hint, path);
	}

	@Test
	void readsTheNameOfASharedLibraryAndTheLibrariesAnExecutableNeeds() throws Exception {
		// The soname differs from the file name, so the assertions can tell the recorded soname
		// apart from the file's own name.
		Path library = compile("libtiny.so", "int tiny(void) { return 1; }\n", "-shared", "-fPIC",
				"-Wl,-soname,libtiny.so.1");
		// With -no-pie gcc emits an executable rather than a position-independent one, so the
		// parser sees an executable.
		Path program = compile("main", "int tiny(void);\nint main(void) { return tiny(); }\n", "-no-pie", "-L.",
				"-ltiny");
		IBinaryParser parser = new QDEElfParser();

		assertTrue(isBinary(parser, library));
		IBinaryShared shared = (IBinaryShared) parser.getBinary(library);
		assertEquals("libtiny.so.1", shared.getSoName());
		assertTrue(shared.isLittleEndian());

		IBinaryExecutable executable = (IBinaryExecutable) parser.getBinary(program);
		assertTrue(executable.getCPU().length() > 0);
		assertTrue(Arrays.asList(executable.getNeededSharedLibs()).contains("libtiny.so.1"));
	}

	@Test
	void aTextFileIsNoBinary() throws Exception {
		Path text = new Path(Files.writeString(new File(dir, "notes.txt").toPath(), "not an ELF file\n").toString());
		assertFalse(isBinary(new QDEElfParser(), text));
	}
}
