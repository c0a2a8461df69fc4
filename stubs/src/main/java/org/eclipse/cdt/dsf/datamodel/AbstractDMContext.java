// Stand-in for Eclipse CDT DSF's AbstractDMContext: a context of one session; contexts of the same
// class, session and key are equal.
package org.eclipse.cdt.dsf.datamodel;

import java.util.Objects;

public abstract class AbstractDMContext implements IDMContext {

	private final String sessionId;
	private final Object key;

	/**
	 * Takes one key here, where DSF's takes parent contexts.
	 */
	protected AbstractDMContext(String sessionId, Object key) {
		this.sessionId = sessionId;
		this.key = key;
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && sessionId.equals(((AbstractDMContext) obj).sessionId)
				&& Objects.equals(key, ((AbstractDMContext) obj).key);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), sessionId, key);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + '(' + sessionId + ':' + key + ')';
	}
}
