package com.alrarix.tools.ide.target.core.model;

/**
 * Names one kind of data that a target's elements hold (the process list of a system, the pid of
 * a process, ...). A key belongs to a class of elements (system, process, thread, or all) and is
 * known by its unique identifier, the class and the id joined by a dot ({@code system.processes});
 * two keys with the same identifier are equal. A persistent key's data is plain data that a
 * snapshot or a log may keep; the data of a key that is not persistent is derived from other keys
 * and from the live elements, and is left out of snapshots.
 */
public class DataKey {

	public static final String CLASS_SYSTEM = "system"; //$NON-NLS-1$
	public static final String CLASS_PROCESS = "process"; //$NON-NLS-1$
	public static final String CLASS_THREAD = "thread"; //$NON-NLS-1$
	public static final String CLASS_ALL = "all"; //$NON-NLS-1$

	private final String keyClass;
	private final String id;
	private final String type;
	private final String name;
	private final boolean persistent;

	/**
	 * @param keyClass the class of elements the key belongs to, one of the CLASS_ constants
	 * @param id the key's id within its class
	 * @param type the name of the type of the key's data
	 * @param name the name shown to the user
	 * @param persistent whether snapshots and logs keep the key's data
	 */
	public DataKey(String keyClass, String id, String type, String name, boolean persistent) {
		// Nothing is checked here. A null class or id becomes the text "null" in the identifier.
		this.keyClass = keyClass;
		this.id = id;
		this.type = type;
		this.name = name;
		this.persistent = persistent;
	}

	public String getKeyClass() {
		return keyClass;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public boolean isPersistent() {
		return persistent;
	}

	/**
	 * For example, class "process" and id "pid" give "process.pid".
	 */
	public String getUniqueIdentifier() {
		return keyClass + "." + id; //$NON-NLS-1$
	}

	@Override
	public boolean equals(Object obj) {
		// Only the identifier counts. Type, name and persistence are ignored, and class "a.b" with
		// id "c" equals class "a" with id "b.c".
		return obj instanceof DataKey && ((DataKey) obj).getUniqueIdentifier().equals(getUniqueIdentifier());
	}

	@Override
	public int hashCode() {
		// Hashes the identifier, matching equals.
		return getUniqueIdentifier().hashCode();
	}

	@Override
	public String toString() {
		return getUniqueIdentifier();
	}
}
