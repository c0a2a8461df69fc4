package rim.tmzexporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes the small theme archives the tests export. */
final class TestThemes {
    /** A 1x1 PNG. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    static final String ASSETS = "<document name=\"menu.psd\" path=\"/t/menu.psd\" width=\"768\" height=\"1280\">"
            + "<group id=\"bar\" name=\"bar\" x=\"10\" y=\"20\" opacity=\"100\" visibility=\"true\">"
            + "<text font=\"Sans\" family=\"Sans\" postScriptName=\"Sans\" style=\"Italic\" size=\"12\" color=\"ff8000\">"
            + "<element id=\"title\" name=\"title\" x=\"30\" y=\"40\" width=\"100\" height=\"20\" opacity=\"75\" visibility=\"true\"/>"
            + "<string>Hello</string></text>"
            + "<border a=\"4\" b=\"5\" c=\"6\" d=\"7\">"
            + "<element name=\"frame\" x=\"10\" y=\"20\" width=\"350\" height=\"200\" opacity=\"100\" visibility=\"true\"/>"
            + "<image resourcePath=\"frame.png\"/></border></group>"
            + "<imageSet resourcePath=\"on.png,off.png:[1|2|3|4]\">"
            + "<element name=\"switch\" x=\"5\" y=\"6\" width=\"30\" height=\"10\" opacity=\"100\" visibility=\"true\"/></imageSet>"
            + "<image resourcePath=\"bg.png\">"
            + "<element name=\"bg\" x=\"0\" y=\"0\" width=\"100\" height=\"360\" opacity=\"100\" visibility=\"true\"/></image>"
            + "</document>";

    static File write(File dir, String assets) throws IOException {
        File tmz = new File(dir, "theme.tmz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmz))) {
            if (assets != null) {
                zip.putNextEntry(new ZipEntry("assets.xml"));
                zip.write(assets.getBytes(StandardCharsets.UTF_8));
            }
            for (String image : new String[] {"frame.png", "on.png", "off.png", "bg.png"}) {
                zip.putNextEntry(new ZipEntry(image));
                zip.write(PNG);
            }
        }
        return tmz;
    }

    private TestThemes() {
    }
}
