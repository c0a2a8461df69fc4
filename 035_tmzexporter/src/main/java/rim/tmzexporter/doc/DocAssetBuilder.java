package rim.tmzexporter.doc;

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
import rim.tmzexporter.model.ModelImageElement;
import rim.tmzexporter.parser.Parser;

/**
 * Asset builder for Reference Documentation
 *
 */
public class DocAssetBuilder implements AssetBuilder {

    @Override
    public void transformAssets(Parser.Result result, File assetFolder, File destinationFolder, boolean optimize, Configuration cfg) throws IOException {
        // An existing directory is reused; files already in it may be overwritten.
        if (destinationFolder.exists() && destinationFolder.isFile()) {
            throw new IllegalArgumentException("Destination must be directory, is file!");
        } else if (!destinationFolder.exists()) {
            if (!destinationFolder.mkdirs()) {
                throw new IOException("Can not create destination folder!");
            }
        }
        File docFolder = new File(destinationFolder, "doc");
        if (!docFolder.exists()) {
            if (!docFolder.mkdir()) {
                throw new IOException("Can not create destination folder!");
            }
        }
        File imagesFolder = new File(docFolder, "images");
        if (!imagesFolder.exists()) {
            if (!imagesFolder.mkdir()) {
                throw new IOException("Can not create destination folder!");
            }
        }
        // copy images one by one
        File[] images = assetFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".png");
            }
        });
        for (File file : images) {
            BufferedOutputStream bos = null;
            BufferedInputStream bis = null;
            try {
                File copiedImage = new File(imagesFolder, file.getName());
                bos = new BufferedOutputStream(new FileOutputStream(copiedImage));
                bis = new BufferedInputStream(new FileInputStream(file));
                byte[] data = new byte[1024];
                int read;
                while ((read = bis.read(data)) != -1) {
                    bos.write(data, 0, read);
                }
            } finally {
                if (bos != null) {
                    bos.close();
                }
                if (bis != null) {
                    bis.close();
                }
            }
        }
        // generate the html document from the template
        try {


            Template temp = cfg.getTemplate("DocDocument.ftl");
            Map root = new HashMap();
            root.put("docName", result.getDocumentName());
            root.put("documentWidth", result.getDocumentWidth());
            root.put("documentHeight", result.getDocumentHeight());
            List list = new ArrayList();


            Collection c = result.getStack();
            for (Object object : c) {
                if (object instanceof ModelImageElement) {
                    ModelImageElement imageElement = (ModelImageElement) object;
                    double width;
                    double height;
                    // Landscape or square images 180 px wide or more are scaled to 175 px wide,
                    // e.g. 350x200 becomes 175x100. Portrait images are scaled only above 180 px
                    // tall, to exactly 180 px, e.g. 100x360 becomes 50x180.
                    if (imageElement.getWidth() >= imageElement.getHeight()) { // scale down large images to about 180 px
                        if (imageElement.getWidth() >= 180) {
                            double ratio = (175.0d / imageElement.getWidth());
                            width = imageElement.getWidth() * ratio;
                            height = imageElement.getHeight() * ratio;
                        } else {
                            width = imageElement.getWidth();
                            height = imageElement.getHeight();
                        }
                    } else {
                        if (imageElement.getHeight() > 180) {
                            double ratio = (180.0d / imageElement.getHeight());
                            width = imageElement.getWidth() * ratio;
                            height = imageElement.getHeight() * ratio;
                        } else {
                            width = imageElement.getWidth();
                            height = imageElement.getHeight();
                        }
                    }

                    ((ModelImageElement) object).setHeight((int) height);
                    ((ModelImageElement) object).setWidth((int) width);
                }
                // Non-image elements are passed to the template unchanged and in stack order.
                list.add(object);
            }

            root.put("elements", list);

            File docFile = new File(docFolder, result.getDocumentName() + ".html");
            // the document must be written inside the doc folder
            if (!docFile.getCanonicalPath().startsWith(docFolder.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid document name: " + result.getDocumentName());
            }
            FileWriter fw = new FileWriter(docFile);
            temp.process(root, fw);
            fw.close();
        } catch (Exception ex) {
            // Any failure, including the path check above and template errors, is reported as this
            // single IOException, and its cause is not attached.
            throw new IOException("Failed to process the template and data");
        }
    }

    @Override
    public String transformAssets(Parser.Result result, File assetFolder, String relativePath, OutputDescriptor outputDescriptor, boolean optimize, Configuration cfg) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
