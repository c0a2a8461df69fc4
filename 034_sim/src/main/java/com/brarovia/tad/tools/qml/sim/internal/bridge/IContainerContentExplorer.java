package com.brarovia.tad.tools.qml.sim.internal.bridge;

import java.util.List;

/**
 * Layout/child explorer contract.
 *
 * @param <V> View Part.
 */
public interface IContainerContentExplorer<M, V> extends IViewManagerFeature<V>
{
	/**
	 * Returns array of children this layout is connected with.
	 * <p>
	 * The count and order of the elements matches the
	 * count and order of the model.
	 * </p>
	 *
	 * @return Children. Cannot be null.
	 */
    List<V> getChildren(M container);

    /**
     * Sets children for this layout.
     * <p>
     * <strong>This operation is order preserving.</strong>
     * </p>
     *
     * @param children List of children this layout must remember.
     */
    void setChildren(M container, List<V> children);

    /**
     * Removes the children remembered for the given container.
     *
     * @return The removed children. Cannot be null.
     */
    List<V> removeChildren(M container);
}
