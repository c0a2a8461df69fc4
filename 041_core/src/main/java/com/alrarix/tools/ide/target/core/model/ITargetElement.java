package com.alrarix.tools.ide.target.core.model;

/**
 * An element of a target model: the system, a process or a thread. The type is also the
 * element's depth in the model's tree.
 */
public interface ITargetElement {

	/**
	 * These run from 1 to 3, root down; childKey in TargetDataElement maps each to its children
	 * key.
	 */
	int TYPE_SYS = 1;
	int TYPE_PROC = 2;
	int TYPE_THREAD = 3;

	String getName();

	int getType();

	ITargetModel getTargetModel();
}
