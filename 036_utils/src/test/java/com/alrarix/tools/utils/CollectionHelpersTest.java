package com.alrarix.tools.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.alrarix.tools.model.AnnotationModel;
import com.alrarix.tools.model.Namespace;
import com.alrarix.tools.model.Property;
import com.alrarix.tools.model.properties.BasicProperty;
import com.alrarix.tools.utils.collect.BasicPutBackIterator;
import com.alrarix.tools.utils.collect.BinaryFunction;
import com.alrarix.tools.utils.collect.BinaryFunctions;
import com.alrarix.tools.utils.collect.Cache;
import com.alrarix.tools.utils.collect.Functions2;
import com.alrarix.tools.utils.collect.Iterables2;
import com.alrarix.tools.utils.collect.Iterators2;
import com.alrarix.tools.utils.collect.Predicates2;
import com.alrarix.tools.utils.collect.PutBackIterator;
import com.alrarix.tools.utils.ui.jface.DialogSettingsAdapter;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;

/** Collection, reflection and settings helpers. */
class CollectionHelpersTest {

	/**
	 * Folds strings left to right for inject().
	 */
	private static final BinaryFunction<String, String, String> CONCAT = (a, b) -> a + b;

	@Test
	void iterableHelpers() {
		List<String> list = Arrays.asList("a", "bb", "cc");
		// any() returns the first element that matches; the next line shows it returns null when
		// none does.
		assertEquals("bb", Iterables2.any(list, s -> s.length() == 2));
		assertNull(Iterables2.any(list, s -> s.isEmpty()));
		// The class form returns the first instance of the class, skipping "x".
		assertEquals(Integer.valueOf(2), Iterables2.any(Arrays.<Object>asList("x", 2, 3), Integer.class));
		assertTrue(Iterables2.exists(list, Predicates.equalTo("cc")));
		assertEquals("abbcc", Iterables2.inject("", list, CONCAT));
		// The reversed iterator folds from the last element, so the result is "ccbba".
		assertEquals("ccbba", Iterators2.inject("", Iterators2.reverseIterator(list), CONCAT));
		assertEquals(Integer.valueOf(3), Iterators2.any(Arrays.<Object>asList("x", 3).iterator(), Integer.class));
		// split("") yields single characters, and collect() flattens them in order.
		assertEquals(ImmutableList.of("a", "b", "b", "c", "c"), ImmutableList.copyOf(Iterables2.collect(list,
				(Function<String, Iterable<String>>) s -> Arrays.asList(s.split("")))));
	}

	@Test
	void uniqueKeepsTheFirstOfEachKeyAndStaysLive() {
		List<String> source = new ArrayList<>(Arrays.asList("a1", "b1", "a2"));
		// Keyed on the first character, unique() keeps the first element of each key. It is
		// recomputed on each iteration, so "c1", added later, appears.
		Iterable<String> unique = Iterables2.unique(source, s -> s.charAt(0));
		assertEquals(ImmutableList.of("a1", "b1"), ImmutableList.copyOf(unique));
		source.add("c1");
		assertEquals(ImmutableList.of("a1", "b1", "c1"), ImmutableList.copyOf(unique));
	}

	@Test
	void putBackIteratorReturnsElementsAgain() {
		PutBackIterator<String> it = new BasicPutBackIterator<>(Arrays.asList("-D", "=1"));
		assertEquals("-D", it.next());
		// A value put back is returned by next() before the remaining elements.
		it.putBack("-D");
		assertEquals("-D", it.next());
		assertEquals("=1", it.next());
		assertFalse(it.hasNext());
	}

	@Test
	void cachesComputeEachKeyOnce() {
		AtomicInteger calls = new AtomicInteger();
		// The function returns null from its second call onward. The count of 2 shows that the
		// null for "x" is cached too.
		Map<String, Integer> cache = Cache.strong(s -> calls.incrementAndGet() > 1 ? null : s.length());
		assertEquals(Integer.valueOf(3), cache.get("abc"));
		assertEquals(Integer.valueOf(3), cache.get("abc"));
		assertNull(cache.get("x"));
		assertNull(cache.get("x"));
		assertEquals(2, calls.get());

		// The counter makes each real call differ, so equal results prove that the second call
		// came from the memo.
		BinaryFunction<String, String, String> memo = BinaryFunctions.memoize((a, b) -> a + b + calls.incrementAndGet());
		assertEquals(memo.apply("a", "b"), memo.apply("a", "b"));
		assertEquals("xy", BinaryFunctions.constant("xy").apply(1, 2));
	}

	/**
	 * Overloads with different visibility. Dispatch picks the most specific one for the argument's
	 * runtime type.
	 */
	static class Overloads {
		@SuppressWarnings("unused")
		private String describe(Object o) {
			return "object";
		}

		@SuppressWarnings("unused")
		private String describe(CharSequence s) {
			return "chars";
		}

		public String describe(String s) {
			return "string";
		}
	}

