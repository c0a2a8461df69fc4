/*
 * Declares the model for one packaged asset: its source and target paths, entry and public flags,
 * a type string, the owning Container, an entry point id, and include and exclude pattern lists
 * kept beside a feature map of filters.
 */
package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;

public interface Asset extends EObject {
    String getSourcePath();

    void setSourcePath(String value);

    String getTargetPath();

    void setTargetPath(String value);

    boolean isEntry();

    void setEntry(boolean value);

    String getType();

    void setType(String value);

    Container getContainer();

    void setContainer(Container value);

    /**
     * Read-only here: unlike the target path, it has no setter.
     */
    String getEffectiveTargetPath();

    boolean isDefaultExcludes();

    void setDefaultExcludes(boolean value);

    FeatureMap getFilters();

    String getEntryPointId();

    void setEntryPointId(String value);

    boolean isPublic();

    void setPublic(boolean value);

    EList<IncludePattern> getIncludes();

    EList<ExcludePattern> getExcludes();
}
