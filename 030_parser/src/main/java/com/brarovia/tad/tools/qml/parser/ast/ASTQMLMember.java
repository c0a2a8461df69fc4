/*
 * Abstract base for QML member nodes such as animations and functions; it only passes both
 * constructors through to ASTElement.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

/**
 * Abstract class ASTQMLMember.
 *
 *
 */
public abstract class ASTQMLMember extends ASTElement
{
    ASTQMLMember(IQMLParserContext context, int type )
    {
        super( context, type );
    }

    protected ASTQMLMember(ASTQMLMember statement)
    {
        super( statement );
    }
}
