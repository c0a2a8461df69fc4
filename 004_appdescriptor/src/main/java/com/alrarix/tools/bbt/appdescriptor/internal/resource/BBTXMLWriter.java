/*
 * Keeps the XML text of an app descriptor in step with its EMF model by patching only the changed
 * pieces of text. An EContentAdapter attached in the constructor turns each non-touch change on an
 * object that already has a text range into an ElementDescription in a sorted dirty set.
 * updateText drains that set: it rewrites attributes inside start tags, replaces or inserts
 * element and text content, inserts whole new objects, and deletes text. Serialization runs
 * through writeObject and writeFeature, which share one buffer and a moving line/column cursor
 * guarded by a depth counter. They hand the finished text to an Acceptor that splices it into the
 * TextStore, and only then run queued actions that record the new ranges on LocationAdapters.
 */
package com.alrarix.tools.bbt.appdescriptor.internal.resource;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorResource;
import com.alrarix.tools.bbt.appdescriptor.internal.AppDescriptorModelPlugin;
import com.alrarix.tools.bbt.appdescriptor.util.IncrementalTextUpdater;
import com.alrarix.tools.bbt.appdescriptor.util.LocationAdapter;
import com.alrarix.tools.bbt.appdescriptor.util.LocationAdapter.Range;
import com.alrarix.tools.bbt.appdescriptor.util.TextLocationResolver;
import com.alrarix.tools.bbt.appdescriptor.util.XMLPropertyMapping;
import com.alrarix.tools.bbt.appdescriptor.util.XMLPropertyMapping.Entry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLSaveImpl;

/**
 * Writes model changes incrementally into the XML text of an app descriptor.
 *
 */
public class BBTXMLWriter implements IncrementalTextUpdater {

	/**
	 * Line delimiter for generated text: the store's own delimiter, or the system line separator
	 * when the store reports none.
	 */
	private final String newline;
	private final XMLPropertyMapping mappings;
	private final TextLocationResolver locator;
	private final LocationAdapter.Range.Factory rangeFactory;
	private final XML.Escape escape;
	private final TextStore store;

	/**
	 * Nesting count of push calls; loc, buf and locationActions exist only while it is above zero
	 * and are discarded when it returns to zero.
	 */
	private int depth = 0;
	private Location loc;
	private StringBuilder buf;
	private List<Runnable> locationActions;
	/**
	 * Pending changes, ordered by ElementDescription.compareTo. A TreeSet treats entries whose
	 * compareTo is 0 as the same entry, so that ordering also decides which entries can coexist.
	 */
	private SortedSet<ElementDescription> dirtySet = new TreeSet<ElementDescription>();
	/**
	 * Both scanners are compiled lazily by their getters on first use.
	 */
	private Pattern attributeScanner;
	private Pattern elementNameScanner;

	/**
	 * The tracking adapter goes on the model root here, so only changes made after construction
	 * reach the dirty set; the escape's character limit follows the resource's encoding.
	 */
	public BBTXMLWriter(AppDescriptorResource res, LocationAdapter.Range.Factory rangeFactory, TextStore textStore) {
		this.mappings = res.getPropertyMapping();
		this.locator = res.getTextLocator();
		this.rangeFactory = rangeFactory;
		this.store = textStore;
		this.newline = (textStore.getLineDelimiter() != null) ? textStore.getLineDelimiter() : System.getProperty("line.separator");
		this.escape = new XML.Escape(res);
		attachTrackingAdapter(res.getAppDescriptor());
	}

	/**
	 * Only the outermost call starts a fresh buffer, cursor and action list; nested calls reuse
	 * them, so text and pending locations accumulate in one place.
	 */
	private void push(int line, int column) {
		if (depth == 0) {
			loc = new Location(line, column);
			buf = new StringBuilder();
			locationActions = new ArrayList<Runnable>();
		}

		depth++;
	}

	/**
	 * Inner levels get an empty list; only the outermost pop hands back the queued location
	 * actions, so they run once, after the whole text has been accepted.
	 */
	private Iterable<? extends Runnable> pop() {
		Iterable<? extends Runnable> result = Collections.emptyList();

		if (depth > 0) {
			depth--;
		}

		if (depth == 0) {
			result = locationActions;

			locationActions = null;
			buf = null;
			loc = null;
		}

		return result;
	}

	/**
	 * Returns a copy because append and newline mutate loc in place; keeping loc itself would make
	 * every start and end alias the final cursor position.
	 */
	private Location mark() {
		return new Location(loc.line, loc.column);
	}

	/**
	 * Serializes one feature of owner starting at the given line and column, passes the text to
	 * the acceptor, and then records locations for what was written.
	 */
	public void writeFeature(EObject owner, EStructuralFeature feature, String indent, boolean isNew, int line, int column, Acceptor acceptor) {
		push(line, column);

		// At depth zero start is 0 and the whole buffer is taken; inside an outer write only the
		// part this call added is passed on.
		int start = buf.length();

		write(owner, feature, indent, isNew);

		String newText = (start == 0) ? buf.toString() : buf.substring(start);
		acceptor.accept(newText);

		// Location actions run after the acceptor so the recorded ranges describe text that is
		// already in the store.
		Iterable<? extends Runnable> locationActions = pop();
		for (Runnable next : locationActions) {
			next.run();
		}
	}

	/**
	 * Same sequence as writeFeature, but serializes a whole object as an element with its
	 * attributes and children.
	 */
	public void writeObject(final EObject owner, String indent, int line, int column, final boolean isNew, final Acceptor acceptor) {
		push(line, column);

		int start = buf.length();

		write(owner, indent, isNew);

		String newText = (start == 0) ? buf.toString() : buf.substring(start);
		acceptor.accept(newText);

		Iterable<? extends Runnable> locationActions = pop();
		for (Runnable next : locationActions) {
			next.run();
		}
	}

	/**
	 * Only contained objects count; attribute values alone keep an element on one line.
	 */
	private boolean hasComplexContent(EObject object) {
		return !object.eContents().isEmpty();
	}

