package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;

import java.util.List;

/**
 * Static helpers shared by the update and write classes in this package; every method tolerates a
 * null AST argument except where noted.
 */
public class UpdateUtil {

   /* package */static String resolveASTQMLObjectSimpleID(ASTQMLObject astObject) {
      // Stays null when there is no object or the object has no id, so callers can treat both
      // cases the same.
      String simpleID = null;
      if (astObject != null) {
         ASTName objectID = astObject.getObjectID();
         simpleID = objectID != null
            ? objectID.getID()
            : null;
      }

      return simpleID;
   }

   /* package */static String getID(ASTName name) {
      // Null-tolerant accessor: a missing name yields a null id rather than an exception.
      return name != null
         ? name.getID()
         : null;
   }

   /* package */static <T extends ASTElement> void copyASTList(List<T> desc, ASTList<T> src) {
      // A null source list adds nothing; the elements are appended in source order after whatever
      // desc already holds.
      if (src != null) {
         for (T t : src) {
            desc.add(t);
         }
      }
   }

   /**
    * Returns the {@link IComponentInfo} of the model info that matches the object id of the given
    * {@link ASTQMLObject}, or <code>null</code> if there is none.
    * 
    * @param model
    *        the {@link SemanticModel} whose model info is searched
    * @param astObject
    *        the {@link ASTQMLObject} whose object id is resolved
    * @return the matching {@link IComponentInfo} or <code>null</code>
    */
   /* package */static IComponentInfo resolveRealComponentInfo(SemanticModel model, ASTQMLObject astObject) {
      // Without an object id there is nothing to look up, so the model info is not queried at all.
      String simpleID = UpdateUtil.resolveASTQMLObjectSimpleID(astObject);
      return simpleID != null
         ? model.getModelInfo().getComponentInfoOrNullForQMLName(simpleID)
         : null;
   }

   /**
    * Returns whether the {@link ASTExpression} is an {@link ASTQMLObject} that identifies a grouped property,
    * which means this object has a simple lowercase object id
    * 
    * @param astExpression
    *        the expression to check
    * @return <code>true</code> if it is a group property or <code>false</code> if not
    */
   /* package */static boolean isCandidateForASTObjectOfGroupProperty(ASTExpression astExpression) {

      if (astExpression instanceof ASTQMLObject) {
         ASTQMLObject astObject = (ASTQMLObject) astExpression;
         ASTName objectID = astObject.getObjectID();
         // Only simple names qualify; objectID is dereferenced without a null check, so a QML
         // object here must carry an id.
         if (objectID.isSimple()) {
            String id = objectID.getID();
            // An empty id is rejected before charAt(0), which would otherwise throw; for example
            // "font" qualifies, "Font" does not.
            return id != null && id.length() > 0 && Character.isLowerCase(id.charAt(0));
         }
      }

      // Anything other than a QML object is never a group property candidate.
      return false;
   }
}
