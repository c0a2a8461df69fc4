package com.alrarix.tools.ide.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MakeStringTokenizerTest {

	private static List<String> words(String s) {
		List<String> result = new ArrayList<>();
		MakeStringTokenizer.on(s).makefileDefaults().forEachRemaining(result::add);
		return result;
	}

	@Test
	void splitsAsMakeAndTheShellRead() {
		// Quotes are removed and escaped quotes kept. Blanks inside $(...), ${...} or quotes stay,
		// a backslash before other characters stays, and '' gives an empty word.
		assertEquals(Arrays.asList("-O2", "-fstack-protector-all", "-DNAME=a b", "-DQ=\"x\"",
				"$(call f, $(X) y)", "${A B}/lib", "a b", "C:\\path", "", "-g"),
				words("  -O2 '-fstack-protector-all'\t\"-DNAME=a b\" -DQ=\\\"x\\\" $(call f, $(X) y) ${A B}/lib a\\ b C:\\path '' -g "));
		// Blanks alone give no words.
		assertEquals(Arrays.asList(), words(" \t "));
	}
}
