package com.alrarix.tools.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** Version parsing, ordering and the deltas that SDK and device checks read. */
class VersionTest {

	private static ExtendedVersion v(String s) {
		return ExtendedVersion.parseString(s);
	}

	@Test
	void parsing() {
		assertEquals("10.0.9.1673", v(" 10.0.9.1673 ").toString());
		// Text after the numbers makes parseString give null. parseVersion instead picks the
		// version out of surrounding text.
		assertNull(v("10.0 beta"));
		assertNull(v(null));
		assertEquals("10.0.9.2372", ExtendedVersion.parseVersion("OS Version 10.0.9.2372 (trunk)").toString());
		assertNull(ExtendedVersion.parseVersion("unknown"));
		assertEquals(4, v("10.0.9.1673").getSegmentCount());
	}

	@Test
	void missingSegmentsCountAsZero() {
		assertEquals(0, v("10.1").compareTo(v("10.1.0.0")));
		assertEquals(v("10.1"), v("10.1.0.0"));
		assertEquals(v("10.1").hashCode(), v("10.1.0.0").hashCode());
		assertTrue(v("10.0.9.1673").compareTo(v("10.1.0.0")) < 0);
		// Segments compare as numbers, so 10 is above 9 whatever follows.
		assertTrue(v("10.0.10").compareTo(v("10.0.9.9999")) > 0);
		// The qualifier is the fourth segment and reads 0 when absent.
		assertEquals("0", v("10.0.9").getQualifier().toString());
	}

	@Test
	void deltaOverSegmentsAndQualifier() {
		// 1671 - 1673 gives a qualifier delta of -2, while the first three segments match.
		VersionDelta delta = v("10.0.9.1671").compareTo(v("10.0.9.1673"), ExtendedVersion.getFullSegment(4));
		assertFalse(delta.doAllSegmentsMatch());
		assertTrue(delta.doSegmentsMatch(ExtendedVersion.getFullSegment(3)));
		assertEquals(-2, delta.getQualifierDelta());
		assertEquals(-2, delta.getDelta());

		VersionDelta newer = v("10.1.0.5").compareTo(v("10.0.9.1673"), ExtendedVersion.getFullSegment(4));
		assertEquals(1, newer.getDelta());
		// Comparing over three segments ignores the qualifier 555.
		assertTrue(v("127.0.1").compareTo(v("127.0.1.555"), ExtendedVersion.getFullSegment(3)).doAllSegmentsMatch());
		// The suffixed "1.0a" parses and ranks 1 above "1.0" over two segments.
		assertEquals(1, v("1.0a").compareTo(v("1.0"), 2).getDelta());
	}

	@Test
	void segmentsCompareByNumber() {
		Set<VersionSegment> trunk = Set.of(new VersionSegment("126"), new VersionSegment("127"));
		assertTrue(trunk.contains(ExtendedVersion.parseVersion("127.0.0.1").getMajor()));
		assertFalse(trunk.contains(v("10.0").getMajor()));
		// Leading zeros are ignored, so a Set finds segments by number.
		assertEquals(new VersionSegment("07"), new VersionSegment("7"));
	}
}
