package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IFormatterContext.Space;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.ast.ASTComment.Position;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * List of QML elements (statements, expressions or members). List is used as
 * argument-list, parameter-list, import-list, etc.
 * 
 * Generic parameter <T> - type of element the list contains.
 * 
 * This class implements <b>Iterable</b> interface in order to allow to use
 * <b>for-each</b> loop onto the list. Particular iterator does not support
 * <b>remove()</b>, please use direct list methods instead.
 * 
 */
public final class ASTList<T extends ASTElement> extends ASTElement implements Iterable<T>
{
	/**
	 * Kind of the list: its separators, enclosing tokens and spacing policy.
	 */
	public static enum Kind
	{
		CASE_STATEMENTS("\n", "{\n", "\n}\n", Space.NEW_LINE, Space.KEEP_SEMIC_NEW_LINE, Space.KEEP_SEMIC_NEW_LINE, null, "{", "}"),
		FUNCTION_ARGUMENTS(",", "(", ")", Space.NONE, Space.SINGLE_SPACE, Space.NONE, ",", "(", ")"),
		PARAMETERS(",", "(", ")", Space.NONE, Space.SINGLE_SPACE, Space.NONE, ",", "(", ")"),
		QML_MEMBERS("\n", "{\n", "\n}\n", Space.NEW_LINE, Space.OPT_SEMIC_NEW_LINE, Space.OPT_SEMIC_NEW_LINE, null, "{", "}"),
		IMPORTS("\n", "", "", Space.NONE, Space.NEW_LINE, Space.NEW_LINE, null, "", "")
		;
		
		final String separator, opening, closing;
		final Space beforeFirstItemSpace;
		private final Space betweenItemsSpace;
		private final Space afterLastItemSpace;
		final String separatorChar, openingChar, closingChar;	
		/*package*/ Kind(String separator, String open, String close, Space beforeFirstItemSpace, Space betweenItems, 
				Space afterLastItemSpace,
				String separatorChar, String openingChar, String closingChar)
		{
			this.separator = separator;
			this.opening = open;
			this.closing = close;
			this.beforeFirstItemSpace = beforeFirstItemSpace;
			this.betweenItemsSpace = betweenItems;
			this.afterLastItemSpace = afterLastItemSpace;
			this.separatorChar = separatorChar;
			this.openingChar = openingChar;
			this.closingChar = closingChar;
		}
		
		public Space betweenItemsSpace(ASTElement item)
		{
			if (betweenItemsSpace == Space.KEEP_SEMIC_NEW_LINE && item instanceof ASTStatement && !((ASTStatement) item).isSemicolonAllowed())
			{
				return Space.OPT_SEMIC_NEW_LINE;
			}
			return betweenItemsSpace;
		}
		
		public Space afterLastItemSpace(ASTElement item)
		{
			if (afterLastItemSpace == Space.KEEP_SEMIC_NEW_LINE && item instanceof ASTStatement && !((ASTStatement) item).isSemicolonAllowed())
			{
				return Space.OPT_SEMIC_NEW_LINE;
			}
			return afterLastItemSpace;
		}
	};

	private static final String EOL = "\n";
	
	private final List<T> items;

	/**
	 * Obtains the element kind from its type.
	 * @return element kind
	 */
	public Kind getKind()
	{
		switch (type)
		{
			case QMLParser.JS_CASES: return Kind.CASE_STATEMENTS;
		    case QMLParser.JS_ARGS: return Kind.FUNCTION_ARGUMENTS;
		    case QMLParser.QML_PARAMETERS: return Kind.PARAMETERS;
		    case QMLParser.QML_MEMBERS: return Kind.QML_MEMBERS;
		    case QMLParser.QML_IMPORTS: return Kind.IMPORTS;
			default:
				throw new IllegalStateException("Invalid type: " + type);
		}
	}

	/**
	 * Retrieves flag that determines if this list is empty, i.e., contains no
	 * elements.
	 * @return true if the list is empty
	 */
	public boolean isEmpty()
	{
		assertReadAccess();
		return items.isEmpty();
	}
	
	/**
	 * Retrieves number of elements in the list.
	 * @return number of elements
	 */
	public int size()
	{
		assertReadAccess();
		return items.size();
	}
	
	/**
	 * Retrieves element at specified index.
	 * @param elementIndex element index; value between <b>0</b> (inclusive) and
	 *            <b>size()</b> (exclusive)
	 * @return element
	 */
	public T get(int elementIndex)
	{
		assertReadAccess();
		return items.get(elementIndex);
	}
	
