/*
 * Reads a mapping file line by line and builds a map from each target path to a host File, keeping
 * only lines that contain a target_map:key=value entry. The File overload opens a stream, hands it
 * to the stream overload and closes it even when parsing throws. Lines that don't match are
 * skipped, and a repeated key replaces the earlier entry after a debug message.
 */
package com.alrarix.bbt.deploy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AssetMapParser {

    /**
     * Group 1 runs from the prefix up to the first '=', so a key never contains '='. Group 2 takes
     * the rest of the line, so a value may contain it: "target_map:a/b=c=d" gives key "a/b" and
     * value "c=d". Because find is used, the prefix may appear anywhere in the line.
     */
    private static final Pattern MAP_ENTRY_PATTERN = Pattern
            .compile("target_map:([^=]+)=(.+)");

    public Map<String, File> parse(File mappingFile) throws IOException {
        FileInputStream is = new FileInputStream(mappingFile);
        Map<String, File> assetMap = null;
        try {
            assetMap = parse(is);
        } finally {
            is.close();
        }
        return assetMap;
    }

    /**
     * read mappings from the given input stream.
     *
     * @return a map of artifact name to full path
     */
    public Map<String, File> parse(InputStream in) {

        Map<String, File> assetMap = new HashMap<String, File>();
        Scanner scanner = new Scanner(in);
        // Only newline separates tokens, so each token is one whole line, spaces included; the
        // default delimiter would split on any whitespace.
        scanner.useDelimiter("\n");
        while (scanner.hasNext()) {

            String line = scanner.next();
            Matcher match = MAP_ENTRY_PATTERN.matcher(line);

            if (match.find()) {
                String targetPath = match.group(1);
                String hostPath = match.group(2);

                // put returns the File it replaced, so a non-null result means the key appeared
                // before; the later line wins.
                File previous = assetMap.put(targetPath, new File(hostPath));
                if (previous != null) {
                    Deploy.printDebug("Duplicate key " + targetPath + " found in mapping file.");
                }
            }
        }
        return assetMap;
    }
}
