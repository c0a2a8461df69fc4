/*
 * Declares the callbacks used to walk a QML/JavaScript syntax tree: each node type has a visit
 * callback, and a subset of them also has a leave callback. Every callback returns a State saying
 * whether to go on, skip the node or stop. Adapter implements every callback by narrowing the node
 * to a broader category overload (ASTExpression, ASTStatement, ASTName, ASTQMLMember or ASTExtra),
 * which narrows again to ASTElement, where CONTINUE is returned. A subclass can therefore override
 * one category method to handle a whole family of nodes, or a concrete overload to handle a single
 * type. acceptElement gives subclasses a null-tolerant way to hand a child node to that node's own
 * accept method.
 */
package com.brarovia.tad.tools.qml.parser.ast;

public interface ASTVisitor
{
    /**
     * Every visit and leave callback returns one of these values; when a subclass overrides
     * nothing, every Adapter default ends in CONTINUE.
     */
    enum State
    {
        /**
         * Indica continuar a visitar a AST.
         */
        CONTINUE,
        
        /**
         * Indica para pular o nó, porém continuar a visitar a AST.
         */
        SKIP,
        
        /**
         * Indica para parar imediatamente de visitar a AST.
         */
        ABORT
    }

    /**
     * One visit overload per concrete node type; Java picks the overload from the static type of
     * the argument, so the caller must hold a concretely typed node, because the interface
     * declares no visit(ASTElement).
     */
    public State visit(ASTBoolean node);
    public State visit(ASTNull node);
    public State visit(ASTQML node);
    public State visit(ASTUnaryExpression node);
    public State visit(ASTNewExpression node);
    public State visit(ASTBinaryExpression node);
    public State visit(ASTAssignment node);
    public State visit(ASTConditionalExpression node);
    public State visit(ASTCommaExpression node);
    public State visit(ASTSimpleName node);
    public State visit(ASTQualifiedName node);
    public State visit(ASTQMLImport node);
    public State visit(ASTNumber node);
    public State visit(ASTParameter node);
    public State visit(ASTQMLObject node);
    public State visit(ASTQMLNamedValue node);
    public State visit(ASTQMLProperty node);
    public State visit(ASTQMLAnimation node);
    public State visit(ASTQMLFunction node);
    public State visit(ASTFunction node);
    public State visit(ASTQMLSignal node);
    public State visit(ASTString node);
    public State visit(ASTRegularExpression node);
    public State visit(ASTQMLVersion node);
    public State visit(ASTFieldAccess node);
    public State visit(ASTArrayAccess node);
    public State visit(ASTError node);
    public State visit(ASTComment node);
    public State visit(ASTArray node);
    public State visit(ASTMethodInvocation node);
    /**
     * The wildcard lets this single overload accept a list of any element type.
     */
    public State visit(ASTList<?> node);
    public State visit(ASTBlock node);
    public State visit(ASTIf node);
    public State visit(ASTBranch node);
    public State visit(ASTReturn node);
    public State visit(ASTVarDeclaration node);
    public State visit(ASTVarDeclarationFragment node);
    public State visit(ASTSwitch node);
    public State visit(ASTCase node);
    public State visit(ASTObject node);
    public State visit(ASTMember node);
    public State visit(ASTForStep node);
    public State visit(ASTForIter node);
    public State visit(ASTWhile node);
    public State visit(ASTTryCatch node);
    public State visit(ASTThrow node);
    public State visit(ASTLabelled node);
    public State visit(ASTWith node);
    public State visit(ASTStatementExpression node);
    public State visit(ASTExpressionStatement node);

    /**
     * Leave callbacks exist only for the types listed here. ASTBoolean, ASTNull, ASTSimpleName,
     * ASTNumber, ASTString, ASTRegularExpression, ASTQMLVersion, ASTError and ASTComment have a
     * visit but no leave.
     */
    public State leave(ASTNewExpression node);
    public State leave(ASTUnaryExpression node);
    public State leave(ASTBinaryExpression node);
    public State leave(ASTAssignment node);
    public State leave(ASTConditionalExpression node);
    public State leave(ASTCommaExpression node);
    public State leave(ASTQML node);
    public State leave(ASTQMLImport node);
    public State leave(ASTQualifiedName node);
    public State leave(ASTQMLObject node);
    public State leave(ASTQMLNamedValue node);
    public State leave(ASTQMLProperty node);
    public State leave(ASTQMLAnimation node);
    public State leave(ASTQMLFunction node);
    public State leave(ASTFunction node);
    public State leave(ASTQMLSignal node);
    public State leave(ASTParameter node);
    public State leave(ASTArray node);
    public State leave(ASTMethodInvocation node);
    public State leave(ASTList<?> node);
    public State leave(ASTFieldAccess node);
    public State leave(ASTArrayAccess node);
    public State leave(ASTBlock node);
    public State leave(ASTIf node);
    public State leave(ASTBranch node);
    public State leave(ASTReturn node);
    public State leave(ASTVarDeclaration node);
    public State leave(ASTVarDeclarationFragment node);
    public State leave(ASTSwitch node);
    public State leave(ASTCase node);
    public State leave(ASTObject node);
    public State leave(ASTMember node);
    public State leave(ASTWhile node);
    public State leave(ASTForStep node);
    public State leave(ASTForIter node);
    public State leave(ASTTryCatch node);
    public State leave(ASTThrow node);
    public State leave(ASTLabelled node);
    public State leave(ASTWith node);
    public State leave(ASTStatementExpression node);
    public State leave(ASTExpressionStatement node);
    
