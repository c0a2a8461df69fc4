package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

import org.antlr.runtime.CommonToken;

/**
 * Node class representing simple name (characters sequence that cannot be broken).
 */
public final class ASTSimpleName extends ASTName
{
    ///////////////////////////////////////////////////////////////////////////
    // Data members
    private String id;
    
    ///////////////////////////////////////////////////////////////////////////
    // API
    @Override
    public final boolean accept(ASTVisitor visitor)
    {
        assertReadAccess();
        
        ASTVisitor.State state = visitor.visit(this);
        switch (state) {
            case SKIP:
                return false;
            case ABORT:
                return true;
        }
        
        // A simple name has no child nodes, so all error children are visited in a single pass
        // with no child position.
        if (acceptErrors(visitor, null, 0) < 0) // Accept all error node(s) children.
            return true;
                
        // No leave call is made; leaf visits end after visit and error processing.
        return false;
    }
    
    @Override
    public String getID()
    {
        assertReadAccess();
        return this.id;
    }
    
    @Override
    public String getPart(int partIndex)
    {
        assertReadAccess();
        if (partIndex != 0) {
            // A simple name has exactly one part, so only index 0 is valid.
            throw new IllegalArgumentException("Part index != 0 :" + partIndex);
        }
        return this.id;
    }
    
    @Override
    public int getPartNum()
    {
        assertReadAccess();
        return 1;
    }
    
    @Override
    public boolean isSimple()
    {
        return true;
    }
    
    @Override
    public ASTSimpleName duplicate()
    {
        return new ASTSimpleName(this);
    }

    /**
     * Creates detached node, instance that doesn't have parent (context) yet.
     * @param id Identifier.
     */
    public ASTSimpleName(String id)
    {
        // Detached node: no context until it is attached to a tree.
        super(null, 161);
        this.id = id;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Implementation
    
    /**
     * Initializes node with parsing context.
     * @param context Parsing context.
     */
    ASTSimpleName(IQMLParserContext context)
    {
        super(context, 161);
    }
    
    /**
     * Initializes node from token.
     * @param context Parsing context.
     * @param t Source token.
     */
    ASTSimpleName(IQMLParserContext context, CommonToken t)
    {
        this(context);
        this.id = t.getText();
        this.setStartCharIndex(t.getStartIndex());
        // Token stop indices are inclusive; adding 1 makes the stop index exclusive, e.g. a token
        // at 4..6 gives the span 4..7.
        this.setStopCharIndex(t.getStopIndex() + 1);
    }
    
    /**
     * Initializes node from qualified name that contains single part (e.g. 'a').
     * @param node Source node.
     */
    ASTSimpleName(ASTQualifiedName node)
    {
        this(node.getContext());
        // This assumes the qualified name has a single part, so its path text is the identifier
        // itself.
        this.id = node.getIdentifierPath().toString();
        this.setStartCharIndex(node.getStartCharIndex());
        this.setStopCharIndex(node.getStopCharIndex());
    }

    private ASTSimpleName(ASTSimpleName elem)
    {
        super(elem);
        this.id = elem.id;
    }
    
    @Override
    ASTElement appendChild(Object child)
    {
        // Tokens become the identifier text rather than child nodes; a later token overwrites an
        // earlier one.
        this.id = ((CommonToken) child).getText();
        return null; // No children.
    }
    
    @Override
    final String getValueAsString()
    {
        return this.id; // No escaping.
    }
    
    @Override
    protected void integrityCheck(boolean strict)
    {
        super.integrityCheck(strict);
        
        this.check(this.id);
        // The identifier must be non-empty before its first and last characters are read below.
        this.check(this.id.length() > 0);
        
        // No single and double quotes enclosure.
        int ch = this.id.charAt(0);
        // The identifier must not be wrapped in quotes; quoted text belongs to a string literal
        // node instead.
        this.check(ch != '"' && ch != '\'');
        ch = this.id.charAt(this.id.length() - 1);
        this.check(ch != '"' && ch != '\'');
    }

    @Override
    protected final boolean matches(ASTElement other)
    {
        if (other instanceof ASTSimpleName) {
            // Names match only when their identifiers are equal.
            return ASTUtils.equals(this.id, ((ASTSimpleName) other).getID());
        }
        return false;
    }
    
    @Override
    protected final void merge(ASTElement other)
    {
        ASTSimpleName otherName = (matches(other)) ? (ASTSimpleName) other : null;
        
        this.mergeIdentity(otherName);
    }

    @Override
    ASTSimpleName postProcessing()
    {
        return this;
    }
    
    /**
     * Creates properly-typed child node and attaches it to the parent.
     * @param obj Source token or node.
     * @param parent Parent node.
     * @return Created child node.
     */
    static ASTSimpleName processChild(Object obj, ASTElement parent)
    {
        if (obj == null) {
            throw new IllegalArgumentException();
        }

        ASTSimpleName child;
        if (obj instanceof CommonToken) {
            child = new ASTSimpleName(parent.getContext(), (CommonToken) obj);
        } else {
            // A non-token object must already be an ASTSimpleName, or the cast throws
            // ClassCastException.
            child = (ASTSimpleName) obj;
        }
        child = child.postProcessing();
        child.setParent(parent);
        return child;
    }
    
    @Override
    protected final void format(IFormatterContext ctx)
    {
    	// No formatting for SimpleName.
    }
}
