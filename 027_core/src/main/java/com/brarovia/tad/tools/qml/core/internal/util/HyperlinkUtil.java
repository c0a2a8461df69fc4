package com.brarovia.tad.tools.qml.core.internal.util;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.QMLSemantics;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.SemanticInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;

public class HyperlinkUtil {

    public static final String HTTP_SCHEME = "http"; //$NON-NLS-1$
    public static final String HTTPS_SCHEME = "https"; //$NON-NLS-1$
    public static final String FTP_SCHEME = "ftp"; //$NON-NLS-1$
    public static final String QRC_SCHEME = "qrc"; //$NON-NLS-1$
    public static final String SYSTEM_SCHEME = "system"; //$NON-NLS-1$
    public static final String ASSET_SCHEME = "asset"; //$NON-NLS-1$
    public static final String ASSET_FOLDER = "/assets"; //$NON-NLS-1$
    public static final String FILE_SCHEME = "file"; //$NON-NLS-1$

    /**
     * Prefix with an empty authority; isLinkableResource tests locations against it, and
     * getAssetSchemePath builds paths from it.
     */
    public static final String ASSET_SCHEME_STRING = "asset:///"; //$NON-NLS-1$
    public static final String FSLASH = "/"; //$NON-NLS-1$

    /**
     * True only when the workspace maps the location URI to at least one file and the first of
     * those files exists; a location outside the workspace yields false.
     */
    public static boolean isFileExist(URI uri) {
        IFile[] files = ResourcesPlugin.getWorkspace().getRoot()
                .findFilesForLocationURI(uri);

        if (files.length > 0 && files[0].exists()) {
            return true;
        }
        return false;
    }