	/**
	 * Dispatches on the mapping kind: containment references write each contained object as a new
	 * element, other references write nothing, attributes mapped to elements become
	 * <name>value</name>, and TEXT writes bare content.
	 */
	private void write(EObject owner, EStructuralFeature feature, String indent, boolean isNew) {
		Entry mapping = mappings.getMapping(owner, feature);
		if (mapping != null) {
			switch (mapping.getKind()) {
			case ELEMENT:
				if (feature instanceof EReference) {
					EReference ref = (EReference) feature;
					if (ref.isContainment()) {
						if (ref.isMany()) {
							for (Object next : (List<?>) owner.eGet(feature)) {
								write((EObject) next, indent, true);
							}
						} else {
							write((EObject) owner.eGet(feature), indent, true);
						}
					}
				} else {
					// The indent is appended before mark(), so the recorded range starts at the
					// tag and not at the leading whitespace.
					if (isNew) {
						append(indent); // will automatically shift the marked position
					}
					Location start = mark();

					openTag(mapping);
					appendText(owner.eGet(feature)); // Automatically escaped for well-formedness
					closeTag(mapping);

					Location end = mark();
					// When isNew is false, as when rewriting text in place, no newline is added
					// and the feature's existing range is left as it is.
					if (isNew) {
						newline();

						locate(owner, feature, start, end);
					}
				}
				break;
			case ATTRIBUTE:
				// Writes ` name="value"` only when the feature is set; no location is recorded,
				// because attributes are found again by scanning the start tag.
				if (owner.eIsSet(mapping.getFeature())) {
					appendAttribute(mapping, owner);
				}
				break;
			case TEXT:
				// Surrounding indent and line break are added only when the owner also has
				// contained objects, so a text-only element stays on one line, e.g.
				// <name>abc</name>.
				boolean needWhitespace = hasComplexContent(owner);
				if (isNew && needWhitespace) {
					append(indent);
				}

				Location start = mark();

				appendText(owner.eGet(feature));

				Location end = mark();
				if (isNew) {
					if (needWhitespace) {
						newline();
					}
					locate(owner, feature, start, end);
				}
				break;
			}
		}
	}

	/**
	 * The mapping is looked up from the container and containment feature, so the tag name depends
	 * on where the object sits and not on its class.
	 */
	private void write(EObject object, String indent, boolean isNew) {
		EObject parent = object.eContainer();
		EStructuralFeature feature = object.eContainmentFeature();

		Entry mapping = mappings.getMapping(parent, feature);
		if (mapping != null) {
			boolean needWhitespace = hasComplexContent(object);

			if (isNew) {
				append(indent); // will automatically shift the mark
			}
			Location start = mark();

			openTag(mapping, object);

			// end first points just past the start tag; it is moved to the closing tag when
			// children are written, or one column right when the tag is self-closed.
			Location end = mark();
			if (needWhitespace) {
				newline();
			}

			boolean wroteChild = false;
			// Each nesting level is indented three spaces deeper than its parent.
			String childIndent = indent + "   ";

			// getChildren lists text mappings before element mappings, so text content comes first
			// inside the element.
			for (Entry next : getChildren(object)) {
				write(object, next.getFeature(), childIndent, true);
				wroteChild = true;
			}

			if (wroteChild) {
				if (needWhitespace) {
					append(indent); // Closing indentation
				}
				closeTag(mapping); // Close the original opening tag

				end = mark();
			} else {
				// Insert the trailing '/' on the opening tag
				int insertAt = buf.lastIndexOf(">");
				if (insertAt > 0) {
					buf.insert(insertAt, '/');
					end.column++;
				}
			}

			if (isNew) {
				newline();
			}

			// Unlike feature writes, the whole-object range is recorded whether or not the text is
			// new.
			locate(object, null, start, end);
		}
	}

	private BBTXMLWriter append(char ch) {
		buf.append(ch);
		loc.column++;
		return this;
	}

	/**
	 * Advances only the column; the text is assumed to hold no line break, since only newline()
	 * moves the cursor to a new line.
	 */
	private BBTXMLWriter append(String text) {
		buf.append(text);
		loc.column += text.length();
		return this;
	}

	private void newline() {
		buf.append(newline);
		loc.line++;
		loc.column = 0;
	}

	private void openTag(Entry mapping) {
		append('<').append(mapping.getXMLName()).append('>');
	}

	/**
	 * Every set attribute whose mapping is of attribute kind is written into the start tag, in the
	 * order getEAllAttributes returns them.
	 */
	private void openTag(Entry mapping, EObject object) {
		append('<').append(mapping.getXMLName());

		for (EAttribute next : object.eClass().getEAllAttributes()) {
			Entry attr = mappings.getMapping(object, next);
			if (attr != null && attr.isAttribute() && object.eIsSet(next)) {
				appendAttribute(attr, object);
			}
		}

		append('>');
	}

	/**
	 * Uses the qualified XML name, and attribute escaping (convert) rather than the text escaping
	 * used for element content.
	 */
	private void appendAttribute(Entry attr, EObject owner) {
		append(' ');

		append(attr.getXMLQualifiedName()).append("=\"");

		appendAttr(owner.eGet(attr.getFeature()));

		append('"');
	}

	/**
	 * Attribute mappings are skipped because openTag already wrote them. Text mappings are
	 * inserted at index 0, so they precede elements, and a later text mapping lands before an
	 * earlier one.
	 */
	private Iterable<? extends Entry> getChildren(EObject object) {
		List<Entry> result = new ArrayList<Entry>();

		for (EStructuralFeature next : object.eClass().getEAllStructuralFeatures()) {
			Entry mapping = mappings.getMapping(object, next);
			if ((mapping != null) && object.eIsSet(next)) {
				switch (mapping.getKind()) {
				case ELEMENT:
					result.add(mapping);
					break;
				case TEXT:
					result.add(0, mapping);
					break;
				}
			}
		}

		return result;
	}

