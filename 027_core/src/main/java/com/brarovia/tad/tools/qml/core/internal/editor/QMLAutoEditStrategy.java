/*
 * Rewrites each QML editor DocumentCommand before it is applied, changing its text, offset, length
 * and caret. customizeDocumentCommand sorts commands by shape. Multi-character inserts that
 * contain more than whitespace go to smartPaste, which reparses the text and applies format edits.
 * A typed tab, closing bracket, newline or opening bracket, and a one-character backspace over
 * whitespace, each go to their own indenter. Newline handling scans back along the current line
 * and may ask the editor's AST and parse-error annotations, through QMLEditor, for help. The
 * fields position, isSkiped, elementType and blockCommentPosType pass results from helpers to the
 * code that reads them right after, so each helper must run just before its result is used.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTBlock;
import com.brarovia.tad.tools.qml.parser.ast.ASTComment;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.swt.SWT;

/**
 * One instance keeps scratch state in fields between helper calls, so a call's result depends on
 * the helper that ran just before it.
 */
public class QMLAutoEditStrategy implements IAutoEditStrategy {

	public static final String SYSTEM_LINE_SEPARATOR = System.getProperty("line.separator");
	private static final char[] CHARS_WHITESPACE = new char[] { ' ', '\t' };
	/**
	 * When one of these is the last significant character before the cursor, the new line gets one
	 * extra level of indentation.
	 */
	private static final char[] CHARS_TO_INDENT_TO_RIGHT = new char[] { '{', '(', '[', ':' };
	/**
	 * A ':' only indents when nothing but whitespace or comment marks follows it before the
	 * cursor, so "width:" indents and "width: 10" does not.
	 */
	private static final char[] CHARS_TO_INDENT_TO_RIGHT_WITHOUT_OTHER_ONLY = new char[] { ':' };
	/**
	 * Closers and quotes stop the backward scan as BLOCKED, so an opener further left on the same
	 * line does not cause an indent.
	 */
	private static final char[] CHARS_TO_BLOCK_INDENT_TO_RIGHT = new char[] { '}', ')', ']', '"', '\'' };
	/**
	 * Typing one of these inside a line's leading whitespace removes up to INDENT_LENGTH
	 * characters of that whitespace.
	 */
	private static final String[] STRINGS_TO_INDENT_TO_LEFT_ON_EMPTY_LINE = new String[] { "}", ")", "]" };
	private static final String STRING_INDENT = "    ";
	/**
	 * Matches the length of STRING_INDENT and the tab width of 4 that autoUnindentOnBackspace
	 * uses.
	 */
	private static final int INDENT_LENGTH = 4;
	/**
	 * Pairs are stored opener then closer, so loops step by 2 and read i and i + 1; the odd
	 * indices 1 and 3 hold '}' and ']'.
	 */
	private static final char[] CHARS_TO_CLOSE_MATCH = new char[] { '{', '}',
			'[', ']',
			'(', ')' };
	/**
	 * These characters are skipped by backwardFind, so comment markers at the end of a line do not
	 * count as content.
	 */
	private static final char[] CHARS_OF_COMMENT = new char[] { '/', '*' };

	/**
	 * isBlockComment sets blockCommentPosType to one of these values, and autoIndentBlockComment
	 * reads it.
	 */
	private static final int BLOCK_COMMENT_POS_NONE = 0;
	private static final int BLOCK_COMMENT_POS_HEAD = 1;
	private static final int BLOCK_COMMENT_POS_BODY = 2;
	private static final int BLOCK_COMMENT_POS_END = 3;

	/**
	 * A document offset written by isBlockComment and skipToElementStart and read by whichever
	 * method called them.
	 */
	private int position;
	/**
	 * True after skipToElementStart found a matching AST element and moved position to its start.
	 */
	private boolean isSkiped;
	/**
	 * The AST type found at an offset by getElementType, or 0 when no editor, context or element
	 * was found.
	 */
	private int elementType;
	private int blockCommentPosType;

