package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.TreeAdaptor;

/**
 * Builds QML AST nodes from parser tokens. Only the TreeAdaptor calls needed for node creation,
 * child attachment and token boundaries are supported; the rest throw
 * UnsupportedOperationException.
 */
public final class QMLTreeAdaptor implements TreeAdaptor, QMLParser.ExtendedQMLAdaptor
{
   private final IQMLParserContext context;
   private final QMLParser parser;

   public QMLTreeAdaptor(final IQMLParserContext context, final QMLParser parser)
   {
      this.context = context;
      this.parser = parser;
      // The context is linked to this parser as soon as the adaptor is built, so a null context
      // fails here.
      context.setParser(parser);
   }
   
   public void reset()
   {
      this.context.reset();
   }

   @Override
   public Object create(final Token t)
   {
      // Sends plain token creation through the same type switch as the create overloads.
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

   @Override
   public Object nil()
   {
      // Each nil root belongs to the shared context, so it is covered by the same read and write
      // checks as other nodes.
      return new Nil(this.context);
   }
   
   @Override
   public Object errorNode(final TokenStream input, final Token start, Token stop, final RecognitionException e)
   {
      // A stop token before the start, or a start at EOF, gives no usable range, so the error node
      // gets only the start token.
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
      return obj instanceof Nil;
   }

   @Override
   public void addChild(final Object t, final Object child)
   {
      addChild(t, child, false);
   }
   
   /**
    * When directly is false, elem.addChildOrExtra decides how the child is attached.
    */
   void addChild(final Object t, final Object child, final boolean directly)
   {
      final ASTElement elem = (ASTElement) t;
      // A nil child is a flat list. Its children move onto elem, then the empty nil is destroyed
      // so it is never attached itself.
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
      // The old root is added as a child of the new root, and the new root is returned for the
      // rule to keep.
      addChild(newRoot, oldRoot);
      return newRoot;
   }

   @Override
   public Object rulePostProcessing(final Object root)
   {
      // A nil with one child is replaced by that child. Otherwise the nil is returned as it is.
      if (isNil(root))
      {
         final Nil nil = (Nil) root;
         final Object child = nil.getSingleChildOrError();
         if (child != null)
         {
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
      // A node is either a raw CommonToken or an ASTElement; any other object makes the cast fail.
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

   /**
    * Sets an element's character range from its token boundaries. Objects that are not ASTElements
    * are ignored.
    */
   @Override
   public void setTokenBoundaries(final Object obj, final Token startToken, final Token stopToken)
   {
      if (obj instanceof ASTElement)
      {
         ASTElement elem = (ASTElement) obj;
         // Assumes the start token is a CommonToken and not null; a null start token throws.
         CommonToken sct = (CommonToken) startToken;
         final int firstCharIndex = sct.getStartIndex();
         if (stopToken != null)
         {
            elem.setTokenStopIndex(stopToken.getTokenIndex());
            // A stop token before the start token marks an empty element. The range collapses to
            // zero width at the start character, for example start char 40 gives 40 to 40.
            if (stopToken.getTokenIndex() < startToken.getTokenIndex())
            {
               elem.setStartCharIndex(firstCharIndex);
               elem.setStopCharIndex(firstCharIndex);
               return;
            }
            final CommonToken ct = (CommonToken) stopToken;
            final int lastCharIndex;
            // A recovery token already holds the wanted end, so its stop index is used without the
            // +1 applied to other tokens.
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
            else if (ct.getType() == 51)
            {
               if (ct.getTokenIndex() == 0)
               {
                  lastCharIndex = 0;
               }
               else
               {
                  final CommonToken lt = QMLParser.getLastDefaultToken(this.parser.input, ct.getTokenIndex());
                  lastCharIndex = (lt != null ? lt : sct).getStopIndex() + 1;
               }
            }
            else if (ct.getType() == 190 && !elem.isSemicolonIncluded()) //Trailing semicolon left out unless the element includes it
            {
               // The search starts one token before the semicolon, so the range ends at the token
               // before it, not at the semicolon.
               final CommonToken lt = QMLParser.getLastDefaultToken(this.parser.input, ct.getTokenIndex() - 1);
               lastCharIndex = (lt != null ? lt : sct).getStopIndex() + 1;
            }
            else
            {
               // Stop indices point at the last character, so +1 makes the end exclusive. A token
               // at chars 10..14 gives 15.
               lastCharIndex = ct.getStopIndex() + 1;
            }
            if (elem.stopIndex < lastCharIndex)
            {
               //The stop char index is only extended here, never reduced
               elem.setStopCharIndex(lastCharIndex);
            }
         }
         else
         {
            elem.setStopCharIndex(firstCharIndex);
            elem.setTokenStopIndex(startToken.getTokenIndex());
         }
         // The start is written last on every path except the empty-range return, which sets it
         // itself.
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
      if (obj instanceof ASTElement)
      {
         return ((ASTElement) obj).getStopTokenIndex();
      }
      // Raw tokens report their own index as the stop index.
      return ((Token) obj).getTokenIndex();
   }
   
   @Override
   public float getCoverage(final Object obj)
   {
      if (obj instanceof ASTElement)
      {
         return ((ASTElement) obj).getCoverage();
      }
      // Plain tokens have no coverage and report 0.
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
    * Turns a token type into a node. Many types return the token itself instead of a node, and
    * some types ignore fromToken entirely. Any type not listed throws IllegalStateException, so a
    * new grammar token type must be added here.
    */
   Object createToken(final int tokenType, final Token fromToken, final String text)
   {
      switch (tokenType)
      {
         //Token types kept as plain tokens
         case 4:
         case 7:
         case 10:
         case 14:
         case 15:
         case 16:
         case 20:
         case 23:
         case 24:
         case 25:
         case 26:
         case 28:
         case 30:
         case 31:
         case 34:
         case 35:
         case 37:
         case 41:
         case 43:
         case 49:
         case 50:
         case 55:
         case 57:
         case 60:
         case 62:
         case 63:
         case 64:
         case 65:
         case 68:
         case 70:
         case 76:
         case 77:
         case 78:
         case 79:
         case 82:
         case 83:
         case 86:
         case 119:
         case 132:
         case 136:
         case 141:
         case 147:
         case 151:
         case 153:
         case 154:
         case 155:
         case 157:
         case 183:
         case 184:
         case 193:
         case 198:
         case 202:
         case 203:
         case 206:
         case 207:
         case 208:
         case 213:
         case 214:
         case 215:
         case 216:
         case 217:
         case 218:
         case 221:
         case 224:
         case 225:
         case 226:
         case 227:
         case 229:
         case 230:
            return fromToken;

         case 5:
         case 8:
         case 39:
         case 52:
         case 71:
         case 72:
         case 81:
         case 101:
         case 115:
         case 120:
         case 123:
         case 124:
         case 127:
         case 129:
         case 135:
         case 138:
         case 142:
         case 189:
         case 191:
         case 194:
         case 196:
         case 204:
         case 232:
            return new ASTBinaryExpression(this.context, fromToken);

         case 6:
         case 9:
         case 11:
         case 40:
         case 128:
         case 130:
         case 143:
         case 192:
         case 195:
         case 197:
         case 205:
         case 233:
            return new ASTAssignment(this.context, fromToken);

         case 12:
            return new ASTBlock(this.context);

         case 18:
            return new ASTFieldAccess(this.context, fromToken);

         case 19:
            return new ASTArrayAccess(this.context, (CommonToken) fromToken);

         case 22:
            return new ASTMethodInvocation(this.context);

         case 27:
         case 48:
         case 51:
         case 116:
         case 117:
         case 121:
         case 181:
         case 182:
         case 185:
         case 190:
            return fromToken;

         case 36:
         case 38:
         case 80:
         case 84:
         case 137:
         case 219:
            return new ASTUnaryExpression(this.context, fromToken);

         case 47:
         case 75:
         case 146:
            return fromToken;

         //Recovery nodes
         case 53:
            // Type 53 builds an error node from the token and text. Type 54 uses the same token as
            // both start and stop.
            return new ASTError(this.context, (CommonToken) fromToken, text);

         case 54:
            {
               final CommonToken ct = (CommonToken) fromToken;
               return new ASTError(this.context, ct, ct, text);
            }

         case 66:
            return new ASTForIter(this.context, fromToken);

         case 67:
            return new ASTForStep(this.context, fromToken);

         case 90:
            // The third argument of ASTList, where given, is passed through to the list and is not
            // explained here.
            return new ASTList<>(this.context, 90);

         case 91:
            return new ASTArray(this.context, (CommonToken) fromToken);

         case 92:
         case 96:
            return new ASTBranch(this.context, tokenType);

         case 93:
         case 97:
            return new ASTCase(this.context, tokenType, (CommonToken) fromToken);

         case 94:
            return new ASTList<>(this.context, 94, 4);

         case 95:
            return new ASTCommaExpression(this.context);

         case 98:
         case 113:
            return new ASTWhile(this.context, tokenType, fromToken);

         case 99:
            return new ASTFunction(this.context);

         case 100:
            return new ASTIf(this.context, fromToken);

         case 102:
            return new ASTLabelled(this.context, (CommonToken) fromToken, true);

         case 103:
            return new ASTLabelled(this.context, (CommonToken) fromToken, false);

         case 104:
            return new ASTNewExpression(this.context);

         case 105:
            return new ASTObject(this.context);

         case 106:
            return new ASTMember(this.context, fromToken);

         case 107:
            return new ASTReturn(this.context);

         case 108:
            return new ASTSwitch(this.context, fromToken);

         case 109:
            return new ASTThrow(this.context);

         case 110:
            return new ASTTryCatch(this.context);

         case 111:
            return new ASTVarDeclaration(this.context, (CommonToken) fromToken);

         case 112:
            return new ASTVarDeclarationFragment(this.context, fromToken);

         case 114:
            return new ASTWith(this.context, fromToken);

         case 134:
         case 152:
            return new ASTUnaryExpression(this.context, fromToken);

         case 139:
            return new ASTNull(this.context);

         case 148:
            // Type 148 ignores fromToken and uses the fixed text "(".
            return new ASTUnaryExpression(this.context, 148, "(");

         case 158:
            return new ASTBoolean(this.context);

         case 159:
            return new ASTQML(this.context);

         case 160:
            return new ASTQMLFunction(this.context);

         case 161:
            return new ASTSimpleName(this.context);

         case 162:
            return new ASTQMLImport(this.context, null);

         case 163:
            return new ASTQMLImport(this.context, (CommonToken) fromToken);

         case 164:
            return new ASTList<>(this.context, 164, 4);

         case 166:
         case 170:
            return new ASTQMLProperty(this.context, tokenType, fromToken);

         case 167:
            return new ASTQMLNamedValue(this.context, tokenType, null);

         case 168:
            return new ASTList<>(this.context, 168, 4);

         case 169:
            return new ASTQMLAnimation(this.context, fromToken);

         case 171:
            return new ASTQMLNamedValue(this.context, tokenType, fromToken);

         case 172:
            return new ASTQMLSignal(this.context);

         case 173:
            return new ASTNumber(this.context);

         case 174:
            return new ASTQMLObject(this.context);

         case 175:
            return new ASTParameter(this.context);

         case 176:
            return new ASTList<>(this.context, 176, 2);

         case 177:
            return new ASTQualifiedName(this.context);

         case 178:
            return new ASTString(this.context);

         case 179:
            return new ASTQMLVersion(this.context);

         case 180:
            return new ASTConditionalExpression(this.context, fromToken);

         case 188:
            // fromToken must not be null for type 188, because its text is read here.
            return new ASTRegularExpression(this.context, fromToken.getText());

         case 211:
            return fromToken;
      }
      throw new IllegalStateException("Unsupported type: " + tokenType + "[" + text + "]");
   }
}