	/**
	 * Returns the index of the first occurrence of the specified element in this
	 * list, or -1 if this list does not contain the element.
	 * @param elem element to search for
	 * @return element index or <b>-1</b>
	 */
	public int indexOf(T elem)
	{
		assertReadAccess();
		return items.indexOf(elem);
	}
	
	/**
	 * Retrieves first element in the list. Throws exception if list is empty.
	 * @return first element in the list
	 */
	public T getFirst()
	{
		assertReadAccess();
		return items.get(0);
	}
	
	/**
	 * Retrieves last element in the list. Throws exception if list is empty.
	 * @return last element in the list
	 */
	public T getLast()
	{
		assertReadAccess();
		return items.get(items.size() - 1);
	}
	
	/**
	 * Copies the elements of this list into a new array of the given element type.
	 * @param clazz element type of the array
	 * @return array of the list elements
	 */
	public T[] toArray(Class<T> clazz) 
	{
		return items.toArray((T[])Array.newInstance(clazz, items.size()));
	}

	/**
	 * Adds new elements to the list at element position.
	 * @param index index at which the specified element is to be inserted into the list
	 * @param elems new elements to be added to the list
	 */
	public void add(int index, T... elems)
	{
		int len;
		// A null or empty varargs array is a no-op, so later code can rely on len being at least
		// one and on elems[len - 1] existing.
		if (elems == null || (len = elems.length) <= 0)return;
		// Without a parser context there is no document text to edit, so only the item list and
		// parent links are updated.
		if (ctx != null)
		{
			ctx.assertWriteAccess();
	 		String prefix = EOL, postfix = EOL;
			Kind kind = getKind();
			int precedingItemStopIndex = -1;
			int from, to;
			// The insertion offset "from" and the bound "to" depend on where the new items land:
			// between the list tokens, before the first item, after a separator or comment in the
			// middle, or after the last item.
			if (items.isEmpty())
			{
				// Empty list
				from = getOpeningCharIndex();
				to = getClosingCharIndex();
			}
			else if (index == 0)
			{
				// Add as the first item
				from = getOpeningCharIndex();
				postfix = kind.separator;
				to = items.get(0).getStartCharIndex();
			}
			else if (index < items.size())
			{
				// Add somewhere in the middle
				
				if (kind.separatorChar != null)
				{
					// If this is a list with a character separator, we position 
					// right after this separator.
					int sep = getTokenStartIndex(kind.separatorChar, 
							items.get(index - 1).getStopCharIndex(), items.get(index).getStartCharIndex()); 
					// The insertion point is one character past the separator, which assumes
					// separatorChar is a single character, as it is for FUNCTION_ARGUMENTS and
					// PARAMETERS.
					from = sep + 1;
				}
				else
				{
					// If this is a list with a line separator, we position right
					// before the following item.

					// But before we do this we need to check if there are some 
					// attached comments that also need to be skipped.
					
					final ASTElement element = items.get(index);
					final ASTComment comment = ASTUtils.findFurthestCommentForElement(element);
					// Inserting before the furthest attached comment keeps that comment with the
					// item that follows it instead of moving it onto the new item.
					from = (comment == null) ? items.get(index).getStartCharIndex() : comment.getStartCharIndex();
				}
				postfix = kind.separator;
				precedingItemStopIndex = items.get(index - 1).getStopCharIndex();
				to = items.get(index).getStartCharIndex();
			}
			else
			{
				// Add to the end of the list
	 			from = getLast().getStopCharIndex();
				prefix = kind.separator;
				to = getClosingCharIndex();
			}
 			
			// Check if there's already separator regardless the indentation
			String text = ctx.getText();
			// A line break already in the text between the preceding item and the insertion point
			// makes a second leading EOL unnecessary.
			if (precedingItemStopIndex != -1 && EOL.equals(prefix) && ASTUtils.indexOf(text, prefix, precedingItemStopIndex, from) != -1)
			{
				prefix = "";
			}
			// This test reads prefix, not postfix, so the trailing separator is dropped only when
			// the prefix is still EOL and postfix text already lies between from and to.
			if (to != -1 && EOL.equals(prefix) && ASTUtils.indexOf(text, postfix, from, to) != -1)
			{
				postfix = "";
			}
			
			// All new items go into one zero-length insertion at "from", with kind.separator
			// between them, e.g. two items a and b give prefix + "a" + separator + "b" + postfix.
			List<DocumentEdit> edits = new ArrayList<DocumentEdit>(1);
			SourceBuilder sb = new SourceBuilder(from);
			sb.append(prefix);
			for (int i = 0; i < len - 1; ++i)
			{
				elems[i].checkWriteAccessIntegrity();
				elems[i].toSource(ctx, sb);
				sb.append(kind.separator);
			}
			elems[len - 1].checkWriteAccessIntegrity();
			elems[len - 1].toSource(ctx, sb);
			sb.append(postfix);
			edits.add(new DocumentEdit(from, 0, sb.getSource())); 
			
			// Apply edits
			ctx.applyEdits(edits, null, ASTUtils.toPackedList(elems));
			
			// Adapt AST to edits
			ASTQML root = getQML();
			// Positions are shifted before the new elements are linked into the list, so their own
			// offsets, already set by the SourceBuilder, are not shifted a second time.
			ASTUtils.shiftPositions(root, this, -1, edits);
			for(T elem: elems)
			{
				elem.setParent(this);
				items.add(index++, elem);
			}
			
			// Only the inserted range is reformatted, then text and AST are checked to agree.
			ASTUtils.format(root, TextRange.forOffsetLength(sb.getOffset(), sb.getLength()));
			ctx.validateTextInSyncWithAST();
		}
		else
		{
			for(T elem: elems)
			{
				elem.setParent(this);
				items.add(index++, elem);
			}
		}
	}
	