	@Override
	public void customizeDocumentCommand(IDocument document, DocumentCommand command) {

		try {
			// A text such as "Rect {}" goes to smartPaste here, but "\r\n" or "    " does not,
			// because it is exactly a line delimiter or only whitespace.
			if (command.text.length() > 1
					&& (TextUtilities.equals(TextUtilities.DELIMITERS, command.text) < 0)
					&& !ASTUtils.onlyWhiteSpaces(command.text)) {
				smartPaste(document, command);
				return;
			}

			// Length 0 means a pure insert that replaces no selection.
			if (command.length == 0 && !TypeUtil.isEmptyOrNull(command.text)) {
				if ("\t".equals(command.text)) {
					autoIndentOnTabOnEmptyLine(document, command);
				} else if (TextUtilities
						.equals(STRINGS_TO_INDENT_TO_LEFT_ON_EMPTY_LINE, command.text) >= 0) {
					autoUnindentOnCloseToken(document, command, INDENT_LENGTH);
				} else if (command.text != null) {
					String[] legalLineDelimiters = document.getLegalLineDelimiters();
					int[] indexOfDelim = TextUtilities.indexOf(legalLineDelimiters, command.text, 0);
					// TextUtilities.indexOf returns the match position and the index of the
					// delimiter found.
					if (indexOfDelim[0] >= 0) {
						// The delimiter ends the text, so this is a single newline; otherwise the
						// text spans several lines, and each line after the first gets the current
						// indentation.
						if (indexOfDelim[0]
								+ legalLineDelimiters[indexOfDelim[1]]
										.length() >= command.text.length()) {
							// is simple or block comment?
							if (isBlockComment(document, command)) {
								autoIndentBlockComment(document, command);
							} else {
								autoIndentAfterNewLine(document, command);
							}
						} else {
							autoIndentMultiLine(document, command);
						}
					} else if (command.text.length() == 1) {
						// A single non-newline character, which autoCloseToken may pair with its
						// closer.
						autoCloseToken(document, command);
					}
				}
			} else if (TypeUtil.isEmptyOrNull(command.text) && command.length == 1) {
				if (isOneOf(CHARS_WHITESPACE, document.getChar(command.offset))) {
					QMLEditor qed = QMLSourceViewerConfiguration
							.getQMLEditor((IDocumentExtension3) document);
					// The forward-delete key removes just one character; only backspace over
					// whitespace goes back to the indent stop.
					if (qed != null && qed.getLastKeyCode() != SWT.DEL) {
						autoUnindentOnBackspace(document, command, INDENT_LENGTH);
					}
				}
			} else if ("\t".equals(command.text)) {// tab over a selection keeps the selected text
				command.text = document.get().substring(command.offset,
						command.offset + command.length);
			}
		} catch (BadLocationException e) {
			// The exception is printed, and the command goes ahead with whatever fields were
			// already changed.
			e.printStackTrace();
		}

	}

	/**
	 * Only the even indices (openers) are compared, so typing '(' at offset 10 becomes "()" with
	 * the caret at 11, between the pair; closers pass through unchanged.
	 */
	private void autoCloseToken(IDocument document, DocumentCommand command)
			throws BadLocationException {
		char nc;
		for (int i = 0; i < CHARS_TO_CLOSE_MATCH.length; i += 2) {
			if (CHARS_TO_CLOSE_MATCH[i] == command.text.charAt(0)) {
				nc = CHARS_TO_CLOSE_MATCH[i + 1];
				StringBuffer sb = new StringBuffer(command.text);
				if (nc == '}' || nc == ']' || nc == ')') {
					sb.append(nc);
					command.caretOffset = command.offset + 1;
					command.shiftsCaret = false;
				}
				command.text = (sb != null) ? sb.toString() : null;
				break;
			}
		}

	}

	private void autoIndentOnTabOnEmptyLine(IDocument document, DocumentCommand command)
			throws BadLocationException {
		// when tab is hit inside the leading whitespace, fill up to the
		// previous line's indentation if that is longer
		int lineStart = findLineStartOffset(document, command);
		int wsLen = findWhiteSpaceLength(document, lineStart, command.offset);
		// True only when everything from the line start to the cursor is whitespace.
		if (lineStart + wsLen == command.offset) {
			if (lineStart > 0) {
				int endOfPreviousLine = lineStart - 1;
				int previousLineStart = findLineStartOffset(document, endOfPreviousLine);
				int previousLineWSLen = findWhiteSpaceLength(document, previousLineStart,
						endOfPreviousLine);
				// For example, if the previous line has 8 spaces and the cursor sits after 4, the
				// tab inserts the 4 extra spaces copied from the previous line instead of a tab.
				if (wsLen < previousLineWSLen) {
					command.text = document.get(previousLineStart + wsLen,
							previousLineWSLen - wsLen);
					return;
				}
			}
		}

		// In every other case a literal tab is inserted.
		command.text = "\t"; //$NON-NLS-1$
	}

