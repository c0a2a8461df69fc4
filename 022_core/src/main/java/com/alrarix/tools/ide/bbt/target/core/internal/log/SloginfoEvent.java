/*
 * Carries an event type and its payload to listeners.
 */
package com.alrarix.tools.ide.bbt.target.core.internal.log;

public class SloginfoEvent {

	private final SloginfoEventType type;
	/**
	 * Entry list for UPDATE, IOException for ERROR, null for DONE.
	 */
	private final Object data;
	
	public SloginfoEvent( SloginfoEventType type, Object data ) {
		this.type = type;
		this.data = data;
	}
	
	public SloginfoEventType getType() {
		return type;
	}

	public Object getData() {
		return data;
	}
}