	@Test
	void reflectionHelpers() {
		Function<Object, String> f = MultiMethod.on(new Overloads(), "describe", 1).toFunction(new Overloads());
		assertEquals("string", f.apply("x"));
		assertEquals("chars", f.apply(new StringBuilder()));
		// An Integer only matches describe(Object).
		assertEquals("object", f.apply(1));
		// There is no describe with two parameters.
		assertThrows(IllegalArgumentException.class, () -> MultiMethod.on(Overloads.class, "describe", 2));

		// VARIABLE marks where the applied argument goes, giving new File("base", "x").
		assertEquals(new File("base", "x"), Functions2.forConstructor(File.class, new Class[] { String.class, String.class },
				String.class, new Object[] { "base", Functions2.VARIABLE }).apply("x"));
		// Null parameter types mean no parameters, and the applied argument is the target, so
		// "".isEmpty() holds.
		assertTrue(Predicates2.forMethod(String.class, "isEmpty", null, String.class, Predicates2.VARIABLE).apply(""));
		// The target is "prefix-x" and the applied argument is the parameter, so
		// "prefix-x".startsWith("prefix") holds.
		assertTrue(Predicates2.forMethod(String.class, "startsWith", new Class[] { String.class }, String.class, "prefix-x",
				Predicates2.VARIABLE).apply("prefix"));
		// For example, "b" becomes "bc" and then "abc".
		assertEquals("abc", Functions2.prepend("a").apply(Functions2.append("c").apply("b")));
		assertEquals("x", Reflector.tryCast("x", CharSequence.class));
		assertNull(Reflector.tryCast(1, CharSequence.class));
		// Frame 0 is the class that calls getCaller.
		assertEquals(CollectionHelpersTest.class, new Reflector().getCaller(0));
	}

	@Test
	void switchParserCallsTheCaseMethodOfEachChild() throws Exception {
		// Only direct library children of the root are read, so the nested one is not. The other
		// element has no case method and is skipped. The name is trimmed in its case method; the
		// path is not.
		String xml = "<libraries><library><name> n </name><library-path>p</library-path><other/></library>"
				+ "<category><library><name>nested</name></library></category></libraries>";
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		List<String> seen = new ArrayList<>();
		for (Element lib : DOMUtil.getElements(root, "library")) {
			Iterables2.apply(DOMUtil.elements(lib), DOMUtil.switchParser(new Object() {
				@SuppressWarnings("unused")
				private void caseName(Element e) {
					seen.add("name=" + e.getTextContent().trim());
				}

				@SuppressWarnings("unused")
				private void caseLibraryPath(Element e) {
					seen.add("path=" + e.getTextContent());
				}
			}));
		}
		assertEquals(Arrays.asList("name=n", "path=p"), seen);
	}

	enum Kind implements IEnumerator<Kind> {
		A, B, C;

		@Override
		public String displayName() {
			return name();
		}

		@Override
		public String key() {
			// Keys are lower-case names.
			return name().toLowerCase();
		}

		@Override
		public boolean isNull() {
			return false;
		}

		@Override
		public Kind[] otherValues() {
			return Util.otherValues(this);
		}
	}

	@Test
	void enumeratorKeys() {
		assertEquals(Kind.B, IEnumerator.Util.valueForKey(Kind.class, "b"));
		assertNull(IEnumerator.Util.valueForKey(Kind.class, null));
		// Keys are case-sensitive.
		assertNull(IEnumerator.Util.valueForKey(Kind.class, "B"));
		// The remaining values, in declaration order.
		assertArrayEquals(new Kind[] { Kind.B, Kind.C }, Kind.A.otherValues());
	}

	@Test
	void annotationModelAndSettings() throws Exception {
		Namespace ns = new Namespace(CollectionHelpersTest.class);
		Property<Object, List<String>> types = new BasicProperty<>(ns, "types");
		AnnotationModel model = new AnnotationModel();
		// A list property that was never added to reads as null, not as an empty list.
		assertNull(model.get(types));
		model.add(types, "a");
		// A second property with the same namespace and name counts as the same key, so the values
		// accumulate.
		model.add(new BasicProperty<Object, List<String>>(ns, "types"), "b");
		assertEquals(Arrays.asList("a", "b"), model.get(types));

		ISettings.Persistent settings = new DialogSettingsAdapter.Factory().create("export-release");
		settings.put("auto-build", true);
		settings.put("base-name", "app");
		StringWriter out = new StringWriter();
		settings.save(out);
		// A separate section with the same name, so the values can only come from the saved XML.
		ISettings.Persistent read = new DialogSettingsAdapter.Factory().create("export-release");
		read.load(new StringReader(out.toString()));
		assertTrue(read.getBoolean("auto-build"));
		assertEquals("app", read.get("base-name"));
		assertNull(read.get("container-path"));

		BasicSettings basic = new BasicSettings("empty-project");
		basic.put("template", "t");
		// Putting null clears the key.
		basic.put("template", (String) null);
		assertNull(basic.get("template"));
	}

	@Test
	void beansCompareByPropertiesAndFireChanges() {
		List<String> events = new ArrayList<>();
		Bean a = new Bean(this);
		a.addPropertyChangeListener("name", e -> events.add(e.getPropertyName() + "=" + e.getNewValue()));
		a.set("name", "x");
		// Setting an equal value fires no event.
		a.set("name", "x");
		a.set("configs", "Debug", "Device-Debug");
		Bean b = new Bean(this);
		b.set("name", "x");
		b.set("configs", "Debug", "Device-Debug");
		// Beans compare and hash by their property values, so a and b are equal.
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertEquals(Arrays.asList("name=x"), events);
	}
}