    /**
     * Default implementation in which every concrete callback delegates upward through category
     * overloads; the category overloads are Adapter's own and not part of ASTVisitor, so only
     * calls routed through Adapter reach them.
     */
    class Adapter implements ASTVisitor
    {
        //INTERNAL: ASTElement Default Handling
        public State visit(ASTElement element)
        {
            // Root of all default visit routing; overriding only this method intercepts every
            // visit that is not overridden at a narrower level.
            return State.CONTINUE;
        }
        
        public State visit(ASTStatement element){ return visit((ASTElement)element); }
        public State visit(ASTExpression element){ return visit((ASTElement)element); }
        /**
         * Names are routed through ASTExpression, so an override of visit(ASTExpression) also sees
         * every name unless visit(ASTName) is overridden and does not delegate.
         */
        public State visit(ASTName element){ return visit((ASTExpression)element); }
        public State visit(ASTExtra element){ return visit((ASTElement)element); }
        public State visit(ASTQMLMember element){ return visit((ASTElement)element); }
        
    //ASTExpression
        @Override
        public State visit(ASTNull element){ return visit((ASTExpression)element); }

        @Override
        public State visit(ASTBoolean element){ return visit((ASTExpression)element); }
        
        /**
         * The QML root goes straight to ASTElement and passes through no category method.
         */
        @Override
        public State visit(ASTQML element){ return visit((ASTElement)element); }

        @Override
        public State visit(ASTNewExpression element){ return visit((ASTExpression)element); }

        @Override
        public State visit(ASTUnaryExpression element){ return visit((ASTExpression)element); }

        @Override
        public State visit(ASTBinaryExpression element){ return visit((ASTExpression)element); }

        @Override
        public State visit(ASTAssignment element){ return visit((ASTExpression)element); }
        
        @Override
        public State visit(ASTConditionalExpression element){ return visit((ASTExpression)element); }

        @Override
        public State visit(ASTCommaExpression element){ return visit((ASTExpression)element); }
        
    //ASTName
        @Override
        public State visit(ASTSimpleName element){ return visit((ASTName)element); }

        @Override
        public State visit(ASTQualifiedName element){ return visit((ASTName)element); }
        
    //ASTQML Builder
        @Override
        public State visit(ASTQMLImport element){ return visit((ASTElement)element); }

        /**
         * Imports and parameters both go straight to ASTElement, so neither visit(ASTStatement)
         * nor visit(ASTExpression) is called for them.
         */
        @Override
        public State visit(ASTParameter element){ return visit((ASTElement)element); }
        
    //Javascript
        @Override
        public State visit(ASTNumber element){ return visit((ASTExpression)element); }
        
        /**
         * A QML object is routed as an expression, not as a QML member, so an override of
         * visit(ASTExpression) sees it and visit(ASTQMLMember) does not.
         */
        @Override
        public State visit(ASTQMLObject element){ return visit((ASTExpression)element); }
        
        /**
         * Named values join properties, animations, functions and signals under
         * visit(ASTQMLMember), so one override there covers all five.
         */
        @Override
        public State visit(ASTQMLNamedValue element){ return visit((ASTQMLMember)element); }

    //ASTQMLMember
        @Override
        public State visit(ASTQMLProperty element){ return visit((ASTQMLMember)element); }
    
        @Override
        public State visit(ASTQMLAnimation element){ return visit((ASTQMLMember)element); }

        @Override
        public State visit(ASTQMLFunction element){ return visit((ASTQMLMember)element); }
        
    //ASTStatement

        @Override
        public State visit(ASTFunction element){ return visit((ASTStatement)element); }

        /**
         * The plain ASTFunction above is routed as a statement, whereas QML signals and
         * ASTQMLFunction are routed as QML members; the two function types reach different
         * category methods.
         */
        @Override
        public State visit(ASTQMLSignal element){ return visit((ASTQMLMember)element); }
        
