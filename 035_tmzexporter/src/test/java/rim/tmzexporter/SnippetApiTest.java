package rim.tmzexporter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The API the QML editor's theme import calls. */
class SnippetApiTest {
    @TempDir
    File dir;

    @Test
    void listsImagesBordersAndImageSetMembers() throws Exception {
        assertArrayEquals(new String[] {"bg.png", "on.png", "off.png:[1|2|3|4]", "frame.png"},
                Main.listAvailableResources(TestThemes.write(dir, TestThemes.ASSETS)));
        assertNull(Main.listAvailableResources(TestThemes.write(dir, null)));
    }

    @Test
    void qmlSnippetIsInlineAndHandsOverItsFiles() throws Exception {
        Map<String, byte[]> files = new TreeMap<>();
        OutputDescriptor output = (name, data) -> {
            try {
                files.put(name, data.readAllBytes());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
        String snippet = Main.generateSnippet(Main.ExportTypes.QML, TestThemes.write(dir, TestThemes.ASSETS), "images/", output);
        assertFalse(snippet.contains("import"), snippet);
        assertTrue(snippet.contains("objectName: \"menu.psd\"") && snippet.contains("source: \"images/frame.png\""), snippet);
        assertEquals("[bg.png, frame.png, frame.png.amd, off.png, off.png.amd, on.png]", files.keySet().toString());
        assertArrayEquals(TestThemes.PNG, files.get("bg.png"));
    }

    @Test
    void camlAndTamSnippetsUseTheRelativePath() throws Exception {
        OutputDescriptor ignore = (name, data) -> { };
        String caml = Main.generateSnippet(Main.ExportTypes.CAML, TestThemes.write(dir, TestThemes.ASSETS), "res/", ignore);
        assertTrue(caml.startsWith("<image") && caml.contains("source=\"res/bg.png\""), caml);
        String tam = Main.generateSnippet(Main.ExportTypes.TAM, TestThemes.write(dir, TestThemes.ASSETS), "res/", ignore);
        assertTrue(tam.startsWith("<image") && tam.contains("src=\"res/frame.png\" left=\"4\""), tam);
    }
}
