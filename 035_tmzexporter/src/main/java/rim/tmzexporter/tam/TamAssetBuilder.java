/*
 * Exports a parsed document as a TAM bundle using the same two paths. The folder path copies PNGs
 * into assets/images and renders TamDocument.ftl into src/<docName>.tam. The descriptor path gives
 * the PNGs to an OutputDescriptor and renders TamDocument_inlined.ftl to a string. Both rewrite
 * each text element in place before rendering: first its font names, then its color, which changes
 * from hex to a comma-separated decimal string. Template failures are rethrown as IOException and
 * keep their cause.
 */
package rim.tmzexporter.tam;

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

public class TamAssetBuilder implements AssetBuilder {

    /**
     * TEMPLATE is the template name for folder output and TEMPLATE_INLINED for descriptor output;
     * both are resolved through the Configuration passed in.
     */
    private static String TEMPLATE = "TamDocument.ftl";
    private static String TEMPLATE_INLINED = "TamDocument_inlined.ftl";

    /**
     * Order matters: destination check, images folder, image copy, src folder, then rendering. An
     * exception stops the later steps but leaves earlier copies in place.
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
        final File imagesFolder = new File(destinationFolder, "assets/images");
        if (!imagesFolder.exists() && !imagesFolder.mkdirs()) {
            throw new IOException("Can not create destination folder!");
        }
        final File[] images = assetFolder.listFiles(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                // The match ignores case and tests only the name's ending, so "A.PNG" is copied
                // and "a.png.old" is not.
                return name.toLowerCase().endsWith(".png");
            }
        });
        for (File file : images) {

            BufferedOutputStream bos = null;
            BufferedInputStream bis = null;

            try {
                // The source name is reused, so a same-named file already in assets/images is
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
                // Closing the output first flushes its buffer to disk before the input is
                // released.
                if (bos != null) {
                    bos.close();
                }
                if (bis != null) {
                    bis.close();
                }
            }
        }
        
        //create src folder
        final File tamFolder = new File(destinationFolder, "src");
        // Plain mkdir is enough here because the destination folder was ensured earlier.
        if (!tamFolder.exists() && !tamFolder.mkdir()) {
            throw new IOException("Can not create destination folder!");
        }

        //generate TAM
        try {
            final Template temp = cfg.getTemplate(TEMPLATE);
            final Map root = new HashMap();
            root.put("docName", result.getDocumentName());
            root.put("documentWidth", result.getDocumentWidth());
            root.put("documentHeight", result.getDocumentHeight());
            // The .tam file goes into src while the images sit in assets/images; the template
            // receives only this fixed "images/" string to locate them.
            root.put("resourceLocation", "images/");
            root.put("standalone", Boolean.TRUE);

            final List list = new ArrayList();
            final Collection c = result.getStack();
            for (Object object : c) {
                // The font rewrite runs before the color conversion. Each returns the same
                // element, which keeps the second cast valid.
                if(object instanceof ModelTextElement) {
                    object = transfromFontName((ModelTextElement) object);
                    // Because the element is modified in place, its color holds the decimal form
                    // after this call, also inside the Parser.Result.
                    object = transformColor((ModelTextElement) object);
                }
                list.add(object);
            }

            root.put("elements", list);
            final FileWriter fw = new FileWriter(new File(tamFolder, result.getDocumentName() + ".tam"));
            temp.process(root, fw);
            fw.close();
        } catch (Exception ex) {
            throw new IOException("Failed to process the template and data", ex);
        }
    }

    /**
     * Images are handed to the descriptor under their bare names, and the template receives
     * relativePath with standalone false. The caller must make that path point to where the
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
                // The stream is closed right after createFile returns, so the descriptor must read
                // it within the call.
                outputDescriptor.createFile(file.getName(), bis);
            } finally {
                if (bis != null) {
                    bis.close();
                }
            }
        }
        final StringWriter sw = new StringWriter();
        try {
            // The inlined template renders into memory, and the whole document is returned as a
            // string.
            final Template temp = cfg.getTemplate(TEMPLATE_INLINED);
            final Map root = new HashMap();
            root.put("docName", result.getDocumentName());
            root.put("documentWidth", result.getDocumentWidth());
            root.put("documentHeight", result.getDocumentHeight());
            root.put("resourceLocation", relativePath);
            root.put("standalone", Boolean.FALSE);

            final List list = new ArrayList();
            final Collection c = result.getStack();
            for (Object object : c) {
                if(object instanceof ModelTextElement) {
                    object = transfromFontName((ModelTextElement) object);
                    object = transformColor((ModelTextElement) object);
                }
                list.add(object);
            }

            root.put("elements", list);
            temp.process(root, sw);
        } catch (Exception ex) {
            throw new IOException("Failed to process the template and data", ex);
        }
        return sw.toString();
    }

    /**
     * Family and PostScript name both become a fixed prefix plus the style, with "Regular"
     * dropped: "Italic" gives prefix+"Italic", "Regular" gives the bare prefix.
     */
    private Object transfromFontName(final ModelTextElement modelTextElement) {

        final String style = !"Regular".equals(modelTextElement.getStyle()) ? modelTextElement.getStyle() : "";

        modelTextElement.setFamily("Myriad" + style);
        modelTextElement.setPostScriptName("Myriad" + style);

        return modelTextElement;
    }

    // converts a hex "RRGGBB" color into "255,R,G,B"
    private Object transformColor(ModelTextElement modelTextElement) {

        // The color must start with six hex digits; characters beyond six are ignored. A shorter
        // string or a non-hex pair throws, and the callers' catch turns that into an IOException.
        final String color = modelTextElement.getColor();
        final StringBuilder sb = new StringBuilder();
        // Worked example: "FF8000" becomes "255,255,128,0", with 255 as a fixed first component
        // ahead of the three parsed pairs.
        sb.append("255,");
        sb.append(Integer.parseInt(color.substring(0, 2), 16));
        sb.append(",");
        sb.append(Integer.parseInt(color.substring(2, 4), 16));
        sb.append(",");
        sb.append(Integer.parseInt(color.substring(4, 6), 16));


        modelTextElement.setColor(sb.toString());

        return modelTextElement;
    }
}