        @Override
        public State visit(ASTString element){ return visit((ASTExpression)element); }

        @Override
        public State visit(ASTRegularExpression element){ return visit((ASTExpression)element); }
        
        /**
         * The QML version node goes straight to ASTElement, like the import that holds it.
         */
        @Override
        public State visit(ASTQMLVersion element){ return visit((ASTElement)element); }

        @Override
        public State visit(ASTFieldAccess element){ return visit((ASTExpression)element); }

        @Override
        public State visit(ASTArrayAccess element){ return visit((ASTExpression)element); }
        
    //ASTExtra
        @Override
        public State visit(ASTError element){ return visit((ASTExtra)element); }

        /**
         * Errors and comments both pass through visit(ASTExtra) first, so one override there
         * handles both kinds.
         */
        @Override
        public State visit(ASTComment element){ return visit((ASTExtra)element); }

    //ASTExpression
        @Override
        public State visit(ASTArray element){ return visit((ASTExpression)element); }
        
        @Override
        public State visit(ASTMethodInvocation element){ return visit((ASTExpression)element); }
        
    //ASTList
        @Override
        public State visit(ASTList<?> element){ return visit((ASTElement)element); }
        
    //ASTStatement
        @Override
        public State visit(ASTBlock element){ return visit((ASTStatement)element); }

        @Override
        public State visit(ASTIf element){ return visit((ASTStatement)element); }

        @Override
        public State visit(ASTBranch element){ return visit((ASTStatement)element); }
        
        @Override
        public State visit(ASTReturn element){ return visit((ASTStatement)element); }
        
        @Override
        public State visit(ASTVarDeclaration element){ return visit((ASTStatement)element); }

        /**
         * Fragments route straight to ASTElement, not through ASTStatement, so a statement-level
         * override sees the enclosing ASTVarDeclaration once but none of its fragments.
         */
        @Override
        public State visit(ASTVarDeclarationFragment element){ return visit((ASTElement)element); }

        @Override
        public State visit(ASTSwitch element){ return visit((ASTStatement)element); }

        /**
         * A case clause likewise bypasses ASTStatement, while the enclosing ASTSwitch does pass
         * through it.
         */
        @Override
        public State visit(ASTCase element){ return visit((ASTElement)element); }

        /**
         * An object literal is routed as an expression, but its ASTMember entries, handled next,
         * go straight to ASTElement.
         */
        @Override
        public State visit(ASTObject element){ return visit((ASTExpression)element); }

        @Override
        public State visit(ASTMember element){ return visit((ASTElement)element); }
        
        @Override
        public State visit(ASTForStep element){ return visit((ASTStatement)element); }
        
        @Override
        public State visit(ASTForIter element){ return visit((ASTStatement)element); }

        @Override
        public State visit(ASTWhile element){ return visit((ASTStatement)element); }

        @Override
        public State visit(ASTTryCatch element){ return visit((ASTStatement)element); }

        @Override
        public State visit(ASTThrow element){ return visit((ASTStatement)element); }

        @Override
        public State visit(ASTLabelled element){ return visit((ASTStatement)element); }

        @Override
        public State visit(ASTWith element){ return visit((ASTStatement)element); }

        /**
         * ASTStatementExpression is routed as an expression, while ASTExpressionStatement below is
         * routed as a statement; the near-identical names lead to different categories.
         */
        @Override
        public State visit(ASTStatementExpression element){ return visit((ASTExpression)element); }

        @Override
        public State visit(ASTExpressionStatement element){ return visit((ASTStatement)element); }
        
        //INTERNAL: ASTElement Default Handling
        public State leave(ASTElement element)
        {
            // Root of all default leave routing; overriding only this method intercepts every
            // leave not overridden at a narrower level.
            return State.CONTINUE;
        }
        
        /**
         * The leave category overloads mirror the visit ones, so the same families can be handled
         * when a node is left.
         */
        public State leave(ASTStatement element){ return leave((ASTElement)element); }
        public State leave(ASTExpression element){ return leave((ASTElement)element); }
        public State leave(ASTName element){ return leave((ASTExpression)element); }
        public State leave(ASTExtra element){ return visit((ASTElement)element); }
        public State leave(ASTQMLMember element){ return leave((ASTElement)element); }
        
    //ASTExpression
        @Override
        public State leave(ASTNewExpression element){ return leave((ASTExpression)element); }

        @Override
        public State leave(ASTUnaryExpression element){ return leave((ASTExpression)element); }

        @Override
        public State leave(ASTBinaryExpression element){ return leave((ASTExpression)element); }

        @Override
        public State leave(ASTAssignment element){ return leave((ASTExpression)element); }
        
        @Override
        public State leave(ASTConditionalExpression element){ return leave((ASTExpression)element); }

