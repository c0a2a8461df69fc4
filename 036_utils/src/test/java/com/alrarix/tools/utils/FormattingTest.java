package com.alrarix.tools.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

import com.alrarix.tools.utils.collect.LineWrappingJoiner;
import com.alrarix.tools.utils.ui.controls.HTMLBuilder;
import com.google.common.base.Joiner;

/** String, path, time and document formatting. */
class FormattingTest {

	@Test
	void timesAreSplitIntoUnitsOrWrittenAsDecimalSeconds() {
		// 1_500_000 ns is 1 ms and 500 us. Units that come out zero are left out, as with
		// 62_000_000_007 ns, which is 1m 2s 7ns.
		assertEquals("1ms 500us", TimeFmt.toString(1_500_000L));
		assertEquals("1m 2s 7ns", TimeFmt.toString(62_000_000_007L));
		assertEquals("0ns", TimeFmt.toString(0));
		// A negative time puts its sign only on the first unit.
		assertEquals("-1us 500ns", TimeFmt.toString(-1_500));
		// 1.23456789 s rounded to 6 decimals.
		assertEquals("1.234568s", TimeFmt.toString(1_234_567_890L, 6));
		// Pads to 8 hex digits and never cuts a longer value: 0x123456789 keeps all 9.
		assertEquals("0x00000abc", Fmt.toHex(8, 0xabc));
		assertEquals("0x123456789", Fmt.toHex(8, 0x123456789L));
	}

	@Test
	void stringHelpers() {
		assertTrue(StringUtil.isBlank(" \t") && StringUtil.isBlank(null) && StringUtil.isNonBlank(" a"));
		assertNull(StringUtil.preferNull("  "));
		assertEquals("", StringUtil.safeBlank(null));
		// A leading digit gets a '_' prefix, and the space and '-' each become '_'.
		assertEquals("_1_app_x", StringUtil.toValidJavaIdentifier("1 app-x"));
		assertEquals("a b", StringUtil.unquote("\"a b\""));
		// An unmatched quote is kept as it is.
		assertEquals("\"a", StringUtil.unquote("\"a"));
	}

	@Test
	void workspaceLocationExpressions() {
		assertEquals("${workspace_loc:/p/res/a.png}", PathUtil.append("${workspace_loc:/p}", "res/a.png"));
		// The suffix's leading '/' does not make the result absolute.
		assertEquals("res/a.png", PathUtil.append("res", "/a.png"));
		assertEquals("${workspace_loc:/p/inc}", PathUtil.append(new Path("${workspace_loc:/p}"), new Path("inc")).toString());
		// a library file's folder, kept as a workspace expression
		IPath lib = new Path("${workspace_loc:/lib/Device-Debug/libx.so}");
		assertTrue(PathUtil.isWorkspaceLoc(lib));
		assertEquals("${workspace_loc:/lib/Device-Debug}",
				PathUtil.workspaceLoc(PathUtil.workspaceRelativePath(lib).removeLastSegments(1)).toString());
		assertEquals("/a/b", PathUtil.workspaceRelativePath("/a/b"));
		// Backslashes count as separators, and a trailing separator is ignored.
		assertEquals("b", PathUtil.lastSegment("a\\b/"));
	}

	@Test
	void joinerWrapsLinesOnlyWhereParenthesesAreClosed() {
		List<String> parts = new ArrayList<>();
		for (int i = 0; i < 30; i++) {
			parts.add("item" + i);
		}
		// Each line must fit 80 columns, counting a tab as 8. Removing the breaks must give back
		// the plain join.
		String joined = LineWrappingJoiner.on(" ").separateLinesWith(" \\\n").tabIndentLines(true).join(parts);
		String[] lines = joined.split(" \\\\\n");
		assertTrue(lines.length > 1);
		for (String line : lines) {
			assertTrue(line.replace("\t", "        ").length() <= 80, line);
		}
		assertEquals(Joiner.on(' ').join(parts), joined.replace(" \\\n\t", " "));

		// 70 + " (x " + 20 + " y)" is 97 columns. With balanceParentheses the line runs past 80
		// instead of breaking inside the parentheses.
		String a = "a".repeat(70);
		String c = "c".repeat(20);
		assertEquals(a + " (x " + c + " y) \\\n\tz", LineWrappingJoiner.on(" ").separateLinesWith(" \\\n").tabIndentLines(true)
				.balanceParentheses(true).useForNull("").join(Arrays.asList(a, "(x", c, "y)", "z")));
		// Without balanceParentheses the break falls right after "(x".
		assertEquals(a + " (x \\\n" + c, LineWrappingJoiner.on(" ").separateLinesWith(" \\\n").join(Arrays.asList(a, "(x", c)));
	}

	@Test
	void htmlIsEscapedAndPlainTextKeepsTheStructure() {
		String html = new HTMLBuilder(null, false).paraStart().text("a<b").boldOn().text("c").boldOff().paraEnd().done();
		assertEquals("<html><head></head><body><p>a&lt;b<b>c</b></p></body></html>", html);
		// In plain mode the heading and paragraph become lines, and a nested item is indented two
		// more spaces.
		String plain = new HTMLBuilder(null, true).heading("H").paraStart().text("P").paraEnd().ulistStart().itemStart().text("one")
				.ulistStart().item("two").ulistEnd().itemEnd().ulistEnd().done();
		assertEquals("H\nP\n\n- one\n  - two", plain);
		assertFalse(plain.contains("<"));
	}
}
