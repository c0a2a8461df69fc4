/*
 * Builds the parser's syntax tree for ANTLR 3: the generated QMLParser calls this adaptor to
 * create nodes, attach children, collapse nil lists and record source ranges. createToken maps
 * each token type either to the token itself (keywords, punctuation, numeric and string literals)
 * or to a new AST node bound to the shared parser context. A tree therefore mixes raw CommonToken
 * leaves with ASTElement nodes, and getType, getTokenStopIndex and getCoverage accept both kinds.
 * Nil nodes act as temporary lists: addChild pours their children into the real parent, and
 * rulePostProcessing unwraps a nil that holds a single child. setTokenBoundaries turns a rule's
 * token span into character offsets with an exclusive end.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.TreeAdaptor;

public final class QMLTreeAdaptor implements TreeAdaptor, QMLParser.ExtendedQMLAdaptor
{
   /**
    * Shared by every node this adaptor creates; reset forwards to it.
    */
   private final IQMLParserContext context;
   /**
    * Kept so setTokenBoundaries can reach the parser's token stream when it looks back from EOF,
    * EOL and semicolon stop tokens.
    */
   private final QMLParser parser;

   /**
    * The parser is registered with the context here, in the constructor, before this adaptor
    * creates any node.
    */
   public QMLTreeAdaptor(final IQMLParserContext context, final QMLParser parser)
   {
      this.context = context;
      this.parser = parser;
      context.setParser(parser);
   }
   
   /**
    * Only the shared context is reset; the adaptor's own fields are final and hold no per-parse
    * state.
    */
   public void reset()
   {
      this.context.reset();
   }

   @Override
   public Object create(final Token t)
   {
      return createToken(t.getType(), t, null);
   }

   @Override
   public Object dupNode(final Object treeNode)
   {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public Object dupTree(final Object tree)
   {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   /**
    * Each call returns a new Nil bound to the context, which the parser uses as a flat list root.
    */
   @Override
   public Object nil()
   {
      return new Nil(this.context);
   }
   
   /**
    * Both tokens are cast to CommonToken, so the stream must supply CommonToken instances. With a
    * start token at index 7 and a stop token at index 6, stop becomes null before the ASTError is
    * built. A null start leaves stop as given.
    */
   @Override
   public Object errorNode(final TokenStream input, final Token start, Token stop, final RecognitionException e)
   {
      if (start != null && (start.getType() == Token.EOF || (stop != null && start.getTokenIndex() > stop.getTokenIndex())))
      {
         //The stop token is dropped when start is EOF or lies after it
         stop = null;
      }
      return new ASTError(this.context, (CommonToken) start, (CommonToken) stop, e);
   }

   @Override
   public boolean isNil(final Object obj)
   {
      // Only Nil instances count as nil; an ASTElement without children does not.
      return obj instanceof Nil;
   }

   @Override
   public void addChild(final Object t, final Object child)
   {
      addChild(t, child, false);
   }
   
   /**
    * directly is handed unchanged to addChildOrExtra, and the ANTLR-facing overload always passes
    * false. A nil child is flattened: its children move to t, and the emptied nil is destroyed so
    * it never appears in the tree. t must be an ASTElement, because a raw token as parent fails
    * the cast.
    */
   void addChild(final Object t, final Object child, final boolean directly)
   {
      final ASTElement elem = (ASTElement) t;
      if (isNil(child))
      {
         final Nil nil = (Nil) child;
         nil.moveChildren(elem);
         nil.destroy();
      }
      else
      {
         elem.addChildOrExtra(child, directly);
      }
   }

   @Override
   public Object becomeRoot(final Object newRoot, final Object oldRoot)
   {
      // The old root becomes a child of the new one. When the old root is a nil list, addChild
      // spreads its children directly under newRoot instead.
      addChild(newRoot, oldRoot);
      return newRoot;
   }

   @Override
   public Object rulePostProcessing(final Object root)
   {
      // A nil root is unwrapped only when getSingleChildOrError yields a child; otherwise the nil
      // itself is returned as the rule's result.
      if (isNil(root))
      {
         final Nil nil = (Nil) root;
         final Object child = nil.getSingleChildOrError();
         if (child != null)
         {
            // The wrapper is destroyed because only its child is handed back to the parser.
            nil.destroy();
            return child;
         }
      }
      return root;
   }
   
   @Override
   public int getUniqueID(final Object node)
   {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public Object becomeRoot(final Token newRoot, final Object oldRoot)
   {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public Object create(final int tokenType, final Token fromToken)
   {
      return create(tokenType, fromToken, null);
   }

   @Override
   public Object create(final int tokenType, final Token fromToken, final String text)
   {
      return createToken(tokenType, fromToken, text);
   }

   @Override
   public Object create(final int tokenType, final String text)
   {
      return create(tokenType, null, text);
   }

   @Override
   public int getType(final Object node)
   {
      // Raw tokens report their own type; every other node is treated as an ASTElement, matching
      // the two kinds createToken returns.
      return node instanceof CommonToken ? ((CommonToken) node).getType() : ((ASTElement) node).getType();
   }

   @Override
   public void setType(final Object node, final int type)
   {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public String getText(final Object node)
   {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public void setText(final Object node, final String text)
   {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public Token getToken(final Object node)
   {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public void setTokenBoundaries(final Object obj, final Token startToken, final Token stopToken)
   {
      // Raw token leaves carry their own positions, so only ASTElement nodes are updated; the
      // start token must be a CommonToken.
      if (obj instanceof ASTElement)
      {
         ASTElement elem = (ASTElement) obj;
         CommonToken sct = (CommonToken) startToken;
         final int firstCharIndex = sct.getStartIndex();
         if (stopToken != null)
         {
            elem.setTokenStopIndex(stopToken.getTokenIndex());
            // An empty rule match gives a stop token before the start token, for example start
            // token 8 and stop token 7. The element then becomes a zero-length range at the start
            // character, while the token stop index set just above stays 7.
            if (stopToken.getTokenIndex() < startToken.getTokenIndex())
            {
               elem.setStartCharIndex(firstCharIndex);
               elem.setStopCharIndex(firstCharIndex);
               return;
            }
            final CommonToken ct = (CommonToken) stopToken;
            final int lastCharIndex;
            // A recovery token's stop index is used as it is, without the +1 applied to the other
            // cases.
            if (ct instanceof QMLParser.RecoveryToken)
            {
               lastCharIndex = ct.getStopIndex();
            }
            else if (ct.getType() == Token.EOF)
            {
               //End of the last default token, or 0 if there is none
               final CommonToken lt = QMLParser.getLastDefaultToken(this.parser.input, ct.getTokenIndex());
               lastCharIndex = lt != null ? lt.getStopIndex() + 1 : 0;
            }
            else if (ct.getType() == QMLParser.EOL)
            {
               // An EOL that is the very first token has nothing before it, so the range ends at
               // 0.
               if (ct.getTokenIndex() == 0)
               {
                  lastCharIndex = 0;
               }
               else
               {
                  // Otherwise the range ends just after the token getLastDefaultToken returns for
                  // the EOL's index, or after the start token when none is found.
                  final CommonToken lt = QMLParser.getLastDefaultToken(this.parser.input, ct.getTokenIndex());
                  lastCharIndex = (lt != null ? lt : sct).getStopIndex() + 1;
               }
            }
            else if (ct.getType() == QMLParser.SEMIC && !elem.isSemicolonIncluded()) //Trailing semicolon left out unless the element includes it
            {
               // The search begins one token before the semicolon, and the start token is the
               // fallback when nothing is found.
               final CommonToken lt = QMLParser.getLastDefaultToken(this.parser.input, ct.getTokenIndex() - 1);
               lastCharIndex = (lt != null ? lt : sct).getStopIndex() + 1;
            }
            else
            {
               // CommonToken stop indexes are inclusive, so +1 makes the end exclusive: a token
               // spanning characters 10 to 14 gives 15.
               lastCharIndex = ct.getStopIndex() + 1;
            }
            // For example, a stored end of 20 stays 20 when this token gives 15, while a stored
            // end of 12 becomes 15.
            if (elem.stopIndex < lastCharIndex)
            {
               //The stop char index is only extended here, never reduced
               elem.setStopCharIndex(lastCharIndex);
            }
         }
         else
         {
            // With no stop token, the element covers an empty range at its first character and its
            // token range ends at the start token.
            elem.setStopCharIndex(firstCharIndex);
            elem.setTokenStopIndex(startToken.getTokenIndex());
         }
         // The start character always comes from the start token; only the reversed-range case
         // above sets it earlier and returns.
         elem.setStartCharIndex(firstCharIndex);
      }
   }

   @Override
   public int getTokenStartIndex(final Object obj)
   {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public int getTokenStopIndex(final Object obj)
   {
      // ASTElement nodes report the stop token index stored by setTokenBoundaries; anything else
      // is cast to Token and gives its own stream index.
      if (obj instanceof ASTElement)
      {
         return ((ASTElement) obj).getStopTokenIndex();
      }
      return ((Token) obj).getTokenIndex();
   }
   
   @Override
   public float getCoverage(final Object obj)
   {
      // Raw tokens have no coverage of their own and report 0.
      if (obj instanceof ASTElement)
      {
         return ((ASTElement) obj).getCoverage();
      }
      return 0.f;
   }
   
   @Override
   public Object getChild(final Object tree, final int index)
   {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public void setChild(final Object t, final int index, final Object child)
   {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public Object deleteChild(final Object t, final int index)
   {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public int getChildCount(final Object t)
   {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public Object getParent(final Object t)
   {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public void setParent(final Object t, final Object parent)
   {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public int getChildIndex(final Object t)
   {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public void setChildIndex(final Object t, final int index)
   {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public void replaceChildren(final Object parent, final int startChildIndex, final int stopChildIndex, final Object t)
   {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   /**
    * Serves as the dispatch for every create overload. Types whose case returns fromToken pass the
    * lexer token through unchanged as a leaf. The rest build a new node bound to this context,
    * many of them receiving fromToken as well. A type with no case is rejected with
    * IllegalStateException naming the type and text, so a new grammar token type needs a case here
    * before the parser can build it.
    */
   Object createToken(final int tokenType, final Token fromToken, final String text)
   {
      switch (tokenType)
      {
         //Token types kept as plain tokens
         case QMLParser.ABSTRACT:
         case QMLParser.ALIAS:
         case QMLParser.AS:
         case QMLParser.BOOL:
         case QMLParser.BOOLEAN:
         case QMLParser.BREAK:
         case QMLParser.BYTE:
         case QMLParser.CASE:
         case QMLParser.CATCH:
         case QMLParser.CHAR:
         case QMLParser.CLASS:
         case QMLParser.COLOR:
         case QMLParser.CONST:
         case QMLParser.CONTINUE:
         case QMLParser.DATE:
         case QMLParser.DEBUGGER:
         case QMLParser.DEFAULT:
         case QMLParser.DO:
         case QMLParser.DOUBLE:
         case QMLParser.ENUM:
         case QMLParser.ENUMERATION:
         case QMLParser.EXPORT:
         case QMLParser.EXTENDS:
         case QMLParser.FALSE:
         case QMLParser.FINAL:
         case QMLParser.FINALLY:
         case QMLParser.FLOAT:
         case QMLParser.FOR:
         case QMLParser.FUNCTION:
         case QMLParser.GOTO:
         case QMLParser.IF:
         case QMLParser.IMPLEMENTS:
         case QMLParser.IMPORT:
         case QMLParser.IN:
         case QMLParser.INT:
         case QMLParser.INTERFACE:
         case QMLParser.Identifier:
         case QMLParser.LONG:
         case QMLParser.NATIVE:
         case QMLParser.NEW:
         case QMLParser.ON:
         case QMLParser.PACKAGE:
         case QMLParser.POINT:
         case QMLParser.PRIVATE:
         case QMLParser.PROPERTY:
         case QMLParser.PROTECTED:
         case QMLParser.PUBLIC:
         case QMLParser.REAL:
         case QMLParser.RETURN:
         case QMLParser.SHORT:
         case QMLParser.SIGNAL:
         case QMLParser.STATIC:
         case QMLParser.STRING:
         case QMLParser.SUPER:
         case QMLParser.SWITCH:
         case QMLParser.SYNCHRONIZED:
         case QMLParser.THIS:
         case QMLParser.THROW:
         case QMLParser.THROWS:
         case QMLParser.TRANSIENT:
         case QMLParser.TRUE:
         case QMLParser.TRY:
         case QMLParser.URL:
         case QMLParser.VAR:
         case QMLParser.VARIANT:
         case QMLParser.VOID:
         case QMLParser.VOLATILE:
         case QMLParser.WHILE:
         case QMLParser.WITH:
            return fromToken;

         case QMLParser.ADD:
         case QMLParser.AND:
         case QMLParser.DIV:
         case QMLParser.EQ:
         case QMLParser.GT:
         case QMLParser.GTE:
         case QMLParser.INSTANCEOF:
         case QMLParser.JS_IN:
         case QMLParser.LAND:
         case QMLParser.LOR:
         case QMLParser.LT:
         case QMLParser.LTE:
         case QMLParser.MOD:
         case QMLParser.MUL:
         case QMLParser.NEQ:
         case QMLParser.NSAME:
         case QMLParser.OR:
         case QMLParser.SAME:
         case QMLParser.SHL:
         case QMLParser.SHR:
         case QMLParser.SHU:
         case QMLParser.SUB:
         case QMLParser.XOR:
            // All of these operator token types share ASTBinaryExpression, each node receiving the
            // operator token.
            return new ASTBinaryExpression(this.context, fromToken);

         case QMLParser.ADDASS:
         case QMLParser.ANDASS:
         case QMLParser.ASSIGN:
         case QMLParser.DIVASS:
         case QMLParser.MODASS:
         case QMLParser.MULASS:
         case QMLParser.ORASS:
         case QMLParser.SHLASS:
         case QMLParser.SHRASS:
         case QMLParser.SHUASS:
         case QMLParser.SUBASS:
         case QMLParser.XORASS:
            // Plain and compound assignments share ASTAssignment in the same way.
            return new ASTAssignment(this.context, fromToken);

         case QMLParser.BLOCK:
            return new ASTBlock(this.context);

         case QMLParser.BYFIELD:
            return new ASTFieldAccess(this.context, fromToken);

         case QMLParser.BYINDEX:
            return new ASTArrayAccess(this.context, (CommonToken) fromToken);

         case QMLParser.CALL:
            return new ASTMethodInvocation(this.context);

         case QMLParser.COLON:
         case QMLParser.ELSE:
         case QMLParser.EOL:
         case QMLParser.LBRACE:
         case QMLParser.LBRACK:
         case QMLParser.LPAREN:
         case QMLParser.RBRACE:
         case QMLParser.RBRACK:
         case QMLParser.RPAREN:
         case QMLParser.SEMIC:
            // Punctuation and line-end tokens stay plain leaves.
            return fromToken;

         case QMLParser.DEC:
         case QMLParser.DELETE:
         case QMLParser.INC:
         case QMLParser.INV:
         case QMLParser.NOT:
         case QMLParser.TYPEOF:
            // These unary operator tokens, and NEG and POS further down, all share
            // ASTUnaryExpression.
            return new ASTUnaryExpression(this.context, fromToken);

         case QMLParser.DecimalLiteral:
         case QMLParser.HexIntegerLiteral:
         case QMLParser.OctalIntegerLiteral:
            return fromToken;

         //Recovery nodes
         case QMLParser.ERROR:
            return new ASTError(this.context, (CommonToken) fromToken, text);

         case QMLParser.ERROR_TOKEN:
            {
               final CommonToken ct = (CommonToken) fromToken;
               // A lone error token serves as both the start and the stop of the error range.
               return new ASTError(this.context, ct, ct, text);
            }

         case QMLParser.FORITER:
            return new ASTForIter(this.context, fromToken);

         case QMLParser.FORSTEP:
            return new ASTForStep(this.context, fromToken);

         case QMLParser.JS_ARGS:
            // Argument, case, import, member and parameter lists are all generic ASTList nodes;
            // the integer arguments are passed through as written.
            return new ASTList<>(this.context, 90);

         case QMLParser.JS_ARRAY:
            return new ASTArray(this.context, (CommonToken) fromToken);

         case QMLParser.JS_BREAK:
         case QMLParser.JS_CONTINUE:
            // ASTBranch receives the token type itself, which is the only input distinguishing
            // these two cases here.
            return new ASTBranch(this.context, tokenType);

         case QMLParser.JS_CASE:
         case QMLParser.JS_DEFAULT:
            return new ASTCase(this.context, tokenType, (CommonToken) fromToken);

         case QMLParser.JS_CASES:
            return new ASTList<>(this.context, 94, 4);

         case QMLParser.JS_CEXPR:
            return new ASTCommaExpression(this.context);

         case QMLParser.JS_DOWHILE:
         case QMLParser.JS_WHILE:
            return new ASTWhile(this.context, tokenType, fromToken);

         case QMLParser.JS_FUNCTION:
            return new ASTFunction(this.context);

         case QMLParser.JS_IF:
            return new ASTIf(this.context, fromToken);

         case QMLParser.JS_LABELLED:
            // Both labelled cases build the same node type and differ only in the boolean flag,
            // which is true for JS_LABELLED.
            return new ASTLabelled(this.context, (CommonToken) fromToken, true);

         case QMLParser.JS_LABELLED_ERROR:
            return new ASTLabelled(this.context, (CommonToken) fromToken, false);

         case QMLParser.JS_NEW:
            return new ASTNewExpression(this.context);

         case QMLParser.JS_OBJECT:
            return new ASTObject(this.context);

         case QMLParser.JS_PROPERTY:
            return new ASTMember(this.context, fromToken);

         case QMLParser.JS_RETURN:
            return new ASTReturn(this.context);

         case QMLParser.JS_SWITCH:
            return new ASTSwitch(this.context, fromToken);

         case QMLParser.JS_THROW:
            return new ASTThrow(this.context);

         case QMLParser.JS_TRY:
            return new ASTTryCatch(this.context);

         case QMLParser.JS_VAR:
            return new ASTVarDeclaration(this.context, (CommonToken) fromToken);

         case QMLParser.JS_VARDECL:
            return new ASTVarDeclarationFragment(this.context, fromToken);

         case QMLParser.JS_WITH:
            return new ASTWith(this.context, fromToken);

         case QMLParser.NEG:
         case QMLParser.POS:
            return new ASTUnaryExpression(this.context, fromToken);

         case QMLParser.NULL:
            return new ASTNull(this.context);

         case QMLParser.PAREXPR:
            // A parenthesised expression becomes a unary node built from fixed values rather than
            // from fromToken.
            return new ASTUnaryExpression(this.context, 148, "(");

         case QMLParser.QML_BOOLEAN:
            return new ASTBoolean(this.context);

         case QMLParser.QML_DOCUMENT:
            return new ASTQML(this.context);

         case QMLParser.QML_FUNCTION:
            return new ASTQMLFunction(this.context);

         case QMLParser.QML_ID:
            return new ASTSimpleName(this.context);

         case QMLParser.QML_IMPORT:
            // QML_IMPORT passes no token while QML_IMPORT_ERROR passes its token; otherwise both
            // build the same class.
            return new ASTQMLImport(this.context, null);

         case QMLParser.QML_IMPORT_ERROR:
            return new ASTQMLImport(this.context, (CommonToken) fromToken);

         case QMLParser.QML_IMPORTS:
            return new ASTList<>(this.context, 164, 4);

         case QMLParser.QML_DEFAULT_PROPERTY:
         case QMLParser.QML_PROPERTY:
            return new ASTQMLProperty(this.context, tokenType, fromToken);

         case QMLParser.QML_DEFAULT_VALUE:
            // A default value gets a null token, whereas QML_NAMED_VALUE below passes fromToken to
            // the same class.
            return new ASTQMLNamedValue(this.context, tokenType, null);

         case QMLParser.QML_MEMBERS:
            return new ASTList<>(this.context, 168, 4);

         case QMLParser.QML_ON:
            return new ASTQMLAnimation(this.context, fromToken);

         case QMLParser.QML_NAMED_VALUE:
            return new ASTQMLNamedValue(this.context, tokenType, fromToken);

         case QMLParser.QML_SIGNAL:
            return new ASTQMLSignal(this.context);

         case QMLParser.QML_NUMBER:
            return new ASTNumber(this.context);

         case QMLParser.QML_OBJECT:
            return new ASTQMLObject(this.context);

         case QMLParser.QML_PARAMETER:
            return new ASTParameter(this.context);

         case QMLParser.QML_PARAMETERS:
            return new ASTList<>(this.context, 176, 2);

         case QMLParser.QML_QUALIFIED_NAME:
            return new ASTQualifiedName(this.context);

         case QMLParser.QML_STRING:
            return new ASTString(this.context);

         case QMLParser.QML_VERSION:
            return new ASTQMLVersion(this.context);

         case QMLParser.QUE:
            return new ASTConditionalExpression(this.context, fromToken);

         case QMLParser.RegularExpressionLiteral:
            // Only the token's text is kept for a regular expression literal.
            return new ASTRegularExpression(this.context, fromToken.getText());

         case QMLParser.StringLiteral:
            return fromToken;
      }
      // Reached only for token types that have no case above.
      throw new IllegalStateException("Unsupported type: " + tokenType + "[" + text + "]");
   }
}
