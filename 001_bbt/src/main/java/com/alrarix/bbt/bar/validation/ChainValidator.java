package com.alrarix.bbt.bar.validation;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base link of a chain of validators; with no next link, validation passes.
 */
public class ChainValidator implements IAttributeValidator {

	/** link to the next validator in the chain */
    protected IAttributeValidator next;

    protected Collection<IllegalArgumentException> warnings = null;
    
	public ChainValidator() {
		this(null);
	}
	
	/**
	 * Create validator that delegates to the next one in the chain
	 * @param next link to the next validator in the chain
	 */
	public ChainValidator(IAttributeValidator next) {
	    this.next = next;
	}

	/**
	 * Reports a problem by throwing, so it stops validation rather than collecting a warning;
	 * addWarning is the collecting path.
	 */
	protected void validationWarning(String string) {
		throw new IllegalArgumentException(string);
	}

	public Collection<IllegalArgumentException> getWarnings() {
		// Falls through to the next link only while this one has collected nothing; null means no
		// warnings anywhere reached.
		if (warnings == null && next != null) {
			return next.getWarnings();
		}
		return warnings;
	}
	
	public boolean validate(String att, String value) {
		if (next != null) {
			return next.validate(att, value);
		}
		return true;
	}

	public void addWarning(String localizedStr) {
		if (warnings == null)
			warnings = new ArrayList<IllegalArgumentException>();
		warnings.add(new IllegalArgumentException(localizedStr));
	}
}