	private void closeTag(Entry mapping) {
		append("</").append(mapping.getXMLName()).append('>');
	}

	/**
	 * A null value writes nothing, leaving an empty attribute value such as name="".
	 */
	private void appendAttr(Object value) {
		if (value != null) {
			append(escape.convert(value.toString()));
		}
	}

	private void appendText(Object value) {
		if (value != null) {
			append(escape.convertText(value.toString()));
		}
	}

	/**
	 * Reuses an adapter the object already has, so each object carries at most one LocationAdapter
	 * added by this class.
	 */
	private LocationAdapter demandLocation(EObject object) {
		LocationAdapter result = (LocationAdapter) EcoreUtil.getExistingAdapter(object, LocationAdapter.class);

		if (result == null) {
			result = new LocationAdapterImpl(rangeFactory, object);
			object.eAdapters().add(result);
		}

		return result;
	}

	/**
	 * Queues the range update instead of applying it; outside a write in progress (no action list)
	 * nothing is recorded. A null feature records the range of the whole object.
	 */
	private void locate(final EObject object, final EStructuralFeature feature, final Location start, final Location end) {
		if (locationActions != null) {
			locationActions.add(new Runnable() {

				public void run() {
					LocationAdapter adapter = demandLocation(object);
					if (feature == null) {
						adapter.start(start.line, start.column, start.line);
						adapter.end(end.line, end.column);
					} else {
						adapter.start(feature, start.line, start.column, start.line);
						adapter.end(feature, end.line, end.column);
					}
				}

			});
		}
	}

	/**
	 * An EContentAdapter also adapts every contained object, so selfAdapt sees notifications from
	 * the whole tree.
	 */
	private void attachTrackingAdapter(AppDescriptor model) {
		// Adaption to track changes to the model for inclusion in the dirty set
		model.eAdapters().add(new EContentAdapter() {

			@Override
			protected void selfAdapt(Notification notification) {
				super.selfAdapt(notification);

				// Changes inside an object that has no text range yet are ignored; that object is
				// written in full when the addition to its ranged container is processed.
				if (!notification.isTouch() && LocationAdapterImpl.getRange((EObject) notification.getNotifier()) != null) {
					// No range implies it's a new object not in the source
					addDescription(notification);
				}
			}

		});
	}

	/**
	 * Containment changes become whole-object entries (additions) or removals; any other feature
	 * change becomes an entry for the owner and that feature's mapping, if it has one.
	 */
	private void addDescription(Notification notification) {
		EStructuralFeature feature = (EStructuralFeature) notification.getFeature();
		if ((feature instanceof EReference) && ((EReference) feature).isContainment()) {
			// Handle elements
			switch (notification.getEventType()) {
			case Notification.ADD:
				addDescription((EObject) notification.getNewValue());
				break;
			case Notification.ADD_MANY:
				for (Object next : (Iterable<?>) notification.getNewValue()) {
					addDescription((EObject) next);
				}
				break;
			// A SET or UNSET on a single containment replaces the old child's entry with one for
			// the new child; either side may be null.
			case Notification.SET:
			case Notification.UNSET:
				EObject oldElement = (EObject) notification.getOldValue();
				EObject newElement = (EObject) notification.getNewValue();

				if (oldElement != null) {
					removeDescription(oldElement);
				}

				if (newElement != null) {
					addDescription(newElement);
				}

				break;
			case Notification.REMOVE:
				removeDescription((EObject) notification.getOldValue());
				break;
			case Notification.REMOVE_MANY:
				for (Object next : (Iterable<?>) notification.getOldValue()) {
					removeDescription((EObject) next);
				}
				break;
			}
		} else {
			// Handle attributes
			EObject owner = (EObject) notification.getNotifier();
			Entry mapping = mappings.getMapping(owner, feature);

			if (mapping != null) {
				addDescription(owner, mapping);
			}
		}
	}

	/**
	 * Drops an existing whole-object entry for the same object before adding, so repeated
	 * additions leave one entry.
	 */
	private void addDescription(EObject object) {
		ElementDescription desc = new ElementDescription(object);
		removeDescription(desc); // Replace any existing description of the same object
		dirtySet.add(desc);
	}

	private void addDescription(EObject object, Entry feature) {
		ElementDescription desc = new ElementDescription(object, feature);
		removeDescription(desc);
		dirtySet.add(new ElementDescription(object, feature));
	}

	/**
	 * Matches by identity of object and feature, and stops at the first match.
	 */
	private void removeDescription(ElementDescription desc) {
		for (Iterator<? extends ElementDescription> iter = dirtySet.iterator(); iter.hasNext();) {
			ElementDescription next = iter.next();
			if ((next.getObject() == desc.getObject()) && (next.getFeature() == desc.getFeature())) {
				iter.remove();
				break;
			}
		}
	}

	/**
	 * An object that was never written has no text to delete, so its pending entries are just
	 * dropped. Otherwise its feature-level entries go, because deleting the whole object's text
	 * covers them.
	 */
	private void removeDescription(EObject object) {
		LocationAdapter.Range range = LocationAdapterImpl.getRange(object);
		if (range == null) {
			// The object has no text yet: just drop any pending descriptions of it
			for (Iterator<ElementDescription> iter = dirtySet.iterator(); iter.hasNext();) {
				if (iter.next().getObject() == object) {
					iter.remove();
				}
			}
			return;
		}

		for (Iterator<ElementDescription> iter = dirtySet.iterator(); iter.hasNext();) {
			ElementDescription next = iter.next();
			if ((next.getObject() == object) && (next.getFeature() != null)) {
				iter.remove();
			}
		}

		// Once the object is no longer in a resource, isRemove reports true for this entry and
		// updateText deletes its text.
		dirtySet.add(new ElementDescription(object));
	}

