/*
 * Exports a parsed document to a folder as TML. PNGs from the asset folder are copied into
 * images/, and the TmlDocument.ftl FreeMarker template is rendered into visuals/<docName>.tml. The
 * data model holds only name, width, height and the element stack, which are passed through
 * unchanged. Unlike the other builders, no font or color rewriting happens.
 */
package rim.tmzexporter.tml;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rim.tmzexporter.AssetBuilder;
import rim.tmzexporter.OutputDescriptor;
import rim.tmzexporter.parser.Parser;

public class TmlAssetBuilder implements AssetBuilder {

    /**
     * Steps run in order: destination check, images folder, image copy, visuals folder, then
     * rendering. A failure stops later steps and leaves any copied images in place.
     */
    public void transformAssets(final Parser.Result result, final File assetFolder, final File destinationFolder, final boolean optimize, final Configuration cfg) throws IOException {

        //create destinationFolder
        if (destinationFolder.exists() && destinationFolder.isFile()) {
            throw new IllegalArgumentException("Destination must be directory, is file!");
        }
        if (!destinationFolder.exists() && !destinationFolder.mkdirs()) {
            throw new IOException("Can not create destination folder!");
        }
        //copy images
        final File imagesFolder = new File(destinationFolder, "images");
        // Images go directly under the destination, not under assets, and mkdir suffices because
        // the destination already exists.
        if (!imagesFolder.exists() && !imagesFolder.mkdir()) {
            throw new IOException("Can not create destination folder!");
        }
        final File[] images = assetFolder.listFiles(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                // Matching ignores case and tests only the ending, e.g. "Icon.Png" is copied.
                return name.toLowerCase().endsWith(".png");
            }
        });
        for (File file : images) {

            BufferedOutputStream bos = null;
            BufferedInputStream bis = null;

            try {
                // The source name is reused, so an existing file of that name in images is
                // overwritten.
                final File copiedImage = new File(imagesFolder, file.getName());
                bos = new BufferedOutputStream(new FileOutputStream(copiedImage));
                bis = new BufferedInputStream(new FileInputStream(file));
                final byte[] data = new byte[1024];
                int read;
                while ((read = bis.read(data)) != -1) {
                    bos.write(data, 0, read);
                }
            } finally {
                // Closing the output first flushes its buffered bytes into the copy.
                if (bos != null) {
                    bos.close();
                }
                if (bis != null) {
                    bis.close();
                }
            }
        }

        //create tml folder
        final File tmlFolder = new File(destinationFolder, "visuals");
        if (!tmlFolder.exists() && !tmlFolder.mkdir()) {
            throw new IOException("Can not create destination folder!");
        }


        //generate TML
        try {
            final Template temp = cfg.getTemplate("TmlDocument.ftl");
            // Only four keys are supplied: there is no resourceLocation or standalone entry for
            // the template.
            final Map root = new HashMap();
            root.put("docName", result.getDocumentName());
            root.put("documentWidth", result.getDocumentWidth());
            root.put("documentHeight", result.getDocumentHeight());
            final List list = new ArrayList();
            final Collection c = result.getStack();
            // Elements are copied as they are into a new list, so the Parser.Result's elements are
            // not modified.
            for (Object object : c) {
                list.add(object);
            }

            root.put("elements", list);
            // The output file is named docName + ".tml" inside visuals.
            final FileWriter fw = new FileWriter(new File(tmlFolder, result.getDocumentName() + ".tml"));
            temp.process(root, fw);
            fw.close();
        } catch (Exception ex) {
            // Any template or write failure is rethrown as an IOException without the original
            // cause.
            throw new IOException("Failed to process the template and data");
        }
    }

    public String transformAssets(final Parser.Result result, final File assetFolder, final String relativePath, final OutputDescriptor outputDescriptor, final boolean optimize, final Configuration cfg) throws IOException {
        // Calls through the OutputDescriptor overload always get an UnsupportedOperationException.
        // Only the folder overload produces output here.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