        @Override
        public State leave(ASTCommaExpression element){ return leave((ASTExpression)element); }
        
    //ASTQML
        @Override
        public State leave(ASTQML element){ return leave((ASTElement)element); }


    //ASTName
        @Override
        public State leave(ASTQualifiedName element){ return leave((ASTName)element); }


    //ASTQML
        @Override
        public State leave(ASTQMLImport element){ return leave((ASTElement)element); }

    //Javascript
        @Override
        public State leave(ASTQMLObject element){ return leave((ASTExpression)element); }

        /**
         * As on visit, named values are grouped with the other QML members.
         */
        @Override
        public State leave(ASTQMLNamedValue element){ return leave((ASTQMLMember)element); }

    //ASTQMLMember
        @Override
        public State leave(ASTQMLProperty element){ return leave((ASTQMLMember)element); }

        @Override
        public State leave(ASTQMLAnimation element){ return leave((ASTQMLMember)element); }

        @Override
        public State leave(ASTQMLFunction element){ return leave((ASTQMLMember)element); }

        /**
         * Leaving a plain function passes through leave(ASTStatement), matching how its visit is
         * routed.
         */
        @Override
        public State leave(ASTFunction element){ return leave((ASTStatement)element); }
        
        @Override
        public State leave(ASTQMLSignal element){ return leave((ASTQMLMember)element); }

        /**
         * Parameters bypass every category on leave as well as on visit.
         */
        @Override
        public State leave(ASTParameter element){ return leave((ASTElement)element); }
        
    //ASTExpression
        @Override
        public State leave(ASTArray element){ return leave((ASTExpression)element); }
        
        @Override
        public State leave(ASTMethodInvocation element){ return leave((ASTExpression)element); }
        
        @Override
        public State leave(ASTFieldAccess element){ return leave((ASTExpression)element); }
        
        @Override
        public State leave(ASTArrayAccess element){ return leave((ASTExpression)element); }
        
    //ASTList
        @Override
        public State leave(ASTList<?> element){ return leave((ASTElement)element); }
        
    //ASTStatement
        @Override
        public State leave(ASTBlock element){ return leave((ASTStatement)element); }

        @Override
        public State leave(ASTIf element){ return leave((ASTStatement)element); }

        @Override
        public State leave(ASTBranch element){ return leave((ASTStatement)element); }
        
        @Override
        public State leave(ASTReturn element){ return leave((ASTStatement)element); }
        
        @Override
        public State leave(ASTVarDeclaration element){ return leave((ASTStatement)element); }
        
        /**
         * As on visit, a fragment's leave skips the statement category, so only the enclosing
         * declaration reaches leave(ASTStatement).
         */
        @Override
        public State leave(ASTVarDeclarationFragment element){ return leave((ASTElement)element); }
        
        @Override
        public State leave(ASTSwitch element){ return leave((ASTStatement)element); }
        
        /**
         * A case clause's leave goes straight to ASTElement, while its switch passes through
         * leave(ASTStatement).
         */
        @Override
        public State leave(ASTCase element){ return leave((ASTElement)element); }

        @Override
        public State leave(ASTObject element){ return leave((ASTExpression)element); }

        @Override
        public State leave(ASTMember element){ return leave((ASTElement)element); }
        
        @Override
        public State leave(ASTWhile element){ return leave((ASTStatement)element); }

        @Override
        public State leave(ASTForStep element){ return leave((ASTStatement)element); }

        @Override
        public State leave(ASTForIter element){ return leave((ASTStatement)element); }

        @Override
        public State leave(ASTTryCatch element){ return leave((ASTStatement)element); }

        @Override
        public State leave(ASTThrow element){ return leave((ASTStatement)element); }

        @Override
        public State leave(ASTLabelled element){ return leave((ASTStatement)element); }

        @Override
        public State leave(ASTWith element){ return leave((ASTStatement)element); }

        /**
         * Leaving an ASTStatementExpression passes through leave(ASTExpression), consistent with
         * its visit routing.
         */
        @Override
        public State leave(ASTStatementExpression element){ return leave((ASTExpression)element); }

        @Override
        public State leave(ASTExpressionStatement element){ return leave((ASTStatement)element); }
        
        /**
         * Lets a subclass hand over a child that may be absent without a null check at each call.
         * Being final, subclasses cannot change it, and whatever accept yields is not passed back
         * to the caller.
         */
        protected final void acceptElement(ASTElement elem)
        {
            // For a null child nothing is visited and no callback fires.
            if (elem == null)
                return;
            // Dispatch goes through the node itself, so the concrete overload matching the node's
            // runtime type is reached rather than one chosen from the ASTElement parameter type.
            elem.accept(this);
        }
    }
}
