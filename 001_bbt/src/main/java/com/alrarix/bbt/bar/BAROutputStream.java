package com.alrarix.bbt.bar;

import com.alrarix.bbt.packager.AbstractPackager;
import com.alrarix.bbt.packager.IBarManifestValueProvider;
import com.alrarix.bbt.packager.Messages;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;

import org.xml.sax.SAXException;

/**
 * This class produces a BlackBerry Application Package (BAR).
 * <p>
 * It writes the BAR manifests and the asset files into the ZIP archive.
 */
public class BAROutputStream extends BARZipOutputStream {
    private static final int ICON_MAX_SIZE = 86;
    public static final String BAR_MANIFEST_BIN = "MANIFEST.MF"; //$NON-NLS-1$
    public static final String BAR_MANIFEST_DIR = "META-INF/"; //$NON-NLS-1$
    protected static final String BAR_MANIFEST_LOCALE_PREFIX = "MANIFEST"; //$NON-NLS-1$
    protected static final String BAR_MANIFEST_LOCALE_SUFFIX = ".bbr"; //$NON-NLS-1$
    protected static final String APPLICATION_XML_FILE = "application.xml"; //$NON-NLS-1$
    protected static final String LAUNCHER_MANIFEST = "MANIFEST"; //$NON-NLS-1$
    protected static final String ROOT = ""; //$NON-NLS-1$
    private static final String QNX_ICON_FILE = "blackberry-tablet-icon.png"; //$NON-NLS-1$
    public static final String QNX_DEFAULT_ICON_FILE = "blackberry-tablet-default-icon.png"; //$NON-NLS-1$
    /**
     * Every entry written through the stream-based helpers passes this value.
     */
    private static final long DEFAULT_FILE_PERMISSONS = 0; 

    private Map<String, File> userFiles;
    private BARManifest barManifest;
    /**
     * Static, so a config type set on any instance applies to all instances created afterwards.
     */
    private static String configType = BARConfigType.BAR;
    private IBarManifestValueProvider provider;
    private File generateManifestFile;

    /**
     * Constructs a BlackBerry Archive output stream.
     * 
     */
    public BAROutputStream(IBarManifestValueProvider provider, String barVersion) {
        super();
        barManifest = new BARManifest(barVersion);
        this.provider = provider;
    }

    public void setConfigType(String config) {
        if (config != null) {
            configType = config;
        }
    }

    protected void setDebugHost(String debugHost) {
        barManifest.setDebugHost(debugHost);
    }

    public void generateManifest() throws IOException, SAXException {
        // The default icon is registered before the manifest is built, so the manifest can refer
        // to it.
        addDefaultIcon();
        addBarManifest();
    }

    public void setSources(Map<String, File> sources) {
        this.userFiles = sources;
    }

    /**
     * Read and write from streams to streams
     * 
     * @param rs readed stream
     * @param ws writed stream
     * @throws IOException
     */
    private void readWriteStream(InputStream rs, OutputStream ws) throws IOException {
        byte[] buf = new byte[4096];
        int n = rs.read(buf);

        // Stops on a zero-length read as well as at end of stream.
        while (n > 0) {
            ws.write(buf, 0, n);
            n = rs.read(buf);
        }
    }