	private void autoIndentAfterNewLine(IDocument document, DocumentCommand command)
			throws BadLocationException {
		// find start of line
		int len = document.getLength();
		int cmdOffset = command.offset;
		int offset = cmdOffset;
		// This clamp keeps getLineInformationOfOffset valid when the cursor is at the very end of
		// the document.
		if (offset >= len) {
			offset = Math.max(len - 1, 0);
		}
		IRegion info = document.getLineInformationOfOffset(offset);
		int lineStart = info.getOffset(); // inclusive
		int lineEnd = info.getOffset() + info.getLength(); // exclusive
		// contentStart is the first non-whitespace character at or after the cursor, or lineEnd if
		// there is none.
		int contentStart = findEndOfWhiteSpace(document, cmdOffset, lineEnd);
		int wsLen = findWhiteSpaceLength(document, lineStart, contentStart);

		// delete the whitespace between the cursor and contentStart
		command.length = Math.max(contentStart - cmdOffset, 0);

		StringBuffer sb = new StringBuffer(command.text);
		if (wsLen > 0) {
			sb.append(document.get(lineStart, wsLen));
		}

		// Scans from the cursor back to the line start to decide whether the new line is indented
		// deeper, kept level, or re-based.
		SearchResult searchResult = backwardFind(document, lineStart, command.offset,
				CHARS_TO_INDENT_TO_RIGHT, CHARS_TO_BLOCK_INDENT_TO_RIGHT);
		switch (searchResult.type) {
		case SPECIFIED:
		case SPECIFIED_WITH_OTHER:
			if (isOneOf(CHARS_TO_INDENT_TO_RIGHT_WITHOUT_OTHER_ONLY, searchResult.specifiedChar)
					&& searchResult.type == SearchResult.Type.SPECIFIED_WITH_OTHER) {
				break;
			}
			// getElementType stores its result in elementType; when the element at the opener has
			// type 209 or 131, no extra indent is added.
			getElementType(document, searchResult.offset);
			if (elementType == 209 || elementType == 131) {
				break;
			}
			sb.append(STRING_INDENT);
			char nc;
			// If a parse annotation reports the matching closer as missing, a second line is added
			// with the original indentation and the closer. For "Item {" indented by 4, the text
			// becomes newline + 8 spaces + newline + 4 spaces + "}", and the caret goes to offset
			// + 9.
			for (int i = 0; i < CHARS_TO_CLOSE_MATCH.length; i += 2) {
				if (searchResult.specifiedChar == CHARS_TO_CLOSE_MATCH[i]
						&& needsCloseToken(document, (nc = CHARS_TO_CLOSE_MATCH[i + 1]))) {
					int nc1 = sb.length();
					sb.append(TextUtilities.getDefaultLineDelimiter(document));
					if (wsLen > 0) {
						sb.append(document.get(lineStart, wsLen));
					}
					sb.append(nc);
					command.caretOffset = command.offset + nc1;
					command.shiftsCaret = false;
					break;
				}
			}
			// Handles a cursor placed between a pair, as in "{|}". The caret stays on the indented
			// blank line, and the closer moves to its own line with the original indentation.
			if (command.offset > lineStart && contentStart < lineEnd) {
				// only '}' and ']' are checked here
				for (int i = 1; i < 4; i += 2) {
					if (CHARS_TO_CLOSE_MATCH[i] == document.getChar(contentStart)) {
						nc = CHARS_TO_CLOSE_MATCH[i - 1];
						int firstCharPos = ASTUtils.findLastNonWS(document.get(), lineStart,
								command.offset);
						// The character just before the position that findLastNonWS reports must
						// be the matching opener.
						if (firstCharPos != -1 && document.getChar(firstCharPos - 1) == nc) {
							command.caretOffset = command.offset + sb.length();
							command.shiftsCaret = false;
							sb.append(TextUtilities.getDefaultLineDelimiter(document));
							if (wsLen > 0) {
								sb.append(document.get(lineStart, wsLen));
							}
						}
						break;
					}
				}
			}
			break;
		// When a ']' or '}' closes an element on this line, the indent comes from the line where
		// that element starts, and sb is rebuilt without the whitespace added earlier.
		case BLOCKED:
			if (searchResult.specifiedChar == ']' || searchResult.specifiedChar == '}') {
				skipToElementStart(document, searchResult);
				if (isSkiped) {
					sb = new StringBuffer(command.text);
					sb.append(getLeadingWhitespace(document, position));
				}
			}
			break;
		case BLOCKCOMMENT:
			sb.append(STRING_INDENT);
			break;
		// OTHER keeps the current line's indentation unchanged.
		case OTHER:
			break;
		}

		command.text = (sb != null) ? sb.toString() : null;
	}

