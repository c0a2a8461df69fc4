/*
 * Label provider for the syntax outline. Images are chosen by AST node type, with the first
 * matching check winning, and otherwise fall back to the default from LabelProvider. Text has two
 * modes. Debug mode shows the element's unique ID and toString, plus, for expressions, the
 * semantic annotation and its value type name. Normal mode takes the label from a
 * SyntaxLabelVisitor. The filter label is the same text, so searching matches what is displayed.
 */
package com.brarovia.tad.tools.qml.core.internal.outline.syntax;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.QMLSemantics;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.SemanticInfo;
import com.brarovia.tad.tools.qml.core.internal.outline.OutlineSearchForViewerFilter;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLSignal;

import java.util.concurrent.Callable;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class SyntaxLabelProvider extends LabelProvider implements OutlineSearchForViewerFilter.IFilterableLabelProvider {

    private final IQMLModelContext context;
    private final boolean renderAsDebug;

    public SyntaxLabelProvider(IQMLModelContext context, boolean renderAsDebug) {
        this.context = context;
        this.renderAsDebug = renderAsDebug;
    }

    @Override
    public Image getImage(Object element) {
        // Checks run in this order, so a node matching more than one type gets the first icon;
        // named values share the property icon.
        if (element instanceof ASTQMLImport) {
            return QMLCorePlugin.getImage("icons/outline-import.png");
        }
        if (element instanceof ASTQMLObject) {
            return QMLCorePlugin.getImage("icons/outline-object.png");
        }
        if (element instanceof ASTQMLProperty) {
            return QMLCorePlugin.getImage("icons/outline-property.png");
        }
        if (element instanceof ASTQMLFunction) {
            return QMLCorePlugin.getImage("icons/outline-function.png");
        }

        if (element instanceof ASTQMLNamedValue) {
            return QMLCorePlugin.getImage("icons/outline-property.png");
        }

        if ( element instanceof ASTQMLSignal) {
            return QMLCorePlugin.getImage("icons/outline-signal.png");
        }
        return super.getImage(element);

    }

    @Override
    public String getText(final Object element) {
        // Non-AST elements get the default LabelProvider text, which is the element's toString, or
        // an empty string for null.
        if (!(element instanceof ASTElement)) {
            return super.getText(element);
        }

        return context.readAccess(new Callable<String>(){
            @Override
            public String call() {
                if ( renderAsDebug) {
                   final ASTElement astElem = (ASTElement)element;
                   // The cast to Object lets toString be called on the ID whether getUniqueID
                   // returns a primitive or a reference.
                   StringBuilder sb = new StringBuilder(((Object) astElem.getUniqueID()).toString());
                   sb.append(" ");
                   sb.append(astElem.toString());
                   if ( astElem instanceof ASTExpression) {
                       // The cast requires the analyzer to be a QMLSemantics when present; with no
                       // analyzer, or no annotation for this expression, the label ends after the
                       // element text.
                       QMLSemantics sm = (QMLSemantics)context.getSemanticAnalyzes();
                       QMLSemantics.Annotation annotation;
                       // With an annotation whose last part has a value type, the label reads
                       // "<id> <element> {<annotation>} <TypeName>". Without a last part or a
                       // type, it ends with "} ".
                       if ( ( sm != null) && ((annotation = sm.getNameSemantics((ASTExpression) astElem)) != null)) {
                          sb.append(" {").append(annotation.toString()).append("} ");
                          SemanticInfo si = annotation.getLastPart();
                          if ( si != null) {
                              ITypeInfo tInfo = si.getValueType();
                              if (tInfo != null) {
                                  sb.append(tInfo.getDisplayName());
                              }
                          }
                       }
                   }
                   return sb.toString();
                }

                final SyntaxLabelVisitor visitor = new SyntaxLabelVisitor();
                // This read access nests inside the one above; the visitor's label is read only
                // after accept has finished.
                context.readAccess(new Runnable() {
                    @Override
                    public void run() {
                        ((ASTElement) element).accept(visitor);
                    }});

                return visitor.getLabel();
            }
        });

    }

    @Override
    public String getFilterableLabel(final Object object) {
        // Delegates to getText, so in debug mode the filter matches the ID and annotation text as
        // well.
        return getText(object);
    }
}
