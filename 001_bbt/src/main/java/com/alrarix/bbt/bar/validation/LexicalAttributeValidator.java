package com.alrarix.bbt.bar.validation;

import com.alrarix.bbt.packager.Messages;

/**
 * This class is validating strings.
 */
public class LexicalAttributeValidator extends ChainValidator implements IAttributeValidator {

    /**
     * When false, a null value is rejected; when true, null passes without the length or alphabet
     * checks.
     */
    protected boolean canBeNull = false;
    private int maxChar = -1;
    private Alphabet alpha = null;

    /**
     * 
     * @param canBeNull   true if null values can be accepted.
     * @param maxChar     maximum characters allowed in element
     * @param alpha       alphabet
     * @param next        next link to handle the string
     */
    public LexicalAttributeValidator(boolean canBeNull, int maxChar, Alphabet alpha, IAttributeValidator next) {
        super(next);
        this.canBeNull = canBeNull;
        this.maxChar = maxChar;
        this.alpha = alpha;
    }
	
	@Override
    public boolean validate(String att, String value) {
            // The next link runs only after this validator's checks pass.
            return validateAttribute(att, value);
	}
    
    private boolean validateAttribute(String att, String value) {
		if (value == null && !canBeNull) {
			validationWarning(Messages.getString("AttributeValidator.CannotBeEmpty", att)); //$NON-NLS-1$
		}
		if (value == null) {
			return true; // there is no more validation possible for null values
		}
		// maxChar defaults to -1 here, so any non-empty value fails the length check unless a
		// limit is set.
		if (value.length() > maxChar) {
			validationWarning(Messages.getString("AttributeValidator.TooLongChars", att, value, maxChar)); //$NON-NLS-1$
		}
		// alpha must be non-null whenever a non-null value is validated.
		if (!alpha.getPattern().matcher(value).matches()) {
			validationWarning(Messages.getString("AttributeValidator.HasInvalidCharacters", att, value)); //$NON-NLS-1$
		}
		return super.validate(att, value);
    }
}
