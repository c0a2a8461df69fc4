/*
 * Represents a QML import statement "import path [version] [as alias]", where the path is a name
 * node or a string literal. Nodes are built either by public constructors, which wrap the path as
 * a qualified name and add version and alias when given, or by the parser, which feeds children
 * and the "as" token through appendChild. The parser constructor turns a bad path token into an
 * attached syntax error instead of a path. asIndex holds the "as" keyword position and is
 * rewritten by toSource and shiftRestPositions, while the "import" keyword is located from the
 * node's start; matching against an older tree uses only the path.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.CommonToken;

/**
 * Corresponds to QMLImport.
 *
 *
 */
public final class ASTQMLImport extends ASTElement
{

    //Token Strings
    public static final String      TOKEN_IMPORT = "import";
    public static final String      TOKEN_AS = "as";

    //Members
    private ASTElement       /* @Child */importPath;  //Same as String
    private ASTQMLVersion      /* @Child */version;
    private ASTSimpleName      /* @Child */as;
    /**
     * Position of the "as" keyword, or -1 when none has been recorded.
     */
    private int                asIndex = -1;

    //Getters
    /**
     * Returns the import ASTSimpleName or ASTQualifiedName or ASTString.
     */
    public ASTElement getPath()
    {
        assertReadAccess();
        return importPath;
    }

    /**
     * Returns the import path as a string.
     */
    public String getPathAsString()
    {
        assertReadAccess();
        if( importPath != null )
        {
            // Name paths return their ID, for example "QtQuick". Any other path is cast to
            // ASTString and its value is returned, so a path of another type fails with
            // ClassCastException.
            if( ASTElement.isName(importPath) )
                return ((ASTName)importPath).getID();
            else
            return ((ASTString)importPath).getValue();
        }
        // Null when there is no path, as with a node built from an invalid import token.
        return null;
    }

    /**
     * @see ASTElement#isName(ASTElement)
     */
    public boolean isPackagePath()
    {
        // True when the path is a name node rather than a string literal.
        return ASTElement.isName( importPath );
    }

    /**
     * Returns the version ASTQMLVersion.
     */
    public ASTQMLVersion getVersion()
    {
        assertReadAccess();
        return version;
    }

    /**
     * Returns the as ASTSimleName.
     */
    public ASTSimpleName getAs()
    {
        assertReadAccess();
        return as;
    }
    //** End of Getters **//

    @Override
    public boolean accept( ASTVisitor visitor)
    {
        assertReadAccess();

        switch(visitor.visit(this))
        {
        case SKIP: //Skip children, go to leave
            return false;
        case ABORT: //Skip children and leave
            return true;
        case CONTINUE:
        default:
            break;
        }

        int lastErrorIdx = 0;

        if (importPath != null && ((lastErrorIdx = acceptErrors(visitor, importPath, lastErrorIdx)) < 0 || importPath.accept(visitor)))
            return true;

        if (version != null && ((lastErrorIdx = acceptErrors(visitor, version, lastErrorIdx)) < 0 || version.accept(visitor)))
            return true;

        if (as != null && ((lastErrorIdx = acceptErrors(visitor, as, lastErrorIdx)) < 0 || as.accept(visitor)))
            return true;

        if (acceptErrors(visitor, null, lastErrorIdx) < 0)
            return true;

        if( visitor.leave(this) == ASTVisitor.State.ABORT )
            return true;

        return false;
    }

    @Override
    public ASTQMLImport duplicate()
    {
        return new ASTQMLImport( this );
    }

    public ASTQMLImport(String importPath, String version, String as )
    {
        // No parser context is given and the type is fixed at 162. The path is always wrapped as a
        // qualified name, even a single identifier such as "QtQuick", and version and alias nodes
        // are created only when their strings are non-null.
        super( null, 162 );
        this.importPath = new ASTQualifiedName(importPath);
        this.importPath.setParent(this);
        if(version != null)
        {
            this.version = new ASTQMLVersion(version);
            this.version.setParent(this);
        }
        if(as != null)
        {
            this.as = new ASTSimpleName(as);
            this.as.setParent(this);
        }
    }

    public ASTQMLImport(String importPath, String version )
    {
        this( importPath, version, null );
    }


    public ASTQMLImport(String importPath )
    {
        this( importPath, null, null );
    }

    /**Package access */
    ASTQMLImport( IQMLParserContext context, CommonToken importPath )
    {
        // A non-null token here marks an invalid import: an error spanning that token is attached,
        // and the path stays null.
        super( context, 162 );
        if( importPath != null )
        {
            implAddExtra(new ASTError( context, importPath, importPath, "Syntax error, invalid import" ));
        }
    }

    /**
     * Children are duplicated and re-parented. asIndex is not copied, so the copy starts at -1.
     */
    private ASTQMLImport( ASTQMLImport imp )
    {
        super( imp );

        if(imp.importPath != null)
        {
            importPath = imp.importPath.duplicate();
            importPath.setParent(this);
        }
        if(imp.version != null)
        {
            version = imp.version.duplicate();
            version.setParent(this);
        }
        if(imp.as != null)
        {
            as = imp.as.duplicate();
            as.setParent(this);
        }
    }
    @Override
    boolean appendDumpTokens(ASTVisitor visitor, List<String> dumpTokens)
    {
        // The "as" keyword is dumped only when an alias exists, directly before the alias.
        dumpTokens.add( TOKEN_IMPORT );
        if( importPath != null )
            importPath.accept(visitor);
        if( version != null )
            version.accept( visitor );
        if( as != null )
        {
            dumpTokens.add( TOKEN_AS );
            as.accept( visitor );
        }

        return true;
    }