	/**
	 * Adds new elements to the end of the list.
	 * @param elem new elements to be added to the list
	 */
	@SuppressWarnings("unchecked")
	public void add(T... elem) 
	{
		add(items.size(), elem);
	}

	/**
	 * Removes element from specified position from this list.
	 * @param uiIndex element index; value between <b>0</b> (inclusive) and
	 *            <b>size()</b> (exclusive)
	 */
	public T remove(int uiIndex)
	{
		T elem;
		if (ctx != null)
		{
			ctx.assertWriteAccess();
			// The element is taken out of the list before its offsets are read; its start and stop
			// indices still describe the old text and define the span to delete.
			elem = items.remove(uiIndex);
			elem.detach();
			// We can change the text right the way
			List<DocumentEdit> edits = new ArrayList<DocumentEdit>(1);
			int from = elem.getStartCharIndex();
			int to = elem.getStopCharIndex();
			// Remove the element text
			edits.add(new DocumentEdit(from, to - from, ""));
			
			// Apply edits
			ctx.applyEdits(edits, ASTUtils.collectAllIdentities(elem), null);
			
			// Adapt AST to edits
			ASTQML root = getQML();
			ASTUtils.shiftPositions(root, this, -1, edits);
			
			// Reformatting covers the whole list because removal can leave stray separators or
			// spacing between the neighbours.
			ASTUtils.format(root, TextRange.forOffsetLength(getStartCharIndex(), getStopCharIndex() - getStartCharIndex()));
			ctx.validateTextInSyncWithAST();
		}
		else
		{
			elem = items.remove(uiIndex);
			elem.detach();
		}
		return elem;
	}

	/**
	 * Removes element.
	 * @param elem element to remove
	 */
	public boolean remove(T elem) 
	{
		assertWriteAccess();
		int uiIndex;
		if ((uiIndex = items.indexOf(elem)) != -1)
		{
			remove(uiIndex);
			// Bounds are checked only on this path; remove(int) called directly skips the check.
			getQML().checkBounds();
			return true;
		}
		else
		{
			return false;
		}
	}

	// =================================================================================================================

	private int getOpeningCharIndex()
	{
		String ch = getKind().openingChar;
		int index = getTokenStartIndex(ch, this.getStartCharIndex(), this.getStopCharIndex());
		// When the opening token is not found, for example the empty token of IMPORTS, the list
		// start is used instead.
		return index != -1 ? index + ch.length() : getStartCharIndex();
	}
	
