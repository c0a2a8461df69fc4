package com.alrarix.tools.ide.utils.target;

/**
 * A target CPU family, named by the key that binaries and build settings use for it ("x86",
 * "arm"), and its variants: one per byte order, with the key of the target's folders and build
 * configurations ("x86", "armle", "armbe", "armle-v7").
 */
public final class TargetCPU {

	/** Byte order of a CPU variant. */
	public enum Endian {
		LITTLE, BIG
	}

	/** No CPU: what an unset or unknown key gives. */
	public static final TargetCPU NULL = new TargetCPU("", "None", true);

	/** Intel x86 (little-endian only; its variant keys carry no byte order). */
	public static final TargetCPU X86 = new TargetCPU("x86", "x86", false);

	public static final TargetCPU ARM = new TargetCPU("arm", "ARM", true);

	/**
	 * NULL is left out so that lookups fall through to it. Order matters when one key starts
	 * another, as the first startsWith match is tried first.
	 */
	private static final TargetCPU[] ALL = { X86, ARM };

	private final String key;
	private final String displayName;
	private final boolean endianInKey;

	private TargetCPU(String key, String displayName, boolean endianInKey) {
		this.key = key;
		this.displayName = displayName;
		this.endianInKey = endianInKey;
	}

	/** @return the CPU with the given key, or {@link #NULL} for an unknown key */
	public static TargetCPU forKey(String key) {
		for (TargetCPU cpu : ALL) {
			if (cpu.key.equals(key)) {
				return cpu;
			}
		}
		// A null key also gives NULL, as equals(null) is false.
		return NULL;
	}

	/**
	 * Reads a variant key: the CPU key, then "le" or "be" (for CPUs that name it), then an optional
	 * suffix such as "-v7".
	 *
	 * @return the variant, or the little-endian {@link #NULL} variant for an unknown key
	 */
	public static Variant variantForKey(String key) {
		// The key must not be null. "armbe" gives ARM big-endian, "armle-v7" ARM little-endian
		// with suffix "-v7"; "arm" and "x86_64" give the null variant.
		for (TargetCPU cpu : ALL) {
			if (key.startsWith(cpu.key)) {
				String rest = key.substring(cpu.key.length());
				Endian endian = Endian.LITTLE;
				if (cpu.endianInKey) {
					if (rest.startsWith("le")) {
						rest = rest.substring(2);
					} else if (rest.startsWith("be")) {
						endian = Endian.BIG;
						rest = rest.substring(2);
					} else {
						// Without "le" or "be" this CPU cannot match, and the loop tries the
						// remaining CPUs.
						continue;
					}
				}
				// Rejects keys that only start with a CPU key, such as "x86_64".
				if (rest.isEmpty() || rest.startsWith("-")) {
					return new Variant(cpu, endian, rest);
				}
			}
		}
		return NULL.le();
	}

	public String key() {
		return key;
	}

	/** @return the little-endian variant */
	public Variant le() {
		return new Variant(this, Endian.LITTLE, "");
	}

	/** @return the big-endian variant */
	public Variant be() {
		return new Variant(this, Endian.BIG, "");
	}

	@Override
	public String toString() {
		return key;
	}

	/** One byte order (and optional revision) of a CPU. Variants with the same key are equal. */
	public static final class Variant {

		private final TargetCPU cpu;
		private final Endian endian;
		private final String suffix;
		private final String key;

		private Variant(TargetCPU cpu, Endian endian, String suffix) {
			this.cpu = cpu;
			this.endian = endian;
			this.suffix = suffix;
			// NULL is special-cased because its endianInKey would otherwise make its key "le" or
			// "be".
			this.key = cpu == NULL ? ""
					: cpu.key + (cpu.endianInKey ? (endian == Endian.LITTLE ? "le" : "be") : "") + suffix;
		}

		public TargetCPU cpu() {
			return cpu;
		}

		public Endian endian() {
			return endian;
		}

		/** @return the variant key, e.g. "armle-v7"; empty for the null variant */
		public String key() {
			return key;
		}

		/** @return whether this is a variant of {@link TargetCPU#NULL} */
		public boolean isNull() {
			return cpu == NULL;
		}

		/** @return e.g. "ARM little-endian v7" or "x86" */
		public String displayName() {
			StringBuilder result = new StringBuilder(cpu.displayName);
			if (cpu.endianInKey && !isNull()) {
				result.append(endian == Endian.LITTLE ? " little-endian" : " big-endian");
			}
			if (!suffix.isEmpty()) {
				// Drops the leading '-', so "-v7" shows as "v7".
				result.append(' ').append(suffix.substring(1));
			}
			return result.toString();
		}

		@Override
		public boolean equals(Object obj) {
			// The key alone decides equality, so both NULL variants (key "") are equal.
			return obj instanceof Variant && ((Variant) obj).key.equals(key);
		}

		@Override
		public int hashCode() {
			return key.hashCode();
		}

		@Override
		public String toString() {
			return key;
		}
	}
}