	/**
	 * Walks left from just before offset down to start. It returns the first specified character,
	 * as SPECIFIED_WITH_OTHER if other non-whitespace came after it, or the first block character
	 * as BLOCKED. For "width: 10" the digits set hasOther, so ':' gives SPECIFIED_WITH_OTHER.
	 */
	private SearchResult backwardFind(IDocument document, int start, int offset, char[] specified,
			char[] block) throws BadLocationException {

		boolean hasOther = false;

		String commentSignalBuffer = ""; //$NON-NLS-1$
		while (offset > start) {
			offset--;
			char c = document.getChar(offset);
			if (isOneOf(CHARS_OF_COMMENT, c)) {
				commentSignalBuffer = String.valueOf(c) + commentSignalBuffer;
				continue;
			}

			if (isOneOf(specified, c)) {
				return new SearchResult(hasOther ? SearchResult.Type.SPECIFIED_WITH_OTHER
						: SearchResult.Type.SPECIFIED, c, offset);
			}

			if (isOneOf(block, c)) {
				return new SearchResult(SearchResult.Type.BLOCKED, c, offset);
			}

			if (!isOneOf(CHARS_WHITESPACE, c)) {
				hasOther = true;
			}

		}

		// Nothing matched, so the offset here equals start.
		return new SearchResult(SearchResult.Type.OTHER, (char) 0, offset);

	}

