package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.QMLCoreAPI;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;
import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexer;
import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexerManager;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.GlobalModelInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.StaticModelInfoLoader;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.ITextViewer;

/**
 * A class containing INTERNAL methods used in testing.
 * <p>
 * Methods may change or break without warning. <b>DO NOT USE</b>
 * </p>
 *
 */
public class ModelTestUtil
{
    /**
     * Creates a Model from a model info file on disk. The static info file used
     * will be embedded inside the global model.
     *
     * @param modelXMLFile path to the model info file
     * @return QMLModel The accessor to the QML Model loaded from the file. This
     *         will include user info also, which is somewhat incorrect for
     *         testing, since the user will not (or should not...) know that the
     *         loaded Model will have user information.
     */
    public static IModelInfo internalTestHookCreateModelInfoFromFile(
            String modelXMLFile)
    {
        // The file's info is wrapped in a global model first, so the result also carries user
        // info, as the Javadoc notes.
        return (new GlobalModelInfo(
                StaticModelInfoLoader.createModelInfoFromFile(modelXMLFile)))
                        .createStaticModelInfo();
    }

    /**
     * Equivalent to FileIndexerManager.getStaticIndexer(), but has a static info
     * file as a parameter
     *
     * @param staticInfoFilePath the model info file
     */
    public static IFileIndexer internalTestHookGetStaticIndexer(String staticInfoFilePath)
    {
        // Builds the static indexer from the given file instead of the built-in static info.
        return FileIndexer.internalTestHookGetTestStaticIndexer(StaticModelInfoLoader
                .createModelInfoFromFile(staticInfoFilePath));
    }

    /**
     * Equivalent to FileIndexerManager.getIndexer(IProjectNature), but takes in
     * a dynamic info file instead of creating the dynamic info from parsing the
     * project.
     *
     * @param project the project
     * @param dynamicModelInfoFile dynamic model info file
     * @return An indexer
     */
    public static FileIndexer internalTestHookGetDynamicIndexer(
            IProject project,
            String dynamicModelInfoFile)
    {
        // The dynamic info comes from the file, not from parsing the project.
        return FileIndexer.internalTestHookGetTestIndexer(
                project,
                StaticModelInfoLoader.createModelInfoFromFile(dynamicModelInfoFile));
    }

    /**
     * @return the static model info of the file indexer manager
     */
    public static IModelInfo internalTestHookCreateBuiltInModelInfo()
    {
        // Casts to the concrete manager; this fails with a ClassCastException if the API returns
        // another implementation.
        return ((FileIndexerManager)QMLCoreAPI.getFileIndexerManager()).getStaticInfo();
    }

    /**
     * Get the context from the editor
     *
     * @return The context that editor is using
     */
    public static IQMLModelContext getContext(final ITextViewer viewer)
    {
        return QMLEditor.getContextFor(viewer);
    }
}
