/*
 * Hyperlink that opens a QML resource and selects a target range in it. The constructor copies the
 * link's own range into a HyperlinkRegion. open first checks, on the calling thread, that the URI
 * uses the file scheme and maps to an existing workspace file, reporting failures through
 * SWTUtil.showAsyncErrorMessage; the editor work then runs asynchronously on the workbench display
 * thread. A null URI means the target lies in the active editor.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;
import com.brarovia.tad.tools.qml.parser.TextRange;

import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

public class QMLResourceHyperlink implements IHyperlink {

    private IRegion region;
    private String text;
    private URI fileURI;
    private TextRange targetRange;

    public QMLResourceHyperlink(URI fileURI, TextRange hyperlinkRegion, String label,
                    TextRange target) {
        this.text = label;
        this.fileURI = fileURI;
        this.region = new HyperlinkRegion( hyperlinkRegion.getOffset(), hyperlinkRegion.getLength() );
        this.targetRange = target;

    }

    public IRegion getHyperlinkRegion() {
        return region;
    }

    public String getTypeLabel() {
        return "QML Resource";
    }

    public String getHyperlinkText() {
        return "Open '" + text + "' in QML editor";
    }

    public void open() {
        // check that the URI points to a local file and that the file exists
        if (fileURI != null)
        {
            // A URI with any scheme other than file is rejected with an error message and nothing
            // opens.
            if ( !fileURI.getScheme().equals( "file" ) )
            {
                SWTUtil.showAsyncErrorMessage("Scheme '"+fileURI.getScheme()+"' is not supported.");
                return;
            }
            final IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(fileURI);
            // Only the first workspace file mapped to the location is used, and it must exist; a
            // location outside every project gives an empty array and the not-found message.
            if ((files.length == 0) || !files[0].exists())
            {
                SWTUtil.showAsyncErrorMessage("File '"+fileURI+"' not found.");
                return;
            }
        }

        final IWorkbench workbench = QMLCorePlugin.getDefault().getWorkbench();
        workbench.getDisplay().asyncExec(new Runnable() {

            public void run() {
                IWorkbenchPage activePage = SWTUtil.getActivePage(workbench);
                try {
                    IEditorPart part;
                    if (fileURI != null)
                    {
                        // The file is looked up again inside the runnable, after the check above,
                        // and opened in the active page.
                        final IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(fileURI);
                        part = IDE.openEditor( activePage, files[0] );
                    }
                    else
                    {
                        // Without a URI the link targets the editor that is already active.
                        part = activePage.getActiveEditor();
                    }

                    // Selection and reveal apply only when the resulting part is a QMLEditor; any
                    // other editor is opened but left as it is.
                    if ((part instanceof QMLEditor)) {
                        QMLEditor qEditor = (QMLEditor) part;
                        if (targetRange != null) {
                            qEditor.getTextViewer().setSelectedRange(targetRange.getOffset(), targetRange.getLength());
                            qEditor.getTextViewer().revealRange(targetRange.getOffset(), targetRange.getLength());
                        } else {
                            // With no target range, an empty selection is placed at offset 0 and
                            // the view scrolls to the top.
                            qEditor.getTextViewer().setSelectedRange(0, 0);
                            qEditor.getTextViewer().revealRange(0, 0);
                        }
                    }
                } catch(PartInitException e) {
                    // Runnable.run cannot throw checked exceptions, so the PartInitException
                    // message is rethrown through QMLCorePlugin.error.
                    throw QMLCorePlugin.error(e.getMessage());
                }
            }
        });
    }

    /**
     * Fixed IRegion holding the offset and length copied from the TextRange at construction.
     */
    static class HyperlinkRegion implements IRegion {

        int length;
        int offset;

        public HyperlinkRegion(int offset, int length){
            this.offset = offset;
            this.length = length;
        }

        public int getLength() {
            return length;
        }

        public int getOffset() {
            return offset;
        }
    }
}