	/**
	 * Entries are applied in dirty-set order, so removals run before insertions and, where ranges
	 * are known, later text is patched before earlier text, keeping earlier offsets valid.
	 */
	public void updateText() {
		if (!dirtySet.isEmpty()) {
			try {
				for (ElementDescription next : dirtySet) {
					if (next.isRemove()) {
						// For an unset attribute the ATTRIBUTE branch writes nothing, so replacing
						// the matched attribute with that empty text deletes it from the start
						// tag.
						if ((next.getMapping() != null) && next.getMapping().isAttribute()) {
							// Removing an attribute only rewrites the start tag
							updateAttributeFeature(next);
						} else {
							removeText(next);
						}
					} else if (next.getMapping() != null) {
						if (next.getMapping().isAttribute()) {
							updateAttributeFeature(next);
						} else {
							insertElementOrTextFeature(next);
						}
					} else {
						insertObject(next);
					}
				}
			} finally {
				// Cleared in finally, so an exception in one entry also discards the entries not
				// yet applied.
				dirtySet.clear();
			}
		}
	}

	/**
	 * Rewrites a single attribute inside the owner's start tag, either replacing the matching
	 * name="value" pair or inserting a new one after the element name.
	 */
	private void updateAttributeFeature(ElementDescription element) {
		EObject owner = element.getObject();
		if (!isAttached(owner)) {
			return;
		}

		EStructuralFeature feature = element.getFeature();

		Range range = LocationAdapterImpl.getRange(owner);
		if (range == null) {
			throw new IllegalArgumentException("Cannot add attribute to non-existent element.");
		}

		int endline = range.getStartTagEndLine();
		int startOffset = startOffset(range);
		// Takes the text from the element's start through the end of the line on which its start
		// tag ends; this may reach past the tag itself.
		String openingTag = store.get(startOffset, store.getLineOffset(endline) + store.getLineLength(endline) - startOffset);

		String attrName = element.getMapping().getXMLQualifiedName();
		int attrStart = -1;
		int attrLen = -1;

		// Group 1 is the attribute name and \2 requires the closing quote to match the opening
		// one; values containing either quote character are not matched.
		Matcher m = getAttributeScanner().matcher(openingTag);
		for (int pos = 0; m.find(pos); pos = m.end()) {
			if (attrName.equals(m.group(1))) {
				attrStart = m.start();
				attrLen = m.end() - attrStart;
				break;
			}
		}

		final int replaceStart;
		final int replaceLen;

		if (attrStart < 0) {
			// There's no matching attribute
			// Insert right after the element name
			m = getElementNameScanner().matcher(openingTag);
			// With no match, the insertion goes right after the element name: in <app id="x"> the
			// name scanner matches "<app", so the text lands at offset 4 and gives <app name="v"
			// id="x">. If the scanner finds nothing, it goes right after '<'.
			replaceStart = startOffset + (m.find() ? m.end() : 1);
			replaceLen = 0;
		} else {
			// There's an existing attribute -- replace it in place
			replaceStart = startOffset + attrStart;
			// The match includes its leading whitespace, and the new text starts with a space, so
			// replacing the match keeps a single separating space.
			replaceLen = attrLen;
		}

		// The cursor position only matters for recorded locations, and the ATTRIBUTE branch
		// records none.
		writeFeature(owner, feature, "", true, range.getStartLine(), range.getStartColumn(), new Acceptor() {

			public void accept(final String input) {
				safeReplace(replaceStart, replaceLen, input);
			}

		});
	}

	private Pattern getAttributeScanner() {
		if (attributeScanner == null) {
			attributeScanner = Pattern.compile("\\s*([^ \t'\"=</>]+)\\s*=\\s*(['\"])[^'\"]*\\2");
		}

		return attributeScanner;
	}

	private Pattern getElementNameScanner() {
		if (elementNameScanner == null) {
			elementNameScanner = Pattern.compile("<\\s*[^ \t/>]+");
		}

		return elementNameScanner;
	}

	/**
	 * Writes an element-mapped or text-mapped feature of owner in one of three ways: rewrite the
	 * whole owner, insert new lines after a neighbouring range, or replace the feature's existing
	 * range in place.
	 */
	private void insertElementOrTextFeature(ElementDescription element) {
		EObject owner = element.getObject();
		if (!isAttached(owner)) {
			return;
		}

		final int pos;
		final int length;
		boolean isNew = false;
		boolean rewrite = false;
		EStructuralFeature feature = element.getFeature();

		Range range = null;
		LocationAdapter loc = LocationAdapterImpl.getLocationAdapter(owner);
		if (loc != null) {
			range = loc.getRange(feature);
		}

		if (range == null) {
			// See if we should fix the empty/single-line parent & re-write the element
			Range parentRange = (loc == null) ? null : loc.getRange();
			// A null parent range counts as not single-line, so no fixing happens for an owner
			// without a location.
			if (isEmptyOrSingleLine(parentRange)) {
				// See if the "child" is really text content
				if (isTextContent(owner, feature)) {
					// Text added to a single-line owner is handled by rewriting the owner itself,
					// e.g. <name/> becomes <name>text</name>.
					range = loc.getRange();

					rewrite = true;
				} else {
					// Fix the parent to make space for the child
					fixEmptyOrSingleLineElement(parentRange);
				}
			}

			if (!rewrite) {
				// About to write new content, so actually write into the gap
				range = findInsertionPoint(owner, feature, owner.eGet(feature));

				isNew = true;
			}
		}

		if (rewrite) {
			// Delete the old range location (at the parent) & re-write the whole element
			String indent = indent(range.getStartColumn());
			pos = startOffset(range);
			length = endOffset(range) - pos;
			int line = range.getStartLine();
			int column = range.getStartColumn();

			// The old range is deleted before writeObject so the location recorded for the
			// rewritten element replaces it.
			loc.delete(range);
			writeObject(owner, indent, line, column, false, new Acceptor() {

				public void accept(final String input) {
					safeReplace(pos, length, input);
				}

			});
		} else if (isNew) {
			// Insert a line after the full range (plus a line)
			int col = range.getStartColumn();
			String indent = indent(col);

			int line = range.getEndLine();
			// The insertion offset is the line offset plus the line length of the anchor's end
			// line, and the new text's locations are counted from line + 1, column 0.
			pos = store.getLineOffset(line) + store.getLineLength(line);

			writeFeature(owner, feature, indent, isNew, line + 1, 0, new Acceptor() {

				public void accept(final String input) {
					safeReplace(pos, 0, input);
				}

			});
		} else {
			String indent = indent(range.getStartColumn());
			pos = startOffset(range);
			length = endOffset(range) - pos;

			// In-place replacement passes isNew false, so no indent or line break is added and the
			// feature keeps its existing range.
			writeFeature(owner, feature, indent, isNew, range.getStartLine(), range.getStartColumn(), new Acceptor() {

				public void accept(final String input) {
					safeReplace(pos, length, input);
				}

			});
		}
	}

