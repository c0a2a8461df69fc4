package com.alrarix.tools.ide.utils.target;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TargetCPUTest {

	@Test
	void readsAndWritesVariantKeys() {
		// A key with a version, such as "armle-v7", is its own variant, distinct from the plain
		// little-endian one. Unknown or empty keys give a null variant, and an unknown CPU gives
		// TargetCPU.NULL, not null.
		TargetCPU.Variant device = TargetCPU.variantForKey("armle-v7");
		assertSame(TargetCPU.ARM, device.cpu());
		assertEquals(TargetCPU.Endian.LITTLE, device.endian());
		assertEquals("armle-v7", device.key());
		assertEquals("ARM little-endian v7", device.displayName());
		assertNotEquals(TargetCPU.ARM.le(), device);
		assertEquals(TargetCPU.ARM.le(), TargetCPU.variantForKey("armle"));
		assertEquals(TargetCPU.Endian.BIG, TargetCPU.variantForKey("armbe").endian());
		assertEquals("x86", TargetCPU.X86.le().key());
		assertEquals(TargetCPU.X86.le(), TargetCPU.variantForKey("x86"));
		assertTrue(TargetCPU.variantForKey("x86_64").isNull());
		assertTrue(TargetCPU.variantForKey("").isNull());
		assertSame(TargetCPU.NULL, TargetCPU.forKey("mips"));
		assertSame(TargetCPU.ARM, TargetCPU.forKey("arm"));
	}
}
