package com.brarovia.tad.tools.qml.core.internal.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {

	/**
	 * Use this preference key for the text hover modifier. This is a
	 * <code>String</code> value. The string is composed of the keys of a
	 * contributed text hover. The keys are delimited by ','. The order of the
	 * entries is ignored.
	 * <p>
	 * <code>EDITOR_TEXT_HOVER_MODIFIERS</code> +
	 * <i>&lt;hover-key&gt;</i>
	 * gives the modifier key stroke configured for the given
	 * <i>&lt;hover-key&gt;</i>.
	 * The value is a string representing the key stroke.</p>
	 */
	public static final String EDITOR_TEXT_HOVER_MODIFIERS= "hoverModifiers"; //$NON-NLS-1$

	/**
	 * Use this preference key for the text hover modifier masks. This is a
	 * <code>String</code> value. The string is composed of the keys of a
	 * contributed text hover. The keys are delimited by ','. The order of the
	 * entries is ignored.
	 * <p>
	 * <code>EDITOR_TEXT_HOVER_MODIFIER_MASKS</code> +
	 * <i>&lt;hover-key&gt;</i>
	 * gives the modifier key stroke configured for the given
	 * <i>&lt;hover-key&gt;</i>.
	 * The value is an integer bitmask.
	 * </p>
	 */
	public static final String EDITOR_TEXT_HOVER_MODIFIER_MASKS= "hoverModifierMasks"; //$NON-NLS-1$

	/**
	 * Use this preference key for showing the annotation rollover.
	 * The value is of type <code>boolean</code>.
	 */
	public static final String EDITOR_ANNOTATION_ROLL_OVER= "editor_annotation_roll_over"; //$NON-NLS-1$
	
	/**
	 * Keys for per-token syntax colours. Each value is an RGB string stored by
	 * PreferenceInitializer, for example "63,127,95" for comments. The misspelt "whitspace" key
	 * must stay exactly as it is, or values already stored under it will no longer be found.
	 */
	public static final String PREF_ERROR_COLOR = "error.color"; //$NON-NLS-1$
	public static final String PREF_WHITSPACE_COLOR = "whitspace.color"; //$NON-NLS-1$

	public static final String PREF_COMMENT_COLOR = "comment.color"; //$NON-NLS-1$
	public static final String PREF_KEYWORD_COLOR = "keyword.color"; //$NON-NLS-1$
	public static final String PREF_OTHERS_COLOR = "others.color"; //$NON-NLS-1$
	
	public static final String PREF_BRACE_COLOR = "brace.color"; //$NON-NLS-1$
	public static final String PREF_OPERATOR_COLOR = "operator.color"; //$NON-NLS-1$
	public static final String PREF_NUMBER_COLOR = "number.color"; //$NON-NLS-1$
	public static final String PREF_STRING_COLOR = "string.color"; //$NON-NLS-1$
	public static final String PREF_OBJECT_COLOR = "object.color"; //$NON-NLS-1$
	public static final String PREF_MEMBER_COLOR = "member.color"; //$NON-NLS-1$
	public static final String PREF_TYPE_COLOR = "type.color"; //$NON-NLS-1$
	public static final String PREF_INVOCATION_COLOR = "invokable.color"; //$NON-NLS-1$
	public static final String PREF_SIGNAL_COLOR = "signal.color"; //$NON-NLS-1$
	public static final String PREF_FUNCTION_COLOR = "function.color"; //$NON-NLS-1$
	/**
	 * Keys for per-token font style. Each value is an SWT style constant written as a decimal
	 * string, either SWT.NORMAL or SWT.BOLD by default.
	 */
	public static final String PREF_ERROR_FONT = "error.font"; //$NON-NLS-1$
	public static final String PREF_WHITSPACE_FONT = "whitspace.font"; //$NON-NLS-1$

	public static final String PREF_COMMENT_FONT = "comment.font"; //$NON-NLS-1$
	public static final String PREF_KEYWORD_FONT = "keyword.font"; //$NON-NLS-1$
	public static final String PREF_OTHERS_FONT = "others.font"; //$NON-NLS-1$
	
	public static final String PREF_BRACE_FONT = "brace.font"; //$NON-NLS-1$
	public static final String PREF_OPERATOR_FONT = "operator.font"; //$NON-NLS-1$
	public static final String PREF_NUMBER_FONT = "number.font"; //$NON-NLS-1$
	public static final String PREF_STRING_FONT = "string.font"; //$NON-NLS-1$
	public static final String PREF_OBJECT_FONT = "object.font"; //$NON-NLS-1$
	public static final String PREF_MEMBER_FONT = "member.font"; //$NON-NLS-1$
	public static final String PREF_TYPE_FONT = "type.font"; //$NON-NLS-1$
	public static final String PREF_INVOCATION_FONT = "invokable.font"; //$NON-NLS-1$
	public static final String PREF_SIGNAL_FONT = "signal.font"; //$NON-NLS-1$
	public static final String PREF_FUNCTION_FONT = "function.font"; //$NON-NLS-1$

	/**
	 * Master switch for folding; the initial-fold keys below matter only while it is true.
	 */
	public static final String PREF_ENABLE_CODE_FOLDING = "code.folding.enable"; //$NON-NLS-1$

	public static final String PREF_INITIAL_FOLD_COMMENT = "code.folding.initial.comment"; //$NON-NLS-1$
	public static final String PREF_INITIAL_FOLD_HEADER_COMMENT = "code.folding.initial.header.comment"; //$NON-NLS-1$
	public static final String PREF_INITIAL_FOLD_OBJECT = "code.folding.initial.object"; //$NON-NLS-1$
	public static final String PREF_INITIAL_FOLD_FUNCTION = "code.folding.initial.function"; //$NON-NLS-1$
	
	/**
	 * Boolean key; its default is true.
	 */
	public static final String EDITOR_EVALUTE_TEMPORARY_PROBLEMS = "handleTemporaryProblems"; //$NON-NLS-1$
	
	/**
	 * Comma-separated list of identifiers with no spaces. QMLPropertyPage splits it on ',' and
	 * treats an empty string as an empty list.
	 */
	public static final String PREF_WHITELIST_IDENTIFIERS = "whitelit.identifiers"; //$NON-NLS-1$
	
	/**
	 * Indicates if the quick assist light bulb should appear in the editor.
	 */
	public static final String EDITOR_QUICKASSIST_LIGHTBULB = "quickassit.lightbulb"; //$NON-NLS-1$

}