	private boolean isTextContent(EObject owner, EStructuralFeature feature) {
		Entry mapping = mappings.getMapping(owner, feature);
		if ((mapping != null) && mapping.isText()) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the range after whose end line new content should go. It tries the nearest earlier
	 * list sibling with text, then the nearest later sibling (one line before it), then
	 * neighbouring mapped features, and finally the last line inside the owner.
	 */
	@SuppressWarnings("unchecked")
	private Range findInsertionPoint(EObject owner, EStructuralFeature feature, Object value) {
		Range result = null;

		if (feature.isMany()) {
			boolean isRef = feature instanceof EReference;

			// try citing an adjacent sibling
			List<Object> siblings = (List<Object>) owner.eGet(feature);
			// If value is not in the list, index is -1: the backward scan is skipped and the
			// forward scan starts at the first element.
			int index = siblings.indexOf(value);

			// The scan starts at value itself, so a value that already has a range anchors its own
			// insertion.
			for (int i = index; i >= 0; i--) {
				if (isRef) {
					result = LocationAdapterImpl.getRange((EObject) siblings.get(i));

					if (result != null) {
						break;
					}
				} else {
					// TODO: Handle multi-valued attributes
					throw new IllegalArgumentException("Multi-valued attribute: " + feature.getName());
				}
			}

			if (result == null) {
				int stop = siblings.size();
				for (int i = index + 1; i < stop; i++) {
					if (isRef) {
						result = LocationAdapterImpl.getRange((EObject) siblings.get(i));

						if (result != null) {
							result = new BeforeRange(result);

							break;
						}
					} else {
						// TODO: Handle multi-valued attributes
						throw new IllegalArgumentException("Multi-valued attribute: " + feature.getName());
					}
				}
			}
		}

		if (result == null) {
			// try citing an adjacent feature (single-valued)
			LocationAdapter adapter = LocationAdapterImpl.getLocationAdapter(owner);

			if (adapter == null) {
				throw new IllegalArgumentException("Element is not already synchronized with text: " + owner);
			}

			// A text feature always goes immediately after the "start"
			Entry mapping = mappings.getMapping(owner, feature);
			// Text content anchors on the line where the owner's start tag ends, so it is placed
			// first inside the element.
			if ((mapping != null) && mapping.isText()) {
				result = new StartRange(adapter.getRange());
			} else {
				// The order of allMappedFeatures serves as the document order of features when
				// picking a neighbour.
				List<? extends EStructuralFeature> otherFeatures = mappings.allMappedFeatures(owner.eClass());

				// pick a preceding sibling, first
				int i = otherFeatures.indexOf(feature) - 1;
				for (; (result == null) && (i >= 0); i--) {
					result = adapter.getRange(otherFeatures.get(i));
				}

				// if there is no preceding sibling, cite a subsequent sibling
				if (result == null) {
					int size = otherFeatures.size();
					i = otherFeatures.indexOf(feature) + 1;
					for (; (result == null) && (i < size); i++) {
						result = adapter.getRange(otherFeatures.get(i));
					}

					if (result != null) {
						// Before the range
						result = new BeforeRange(result);
					}
				}
			}

			// Still nothing? Just use the end of the element's own bounds
			if (result == null) {
				// EndRange gives the line before the owner's end line, so the new content goes
				// just above the closing tag.
				result = new EndRange(adapter.getRange());
			}
		}

		return result;
	}

	/**
	 * Inserts the text of a newly contained object, either by rewriting its parent or by inserting
	 * lines after a neighbouring range.
	 */
	private void insertObject(ElementDescription element) {
		if (!isAttached(element.getObject())) {
			return;
		}

		EObject self = element.getObject();
		EObject parent = self.eContainer();

		final int pos;
		final int length;

		// The root is never rewritten this way. For other parents whose only child is the new one,
		// the whole parent is regenerated, e.g. <list/> becomes <list>, an indented <item/> line,
		// and </list>.
		if (!(parent instanceof AppDescriptor) && (parent.eContents().size() == 1)) {
			// There's only one child -- the new one -- so just re-write the parent in place
			LocationAdapter loc = LocationAdapterImpl.getLocationAdapter(parent);
			Range range = loc.getRange();

			String indent = indent(range.getStartColumn());
			pos = startOffset(range);
			length = endOffset(range) - pos;
			int line = range.getStartLine();
			int column = range.getStartColumn();

			loc.delete(range);
			writeObject(parent, indent, line, column, false, new Acceptor() {

				public void accept(final String input) {
					safeReplace(pos, length, input);
				}

			});
		} else {
			// Insert the new child at a suitable point within the parent
			Range prev = null;

			LocationAdapter parentLoc = LocationAdapterImpl.getLocationAdapter(parent);
			Range parentRange = (parentLoc == null) ? null : parentLoc.getRange();
			// A single-line parent is first split so the new child can sit on a line of its own
			// between the start and end tags.
			if (isEmptyOrSingleLine(parentRange)) {
				// Fix the parent
				fixEmptyOrSingleLineElement(parentRange);
			}

			prev = findInsertionPoint(self.eContainer(), self.eContainmentFeature(), self);

			// The anchor's start column becomes the new child's indent, so it lines up with its
			// sibling.
			int col = prev.getStartColumn();
			String indent = indent(col);

			int line = prev.getEndLine();
			pos = store.getLineOffset(line) + store.getLineLength(line);

			writeObject(self, indent, line + 1, 0, true, new Acceptor() {

				public void accept(final String input) {
					safeReplace(pos, 0, input);
				}

			});
		}
	}

	/**
	 * <p>
	 * Performs a replacement that logs any resulting exception instead of propagating it.
	 * </p>
	 */
	void safeReplace(int offset, int length, String text) {
		try {
			store.replace(offset, length, text);
		} catch (Exception e) {
			AppDescriptorModelPlugin.INSTANCE.log(e);
		}
	}

	/**
	 * Deletes the text of a whole object or of one feature and then drops its recorded range;
	 * nothing happens when no range is known.
	 */
	private void removeText(ElementDescription element) {
		LocationAdapter.Range toDelete = null;

		LocationAdapter loc = LocationAdapterImpl.getLocationAdapter(element.getObject());
		if (loc != null) {
			if (element.getFeature() == null) {
				toDelete = loc.getRange();
			} else {
				toDelete = loc.getRange(element.getFeature());
			}
		}

		if (toDelete != null) {
			boolean isText = (element.getMapping() != null) && element.getMapping().isText();

			int startOffset = startOffset(toDelete);

			// For elements, the start moves back to the beginning of the line when only whitespace
			// precedes it, and the end moves to the line's end when only whitespace follows, so a
			// line holding just the element disappears entirely. Text content is cut exactly.
			if (!isText) {
				// Element -- try to delete the whole line/block
				int startLine = store.getLineOfOffset(startOffset);
				int startOfLine = store.getLineOffset(startLine);

				if (AppDescriptorModelPlugin.isBlank(store.get(startOfLine, startOffset - startOfLine))) {
					startOffset = store.getLineOffset(startLine);
				}
			}

			int endOffset = endOffset(toDelete);

			if (!isText) {
				int endLine = store.getLineOfOffset(endOffset);
				int endOfEndLine = store.getLineOffset(endLine) + store.getLineLength(endLine);

				if (AppDescriptorModelPlugin.isBlank(store.get(endOffset, endOfEndLine - endOffset))) {
					endOffset = endOfEndLine;
				}
			}

			store.replace(startOffset, endOffset - startOffset, "");
			loc.delete(toDelete);
		}
	}

	/**
	 * Builds a string of the given number of spaces; column numbers are used directly as indent
	 * widths.
	 */
	private String indent(int spaces) {
		char[] buf = new char[spaces];
		Arrays.fill(buf, ' ');
		return new String(buf);
	}

	/**
	 * True when the range starts and ends on the same line; a null range gives false.
	 */
	private boolean isEmptyOrSingleLine(Range range) {
		if ((range != null) && (range.getStartLine() >= range.getEndLine())) {
			return true;
		}
		return false;
	}

	/**
	 * Splits a one-line element so that its end tag sits on the next line, indented to the
	 * element's start column, and moves the range's end accordingly.
	 */
	private void fixEmptyOrSingleLineElement(Range range) {
		// We know that we have to do it because the element
		// includes no newline in its full range

		int line = range.getStartLine();

		String indent = indent(range.getStartColumn());
		int start = startOffset(range);
		int end = endOffset(range);

		String element = store.get(start, end - start);

		if (element.endsWith("/>")) {
			// Expand the shortcut tag
			int tagStart = firstNonSpaceNon('/', element, 1);
			int tagEnd = firstSpaceOr('/', element, tagStart);

			String tagName = element.substring(tagStart, tagEnd);

			StringBuilder buf = new StringBuilder();
			buf.append('>').append(store.getLineDelimiter());
			buf.append(indent).append("</").append(tagName);

			String replacement = buf.toString();
			// Replaces only the '/' before the final '>' with '>', a line break, the indent and
			// "</item", reusing that final '>'. At column 3 the new end column is 3 + 4 + 3 = 10,
			// the length of "   </item>".
			store.replace(end - 2, 1, replacement);

			((LocationAdapter.Range.Internal) range).end(line + 1, indent.length() + tagName.length() + 3);
		} else {
			// Insert the indentation and a line break before the end tag
			int tagStart = element.lastIndexOf("</");

			String replacement = store.getLineDelimiter() + indent;
			store.replace(start + tagStart, 0, replacement);

			((LocationAdapter.Range.Internal) range).end(line + 1, indent.length() + element.length() - tagStart);
		}
	}

	/**
	 * Returns the first index from start holding neither the unwanted character nor whitespace, or
	 * -1 if there is none.
	 */
	private final int firstNonSpaceNon(char unwanted, String text, int start) {
		final int length = text.length();
		int result = -1;

		for (int i = start; i < length; i++) {
			char ch = text.charAt(i);

			if ((ch != unwanted) && !Character.isWhitespace(ch)) {
				result = i;
				break;
			}
		}

		return result;
	}

	/**
	 * Returns the first index from start holding the wanted character or whitespace, or -1 if
	 * there is none; in <item/> it stops at the '/'.
	 */
	private final int firstSpaceOr(char wanted, String text, int start) {
		final int length = text.length();
		int result = -1;

		for (int i = start; i < length; i++) {
			char ch = text.charAt(i);

			if ((ch == wanted) || Character.isWhitespace(ch)) {
				result = i;
				break;
			}
		}

		return result;
	}

	/**
	 * Line and column are converted to a store offset by the resource's text locator.
	 */
	private int startOffset(Range range) {
		return locator.getOffsetOf(range.getStartLine(), range.getStartColumn());
	}

	private int endOffset(Range range) {
		return locator.getOffsetOf(range.getEndLine(), range.getEndColumn());
	}

	private static boolean isAttached(EObject object) {
		// An object is attached if it belongs to a resource
		if (object.eResource() != null) {
			return true;
		}

		return false;
	}

	/**
	 * One pending change: a whole object when the feature is null, or one mapped feature of it.
	 * The range is looked up at creation, before any text is patched.
	 */
	private static class ElementDescription implements Comparable<ElementDescription> {
		private final EObject object;
		private final EStructuralFeature feature;
		private final LocationAdapter.Range range;
		private final Entry mapping;

		public ElementDescription(EObject object) {
			this(object, null);
		}

		public ElementDescription(EObject owner, Entry mapping) {
			this.object = owner;
			this.feature = (mapping == null) ? null : mapping.getFeature();
			this.mapping = mapping;

			LocationAdapter loc = LocationAdapterImpl.getLocationAdapter(owner);

			if (loc == null) {
				this.range = null;
			} else if (feature != null) {
				this.range = loc.getRange(feature);
			} else {
				this.range = loc.getRange();
			}
		}

		/**
		 * Evaluated from the live model on each call: a detached object, or an unset or empty
		 * feature, makes this entry a removal.
		 */
		public boolean isRemove() {
			if (!isAttached(object) || ((feature != null) && (!object.eIsSet(getFeature()) || isEmpty(object.eGet(feature))))) {
				// A detached object or an unset/empty feature means its text range is to be removed
				return true;
			}

			return false;
		}

		/**
		 * Lists count as empty when they have no elements; other values when they are null or
		 * their string form is blank, so setting a feature to spaces removes its text.
		 */
		private boolean isEmpty(Object value) {
			boolean result;

			if (value instanceof List) {
				// It is a list of some kind
				result = ((List<?>) value).isEmpty();
			} else {
				// Target is a "simple quantity" of some kind
				result = (value == null) || AppDescriptorModelPlugin.isBlank(value.toString());
			}

			return result;
		}

		public EObject getObject() {
			return object;
		}

		public EStructuralFeature getFeature() {
			return feature;
		}

		public Entry getMapping() {
			return mapping;
		}

		public LocationAdapter.Range getRange() {
			return range;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((feature == null) ? 0 : feature.hashCode());
			result = prime * result + ((object == null) ? 0 : object.hashCode());
			result = prime * result + ((range == null) ? 0 : range.hashCode());
			return result;
		}

		/**
		 * Equality compares feature, object, range and removal status; hashCode uses the first
		 * three, so equal entries still hash alike.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof ElementDescription)) {
				return false;
			}
			ElementDescription other = (ElementDescription) obj;
			if (feature == null) {
				if (other.feature != null) {
					return false;
				}
			} else if (!feature.equals(other.feature)) {
				return false;
			}
			if (object == null) {
				if (other.object != null) {
					return false;
				}
			} else if (!object.equals(other.object)) {
				return false;
			}
			if (range == null) {
				if (other.range != null) {
					return false;
				}
			} else if (!range.equals(other.range)) {
				return false;
			}

			if (isRemove() != other.isRemove()) {
				return false;
			}

			return true;
		}

		/**
		 * Removals sort before insertions. If both ranges are known, the reverse of the range
		 * order applies. For the same object, the whole object precedes its features, and features
		 * follow feature ID order. For different objects, an ancestor precedes its descendants.
		 */
		public int compareTo(ElementDescription o) {
			int result;

			if (o == null) {
				result = -1;
			} else if (isRemove() != o.isRemove()) {
				result = isRemove() ? -1 : 1;
			} else {
				LocationAdapter.Range other = o.getRange();

				if ((range != null) && (other != null)) {
					// We just want to make sure that text locations
					// are processed in reverse order
					result = other.compareTo(range);
				} else if (object == o.getObject()) {
					// Specific part of the same object

					if (feature == null) {
						result = (o.getFeature() == null) ? 0 : -1;
					} else if (o.getFeature() == null) {
						// The whole object sorts before its features
						result = 1;
					} else {
						// Compare the order of the features in the class
						result = object.eClass().getFeatureID(feature) - object.eClass().getFeatureID(o.getFeature());
					}
				} else {
					EObject commonParent = getCommonParent(object, o.getObject());

					if (commonParent == object) {
						result = -1;
					} else if (commonParent == o.getObject()) {
						result = 1;
					} else {
						// The common parent is neither this' nor the other's target;
						// various complex cases
						// Find the containment of each child within the parent
						EReference myContainment = getContainment(commonParent, object);
						EReference otherContainment = getContainment(commonParent, o.getObject());

						if (myContainment != otherContainment) {
							// The sibling containments are different. The one with the lower
							// feature ID is "greater than" the other
							result = commonParent.eClass().getFeatureID(otherContainment) - commonParent.eClass().getFeatureID(myContainment);
						} else {
							result = indexOf(commonParent, otherContainment, o.getObject()) - indexOf(commonParent, myContainment, object);
						}
					}
				}
			}

			return result;
		}

		/**
		 * Either object is returned when it contains the other; otherwise both climb one container
		 * level and the search repeats.
		 */
		private EObject getCommonParent(EObject o1, EObject o2) {
			EObject result;

			if (o1 == o2) {
				result = o1; // Actually, a common parent
			} else if (EcoreUtil.isAncestor(o1, o2)) {
				result = o1;
			} else if (EcoreUtil.isAncestor(o2, o1)) {
				result = o2;
			} else {
				result = getCommonParent(o1.eContainer(), o2.eContainer());
			}

			return result;
		}

		/**
		 * Finds the reference through which the ancestor's direct child on the path to descendent
		 * is held, or null if descendent is not below the ancestor.
		 */
		private EReference getContainment(EObject ancestor, EObject descendent) {
			EReference result = null;
			for (EObject next = descendent; next != null; next = next.eContainer()) {
				if (next.eContainer() == ancestor) {
					result = next.eContainmentFeature();
					break;
				}
			}

			return result;
		}

		/**
		 * Position of the ancestor's direct child on the path within a many-valued reference; a
		 * single-valued reference always gives 0.
		 */
		private int indexOf(EObject ancestor, EReference containment, EObject descendent) {
			int result = -1;

			if (containment.isMany()) {
				for (EObject next = descendent; next != null; next = next.eContainer()) {
					if (next.eContainer() == ancestor) {
						result = ((List<?>) ancestor.eGet(containment)).indexOf(next);
						break;
					}
				}
			} else {
				// Single-valued -- the child is the only one
				result = 0;
			}

			return result;
		}

	}

	/**
	 * Forwards every query to the wrapped range, and subclasses shift lines to describe an
	 * insertion anchor. Nested ranges are always empty.
	 */
	private static class RangeDecorator implements Range {

		Range wrapped;

		RangeDecorator(Range wrapped) {
			this.wrapped = wrapped;
		}

		public int getStartLine() {
			return wrapped.getStartLine();
		}

		public int getStartTagEndLine() {
			return wrapped.getStartTagEndLine();
		}

		public int getStartColumn() {
			return wrapped.getStartColumn();
		}

		public int getEndLine() {
			return wrapped.getEndLine();
		}

		public int getEndColumn() {
			return wrapped.getEndColumn();
		}

		public EObject getTarget() {
			return wrapped.getTarget();
		}

		public EStructuralFeature getProperty() {
			return wrapped.getProperty();
		}

		/**
		 * Ascending by start line and column, then descending by end line and column, so of two
		 * ranges starting at the same place the wider one sorts first.
		 */
		public int compareTo(Range other) {
			int result = getStartLine() - other.getStartLine();

			if (result == 0) {
				result = getStartColumn() - other.getStartColumn();

				if (result == 0) {
					result = other.getEndLine() - getEndLine();

					if (result == 0) {
						result = other.getEndColumn() - getEndColumn();
					}
				}
			}

			return result;
		}

		public Iterable<? extends Range> getNestedRanges() {
			return Collections.emptyList();
		}

		public boolean isDeleted() {
			return wrapped.isDeleted();
		}

	}

	/**
	 * Collapses the range onto the line just above the wrapped start, with the end column at that
	 * line's full length.
	 */
	private class BeforeRange extends RangeDecorator {

		BeforeRange(Range wrapped) {
			super(wrapped);
		}

		@Override
		public int getStartLine() {
			return wrapped.getStartLine() - 1;
		}

		@Override
		public int getStartTagEndLine() {
			return wrapped.getStartLine() - 1;
		}

		@Override
		public int getEndLine() {
			return wrapped.getStartLine() - 1;
		}

		@Override
		public int getEndColumn() {
			return store.getLineLength(getEndLine());
		}

	}

	/**
	 * Anchors on the line where the wrapped element's start tag ends, with the column three deeper
	 * than the element.
	 */
	private class StartRange extends RangeDecorator {

		StartRange(Range wrapped) {
			super(wrapped);
		}

		@Override
		public int getStartLine() {
			return wrapped.getStartTagEndLine();
		}

		@Override
		public int getStartTagEndLine() {
			return wrapped.getStartTagEndLine();
		}

		@Override
		public int getStartColumn() {
			// Indent three columns deeper than the enclosing element
			return super.getStartColumn() + 3;
		}

		@Override
		public int getEndLine() {
			return wrapped.getStartTagEndLine();
		}

		@Override
		public int getEndColumn() {
			return store.getLineLength(getEndLine());
		}

	}

	/**
	 * Anchors on the line before the wrapped range's end line, with the column three deeper than
	 * the element.
	 */
	private class EndRange extends RangeDecorator {

		EndRange(Range wrapped) {
			super(wrapped);
		}

		@Override
		public int getStartLine() {
			return wrapped.getEndLine() - 1;
		}

		@Override
		public int getStartTagEndLine() {
			return wrapped.getEndLine() - 1;
		}

		@Override
		public int getStartColumn() {
			// Indent three columns deeper than the enclosing element
			return super.getStartColumn() + 3;
		}

		@Override
		public int getEndLine() {
			return wrapped.getEndLine() - 1;
		}

		@Override
		public int getEndColumn() {
			return store.getLineLength(getEndLine());
		}

	}

	/**
	 * Mutable write cursor; newline() resets the column to 0.
	 */
	private static class Location {
		int line;
		int column;

		Location(int line, int column) {
			this.line = line;
			this.column = column;
		}
	}

	/**
	 * Subclasses XMLSaveImpl only to reach its nested Escape class.
	 */
	private static class XML extends XMLSaveImpl {

		@SuppressWarnings("unused")
		private XML(XMLHelper helper) {
			super(null);
		}

		/**
		 * Sets the escape's mapping limit from the resource encoding: 0x7F for ASCII, 0xFF for
		 * ISO-8859-1, and the full Unicode range otherwise or when no encoding is known. Encoding
		 * names are compared ignoring case.
		 */
		private static class Escape extends XMLSaveImpl.Escape {
			private final static int MAX_UTF_MAPPABLE_CODEPOINT = 0x10FFFF;
			private final static int MAX_LATIN1_MAPPABLE_CODEPOINT = 0xFF;
			private final static int MAX_ASCII_MAPPABLE_CODEPOINT = 0x7F;

			Escape(Resource res) {
				int maxSafeChar = MAX_UTF_MAPPABLE_CODEPOINT;

				String encoding = (res instanceof XMLResource) ? ((XMLResource) res).getEncoding() : null;
				if (encoding != null) {
					if (encoding.equalsIgnoreCase("ASCII") || encoding.equalsIgnoreCase("US-ASCII")) {
						maxSafeChar = MAX_ASCII_MAPPABLE_CODEPOINT;
					} else if (encoding.equalsIgnoreCase("ISO-8859-1")) {
						maxSafeChar = MAX_LATIN1_MAPPABLE_CODEPOINT;
					}
				}

				setMappingLimit(maxSafeChar);
			}
		}

	}

	/**
	 * Receives the produced text once per writeObject or writeFeature call, before that call's
	 * locations are recorded.
	 */
	static interface Acceptor {

		void accept(String input);

	}

}