	// based on parsing errors
	private boolean needsCloseToken(IDocument doc, char ct) {
		// Matches the editor's annotation texts against parser messages that name the missing
		// closer, and the first match returns true; for ']' a "mismatched token" message also
		// counts. With no editor or annotation model the result is false.
		QMLEditor qed = QMLSourceViewerConfiguration.getQMLEditor((IDocumentExtension3) doc);
		if (qed != null) {
			IAnnotationModel am = qed.getDocumentProvider()
					.getAnnotationModel(qed.getEditorInput());
			if (am != null) {
				Iterator iter = am.getAnnotationIterator();
				while (iter.hasNext()) {
					Annotation an = (Annotation) iter.next();
					String txt = an.getText();
					if (txt == null) {
						continue;
					}
					if (ct == '}') {
						if (txt.contains("missing '}'") || txt.contains("missing RBRACE")) {
							return true;
						}
					}
					if (ct == ']') {
						if (txt.contains("missing ']'") || txt.contains("missing RBRACK")
								|| txt.contains("mismatched token")) {
							return true;
						}
					}
					if (ct == ')') {
						if (txt.contains("missing ')'") || txt.contains("missing RPAREN")) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * The first line is inserted as is, and each later line gets the whitespace between the line
	 * start and the cursor. For example, with the cursor after 4 spaces, "a\nb\nc" becomes "a\n
	 * b\n    c".
	 */
	private void autoIndentMultiLine(IDocument document, DocumentCommand command)
			throws BadLocationException {
		String[] legalLineDelimiters = document.getLegalLineDelimiters();
		String text = command.text;
		int[] firstDelimInfo = TextUtilities.indexOf(legalLineDelimiters, text, 0);
		int firstDelimIndex = firstDelimInfo[0];
		if (firstDelimIndex < 0) {
			return;
		}

		int lineStart = findLineStartOffset(document, command);
		int wsLen = findWhiteSpaceLength(document, lineStart, command.offset);
		String wsString = document.get(lineStart, wsLen);

		StringBuffer sb = new StringBuffer(text.substring(0, firstDelimIndex));
		String firstDelimString = legalLineDelimiters[firstDelimInfo[1]];
		sb.append(firstDelimString);
		int secondStartIndex = firstDelimIndex + firstDelimString.length();

		int[] secondDelimInfo;
		// Each pass adds the indent and one more line; the loop ends once no delimiter remains,
		// after the last segment is added.
		do {
			secondDelimInfo = TextUtilities.indexOf(legalLineDelimiters, text, secondStartIndex);
			int secondDelimIndex = secondDelimInfo[0];
			sb.append(wsString);
			if (secondDelimIndex < 0) {
				sb.append(text.substring(secondStartIndex));
				break;
			} else {
				sb.append(text.substring(secondStartIndex, secondDelimIndex));
				String secondDelimString = legalLineDelimiters[secondDelimInfo[1]];
				sb.append(secondDelimString);
				secondStartIndex = secondDelimIndex + secondDelimString.length();
			}
		} while (true);

		command.text = sb.toString();
	}

	private void autoUnindentOnBackspace(IDocument document, DocumentCommand command,
			int maxLengthToDelete) throws BadLocationException {
		// When only whitespace precedes the deleted character on its line,
		// delete back to the previous indentation stop
		int lineStart = findLineStartOffset(document, command);
		int offset = command.offset;

		int wsLen = findWhiteSpaceLength(document, lineStart, offset) + 1;// includes the character at offset
		// True when every character from the line start through the deleted character is
		// whitespace.
		if (lineStart + wsLen == offset + 1) {
			// align the indentation to the previous multiple of the
			// indentation length
			String wsString = document.get().substring(lineStart, offset + 1);
			int spaceCount = computeSpaceCount(wsString, INDENT_LENGTH);
			// Columns count tabs as 4. With 6 spaces, spaceToDelete is 2 and the caret lands on
			// column 4; with 8 columns a full 4 is removed.
			int spaceToDelete = spaceCount % INDENT_LENGTH == 0 ? INDENT_LENGTH : spaceCount
					% INDENT_LENGTH;
			if (spaceToDelete > 0) {
				int spaceBeDelete = 0;
				int charBeDelete = 0;
				// Walks back from the end of the whitespace, counting characters until enough
				// columns are covered. For " \t" (5 columns, spaceToDelete 1), the tab alone
				// covers 4 columns, so 1 character is deleted.
				for (int i = 0; i < wsString.length(); i++) {
					charBeDelete = i + 1;
					char ch = wsString.charAt(wsString.length() - i - 1);
					if (ch == '\t') {
						spaceBeDelete += 4;
					} else {
						spaceBeDelete++;
					}

					if (spaceBeDelete >= spaceToDelete) {
						break;
					}
				}

				StringBuffer sb = new StringBuffer(command.text);
				// Spaces are added back when a tab removed more columns than needed; in the " \t"
				// case 3 spaces keep the caret on column 4.
				for (int i = 0; i < spaceBeDelete - spaceToDelete; i++) {
					sb.append(' ');
				}

				command.doit = true;
				// The delete starts at the first removed character and never before the line
				// start.
				command.offset = Math.max(offset - charBeDelete + 1, lineStart);
				command.length = charBeDelete;
				command.text = sb.toString();
				command.caretOffset = command.offset;
				if (command.text != null) {
					command.caretOffset += command.text.length();
				}
			}
		}
	}

	private void autoUnindentOnCloseToken(IDocument document, DocumentCommand command,
			int maxLengthToDelete) throws BadLocationException {
		// if the cursor is inside the whitespace string before code, then delete
		// up to maxLengthToDelete whitespace characters before the cursor
		int lineStart = findLineStartOffset(document, command);
		int offset = command.offset;

		int wsLen = findWhiteSpaceLength(document, lineStart, offset);
		// The cursor must be inside the line's leading whitespace; otherwise the closer is typed
		// as usual.
		if (lineStart + wsLen == offset) {
			// cursor is inside whitespace string
			int lenToDelete = Math.min(offset - lineStart, maxLengthToDelete);
			if (lenToDelete > 0) {
				// we may now delete spaces - skip the insertion of the current
				// command, but
				// delete the leading whitespace
				command.doit = false;
				command.addCommand(offset - lenToDelete, lenToDelete, null, command.owner);
				// place the caret after the removed whitespace
				command.caretOffset = Math.max(offset - lenToDelete, lineStart);
				if (command.text != null) {
					command.caretOffset += command.text.length();
				}
			}
		}
	}

	/**
	 * Builds the full text as it would look after the paste, parses it, and asks for format edits
	 * within the pasted range. The command is then widened to cover every edit, and the edited
	 * slice replaces that range.
	 */
	private void smartPaste(IDocument document, DocumentCommand command) {
		int cmdOffset = command.offset;
		String cmdText = command.text;
		int cmdTextLengh = cmdText.length();
		int cmdLength = command.length;
		int stopOffset = cmdOffset + cmdTextLengh;

		TextRange pasteRange = TextRange.forOffsetLength(cmdOffset, cmdTextLengh);
		try {
			String textBeforePaste = document.get();
			String textAfterPaste = textBeforePaste.substring(0, cmdOffset) + command.text
					+ textBeforePaste.substring(cmdOffset + cmdLength, textBeforePaste.length());
			ASTQML qml = ASTUtils.dummyQMLParse(textAfterPaste);
			List<DocumentEdit> edits = ASTUtils.getFormatEdits(qml, pasteRange);
			if (!edits.isEmpty()) {
				int newCmdOffset = cmdOffset;
				int newCmdLength = cmdLength;
				// The first and last edits serve as bounds, which relies on getFormatEdits
				// returning edits in ascending order.
				int startIndexForShifting = edits.get(0).getOffset();
				int stopIndexForShifting = edits.get(edits.size() - 1).getEnd();
				if (startIndexForShifting < cmdOffset) {
					newCmdOffset = startIndexForShifting;
					// For example, a paste at 20 with the first edit at 16 moves the offset to 16
					// and adds 4 to the length, so those existing characters are replaced too.
					newCmdLength = newCmdLength - startIndexForShifting + cmdOffset;
				}
				if (stopIndexForShifting > stopOffset) {
					// Characters after the pasted text that an edit touches are also added to the
					// replaced length.
					newCmdLength = newCmdLength + stopIndexForShifting - stopOffset;
					stopOffset = stopIndexForShifting;
				}

				// The slice is cut from the post-paste text, so its offsets are in post-paste
				// coordinates.
				String newStrToPaste = textAfterPaste.substring(newCmdOffset, stopOffset);
				StringBuffer sb = new StringBuffer(newStrToPaste);
				List<DocumentEdit> newEdits = new ArrayList<>();
				// Edit offsets are shifted to be relative to the start of the slice.
				for (DocumentEdit edit : edits) {
					newEdits.add(new DocumentEdit(edit.getOffset() - newCmdOffset, edit.getLength(),
							edit.getText()));
				}
				// Edits are applied from last to first so that earlier offsets stay valid.
				for (int i = edits.size() - 1; i >= 0; i--) {
					DocumentEdit edit = newEdits.get(i);
					sb.replace(edit.getOffset(), edit.getOffset() + edit.getLength(), edit.getText());
				}
				command.text = sb.toString();
				command.offset = newCmdOffset;
				command.length = newCmdLength;
			}
		} catch (Exception e) {
			IStatus status = new Status(IStatus.INFO, "com.brarovia.tad.tools.qml.core",
					"Exception while formatting pasted code", e);
			QMLCorePlugin.getDefault().getLog().log(status);
		}

	}

	/*
	 * counts columns, expanding each tab to tabLength spaces
	 */
	private int computeSpaceCount(CharSequence seq, int tabLength) {
		// For example, " \t " with tabLength 4 gives 6; when tabLength is 0, tabs add nothing.
		int size = 0;
		for (int i = 0; i < seq.length(); i++) {
			char ch = seq.charAt(i);
			if (ch == '\t') {
				if (tabLength != 0) {
					size += tabLength;
				}
				continue;
			}
			size++;
		}
		return size;
	}

	private int findLineStartOffset(IDocument document, DocumentCommand command)
			throws BadLocationException {
		return findLineStartOffset(document, command.offset);
	}

	private int findLineStartOffset(IDocument document, int offset) throws BadLocationException {
		int len = document.getLength();
		// Clamped like this so that an offset at the end of the document maps to the last line.
		if (offset >= len) {
			offset = Math.max(len - 1, 0);
		}
		IRegion info = document.getLineInformationOfOffset(offset);
		return info.getOffset(); // zero based...
	}

	private int findWhiteSpaceLength(IDocument document, final int start, final int end)
			throws BadLocationException {
		// returns length from start to first non-whitespace.
		int offset = start;
		// Returns 0 when start is not below end.
		while (offset < end) {
			char c = document.getChar(offset);
			if (!isOneOf(CHARS_WHITESPACE, c)) {
				break;
			}
			offset++;
		}
		return offset - start;
	}

	private int findEndOfWhiteSpace(IDocument document, int offset, int end)
			throws BadLocationException {
		// does not neccessarily return a whitespace position
		while (offset < end) {
			char c = document.getChar(offset);
			if (!isOneOf(CHARS_WHITESPACE, c)) {
				return offset;
			}
			offset++;
		}
		return end;
	}

	private boolean isOneOf(char[] chars, char c) {
		for (int i = 0; i < chars.length; i++) {
			if (c == chars[i]) {
				return true;
			}
		}
		return false;
	}

	private void skipToElementStart(final IDocument doc, final SearchResult searchResult) {
		// Defaults to no match, with position set to the closer's offset.
		isSkiped = false;
		position = searchResult.offset;
		QMLEditor qed = QMLSourceViewerConfiguration.getQMLEditor((IDocumentExtension3) doc);
		if (qed != null) {
			final IQMLModelContext ctx = qed.getContext();
			if (ctx != null) {
				ctx.readInSyncAccess(new Runnable() {

					@Override
					public void run() {
						// For ']' on an ASTArray, position becomes the parent's start. For '}', it
						// becomes the element's own start when the parent is an ASTBlock, and
						// otherwise the parent's start.
						ASTElement el = ASTUtils.getElementAtIndex(
								ctx.getASTElementFor(ctx.getModel()), searchResult.offset);
						if (el != null && !(el instanceof ASTComment)) {
							ASTElement parent = el.getParent();
							if (searchResult.specifiedChar == ']' && el instanceof ASTArray) {
								isSkiped = true;
								position = parent.getStartCharIndex();
								return;
							} else if (searchResult.specifiedChar == '}'
									&& el.getParent() instanceof ASTElement) {
								isSkiped = true;
								if (parent instanceof ASTBlock) {
									position = el.getStartCharIndex();
								} else {
									position = el.getParent().getStartCharIndex();
								}
								return;
							}
						}
					}
				});
			}
		}
	}

	private void skipToElementStart(final IDocument doc, final int offset) {
		// Moves position to the start of the AST element at offset when one is found; otherwise
		// position stays at offset and isSkiped stays false.
		isSkiped = false;
		position = offset;
		QMLEditor qed = QMLSourceViewerConfiguration.getQMLEditor((IDocumentExtension3) doc);
		if (qed != null) {
			final IQMLModelContext ctx = qed.getContext();
			if (ctx != null) {
				ctx.readInSyncAccess(new Runnable() {

					@Override
					public void run() {
						ASTElement el = ASTUtils.getElementAtIndex(
								ctx.getASTElementFor(ctx.getModel()), offset);
						if (el != null) {
							isSkiped = true;
							position = el.getStartCharIndex();
						}

					}

				});
			}
		}
	}

	private StringBuffer getLeadingWhitespace(IDocument doc, int offset) {
		// Returns the whitespace from the line start up to the first non-whitespace character or
		// offset; a bad location gives an empty buffer.
		StringBuffer indent = new StringBuffer();
		try {
			int lineStart = findLineStartOffset(doc, offset);
			int wsLen = findWhiteSpaceLength(doc, lineStart, offset);
			indent.append(doc.get(lineStart, wsLen));
		} catch (BadLocationException e) {

		}
		return indent;
	}

	private void getElementType(IDocument doc, final int offset) {
		// Reset first, so a failed lookup leaves 0 rather than an earlier result.
		elementType = 0;
		QMLEditor qed = QMLSourceViewerConfiguration.getQMLEditor((IDocumentExtension3) doc);
		if (qed != null) {
			final IQMLModelContext ctx = qed.getContext();
			if (ctx != null) {
				ctx.readInSyncAccess(new Runnable() {

					@Override
					public void run() {
						ASTElement el = ASTUtils.getElementAtIndex(
								ctx.getASTElementFor(ctx.getModel()), offset);
						if (el != null) {
							elementType = el.getType();
						}

					}

				});
			}
		}
	}

	private void autoIndentBlockComment(IDocument d, DocumentCommand c) {

		StringBuffer sb = new StringBuffer(c.text);
		int offset = c.offset;
		try {
			if (blockCommentPosType == BLOCK_COMMENT_POS_END) {
				skipToElementStart(d, position);
				sb.append(getLeadingWhitespace(d, position));
			} else if (blockCommentPosType == BLOCK_COMMENT_POS_HEAD
					|| blockCommentPosType == BLOCK_COMMENT_POS_BODY) {
				// At the end of the document the previous character is used for the line lookup.
				int p = offset == d.getLength() ? offset - 1 : offset;
				IRegion line = d.getLineInformationOfOffset(p);
				int lineOffset = line.getOffset();
				int firstNonWS = findEndOfWhiteSpace(d, lineOffset, offset);
				// The prefix is the leading whitespace plus an optional '*' and the spaces after
				// it, and it is cut off at the cursor.
				IRegion prefix = findBlockCommentPrefixRange(d, line);
				String indentation = d.get(prefix.getOffset(), prefix.getLength());
				int lengthToAdd = Math.min(offset - prefix.getOffset(), prefix.getLength());
				sb.append(indentation.substring(0, lengthToAdd));
				if (firstNonWS < offset) {
					if (d.getChar(firstNonWS) == '/' && d.getChar(firstNonWS + 1) != '/') {
						sb.append(" * ");
						if (isNewComment(d, position)) {
							c.shiftsCaret = false;
							c.caretOffset = c.offset + sb.length();
							String lineDelimiter = TextUtilities.getDefaultLineDelimiter(d);
							String endTag = lineDelimiter + indentation + " */";//$NON-NLS-1$
							d.replace(offset, 0, endTag);
						}
					}
				}
				// When the cursor was inside the prefix, the caret moves past the rest of it.
				if (lengthToAdd < prefix.getLength()) {
					c.caretOffset = offset + prefix.getLength() - lengthToAdd;
				}
			}
			c.text = sb.toString();
		} catch (BadLocationException ex) {
			// ignore
		}
	}

	private boolean isBlockComment(IDocument document, DocumentCommand command)
			throws BadLocationException {
		int cmdOffset = command.offset;
		int len = document.getLength();
		int offset = cmdOffset;
		if (offset >= len) {
			offset = Math.max(len - 1, 0);
		}
		IRegion info = document.getLineInformationOfOffset(offset);
		int lineStart = info.getOffset(); // inclusive
		String lineStr = document.get(lineStart, info.getLength());
		int headPos = lineStr.indexOf("/*");
		int endPos = lineStr.indexOf("*/");
		int bodyPos = lineStr.indexOf("*");
		blockCommentPosType = BLOCK_COMMENT_POS_NONE;
		if (headPos > -1 & endPos > -1) {
			if (endPos + lineStart + 1 < cmdOffset) {
				blockCommentPosType = BLOCK_COMMENT_POS_END;
				position = endPos + lineStart;
			} else {
				blockCommentPosType = BLOCK_COMMENT_POS_HEAD;
				position = headPos + lineStart;
			}
			return true;
		} else if (headPos > -1) {
			blockCommentPosType = BLOCK_COMMENT_POS_HEAD;
			position = headPos + lineStart;
			return true;
		} else if (endPos > -1) {
			if (endPos + lineStart + 1 < cmdOffset) {
				blockCommentPosType = BLOCK_COMMENT_POS_END;
				position = endPos + lineStart;
			} else {
				blockCommentPosType = BLOCK_COMMENT_POS_BODY;
				position = bodyPos + lineStart;
			}
			return true;
		} else if (bodyPos > -1) {
			blockCommentPosType = BLOCK_COMMENT_POS_BODY;
			position = bodyPos + lineStart;
			return true;
		}
		return false;
	}

	private boolean isNewComment(IDocument document, int commandOffset) {
		// True only when the element at the offset has type 53.
		getElementType(document, commandOffset);
		if (elementType == 53) {
			return true;
		} else {
			return false;
		}
	}

	private IRegion findBlockCommentPrefixRange(IDocument document, IRegion line)
			throws BadLocationException {
		int lineOffset = line.getOffset();
		int lineEnd = lineOffset + line.getLength();
		// For "   * foo" the region covers the 3 spaces, the '*' and one space, a length of 5.
		int indentEnd = findEndOfWhiteSpace(document, lineOffset, lineEnd);
		if (indentEnd < lineEnd && document.getChar(indentEnd) == '*') {
			indentEnd++;
			while (indentEnd < lineEnd && document.getChar(indentEnd) == ' ') {
				indentEnd++;
			}
		}
		return new Region(lineOffset, indentEnd - lineOffset);
	}

	/**
	 * Immutable result of backwardFind: for OTHER, specifiedChar is 0 and offset is the scan
	 * start.
	 */
	private static final class SearchResult {

		private static enum Type {
			SPECIFIED, SPECIFIED_WITH_OTHER, BLOCKED, BLOCKCOMMENT, OTHER
		};

		final Type type;

		final char specifiedChar;

		final int offset;

		public SearchResult(Type type, char specifiedChar, int offset) {
			this.type = type;
			this.specifiedChar = specifiedChar;
			this.offset = offset;
		}

	}

}
