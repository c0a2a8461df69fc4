/*
 * Walks a parsed QML tree and paints identifiers into a TextPresentation: object ids, member
 * names, property types, invoked methods, signals and functions, each with the color and font of
 * its style. Every visit method adds its range first and then returns the adapter's result, so
 * traversal of child nodes goes on as the base adapter decides. Colors are resolved through the
 * shared StyleManager cache, and each style's RGB and font are read lazily from preferences on
 * first use.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import static com.brarovia.tad.tools.qml.core.internal.editor.StyleManager.QMLStyle.FUNCTION;
import static com.brarovia.tad.tools.qml.core.internal.editor.StyleManager.QMLStyle.INVOCATION;
import static com.brarovia.tad.tools.qml.core.internal.editor.StyleManager.QMLStyle.MEMBER;
import static com.brarovia.tad.tools.qml.core.internal.editor.StyleManager.QMLStyle.OBJECT;
import static com.brarovia.tad.tools.qml.core.internal.editor.StyleManager.QMLStyle.SIGNAL;
import static com.brarovia.tad.tools.qml.core.internal.editor.StyleManager.QMLStyle.TYPE;

import com.brarovia.tad.tools.qml.core.internal.editor.StyleManager.QMLStyle;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTFieldAccess;
import com.brarovia.tad.tools.qml.parser.ast.ASTMethodInvocation;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLSignal;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor.Adapter;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor.State;

import org.eclipse.jface.text.TextPresentation;
import org.eclipse.swt.custom.StyleRange;

public class SyntaxHighlightingASTVisitor extends Adapter
{
    private TextPresentation presentation;
    private StyleManager colorManager;

    /**
     * The presentation is filled in place; the caller applies it to the viewer after the walk.
     */
    public SyntaxHighlightingASTVisitor(TextPresentation presentation, final StyleManager colorManager)
    {
        this.presentation = presentation;
        this.colorManager = colorManager;
    }

    @Override
    public State visit(ASTQMLObject element)
    {
        // getObjectID may be null for an object without an id; highlight skips null elements.
        highlight(element.getObjectID(), OBJECT);

        return super.visit(element);
    }

    @Override
    public State visit(ASTQMLNamedValue element)
    {
        highlight(element.getName(), MEMBER);

        return super.visit(element);
    }

    @Override
    public State visit(ASTQMLProperty element)
    {
        // Type and name are separate ranges, so "property int width" paints "int" as TYPE and
        // "width" as MEMBER.
        highlight(element.getPropertyType(), TYPE);
        highlight(element.getPropertyName(), MEMBER);

        return super.visit(element);
    }
    
    @Override
    public State visit(ASTMethodInvocation element)
    {
        ASTExpression method = element.getMethod();
        // For a field access such as obj.call(), only the field name node is painted, leaving the
        // receiver expression untouched.
        if (method instanceof ASTFieldAccess) {
            // only the field name of a field access is the invoked method
            highlight(((ASTFieldAccess)method).getFieldName(), INVOCATION);
        } else if ((method instanceof ASTQualifiedName)) {
            ASTQualifiedName qualifiedName = (ASTQualifiedName)method;
            // Example: for a.b.c the part count is 3, so the last part "c" starts at
            // getStartCharIndexForPart(2) and only one character is painted as INVOCATION; a
            // single-part name like foo is painted whole.
            if (qualifiedName != null && qualifiedName.getPartNum() > 1) {
                // highlight only the last part of the qualified name
                String part = qualifiedName.getPart(qualifiedName.getPartNum()-1);
                highlight(method, qualifiedName.getStartCharIndexForPart(qualifiedName.getPartNum()-1), part.length(), INVOCATION);
            }else {
                highlight(method, INVOCATION);
            }
        } else {
            // Any other method expression is painted over its whole range.
            highlight(method, INVOCATION);
        }

        return super.visit(element);
    }

    @Override
    public State visit(ASTQMLSignal element)
    {
        highlight(element.getName(), SIGNAL);
        return super.visit(element);
    }

    @Override
    public State visit(ASTQMLFunction element)
    {
        highlight(element.getName(), FUNCTION);

        return super.visit(element);
    }

    /**
     * Length is stop index minus start index of the element, so an element with start 10 and stop
     * 15 gives a range of length 5.
     */
    private void highlight(ASTElement element, final QMLStyle color){
        
        if(element != null){

            highlight( element, element.getStartCharIndex(), (element.getStopCharIndex() - element.getStartCharIndex()), color);
        }
    }

    private void highlight(ASTElement element, int start, int length, final QMLStyle color){
        if(element != null){
            // replaceStyleRange overwrites the overlapping parts of earlier ranges, so a later
            // visit wins where ranges meet; the background is left null and the font style comes
            // from the style.
            presentation.replaceStyleRange(new StyleRange(start, length, colorManager.getColor(color.getRGB()),
                null, color.getFont()));
        }
    }
}
