/*
 * Holds help context identifiers, one per QML tooling UI element: the editor, the outline view,
 * the new-file wizard page, several preference pages, the template page and the importer dialog.
 * Each is a dotted string under a shared help prefix, which ties that element to its help content.
 */
package com.brarovia.tad.tools.qml.core.internal;

public interface QMLCoreHelpContext {

	public static final String ID_QML_EDITOR = "com.brarovia.tad.tools.qml.help.qml_editor";
	public static final String ID_OUTLINE_VIEW = "com.brarovia.tad.tools.qml.help.outline_view";
	/**
	 * The identifier contains "_name_" although the constant's name does not, so refer to it by
	 * the constant.
	 */
	public static final String ID_NEW_QML_FILE_WIZARD_PAGE = "com.brarovia.tad.tools.qml.help.new_qml_file_name_wizard_page";
	public static final String ID_CASCADES_PREFERENCE_PAGE = "com.brarovia.tad.tools.qml.help.cascades_preference_page";
	public static final String ID_QML_CODE_TEMPLATE_PREFERENCE_PAGE = "com.brarovia.tad.tools.qml.help.qml_code_template_preference_page";
	public static final String ID_QML_CODE_TEMPLATE_PAGE = "com.brarovia.tad.tools.qml.help.qml_code_template_page";
	public static final String ID_EDITOR_PREFERENCE_PAGE = "com.brarovia.tad.tools.qml.help.qml_editor_preference_page";
	public static final String ID_EDITOR_FOLDING_PREFERENCE_PAGE = "com.brarovia.tad.tools.qml.help.qml_editor_folding_preference_page";
	public static final String ID_EDITOR_HOVERS_PREFERENCE_PAGE = "com.brarovia.tad.tools.qml.help.qml_editor_hovers_preference_page";
	public static final String ID_EDITOR_SYNTAX_COLORING_PREFERENCE_PAGE = "com.brarovia.tad.tools.qml.help.qml_editor_syntax_coloring_preference_page";
	/**
	 * Interface fields are implicitly public static final.
	 */
	public static final String ID_TMZ_IMPORTER_DIALOG = "com.brarovia.tad.tools.qml.help.tmz_importer_dialog";
}