    /**
     * Test if the location object is actually a linkable resource: an asset
     * location, a "url" property or a value of the QML url type.
     */
    public static boolean isLinkableResource(IQMLModelContext context,
            ASTElement selectedElement, String location) {
        // Any location under this prefix counts as linkable without looking at the element.
        if (location.startsWith(ASSET_SCHEME_STRING)) {
            return true;
        }

        if (selectedElement != null) {

            // The cast requires the context's semantic analysis to be a QMLSemantics.
            QMLSemantics semanticAnalyzes = (QMLSemantics) context
                    .getSemanticAnalyzes();

            if (selectedElement instanceof ASTQMLProperty) {
                ASTName type = ((ASTQMLProperty) selectedElement)
                        .getPropertyType();
                // A property declared with type url is linkable whatever form its value takes.
                if (type.getID().equals("url")) { //$NON-NLS-1$
                    return true;
                }
            } else if (selectedElement instanceof ASTQMLNamedValue) {

                ASTName name = ((ASTQMLNamedValue) selectedElement).getName();
                // For a named value, the type comes from the last part of its name's semantic
                // annotation and is compared with the registry's QML url type; if any step is
                // missing, the result is false.
                QMLSemantics.Annotation annotation = semanticAnalyzes
                        .getNameSemantics(name);
                if (annotation != null) {
                    SemanticInfo info = annotation.getLastPart();
                    if (info != null) {
                        ITypeInfo valueType = info.getValueType();
                        if (valueType != null
                                && valueType.isEquivalentTo(context
                                        .getModelInfo().getTypeRegistry()
                                        .getQMLURL())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs the same resolution as convertToFileProtocol but only reports whether it finished. It
     * returns false when the input has no workspace file or a URISyntaxException is thrown, and
     * true otherwise, including for other schemes, which stay as parsed.
     */
    public static boolean isValidURI(IQMLModelContext context, String fileName) {
        boolean isValid = false;
        try {
            URI uri = HyperlinkUtil.getURI(fileName);
            String scheme = uri.getScheme();
            IFile qmlFile = context.getInputFile().getWorkspaceFile();

            if (qmlFile == null) {
                return false;
            }

            if (scheme == null) {
                StringBuilder sb = new StringBuilder(FSLASH);
                sb.append(qmlFile.getLocation().removeLastSegments(1)
                        .toPortableString()).append(FSLASH)
                        .append(uri.getPath());
                // A non-null empty host makes java.net.URI write "//" before the path, while
                // convertToFileProtocol passes null here and gets no "//".
                uri = new URI(FILE_SCHEME, "", sb.toString(), null); //$NON-NLS-1$
            } else if (scheme.equals(ASSET_SCHEME)) {
                StringBuilder sb = new StringBuilder(FSLASH);
                sb.append(qmlFile.getProject().getLocation().toPortableString())
                        .append(ASSET_FOLDER).append(uri.getPath());
                uri = new URI(FILE_SCHEME, null, sb.toString(), null);
            }
            isValid = true;

        } catch (URISyntaxException e) {
            // not a valid URI
        }
        return isValid;
    }

    /**
     * Utility method to convert source URI into file: scheme. Returns null if
     * the file has no project or the scheme is not supported.
     */
    public static URI convertToFileProtocol(IQMLModelContext context,
            String fileName) throws URISyntaxException {
        // A URISyntaxException from parsing or from building the file URI propagates to the
        // caller.
        URI uri = HyperlinkUtil.getURI(fileName);
        String scheme = uri.getScheme();

        IFile qmlFile = context.getInputFile().getWorkspaceFile();

        if (qmlFile == null || qmlFile.getProject() == null) {
            return null;
        }

        // With no scheme, the path is resolved against the folder that holds the QML file.
        // Example: "img/a.png" becomes "/" + that folder's portable path + "/img/a.png".
        if (scheme == null) {
            StringBuilder sb = new StringBuilder(FSLASH);
            sb.append(qmlFile.getLocation().removeLastSegments(1)
                    .toPortableString()).append(FSLASH).append(uri.getPath());
            uri = new URI(FILE_SCHEME, null, sb.toString(), null);
        } else if (scheme.equals(ASSET_SCHEME)) {
            StringBuilder sb = new StringBuilder(FSLASH);
            sb.append(qmlFile.getProject().getLocation().toPortableString())
                    .append(ASSET_FOLDER).append(uri.getPath());
            uri = new URI(FILE_SCHEME, "", sb.toString(), null); //$NON-NLS-1$
        } else {
            // Every other scheme gives null, file: included.
            return null;
        }
        return uri;
    }

    /**
     * Get the asset scheme string representation for the asset file.
     */
    public static String getAssetSchemePath(IFile f) {
        String path = f.getFullPath().toString();
        int idx = path.indexOf(ASSET_FOLDER + FSLASH);
        if (idx >= 0) {
            int offset = idx + ASSET_FOLDER.length() + FSLASH.length();
            String subpath = path.substring(offset);
            StringBuilder sb = new StringBuilder(ASSET_SCHEME_STRING);
            sb.append(subpath);
            path = sb.toString();
        }
        return path;
    }

    /**
     * Parses strictly first. On failure the whole string becomes a path, and the multi-argument
     * constructor quotes illegal characters, so "my image.png" yields a URI with no scheme and
     * that path. The fallback can still throw, and that exception propagates.
     */
    public static URI getURI(String uriString) throws URISyntaxException {

        URI uri = null;

        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            uri = new URI(null, null, uriString, null);
        }
        return uri;
    }

    /**
     * Null counts as known, as does each of the seven scheme constants above; any other scheme
     * returns false.
     */
    public static boolean isKnownScheme(String scheme) {
        if (scheme != null && !ASSET_SCHEME.equals(scheme)
                && !HTTP_SCHEME.equals(scheme) && !HTTPS_SCHEME.equals(scheme)
                && !FILE_SCHEME.equals(scheme) && !FTP_SCHEME.equals(scheme)
                && !QRC_SCHEME.equals(scheme) && !SYSTEM_SCHEME.equals(scheme)) {
            return false;
        }
        return true;
    }

    /**
     * Matching is a case-sensitive suffix test on "." plus each registered type, so types are
     * given without the dot. With "png" registered, "a.png" passes and "a.PNG" does not.
     */
    public static boolean isRegisteredFileTypes(
            Collection<String> registeredFileTypes, String fileName) {

        // gif files are always accepted
        if (fileName.endsWith(".gif")) { //$NON-NLS-1$
            return true;
        }
        for (String fileType : registeredFileTypes) {
            if (fileName.endsWith("." + fileType)) { //$NON-NLS-1$
                return true;
            }
        }
        return false;
    }

    public static boolean isNamedPropertyOrValue(ASTSimpleName element,
            String name) {

        if (element.getID().equals(name)) {
            return true;
        }

        // Otherwise the name of the named value returned by ASTElement.getParentNamedValueObject
        // is compared, when one exists.
        ASTQMLNamedValue nv = ASTElement.getParentNamedValueObject(element);
        if (nv != null && nv.getName().getID().equals(name)) {
            return true;
        }
        return false;
    }
}