    /**
     * Create and add BAR Manifest to the zip archive.
     * <p>
     * This manifest must be added as its own file with the pre-defined
     * filename.
     * 
     * @throws IOException
     * @throws SAXException
     */
    public void addBarManifest() throws IOException, SAXException {
        barManifest.setProvider(provider);
        barManifest.setUserFiles(userFiles);
        barManifest.setConfigType(configType);

        // findIcon never returns null, so the default name is used only when no custom icon
        // matches.
        String iconName = findIcon();
        barManifest.setMainIcon((iconName == null) ? QNX_DEFAULT_ICON_FILE : iconName);

        barManifest.generate();
        // The manifest stream is read again when the copy is written below, so getInputStream must
        // return fresh data on each call.
        addFileFromStream(BAR_MANIFEST_BIN, barManifest.getInputStream(), DEFAULT_FILE_PERMISSONS, true, BAR_MANIFEST_DIR);
        if (generateManifestFile != null) {
            FileOutputStream fileOut = new FileOutputStream(generateManifestFile);
            readWriteStream(barManifest.getInputStream(), fileOut);
            fileOut.close();
        }

        // Each locale is written as META-INF/MANIFEST_<locale>.bbr in UTF-8.
        Map<Locale, String> localManifests = barManifest.getLocalManifests();
        if (localManifests.size() > 0) {
            for (Iterator iterator = localManifests.keySet().iterator(); iterator.hasNext();) {
                Locale locale = (Locale) iterator.next();
                String manifest = (String) localManifests.get(locale);
                String name = getLocalAssetFileName(locale);
                addFileFromStream(name, new ByteArrayInputStream(manifest.getBytes("UTF-8")), DEFAULT_FILE_PERMISSONS, //$NON-NLS-1$
                        true, BAR_MANIFEST_DIR);
            }
        }

        String launcherManifest = barManifest.getLauncherManifest();
        if (launcherManifest != null) {
            // The launcher manifest is placed at the archive root, not in META-INF.
            addFileFromStream(LAUNCHER_MANIFEST, new ByteArrayInputStream(launcherManifest.getBytes("UTF-8")), //$NON-NLS-1$
                    DEFAULT_FILE_PERMISSONS, true, ROOT);
        }

        // the manifest builder is disposed once all manifests are written
        barManifest.dispose();
    }

    static String getLocalAssetFileName(Locale locale) {
        String name = null;

        // manifest naming convention
        name = BAR_MANIFEST_LOCALE_PREFIX + "_" + BARManifest.correctLocale(locale) //$NON-NLS-1$
                + BAR_MANIFEST_LOCALE_SUFFIX;

        return name;
    }

    private String findIcon() {
        String iconPath = findIconFPath();
        String iconName = QNX_DEFAULT_ICON_FILE;

        // A match on the map key, the File itself or its absolute path counts; the first match in
        // iteration order wins.
        for (String fname : userFiles.keySet()) {
            File file = (File) userFiles.get(fname);
            if (file != null) {
                // file.equals(iconPath) compares a File with a String and is never true.
                if (file.equals(iconPath) || fname.equals(iconPath) || file.getAbsolutePath().equals(iconPath)) {
                    // custom icon is found
                    iconName = fname;
                    break;
                }
            }
        }

        return iconName;
    }

    private String findIconFPath() {
        String icon = null;

        // try to get icon from provider
        icon = provider.getIcon(ICON_MAX_SIZE);
        if (icon != null) {
            return icon;
        }

        // try to get icon from sources
        File file = (File) userFiles.get(QNX_ICON_FILE);
        if (file != null && file.exists()) {
            return file.getPath();
        }

        return null;
    }

    /**
     * Adds an entry read from the input stream to the BAR file.
     * <p>
     * 
     * @param name the name of the entry
     * @param data the input stream from which the data will be read
     * @param permisions the permissions of the file
     * @param addToSignature whether the entry is added to the signature
     * @param path the folder of the entry inside the package
     * @throws IOException if an error occurs while reading the input
     *         stream or writing the entry
     */
    protected void addFileFromStream(String name, InputStream data, long permisions, boolean addToSignature, String path) throws IOException {
        int streamSize = 0;

        // available() is used as the size hint; for the ByteArrayInputStreams passed here it
        // equals the whole length.
        streamSize = data.available();

        long time = (new Date()).getTime();

        addFileFromStream(name, data, streamSize, permisions, time, addToSignature, path);
    }

    /**
     * Only the name and path are used; size, permissions, time and signature flag have no effect
     * on the entry.
     */
    protected void addFileFromStream(String name, InputStream data, long streamSize, long permissions, long entryTime, boolean addToSignature,
            String relativePath) throws IOException {
        String entryPath = relativePath + name;

        super.addFile(entryPath, data);
    }


