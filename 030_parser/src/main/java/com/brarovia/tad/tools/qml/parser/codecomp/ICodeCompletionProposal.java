/*
 * Read-only view of one completion proposal. getKind tells which getters carry data, since getters
 * that a kind does not use return null; isNameOnly is the exception and returns true by default.
 */
package com.brarovia.tad.tools.qml.parser.codecomp;

import com.brarovia.tad.tools.qml.parser.ast.ASTElement;

import java.util.List;

public interface ICodeCompletionProposal {

    /**
     * One constant per concrete proposal class in CodeCompletionProposal.
     */
    public static enum Kind {
        QML_ROOT,
        QML_NAMED_VALUE_NAME,
        QML_NAMED_VALUE_NON_OBJECT_VALUE,
        QML_NAMED_VALUE_OBJECT_VALUE,
        JAVASCRIPT,
        QML_PROPERTY_TYPE,
        QML_IMPORT,
        QUALIFIED_NAME,
        KEYWORD;
    }

    public Kind getKind();

    public String getObjectName();

    public ASTElement getElement();

    public String getNamedValueName();

    public List<String> getExistingNamedValueNameList();

    public boolean isNameOnly();

    public String[] getQualifiedIDParts();

    public String getKeyword();
}
