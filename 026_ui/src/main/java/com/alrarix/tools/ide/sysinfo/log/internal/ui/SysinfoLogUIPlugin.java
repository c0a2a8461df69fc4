package com.alrarix.tools.ide.sysinfo.log.internal.ui;

import com.alrarix.tools.ide.sysinfo.log.core.HistoryManager;
import com.alrarix.tools.ide.sysinfo.log.core.IHistoryManagerListener;
import com.alrarix.tools.ide.sysinfo.log.internal.ui.views.HistoryView;
import com.alrarix.tools.ide.target.core.model.ITargetDataElementSnapshot;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class SysinfoLogUIPlugin extends AbstractUIPlugin implements IHistoryManagerListener {

    // The plug-in ID
    public static final String PLUGIN_ID = "com.alrarix.tools.ide.target.file.ui"; //$NON-NLS-1$

    // The shared instance
    private static SysinfoLogUIPlugin plugin;

    /**
     * Constructor
     */
    public SysinfoLogUIPlugin() {
        plugin = this;
    }

    @Override
    public void start( BundleContext context ) throws Exception {
        super.start( context );
        // Registered in start and removed in stop so the manager never calls back into a stopped
        // plug-in.
        HistoryManager.getManager().addHistoryManagerListener( this );
    }

    @Override
    public void stop( BundleContext context ) throws Exception {
        HistoryManager.getManager().removeHistoryManagerListener( this );
        // Cleared before super.stop so getDefault returns null once shutdown begins.
        plugin = null;
        super.stop( context );
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.alrarix.tools.ide.sysinfo.log.core.IHistoryManagerListener#systemAdded(com
     * .qnx.tools.ide.target.core.model.ITargetDataElementSnapshot)
     */
    public void systemAdded( final ITargetDataElementSnapshot system ) {
        // Show the history view and select the added system
        final Display display = Display.getDefault();
        // History events may arrive on any thread; view lookup and selection must run on the UI
        // thread.
        display.asyncExec( new Runnable() {
            public void run() {
                // Assumes an active window and page exist when the runnable executes; otherwise
                // this throws.
                IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                HistoryView historyView = (HistoryView)page.findView( ISysinfoLogUIConstants.HISTORY_VIEW_ID );
                if( historyView == null ) {
                    // Remember the part that had focus so opening the history view does not steal
                    // it.
                    IWorkbenchPart activePart = page.getActivePart();
                    try {
                        // open view but don't activate it
                        historyView = (HistoryView)page.showView( ISysinfoLogUIConstants.HISTORY_VIEW_ID );
                    } catch( PartInitException e ) {
                        log( e );
                        // Without a view there is nothing to select, so the added system is not
                        // shown.
                        return;
                    }
                    // Restores focus to the previously active part after showView activated the
                    // history view.
                    page.activate( activePart );
                } else {
                    // An existing view is only raised, not activated, so focus stays where the
                    // user left it.
                    page.bringToTop( historyView );
                }
                // Selecting the snapshot reveals the newly added system in the history tree.
                historyView.getViewer().setSelection( new StructuredSelection( system ) );
            }
        } );
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.alrarix.tools.ide.sysinfo.log.core.IHistoryManagerListener#systemChanged
     * (com.alrarix.tools.ide.target.core.model.ITargetDataElementSnapshot)
     */
    public void systemChanged( ITargetDataElementSnapshot system ) {
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.alrarix.tools.ide.sysinfo.log.core.IHistoryManagerListener#systemRemoved
     * (com.alrarix.tools.ide.target.core.model.ITargetDataElementSnapshot)
     */
    public void systemRemoved( ITargetDataElementSnapshot system ) {
    }

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static SysinfoLogUIPlugin getDefault() {
        return plugin;
    }

    /**
     * Returns an image descriptor for the image file at the given plug-in
     * relative path
     *
     * @param path
     *            the path
     * @return the image descriptor
     */
    public static ImageDescriptor getImageDescriptor( String path ) {
        // Resolves the path inside the bundle named by PLUGIN_ID, not necessarily this plug-in's
        // own bundle.
        return imageDescriptorFromPlugin( PLUGIN_ID, path );
    }

    /**
     * Handles a Core Exception; it is currently ignored
     *
     * @param ex
     *            the Core Exception
     */
    public static void log( CoreException ex ) {
    }

}
