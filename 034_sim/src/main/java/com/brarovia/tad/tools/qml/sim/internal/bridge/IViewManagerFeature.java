/*
 * Optional capabilities of a view manager: PropertyUpdater checks isSupportedFeature before using
 * getAs to obtain one.
 */
package com.brarovia.tad.tools.qml.sim.internal.bridge;

import java.util.logging.Logger;

public interface IViewManagerFeature<V> {
    static final Logger logger = Logger.getLogger("simulator.sync");
    
    <F extends IViewManagerFeature<V>> F getAs(Class<F> featureClass);
    
    boolean isSupportedFeature(Class<?> featureClass);
    
    void reset();
}
