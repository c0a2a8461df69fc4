/*
 * Exports a parsed document as a RIML bundle in one of two ways. The folder variant copies each
 * PNG from the asset folder into assets/images and renders the RimlDocument.ftl FreeMarker
 * template into assets/<docName>.caml. The descriptor variant passes each PNG to an
 * OutputDescriptor and returns the rendered template as a string. Both build the same data model
 * from the Parser.Result: name, width, height, resource location, standalone flag and element
 * stack. In both, text elements have their font names rewritten in place before rendering.
 */
package rim.tmzexporter.riml;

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
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rim.tmzexporter.AssetBuilder;
import rim.tmzexporter.OutputDescriptor;
import rim.tmzexporter.model.ModelTextElement;
import rim.tmzexporter.parser.Parser;

public class RimlAssetBuilder implements AssetBuilder {

    /**
     * Steps run in a fixed order: check or create the destination, create the images folder, copy
     * images, create the assets folder, then render. A failure throws before the later steps run,
     * and any files already copied stay on disk.
     */
    public void transformAssets(final Parser.Result result, final File assetFolder, final File destinationFolder, final boolean optimize, final Configuration cfg) throws IOException {

        //create destinationFolder
        if (destinationFolder.exists() && destinationFolder.isFile()) {
            // An existing plain file at the destination path is rejected with an unchecked
            // exception rather than an IOException.
            throw new IllegalArgumentException("Destination must be directory, is file!");
        }
        if (!destinationFolder.exists() && !destinationFolder.mkdirs()) {
            throw new IOException("Can not create destination folder!");
        }
        //copy images
        final File imagesFolder = new File(destinationFolder, "assets/images");
        // mkdirs creates assets and assets/images together, so the later check for the assets
        // folder normally finds it already present.
        if (!imagesFolder.exists() && !imagesFolder.mkdirs()) {
            throw new IOException("Can not create destination folder!");
        }
        final File[] images = assetFolder.listFiles(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                // Only the name's ending is tested, and case is ignored: "Logo.PNG" is copied,
                // "logo.png.bak" is not.
                return name.toLowerCase().endsWith(".png");
            }
        });
        for (File file : images) {

            BufferedOutputStream bos = null;
            BufferedInputStream bis = null;

            try {
                // The copy keeps the source file name, so an existing file of that name in
                // assets/images is overwritten.
                final File copiedImage = new File(imagesFolder, file.getName());
                bos = new BufferedOutputStream(new FileOutputStream(copiedImage));
                bis = new BufferedInputStream(new FileInputStream(file));
                final byte[] data = new byte[1024];
                int read;
                while ((read = bis.read(data)) != -1) {
                    // Only the count actually read is written, so a final partial chunk (say 300
                    // of 1024 bytes) carries no stale buffer data.
                    bos.write(data, 0, read);
                }
            } finally {
                // The output is closed first, which flushes its buffered bytes into the copied
                // file.
                if (bos != null) {
                    bos.close();
                }
                if (bis != null) {
                    bis.close();
                }
            }
        }

        //create riml folder
        final File rimlFolder = new File(destinationFolder, "assets");
        if (!rimlFolder.exists() && !rimlFolder.mkdir()) {
            throw new IOException("Can not create destination folder!");
        }


        //generate RIML
        try {
            final Template temp = cfg.getTemplate("RimlDocument.ftl");
            final Map root = new HashMap();
            root.put("docName", result.getDocumentName());
            root.put("documentWidth", result.getDocumentWidth());
            root.put("documentHeight", result.getDocumentHeight());
            // Standalone output sets resourceLocation to "images/", relative to the assets folder
            // where the .caml file is written, which is where the images were copied.
            root.put("resourceLocation", "images/");
            root.put("standalone", Boolean.TRUE);

            final List list = new ArrayList();
            final Collection c = result.getStack();
            for (Object object : c) {
                // Text elements are changed in place, so the elements held by the Parser.Result
                // change too; other elements pass through unchanged.
                object = object instanceof ModelTextElement ? transfromFontName((ModelTextElement) object) : object;
                list.add(object);
            }

            root.put("elements", list);
            final FileWriter fw = new FileWriter(new File(rimlFolder, result.getDocumentName() + ".caml"));
            temp.process(root, fw);
            fw.close();
        } catch (Exception ex) {
            // Any failure while loading or rendering the template, including write errors, becomes
            // an IOException that does not carry the original cause.
            throw new IOException("Failed to process the template and data");
        }
    }

    /**
     * Images reach the descriptor under their bare names, and resourceLocation is the caller's
     * relativePath with standalone false. The caller must make that path resolve to wherever the
     * descriptor stores the files.
     */
    public String transformAssets(final Parser.Result result, final File assetFolder, final String relativePath, final OutputDescriptor outputDescriptor, final boolean optimize, final Configuration cfg) throws IOException {
        final File[] images = assetFolder.listFiles(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".png");
            }
        });
        for (File file : images) {
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(file));
                // The stream is closed as soon as createFile returns, so the descriptor has to
                // consume it during the call.
                outputDescriptor.createFile(file.getName(), bis);
            } finally {
                if (bis != null) {
                    bis.close();
                }
            }
        }
        final StringWriter sw = new StringWriter();
        try {
            final Template temp = cfg.getTemplate("RimlDocument.ftl");
            final Map root = new HashMap();
            root.put("docName", result.getDocumentName());
            root.put("documentWidth", result.getDocumentWidth());
            root.put("documentHeight", result.getDocumentHeight());
            root.put("resourceLocation", relativePath);
            root.put("standalone", Boolean.FALSE);

            final List list = new ArrayList();
            final Collection c = result.getStack();
            for (Object object : c) {
                object = object instanceof ModelTextElement ? transfromFontName((ModelTextElement) object) : object;
                list.add(object);
            }

            root.put("elements", list);
            temp.process(root, sw);
        } catch (Exception ex) {
            throw new IOException("Failed to process the template and data");
        }
        return sw.toString();
    }

    /**
     * Sets both family and PostScript name to a fixed prefix followed by the style, with "Regular"
     * mapped to an empty suffix: "Bold" gives prefix+"Bold", "Regular" gives the bare prefix. The
     * same instance is returned.
     */
    private Object transfromFontName(final ModelTextElement modelTextElement) {

        final String style = !"Regular".equals(modelTextElement.getStyle()) ? modelTextElement.getStyle() : "";

        modelTextElement.setFamily("Myriad" + style);
        modelTextElement.setPostScriptName("Myriad" + style);

        return modelTextElement;
    }
}
