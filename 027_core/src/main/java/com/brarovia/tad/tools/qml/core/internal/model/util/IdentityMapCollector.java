package com.brarovia.tad.tools.qml.core.internal.model.util;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

import java.util.Map;

/**
 * Walks the AST to collect identity map
 *
 */
public final class IdentityMapCollector extends ASTVisitor.Adapter {
  /**
   * Maps each AST unique ID to its element; filled in place and owned by the caller.
   */
  private final Map<Object, ASTElement> identityMap;

  /**
   * Create a new IdentityMapCollector that will fill the provided map
   *
   * @param identityMap The map to be filled with identity info, must be non-null;
   */
  public IdentityMapCollector(Map<Object, ASTElement> identityMap) {
    this.identityMap = identityMap;
  }

  /**
   * Fails on the first null ID or repeated ID, so the map never holds two elements for one
   * identity. Entries added before the failure stay in the map.
   */
  public State visit(ASTElement element) {
    final Object identity = element.getUniqueID();

    if (identity == null) {
      throw QMLCorePlugin.error("Null identity for: " + element);
    }

    final ASTElement previous = identityMap.put(identity, element);

    if (previous != null) {
      throw QMLCorePlugin.error("Duplicate identity for: Identity: " + identity +
          ", First: " + previous + ", Second: " + element);
    }

    return State.CONTINUE;
  }
}