	private int getClosingCharIndex()
	{
		String ch = getKind().closingChar;
		// The last occurrence is searched so that a nested token of the same kind inside an item
		// is not taken as the list's closer.
		int index = ASTUtils.lastIndexOf(this.getContext().getText(), ch, this.getStartCharIndex(), this.getStopCharIndex());
		return index != -1 ? index : this.getStopCharIndex();
	}

	
	@Override
	public final boolean accept(ASTVisitor visitor)
	{
		assertReadAccess();
		switch (visitor.visit(this))
		{
		case SKIP:
			return false;
		case ABORT:
			return true;
		}
		int errorIndex = 0;
		for (T item: items)
		{
			// Errors placed before each item are visited first, and any negative index or aborting
			// child stops the whole walk with true.
			if ((errorIndex = acceptErrors(visitor, item, errorIndex)) < 0 || item.accept(visitor))
			{
				return true;
			}
		}
		// A final call with null visits the errors that follow the last item.
		if (acceptErrors(visitor, null, errorIndex) < 0)
		{
			return true;
		}
		if (visitor.leave(this) == ASTVisitor.State.ABORT)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * The cursor reads the live list, so an iterator sees additions and removals made while
	 * iterating.
	 */
	private class Itr implements Iterator<T>
	{
		private int cursor = 0;// index of next element to return
		
		/**
		 * {@inheritDoc}
		 */
		public boolean hasNext()
		{
			return cursor != items.size();
		}
		
		/**
		 * {@inheritDoc}
		 */
		public T next()
		{
			try
			{
				return items.get(cursor++);
			}
			catch (IndexOutOfBoundsException e)
			{
				// Running past the end gives the NoSuchElementException that the Iterator contract
				// requires.
				throw new NoSuchElementException();
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Returns an iterator over the list.
	 * 
	 * Note, this iterator can be used for read purposes only. For all write access
	 * please use regular methods!
	 * 
	 * @return iterator over the tree nodes
	 */
	public Iterator<T> iterator()
	{
		return new Itr();
	}

	// =================================================================================================================
	// Internal constructor
	
	/*package*/ ASTList(IQMLParserContext context, int type)
	{
		super(context, type);
		this.items = new ArrayList<T>();
	}

	/*package*/ ASTList(IQMLParserContext context, int type, int size)
	{
		super(context, type);
		this.items = new ArrayList<T>(size);
	}
	
	@SuppressWarnings("unchecked")
	private ASTList(ASTList<T> list)
	{
		super(list);
		items = new ArrayList<T>(list.items.size());
		
		for (T item: list.items)
		{
			// Children are deep-copied and re-parented so the duplicate shares no node with the
			// source list.
			T dup = (T) item.duplicate();
			dup.setParent(this);
			items.add(dup);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	/*package*/ ASTElement appendChild(Object obj)
	{
		T child = (T) ASTElement.processChild(obj, this);
		items.add(child);
		return child;
	}
	
	@Override
	public ASTList<T> duplicate()
	{
		return new ASTList<T>(this);
	}
	
	@Override
	protected void integrityCheck(boolean isStrict)
	{
		super.integrityCheck(isStrict);
		check(getKind());		
	}
	
	@Override
	/*package*/ protected int getRelativeChildIndex()
	{
		// All imports share the same relative index
		if (getKind() == Kind.IMPORTS)
		{
			return 0;
		}
		return super.getRelativeChildIndex(); 
	}
	
	@Override
	/*package*/ protected final void implAddExtra(ASTExtra child)
	{
		super.implAddExtra(child);
		if (ASTElement.isComment(child))
		{
			// Only one-character separators such as "," or "\n" are inspected; the Kind constants
			// here define no null or longer separator.
			String sep = getKind().separator;
			// Only single-character separators are handled
			if (sep == null || sep.length() != 1)return;			
			// Determine comment position: is it after a separator char? 
			char separator = sep.charAt(0);
			ASTComment comment = (ASTComment) child;
			int start;
			int i;
			// The scan walks backward from the comment over characters with code 32 or less;
			// meeting the separator first means the comment follows it, for example in "a, // c".
			if (ctx != null && (start = getStartCharIndex()) > 0 && (i = child.getStartCharIndex()) > 0)
			{
				String txt = ctx.getText();
				char ch;
				do
				{
					// Stopping at the list start keeps the scan inside this list.
					if (--i <= start)break;
					ch = txt.charAt(i);
					if (ch == separator)
					{
						comment.setPosition(Position.AFTER_SEPARATOR);
						return;
					}
				}
				while (ch <= 32);
			}
			comment.setPosition(Position.BEFORE_SEPARATOR);
		}
	}

	/*package*/ void toSource(IQMLParserContext ctx, SourceBuilder sb)
	{
		startToSource(ctx, sb);
		Kind kind = getKind();
		sb.append(kind.opening);
		// The first item gets an empty separator, so n items produce n - 1 separators.
		String sep = "";
		for(T item: items)
		{
			// append comments to this item
			sb.appendComments(item, Position.BEFORE_SEPARATOR);
			// append separator
			sb.append(sep);
			item.toSource(ctx, sb);
			sep = kind.separator;
		}
		sb.appendRemainingComments(this);
		sb.append(kind.closing);
		// The stop index is taken from the trimmed output, so trailing whitespace added by the
		// closing token is not counted in the list's extent.
		stopIndex = sb.getTrimmedIndex();
	}
	
	@Override
	protected final boolean matches(ASTElement element)
	{
		return element instanceof ASTList;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected final void merge(ASTElement element)
	{
		ASTList<T> old = matches(element) ? (ASTList<T>) element : null;
		mergeIdentity(old);
		// When the old element is not a list, null is passed so the items merge against nothing.
		ASTUtils.mergeList(items, old != null ? old.items : null);
	}

	// =================================================================================================================
	// Formatting
	
	@Override
	protected final void format(IFormatterContext fc)
	{
		Kind kind = getKind();
		// Check if this is empty list
		if (!this.isEmpty())
		{
			fc.incrementIndent();
			for (int i = 0; i < this.size(); ++i)
			{
				ASTElement item = this.get(i);
				if (i == 0)
				{
					// Space between the opening token and the first item
					int leftBraceStartIndex = getTokenStartIndex(kind.openingChar, this.getStartCharIndex(), item.getStartCharIndex());
					// If the opening token is missing, spacing is measured from the list start.
					int afterLeftBraceIndex = leftBraceStartIndex != -1 ? leftBraceStartIndex + kind.openingChar.length() : getStartCharIndex();
					fc.resolve(afterLeftBraceIndex, item.getStartCharIndex(), kind.beforeFirstItemSpace);
				}
				else
				{
					ASTElement previousItem = this.get(i - 1);
					int spaceStartIndex = previousItem.getStopCharIndex();
					int spaceStopIndex = item.getStartCharIndex();
					// Check if this list contains character separator
					if (kind.separatorChar != null)
					{
						// Always put separator immediately after its previous item 
						int separatorIndex = getTokenStartIndex(kind.separatorChar, spaceStartIndex, spaceStopIndex);
						if (separatorIndex != -1)
						{
							// Spacing before the separator is always removed, so the separator
							// stays attached to the previous item, for example "a ,b" becomes "a,
							// b".
							fc.resolve(spaceStartIndex, separatorIndex, Space.NONE);
							// The previous item chooses the spacing, so a statement that allows no
							// semicolon gets OPT_SEMIC_NEW_LINE instead of KEEP_SEMIC_NEW_LINE.
							fc.resolve(separatorIndex + kind.separatorChar.length(), spaceStopIndex, kind.betweenItemsSpace(previousItem));
						}
						else
						{
							fc.resolve(spaceStartIndex, spaceStopIndex, kind.betweenItemsSpace(previousItem));
						}
					}
					else
					{
						// This is list with line separator, so we just obey the suggested space policy 
						fc.resolve(spaceStartIndex, spaceStopIndex, kind.betweenItemsSpace);
					}
				}
				fc.resolve(item);
			}
			// Indent goes back up before the closing token so the closer lines up with the opening
			// line, not with the items.
			fc.decrementIndent();
			// Process the segment between last item and the closing token
			ASTElement last = this.getLast();
			int lastItemStopIndex = last.getStopCharIndex();
			int rightBraceStartIndex = getTokenStartIndex(kind.closingChar, lastItemStopIndex, getStopCharIndex());
			fc.resolve(lastItemStopIndex, rightBraceStartIndex != -1 ? rightBraceStartIndex : getStopCharIndex(), kind.afterLastItemSpace(last));
		}
		else
		{
			// Empty list: resolve the space between the opening and closing tokens
			int leftBraceStartIndex = getTokenStartIndex(kind.openingChar, this.getStartCharIndex(), getStopCharIndex());
			int afterLeftBraceIndex = leftBraceStartIndex != -1 ? leftBraceStartIndex + kind.openingChar.length() : getStartCharIndex();
			int rightBraceStartIndex = getTokenStartIndex(kind.closingChar, afterLeftBraceIndex, getStopCharIndex());
			// An empty list applies the after-last-item policy to the gap between its tokens.
			fc.resolve(afterLeftBraceIndex, rightBraceStartIndex != -1 ? rightBraceStartIndex : getStopCharIndex(), kind.afterLastItemSpace);
		}
	}

	// =================================================================================================================
	
	/*package*/ void implAdd(T elem)
	{
		items.add(elem);
		elem.setParent(this);
	}
	
	/*package*/ void implAdd(int index, T elem)
	{
		items.add(index, elem);
		elem.setParent(this);
	}
	
	/*package*/ void implSet(int index, T elem)
	{
		items.set(index, elem);
		elem.setParent(this);
	}
	
	protected int getOpeningTokenIndex()
	{
		return getSafeIndex(getStartCharIndex(), getKind().openingChar);
	}

	protected int getClosingTokenIndex()
	{
		// The closing token is expected on the last character, one before the exclusive stop
		// index.
		return getSafeIndex(getStopCharIndex() - 1, getKind().closingChar);
	}
}
