/*
 * Builds syntax colouring for the whole QML document in two passes. Every edit is reported as
 * damaging the entire text, so createPresentation always lexes the full document, turns each lexer
 * token into a style range and adds those ranges to the presentation. After that it runs an AST
 * visitor over the model's compilation unit, which adds its own styles to the same presentation.
 * The damager and repairer share the document given through setDocument, which must be set before
 * either of the other two methods is called.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.parser.QMLLexerIterator;
import com.brarovia.tad.tools.qml.parser.QMLToken;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.internal.QMLLexer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.presentation.IPresentationDamager;
import org.eclipse.jface.text.presentation.IPresentationRepairer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class QMLDamagerRepairer implements IPresentationDamager, IPresentationRepairer {
	private IDocument document;
	private final StyleManager colorManager;
	private QMLEditor editor;

	public QMLDamagerRepairer(StyleManager colorManager, QMLEditor editor) {
		super();
		this.colorManager = colorManager;
		this.editor = editor;
	}

	@Override
	public void setDocument(IDocument document) {
		this.document = document;
	}

	@Override
	public IRegion getDamageRegion(ITypedRegion partition, DocumentEvent event, boolean documentPartitioningChanged) {
		// The region is always offset 0 to the document length, whatever the event, so the
		// partition and the damage passed to createPresentation always span the whole text.
		return new Region(0, document.getLength());
	}

	@Override
	public void createPresentation(final TextPresentation presentation, ITypedRegion damage) {
		String text = document.get();

		// The damage region is not used; the full text is lexed because token boundaries depend on
		// everything before them.
		QMLLexerIterator lexer = new QMLLexerIterator(text);

		List<StyleRange> ranges = new ArrayList<StyleRange>();
		try {
			collectStyleRanges(ranges, lexer, text);
		}
		catch (QMLLexer.UnclosedStringException e) {
			// If there is an unterminated string at the end, we can still
			// highlight the syntax at the beginning of the file
			lexer.reset();
			// Ranges from the failed pass are dropped so the second pass does not add duplicates
			// for the same offsets.
			ranges.clear();

			collectStyleRanges(ranges, lexer, text);
		}
		finally {
			// Whatever ranges were gathered are added here, including when collection ended with
			// an exception.
			for (StyleRange range : ranges) {
				presentation.addStyleRange(range);
			}
		}

		final IQMLModelContext context = editor.getContext();
		// With no model context only the lexical colours are applied.
		if (context != null) {
			// Run the AST-based highlighting under the model's read access
			context.readInSyncAccess(new Runnable() {
				@Override
				public void run() {
					ASTQML newQML = context.getCompilationUnit();
					newQML.accept(new SyntaxHighlightingASTVisitor(presentation, colorManager));
				}
			});
		}
	}

	/**
	 * Walks the tokens and checks that they tile the text exactly, with no gap or overlap:
	 * lastOffset holds where the next token must start. For "a b" (length 3) the tokens (0,1),
	 * (1,1) and (2,1) move lastOffset to 1, 2 and 3; a second token at offset 2 would fail with 1
	 * != 2.
	 */
	private void collectStyleRanges(List<StyleRange> ranges, QMLLexerIterator lexer, String text) {
		int lastOffset = 0;

		int textLength = text.length();

		while (lexer.hasNext()) {
			QMLToken token = lexer.next();

			int offset = token.getOffset();
			int length = token.getLength();
			int fontStyle = SWT.NORMAL;

			final RGB rgb;

			// Each token type maps to the style of the same name; any other type is rejected.
			switch (token.getType()) {
				case ERROR: {
					rgb = StyleManager.QMLStyle.ERROR.getRGB();
					fontStyle = StyleManager.QMLStyle.ERROR.getFont();
					break;
				}
				case WHITESPACE: {
					rgb = StyleManager.QMLStyle.WHITESPACE.getRGB();
					fontStyle = StyleManager.QMLStyle.WHITESPACE.getFont();
					break;
				}
				case COMMENT: {
					rgb = StyleManager.QMLStyle.COMMENT.getRGB();
					fontStyle = StyleManager.QMLStyle.COMMENT.getFont();
					break;
				}
				case KEYWORD: {
					rgb = StyleManager.QMLStyle.KEYWORD.getRGB();
					fontStyle = StyleManager.QMLStyle.KEYWORD.getFont();
					break;
				}
				case OTHERS: {
					rgb = StyleManager.QMLStyle.OTHERS.getRGB();
					fontStyle = StyleManager.QMLStyle.OTHERS.getFont();
					break;
				}
				case BRACE: {
					rgb = StyleManager.QMLStyle.BRACE.getRGB();
					fontStyle = StyleManager.QMLStyle.BRACE.getFont();
					break;
				}
				case OPERATOR: {
					rgb = StyleManager.QMLStyle.OPERATOR.getRGB();
					fontStyle = StyleManager.QMLStyle.OPERATOR.getFont();
					break;
				}
				case NUMBER: {
					rgb = StyleManager.QMLStyle.NUMBER.getRGB();
					fontStyle = StyleManager.QMLStyle.NUMBER.getFont();
					break;
				}
				case STRING: {
					rgb = StyleManager.QMLStyle.STRING.getRGB();
					fontStyle = StyleManager.QMLStyle.STRING.getFont();
					break;
				}
				default:
					throw new IllegalStateException("Unknown QMLTokenType: " + token.getType());
			}

			if (length < 0) {
				throw new IllegalStateException("Invalid token length: at: " + offset + ", length: " + length + " < 0");
			}
			else if (offset < 0) {
				throw new IllegalStateException("Invalid token start offset: " + offset + " < 0");
			}
			else if (offset + length > textLength) {
				throw new IllegalStateException("Token end offset is out of document bounds : " + offset + " + " + length + " > " + textLength);
			}
			else if (lastOffset != offset) {
				throw new IllegalStateException("Uncovered space between tokens: " + lastOffset + " != " + offset);
			}

			lastOffset = offset + length;

			// Zero-length tokens pass the checks but yield no range, and ranges whose colour has
			// been disposed are skipped.
			if (length > 0) {
				Color c = colorManager.getColor(rgb);
				if (!c.isDisposed()) {
					ranges.add(new StyleRange(offset, length, c, null, fontStyle));
				}
			}
		}

		// Text after the last token is an error, so an empty token stream is only accepted for
		// empty text.
		if (lastOffset < textLength) {
			throw new IllegalStateException("Uncovered space at the end of document: " + lastOffset + " != " + textLength);
		}
	}
}