    @Override
    ASTElement appendChild(Object obj)
    {
        // Raw tokens are either a string-literal path or, for any other type, the "as" keyword,
        // whose position alone is kept; null is returned because no child node is created.
        if( obj instanceof CommonToken)
        {
            final CommonToken ct = (CommonToken)obj;

            if( ct.getType() == QMLParser.StringLiteral )
                return importPath = processChild( obj, this );
            else
            {
                // AS token
                asIndex = this.getIndexFromToken(obj, 10);
                return null;
            }
        }
        else
        {
            final ASTElement  el = (ASTElement )obj;
            // The parent is set before the type switch, so a child that is then rejected still has
            // this node as its parent.
            el.setParent(this);
            switch( el.getType() )
            {
            case QMLParser.QML_VERSION: //version
                return version = (ASTQMLVersion) el;
            case QMLParser.QML_QUALIFIED_NAME: //qualified name
                // No duplicate check is made here, so a later path replaces an earlier one.
                return importPath = (ASTQualifiedName) el;
            case QMLParser.QML_ID: //as
                return as = (ASTSimpleName) el;
            default:
                throw reportExtraChild(obj);
            }
        }
    }

    @Override
    protected void integrityCheck( boolean isOriginal )
    {
        super.integrityCheck( isOriginal );

        // The path is required only when isOriginal is true.
        if( isOriginal )
            check(importPath);

        checkToken( getImportTokenIndex(), TOKEN_IMPORT, isOriginal );
        // The "as" keyword is checked only for original nodes that have an alias, so an import
        // without an alias needs no "as" token.
        checkToken( getAsTokenIndex(), TOKEN_AS, isOriginal && (as != null) );
    }

    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder sb )
    {
        startToSource(ctx, sb);
        sb.append( TOKEN_IMPORT );
        sb.append( " " );

        // For path QtQuick and alias Q, the output is "import QtQuick", then the version if
        // present, then " as Q".
        if( importPath != null ) importPath.toSource(ctx, sb );
        if( version != null )
        {
            sb.append( " " );
            version.toSource(ctx, sb );
        }
        if( as != null )
        {
            sb.append( " " );
            // Comments attached near the old "as" position are written first, and asIndex then
            // becomes the keyword's position in the new text.
            sb.appendComments(this, asIndex);
            asIndex = sb.append( TOKEN_AS );
            sb.append( " " );
            as.toSource(ctx, sb );
        }
        stopIndex = sb.getTrimmedIndex();
    }

    @Override
    protected final boolean matches(ASTElement old)
    {
        if( old instanceof ASTQMLImport )
        {
            ASTQMLImport oldImport = (ASTQMLImport) old;

            // Only the path decides identity, so two imports of QtQuick match even when their
            // versions or aliases differ.
            return ASTUtils.matches( importPath, oldImport.getPath() );
        }
        return false;
    }

    @Override
    protected final void merge(ASTElement old)
    {
        // If the old node does not match, old2 is null and each child is merged against null.
        final ASTQMLImport old2 = matches(old) ? (ASTQMLImport) old : null;

        mergeIdentity(old2);
        ASTUtils.mergeElement(importPath, old2 != null ? old2.getPath() : null );
        ASTUtils.mergeElement(version, old2 != null ? old2.getVersion() : null );
        ASTUtils.mergeElement(as, old2 != null ? old2.getAs() : null );
    }

    @Override
    protected final void format(IFormatterContext formatter)
    {
        //Read offsets
        final int importIdx = getImportTokenIndex();
        final int asIdx     = getAsTokenIndex();

        //Read elements
        final ASTElement         path = getPath();
        final ASTQMLVersion      ver = getVersion();
        final ASTSimpleName      as = getAs();

        // Single spaces are resolved along the chain import, path, version, "as", alias.
        formatter.resolve(importIdx, TOKEN_IMPORT, path, IFormatterContext.Space.SINGLE_SPACE);
        formatter.resolve(path);
        formatter.resolve(path, ver, IFormatterContext.Space.SINGLE_SPACE);
        formatter.resolve(ver);
        formatter.resolve(ver, asIdx, IFormatterContext.Space.SINGLE_SPACE);
        formatter.resolve(asIdx, TOKEN_AS, as, IFormatterContext.Space.SINGLE_SPACE);
        formatter.resolve(as);
    }

    /** Shift references of elements ordered logically in the string. This method is used for dynamic index calculation. */
    @Override
    protected void shiftRestPositions( IShiftContext context )
    {
        // Recomputes the "as" position after text edits; a missing index is passed on as -1.
        asIndex = context.resolveStartIndex(getAsTokenIndex(), null );
    }

    /**
     * Returns the index of the 'import' token.
     *
     * @return int The index of the token in the program source, or -1
     */
    protected int getImportTokenIndex()
    {
        return getSafeIndex( getStartCharIndex(), TOKEN_IMPORT );
    }

    /**
     * Returns the index of the as token.
     *
     * @return int The index of the token in the program source, or -1.
     */
    protected int getAsTokenIndex()
    {
        return ( asIndex < 0 ) ? - 1 : asIndex;
    }

}
