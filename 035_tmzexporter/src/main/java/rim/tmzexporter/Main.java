package rim.tmzexporter;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.TemplateException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import rim.tmzexporter.doc.DocAssetBuilder;
import rim.tmzexporter.model.ModelImageElement;
import rim.tmzexporter.model.ModelImageSetElement;
import rim.tmzexporter.parser.Parser;
import rim.tmzexporter.qml.QmlAssetBuilder;
import rim.tmzexporter.riml.RimlAssetBuilder;
import rim.tmzexporter.tam.TamAssetBuilder;
import rim.tmzexporter.tml.TmlAssetBuilder;

public class Main {

    /**
     * This is command file function
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) throws SAXException, ParserConfigurationException, IOException, TemplateException {
        // Exactly three arguments are required: input file, conversion flag and output folder.
        if (args.length != 3) {
            System.err.println("Wrong number of parameters, expected 3");
            System.err.println("Usage java -jar TmzExporter.jar <input-file.tmz> <conversion type [-tml|-doc|-tam|-caml|-qml]> <output-folder>");
            System.exit(1);
        }
        AssetBuilder builder = null;
        if ("-tml".equals(args[1])) {
            builder = new TmlAssetBuilder();
        } else if ("-tam".equals(args[1])) {
            builder = new TamAssetBuilder();
        } else if ("-caml".equals(args[1])) {
            builder = new RimlAssetBuilder();
        } else if ("-riml".equals(args[1])) {
            // The retired flag leaves builder null, so nothing is unpacked or written and the
            // process still exits normally.
            System.err.println("This conversion is not supported any longer, use -caml option instead");
        } else if ("-doc".equals(args[1])) {
            builder = new DocAssetBuilder();
        } else if ("-qml".equals(args[1])) {
            builder = new QmlAssetBuilder();
        } else {
            System.err.println("Unknown conversion");
        }
        if (builder != null) {
            // first we must unpack tmz file into temporary folder
            File tmpFolder = unzipTmz(new File(args[0]));
            File assetsDescriptor = new File(tmpFolder, "assets.xml");
            if (!assetsDescriptor.exists()) {
                throw new IllegalArgumentException("assets.xml is missing in content file!");
            }
            // The finally block removes unpacked files even when parsing or template generation
            // fails.
            try {
                Configuration cfg = loadConfiguration();
                Parser.Result result = Parser.parseAssetsDescriptor(assetsDescriptor);
                // The command line path never optimizes bitmaps.
                builder.transformAssets(result, tmpFolder, new File(args[2]), false, cfg);
                System.out.println("Assets were created");
            } finally {
                cleanTmpFolder(tmpFolder);
                tmpFolder.delete();
            }
        }
    }

    /**
     * Retrieves the list of the available resources
     *
     * @param tmzSource source file
     * @return the list of available resources
     * @throws java.io.IOException
     * @throws org.xml.sax.SAXException
     * @throws javax.xml.parsers.ParserConfigurationException
     */
    public static String[] listAvailableResources(File tmzSource) throws IOException, SAXException, ParserConfigurationException {
        // Reads the archive directly instead of unpacking it, since only the descriptor is needed
        // to list resource names.
        ZipInputStream zis = new ZipInputStream(new FileInputStream(tmzSource));
        ByteArrayOutputStream baos = null;
        ZipEntry ze;
        while ((ze = zis.getNextEntry()) != null) {
            // Every entry but the first "assets.xml" is skipped; later entries of the same name
            // are never read.
            if (!"assets.xml".equals(ze.getName())) {
                zis.closeEntry();
                continue;
            }
            baos = new ByteArrayOutputStream(1024);
            byte[] data = new byte[1024];
            int read;
            while ((read = zis.read(data)) != -1) {
                baos.write(data, 0, read);
            }
            baos.close();
            zis.closeEntry();
            break;
        }
        zis.close();
        // Returns null, not an empty array, when the archive has no "assets.xml".
        if (baos == null) {
            return null;
        }
        Parser.Result result = Parser.parseAssetsDescriptor(new ByteArrayInputStream(baos.toByteArray()));
        List<String> list = new ArrayList<>();
        Collection c = result.getStack();
        for (Object object : c) {
            if (object instanceof ModelImageElement) {
                list.add(((ModelImageElement) object).getResourcePathWithExt());
            }
            if (object instanceof ModelImageSetElement) {
                // An image set stores its resource paths as one comma-separated string, e.g.
                // "a.png,b.png" yields two entries.
                StringTokenizer st =new StringTokenizer(((ModelImageSetElement) object).getResourcePath(),",");
                while (st.hasMoreTokens()) {
                    list.add(st.nextToken());
                }

                
            }
        }
        return list.toArray(new String[0]);
    }

