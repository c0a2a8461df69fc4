/*
 * Finds the navigation target for the QML token at the cursor and returns it as
 * QMLResourceHyperlink objects, or null when there is none. detectHyperlinks reads the compilation
 * unit inside the context's synchronized read access and branches on the AST element at the
 * offset. String literals naming resources are resolved through the project's asset resolver,
 * simple names go through element semantics, and each part of a qualified name goes through its
 * own semantic info. generateLink turns component, property, signal and invokable model info into
 * a file URI and declaration range carried by HyperlinkInfo. Inputs without a workspace file yield
 * no links.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.ISemanticAnalyzes;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.AnonymousComponentInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.QMLSemantics;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.SemanticInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.Utils;
import com.brarovia.tad.tools.qml.core.internal.util.HyperlinkUtil;
import com.brarovia.tad.tools.qml.core.model.IAssetLocation;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.ICustomComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.uia.AssetResolver;
import com.brarovia.tad.tools.qml.core.uia.UIAdaptability;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTString;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.hyperlink.AbstractHyperlinkDetector;
import org.eclipse.jface.text.hyperlink.IHyperlink;

public class QMLHyperlinkDetector extends AbstractHyperlinkDetector {

    public QMLHyperlinkDetector() {
    }

    @Override
    public IHyperlink[] detectHyperlinks(ITextViewer textViewer, final IRegion region, boolean canShowMultipleHyperlinks)
    {
        // The context comes from the detector's adapter and is used without a null check.
        final IQMLModelContext context = (IQMLModelContext)getAdapter(IQMLModelContext.class);
        final int offset = region.getOffset();
        final List<IHyperlink> hyperlinks = new ArrayList<IHyperlink>();
        final IFile qmlFile;
        final IProject project;

        // Asset resolution needs the workspace file and its project, so inputs outside the
        // workspace return null, meaning no hyperlinks.
        IFile file = context.getInputFile().getWorkspaceFile();
        if (file != null)
        {
        	qmlFile = file;
			project = qmlFile.getProject();
        }
        else
        {
            return null;
        }
        
        // All AST and semantic reads happen inside this runnable under the context's sync access.
        // Results go into the outer list, which is why it and the other captured locals are final.
        context.readInSyncAccess( new Runnable() {
            public void run() 
            {
                // Only the element at the offset is examined; the three branches below are
                // exclusive, and any other element kind gives no link.
                ASTElement element = ASTUtils.getElementAtIndex(context.getCompilationUnit(), offset);
                if (element instanceof ASTString)
                {
                	ASTString astString = (ASTString) element;
                	// The literal's raw value is decoded before the linkability test and URI
                	// parsing use it.
                	String urlString = ASTString.decode(astString.getValue());
                    if ( HyperlinkUtil.isLinkableResource(context, element.getParent(), urlString) )
                    {
                    	try 
                    	{
							URI uri = HyperlinkUtil.getURI(urlString);
	                        AssetResolver selector = UIAdaptability.get(project);
	                        final String scheme = uri.getScheme();
	                        // Only scheme-less paths and asset: URIs are resolved; any other
	                        // scheme leaves the list empty.
	                        if (scheme == null || scheme.equals("asset"))
	                        {
	                            URI resolvedURI = selector.resolveURI(qmlFile, uri);
	                            if (resolvedURI != null)
	                            {
		        					// One asset can map to several files, giving one hyperlink per
		        					// file, all sharing the same source range.
		        					List<IFile> files = selector.getFilesForAsset(resolvedURI);
		        					for (IFile file: files)
		        					{
			                            // The highlighted range starts at the first character
			                            // inside the quotes, with length end minus start.
			                            int start = astString.getFirstCharInQuotesIndex();
			                            int end = astString.getLastCharInQuotesIndex();
			                            TextRange range = TextRange.forOffsetLength(start, end - start);
		        						
		        						hyperlinks.add(new QMLResourceHyperlink(file.getLocationURI(), range, file.getFullPath().toString(), null));		        						
		        					}
		                            // Leaves the runnable once the asset has resolved; an
		                            // unresolved URI also ends with no links, just by falling
		                            // through.
		                            return;
	                            }
                            }
						} 
                    	catch (URISyntaxException e) 
                    	{
                    		// A malformed URI is logged as a warning and a CoreException as an
                    		// error; neither is rethrown, so detection ends quietly.
                    		QMLCorePlugin.warning(e);
						} 
                    	catch (CoreException e) 
                    	{
                    		QMLCorePlugin.error(e);
						}
                    }
                }
                else if (element instanceof ASTSimpleName)
                {
                    // Names used as the id property or its value are not linked.
                    if (!HyperlinkUtil.isNamedPropertyOrValue((ASTSimpleName)element, "id"))
                    {
                        try
                        {
                            ISemanticAnalyzes semanticAnalyzes = context.getSemanticAnalyzes();
                            ISemanticAnalyzes.IElementSemantics semantics = semanticAnalyzes.getElementSemantics(element);
                            if (semantics != null)
                            {
                                IAtomInfo modelInfo = semantics.getModelElementInfo();
                                if (modelInfo != null)
                                {
                                    // generateLink returns null for kinds and cases it does not
                                    // handle, which leaves no link.
                                    HyperlinkInfo hyperlinkInfo = generateLink(modelInfo);
                                    
                                    if (hyperlinkInfo != null)
                                    {
                                        // The whole simple name is selected. The target URI can be
                                        // null when only a declaration range is known, and the
                                        // target range can be null when only the file is known.
                                        int start = element.getStartCharIndex();
                                        int end = element.getStopCharIndex();
                                        TextRange selectionRange = TextRange.forOffsetLength(start, end - start);

                                        hyperlinks.add(new QMLResourceHyperlink(
                                                hyperlinkInfo.getURI(),
                                                selectionRange, 
                                                ASTElement.getText(element),
                                                hyperlinkInfo.getTargetRange()));
                                    }
                                }
                            }
                        }
                        catch (URISyntaxException e)
                        {
                            // Unlike the other branches, a URI error here is rethrown as the value
                            // from QMLCorePlugin.error and escapes the runnable.
                            throw QMLCorePlugin.error(e);
                        }
                    }
                }
                else if (element instanceof ASTQualifiedName)
                {
                    // The cast means this branch requires the context's semantic analyzes to be a
                    // QMLSemantics.
                    QMLSemantics qs = ((QMLSemantics)(context.getSemanticAnalyzes()));
                    QMLSemantics.Annotation an = qs.getNameSemantics((ASTQualifiedName)element);
                    if (an != null)
                    {
                        // The cursor picks one part of the dotted name, so for a.b.c with the
                        // cursor on b, partIndex is 1. A negative index, or one at or beyond the
                        // annotated part count, gives no link.
                        int partIndex = ((ASTQualifiedName)element).getPartIndex(offset);
                        int totalParts = an.getPartNum();
                        if (partIndex >= 0 && partIndex < totalParts)
                        {
                            String text = ((ASTQualifiedName)element).getPart(partIndex);
                            SemanticInfo si = an.getPart(partIndex);
                            SemanticInfo.Kind kind = si.getKind();
                            // An id reference links within the current file to the referenced
                            // expression's range, without consulting model info.
                            if (kind == SemanticInfo.Kind.REF_ID)
                            {
                                ASTExpression exp = si.getASTElement();
                                int start = ((ASTQualifiedName)element).getStartCharIndexForPart(partIndex);
                                // Only the clicked part is selected; for part b starting at 15,
                                // the range is offset 15, length 1.
                                int end = start + text.length();
                                TextRange selectionRange = TextRange.forOffsetLength(start, end - start);

                            	URI fileURI = qmlFile.getLocationURI();
                                start = exp.getStartCharIndex();
                                end = exp.getStopCharIndex();
                                TextRange targetRange = TextRange.forOffsetLength(start, end - start);
                                hyperlinks.add(new QMLResourceHyperlink(fileURI, selectionRange, text, targetRange));
                            }
                            else if (kind == SemanticInfo.Kind.REF_PROPERTY ||
                                kind == SemanticInfo.Kind.SIGNAL_EMIT ||
                                kind == SemanticInfo.Kind.INVOKABLE ||
                                kind == SemanticInfo.Kind.FUNCTION)
                            {
                                try 
                                {
                                    // Members reached through a qualified name reuse generateLink
                                    // on the part's model info, and the link text is the whole
                                    // qualified name even though only the clicked part is
                                    // selected.
                                    HyperlinkInfo hyerlinkInfo = generateLink(si.getModelElementInfo());
                                    if (hyerlinkInfo != null)
                                    {
                                        int start = ((ASTQualifiedName)element).getStartCharIndexForPart(partIndex);
                                        int end = start + text.length();
                                        TextRange range = TextRange.forOffsetLength(start, end - start);
                                        hyperlinks.add(new QMLResourceHyperlink(hyerlinkInfo.getURI(), range,
                                                ASTElement.getText(element), hyerlinkInfo.getTargetRange()));
                                    }
                                } catch (URISyntaxException e)
                                {
                                	// Here a URI error is only logged, unlike in the simple-name
                                	// branch.
                                	QMLCorePlugin.error(e);
                                }
                            }
                        }
                    }
                }
            }        
        });

        // Returns null rather than an empty array when nothing was found.
        return hyperlinks.isEmpty() ? null : hyperlinks.toArray(new IHyperlink[hyperlinks.size()]);
    }

    /*
     * This method creates a hyper link through the infos
     */
    private static HyperlinkInfo generateLink(IAtomInfo modelInfo) throws URISyntaxException {
        
        // Dispatches on the model kind; every case that cannot produce a target ends at the final
        // null.
        IAtomInfo.Kind kind = modelInfo.getKind();
        
        if (kind == IAtomInfo.Kind.COMPONENT_INFO)
        {
        	IBaseComponentInfo compInfo = (IBaseComponentInfo)modelInfo;
            // Only custom components link, to their asset file with no range; other component
            // kinds yield null.
            if (compInfo instanceof ICustomComponentInfo)
            {
            	IAssetLocation ad = compInfo.getAssetLocation();
                URI uri = new URI("file", "", "/" + ad.getFile().getLocation().toString(), null);
                return new HyperlinkInfo(uri, null);
            }
        }
        else if (kind == IAtomInfo.Kind.ANONYMOUS_COMP_INFO)
        {
            AnonymousComponentInfo compInfo = (AnonymousComponentInfo)modelInfo;
            IAssetLocation al = compInfo.getAssetLocation();
            // An anonymous component without a location or file gives no link.
            if(al != null && al.getFile() != null){
                URI uri = new URI("file", "", "/" + al.getFile().getLocation().toString(), null);
                return new HyperlinkInfo(uri, null);
            }
        }
        else if (kind == IAtomInfo.Kind.PROPERTY_INFO)
        {
            IPropertyInfo pi = (IPropertyInfo)modelInfo;            
        	IBaseComponentInfo compInfo = pi.getDeclaringComponent();
            IAssetLocation ad = compInfo.getAssetLocation();
            
            // Asset types other than QML_FILE and NO_ASSET yield null.
            if (ad.getAssetType() == IAssetLocation.Type.QML_FILE)
            {
            	IFile srcFile;
            	
                IAtomInfo.ILink link = pi.getDeclaration();
                TextRange range = null;
            	// A declaration supplies both the file and the range, and its file may differ from
            	// the component's; without it, the component file is opened with no range.
            	if(link != null)
                {
            		range = TextRange.forOffsetLength(link.getOffset(), link.getLength());
                    srcFile = link.getFile();
                }
                else
                {
                    srcFile = ad.getFile();
                }
                URI uri = new URI("file", "", "/" + srcFile.getLocation().toString(), null);
                return new HyperlinkInfo(uri, range);
            }
            else if (ad.getAssetType() == IAssetLocation.Type.NO_ASSET)
            {
                // With no asset, the URI stays null and only the declaration range, if any, is
                // kept.
                IAtomInfo.ILink link = modelInfo.getDeclaration();
                TextRange range = null;
                if (link != null)
                {
                    range = TextRange.forOffsetLength(link.getOffset(), link.getLength());
                }
                return new HyperlinkInfo(null, range);
            }
        }
        else if (kind == IAtomInfo.Kind.SIGNAL_INFO)
        {
        	IBaseComponentInfo compInfo = ((ISignalInfo)modelInfo).getDeclaringComponent();
            if (compInfo instanceof ICustomComponentInfo)
            {
            	IAssetLocation ad = compInfo.getAssetLocation();
                ISignalInfo si = (ISignalInfo) modelInfo;
                TextRange range = null;
                
                IAtomInfo.ILink link = si.getDeclaration();
                // A signal without its own declaration falls back to the declaration of the
                // property whose id Utils.getPropertyID derives from the signal's QML name. If
                // that fails too, the component file is used without a range.
                if(link == null)
                {
                    String propertyID = Utils.getPropertyID(si.getQMLName());
                    if (propertyID != null)
                    {
                    	IPropertyInfo pi =  si.getDeclaringComponent().getPropertyInfoOrNullFor(propertyID);
                        if (pi != null)
                        {
                            link = pi.getDeclaration();  
                        }
                    }
                }
                IFile srcFile;
                if(link != null)
                {
                    srcFile = link.getFile();
                    range = TextRange.forOffsetLength(link.getOffset(), link.getLength());
                }
                else
                {
                    srcFile = ad.getFile();
                }
                URI uri = new URI("file", "", "/" + srcFile.getLocation().toString(), null);
                return new HyperlinkInfo(uri, range);
            }
            else if(compInfo instanceof AnonymousComponentInfo)
            {
                // Members of anonymous components get no URI, only the declaration range when one
                // is known.
                IAtomInfo.ILink link = modelInfo.getDeclaration();
                TextRange range = null;
                if (link != null)
                {
                    range = TextRange.forOffsetLength(link.getOffset(), link.getLength());
                }
                return new HyperlinkInfo(null, range);
            }
        }
        else if (kind == IAtomInfo.Kind.INVOKABLE_INFO)
        {
        	// Invokables follow the same rules as signals, without the property fallback.
        	IBaseComponentInfo compInfo = ((IInvokableInfo)modelInfo).getDeclaringComponent();
            if (compInfo instanceof ICustomComponentInfo)
            {
            	IAssetLocation ad = compInfo.getAssetLocation();
                IInvokableInfo ii = (IInvokableInfo) modelInfo;
                
                IAtomInfo.ILink link = ii.getDeclaration();
                TextRange range = null;
                IFile srcFile;
                if(link != null)
                {
                    srcFile = link.getFile();
                    range = TextRange.forOffsetLength(link.getOffset(), link.getLength());
                }
                else
                {
                    srcFile = ad.getFile();
                }
                URI uri = new URI("file", "", "/" + srcFile.getLocation().toString(), null);
                return new HyperlinkInfo(uri, range);
            }
            else if(compInfo instanceof AnonymousComponentInfo)
            {
                IAtomInfo.ILink link = modelInfo.getDeclaration();
                TextRange range = null;
                if (link != null)
                {
                    range = TextRange.forOffsetLength(link.getOffset(), link.getLength());
                }
                return new HyperlinkInfo(null, range);
            }
        }
        return null;
    }

    /**
     * Pairs a target file URI with the range to select in it; either may be null.
     */
    static class HyperlinkInfo
    {
        private URI fileLocation;
        private TextRange range;
        
        public HyperlinkInfo(URI fileLocation, TextRange range)
        {
            this.fileLocation = fileLocation;
            this.range = range;
        }
        
        public URI getURI()
        {
            return this.fileLocation;
        }
        
        public TextRange getTargetRange()
        {
            return this.range;
        }
        
    }
    
}
