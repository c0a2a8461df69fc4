/*
 * Stand-in for the SDK's package tool, which the packagers call through main(String[]) only as
 * "-verifymanifest <manifest file>": it checks a generated package manifest and exits 1 with the
 * errors on stderr when the manifest is invalid.
 */
package net.rim.tools.bar;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BarPackager {
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z0-9][A-Za-z0-9_-]*): (.*)");
    private static final Pattern VERSION = Pattern.compile("\\d{1,5}(\\.\\d{1,5}){0,3}");
    private static final String[] REQUIRED = { "Archive-Manifest-Version", "Package-Name", "Package-Id",
            "Package-Version", "Package-Author", "Application-Name", "Entry-Point" };

    public static void main(String[] args) {
        if (args.length != 2 || !args[0].equalsIgnoreCase("-verifymanifest")) {
            System.err.println("Usage: BarPackager -verifymanifest <manifest file>");
            System.exit(2);
        }
        List<String> errors;
        try {
            errors = verifyManifest(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        } catch (IOException e) {
            errors = List.of("cannot read " + args[1] + ": " + e.getMessage());
        }
        for (String error : errors) {
            System.err.println("Error: " + error);
        }
        if (!errors.isEmpty()) {
            System.exit(1);
        }
        System.out.println("Manifest is valid: " + args[1]);
    }

    /** Returns the rule violations of a manifest text: sections of "Name: value" lines. */
    public static List<String> verifyManifest(String text) {
        List<String> errors = new ArrayList<String>();
        Set<String> seen = new HashSet<String>();
        Set<String> section = new HashSet<String>();
        Set<String> assets = new HashSet<String>();
        String[] lines = text.split("\r?\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.isEmpty()) {
                section.clear();
                continue;
            }
            if (line.startsWith(" ")) {
                continue; // continuation of a folded line
            }
            Matcher m = ATTRIBUTE.matcher(line);
            if (!m.matches()) {
                errors.add("line " + (i + 1) + ": not a \"Name: value\" attribute: " + line);
                continue;
            }
            String name = m.group(1);
            String value = m.group(2);
            while (i + 1 < lines.length && lines[i + 1].startsWith(" ")) {
                value += lines[++i].substring(1);
            }
            if (!section.add(name)) {
                errors.add("line " + (i + 1) + ": duplicate attribute " + name + " in one section");
            }
            seen.add(name);
            if ((name.equals("Package-Version") || name.equals("Application-Version") || name.equals("Archive-Manifest-Version"))
                    && !VERSION.matcher(value).matches()) {
                errors.add("line " + (i + 1) + ": " + name + " is not a version of up to four numbers: " + value);
            }
            if (name.equals("Archive-Asset-Name")) {
                if (value.startsWith("/") || value.contains("..")) {
                    errors.add("line " + (i + 1) + ": asset path must be relative and inside the package: " + value);
                }
                if (!assets.add(value)) {
                    errors.add("line " + (i + 1) + ": asset listed twice: " + value);
                }
            }
        }
        for (String name : REQUIRED) {
            if (!seen.contains(name)) {
                errors.add("missing required attribute " + name);
            }
        }
        return errors;
    }
}