    @Deprecated
    public static String generateRimlSnippet(File tmzSource, String relativePath, OutputDescriptor outputDescriptor) throws IOException, SAXException, ParserConfigurationException {
        AssetBuilder builder = new RimlAssetBuilder();
        File tmpFolder = unzipTmz(tmzSource);
        File assetsDescriptor = new File(tmpFolder, "assets.xml");
        if (!assetsDescriptor.exists()) {
            throw new IllegalArgumentException("assets.xml is missing in content file!");
        }
        Configuration cfg = loadConfiguration();
        Parser.Result result = Parser.parseAssetsDescriptor(assetsDescriptor);
        String snippet = builder.transformAssets(result, tmpFolder, relativePath, outputDescriptor, false, cfg);
        System.out.println("Assets were created");
        cleanTmpFolder(tmpFolder);
        tmpFolder.delete();
        return snippet;
    }

    /**
     * Generates the file snippet for the given export type. Output descriptor can not be null.
     *
     * @param type the type of generation
     * @param tmzSource the TMZ file
     * @param relativePath path of the resource containing image
     * @param outputDescriptor output descriptor used to create file
     * @return the snippet
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     */
    public static String generateSnippet(ExportTypes type, File tmzSource, String relativePath, OutputDescriptor outputDescriptor) throws IOException, SAXException, ParserConfigurationException {
        AssetBuilder builder = null;
        // Only CAML, TAM and QML have snippet builders; DOC and TML are not offered through this
        // path.
        switch (type) {
            case CAML:
                builder = new RimlAssetBuilder();
                break;
            case TAM:
                builder = new TamAssetBuilder();
                break;
            case QML:
                builder = new QmlAssetBuilder();
                break;
            default:
                throw new IllegalArgumentException("Unknown conversion");
        }
        // The builder is chosen before unpacking so an unsupported type fails without creating a
        // temporary folder.
        File tmpFolder = unzipTmz(tmzSource);
        File assetsDescriptor = new File(tmpFolder, "assets.xml");
        if (!assetsDescriptor.exists()) {
            throw new IllegalArgumentException("assets.xml is missing in content file!");
        }
        Configuration cfg = loadConfiguration();
        Parser.Result result = Parser.parseAssetsDescriptor(assetsDescriptor);
        String snippet = builder.transformAssets(result, tmpFolder, relativePath, outputDescriptor, false, cfg);
        System.out.println("Assets were created");
        cleanTmpFolder(tmpFolder);
        tmpFolder.delete();
        return snippet;
    }

    private static Configuration loadConfiguration() {
        Configuration cfg = new Configuration();
        // The "#" format prints numbers without grouping separators, e.g. 1280 rather than
        // "1,280", so sizes stay valid in generated markup.
        cfg.setNumberFormat("#");
        // Templates are loaded from the "templates" package next to Main on the classpath.
        cfg.setClassForTemplateLoading(Main.class, "templates");
        cfg.setObjectWrapper(new DefaultObjectWrapper());
        return cfg;
    }

    /**
     * Function to unzip contents to temporra file, this file must be remvoved
     * back
     *
     * @param tmzFile file to unzip
     * @return root folder of unzipped file
     * @throws IOException
     */
    private static File unzipTmz(File tmzFile) throws IOException {
        // The unique temp file name is reserved, deleted, then reused as a directory name; if
        // mkdirs fails the export stops with an IOException.
        File temp = File.createTempFile("tmz", String.valueOf(System.currentTimeMillis()));
        String tempName = temp.getAbsolutePath();
        temp.delete();
        File tempFolder = new File(tempName);
        if (tempFolder.mkdirs()) {
            ZipInputStream zis = new ZipInputStream(new FileInputStream(tmzFile));
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String name = ze.getName();
                File target = new File(tempFolder, name);
                // refuse entries that would be written outside the temporary folder
                if (!target.getCanonicalPath().startsWith(tempFolder.getCanonicalPath() + File.separator)) {
                    zis.close();
                    throw new IOException("Invalid entry in content file: " + name);
                }
                // Directory entries are not created here, so an archive holding nested paths fails
                // unless the parent folders already exist.
                FileOutputStream fos = new FileOutputStream(target);
                byte[] data = new byte[1024];
                int read;
                while ((read = zis.read(data)) != -1) {
                    fos.write(data, 0, read);
                }
                fos.close();
                zis.closeEntry();
            }
            zis.close();
            return tempFolder;
        } else {
            throw new IOException("Can not create temporarry directory to unzip content file");
        }
    }

    /**
     * This function is called to clear recursively all files from folder, this
     * function does not delete folders
     *
     * @param tmpFolder folder where unzipped files are
     */
    private static void cleanTmpFolder(File tmpFolder) {
        // Assumes tmpFolder is a readable directory; listFiles returns null otherwise and the loop
        // would throw.
        File[] files = tmpFolder.listFiles();
        // Only files are deleted; subfolders are emptied but remain, and the caller then deletes
        // only the top folder, which fails while subfolders are left.
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                cleanTmpFolder(file);
            }
        }
    }

    public enum ExportTypes {

        CAML, TAM, QML;
    }
}
