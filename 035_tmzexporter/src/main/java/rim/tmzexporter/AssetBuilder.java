package rim.tmzexporter;

import freemarker.template.Configuration;

import java.io.File;
import java.io.IOException;

import rim.tmzexporter.parser.Parser;

/**
 * This interface should be implemented by all asset generator
 *
 */
public interface AssetBuilder {

    /**
     * Call to transform image and respective asset descriptors into files in a disk
     *
     * @param result the representation of tmz assets file to export
     * @param assetFolder the folder where image files are located
     * @param destinationFolder the folder where to put all exported files
     * @param optimize <ul><li><code>true</code> to optimize bitmaps for smaller size</li><li><code>false</code> otherwise</li></ul>
     * @param cfg Free marker configuration for template generation
     *
     * @throws java.io.IOException
     *
     *
     */
    public void transformAssets(Parser.Result result, File assetFolder, File destinationFolder, boolean optimize, Configuration cfg) throws IOException;

    /**
     * Call to transform image and respective asset descriptors and return the generated snippet
     *
     * @param result the representation of tmz assets file to export
     * @param assetFolder the folder where image files are located
     * @param relativePath the relative path for resource location
     * @param outputDescriptor the destination
     * @param optimize <ul><li><code>true</code> to optimize bitmaps for smaller size</li><li><code>false</code> otherwise</li></ul>
     * @param cfg Free marker configuration for template generation
     * @return the generated snippet
     *
     * @throws java.io.IOException
     *
     *
     */
    public String transformAssets(Parser.Result result, File assetFolder, String relativePath, OutputDescriptor outputDescriptor, boolean optimize, Configuration cfg) throws IOException;

}