    /**
     * @param file the data to be written to the entry
     * @param relativePath relative name
     * @param permisions the permissions of the file
     * @throws IOException if an error occurs while writing to the stream
     */
    public void addFile(File file, String relativePath, boolean addToSignature, long permisions) throws IOException {
        // Every user source is placed under the provider's assets folder.
        String entryPath = this.provider.getAssetsFolder() + relativePath;
        super.addFile(entryPath, new FileInputStream(file));
    }


    public void addFileFromZipEntry(ZipEntry zipEntry, InputStream data, long permisions) throws IOException {
        addFileFromStream(zipEntry.getName(), data, zipEntry.getSize(), permisions, zipEntry.getTime(), true, provider.getAssetsFolder());
    }


    public static void recursiveFileOrFolderDelete(File fileOrDir) {
        // listFiles returns null for a non-directory or on an I/O error; then only fileOrDir
        // itself is deleted.
        File[] innerFiles = fileOrDir.listFiles();
        if (innerFiles != null) {
            for (File innerFile : innerFiles) {
                if (innerFile.isDirectory()) {
                    recursiveFileOrFolderDelete(innerFile);
                }
                innerFile.delete();
            }
        }
        fileOrDir.delete();
    }

    /**
     * Set build Id
     * 
     * @param buildId
     */
    public void setBuildId(String buildId) {
        barManifest.setBuildId(buildId);
    }

    /**
     * Set package author
     * 
     * @param author
     */
    public void setPackageAuthor(String author) {
        barManifest.setAuthor(author);
    }

    public void setDevMode(boolean devMode) {
        barManifest.setDevMode(devMode);
    }

    public void setDigestGen(boolean generateDigest) {
        barManifest.setDigestGen(generateDigest);
    }

    /**
     * Find default icon and use it. Check if icon was defined as parameter.
     */
    public void addDefaultIcon() {
        String iconName = findIcon();
        // Falls back to the SDK sample icon when no user file is registered under the found icon
        // name.
        File file = (File) userFiles.get(iconName);

        if (file != null) {
            AbstractPackager.printInfo(Messages.getString("BAROutputStream.UsingIcon") + file); //$NON-NLS-1$
            return;
        }

        File folder = AbstractPackager.getSdkFolder();
        if (folder != null) {
            File iconPath = new File(folder, "samples/icons/" + QNX_DEFAULT_ICON_FILE); //$NON-NLS-1$ 
            if (iconPath.exists()) {
                AbstractPackager.printWarning(Messages.getString("BAROutputStream.UsingDefaultIcon") + iconPath); //$NON-NLS-1$
                // Adding it to the sources means it is also packaged as an asset.
                userFiles.put(QNX_DEFAULT_ICON_FILE, iconPath);
                return;
            }
        }

        AbstractPackager.printWarning(Messages.getString("BAROutputStream.CannotFindIcon")); //$NON-NLS-1$
    }

    /**
     * Set temporary manifest file
     * 
     * @param tempManifest
     */
    public void setManifestFile(File tempManifest) {
        this.generateManifestFile = tempManifest;
    }

    /**
     * Set the list files flag of the BAR Manifest.
     */
    public void setListFiles(boolean listFiles) {
        barManifest.setListFiles(listFiles);
    }

    /**
     * Set environment to be added as entry records to the BAR Manifest.
     * 
     * @param env
     */
    public void setEnv(Map env) {
        barManifest.setEnv(env);
    }

    /**
     * Set arguments to be added as argument records to the BAR Manifest.
     * 
     * @param args
     */
    public void setArguments(List<String> args) {
        barManifest.setArguments(args);
    }

    /**
     * Set archietcture
     * 
     * @param arch
     */
    public void setArchietcture(String arch) {
        barManifest.setArchitecture(arch);
    }



    /**
     * Set debug token file.
     * 
     * @param fileName
     */
    public void setDebugToken(String fileName) {
        if (fileName == null) {
            return;
        }

        File debugToken = new File(fileName);
        // Fails early on a missing or directory path; a null name is silently ignored.
        if (!debugToken.exists() || debugToken.isDirectory()) {
            throw new IllegalArgumentException(Messages.getString("BAROutputStream.DebugTokenNotAFile")); //$NON-NLS-1$
        }

        barManifest.setDebugToken(debugToken);
    }
}
