package rim.tmzexporter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The command-line export: each conversion writes its document and copies the images. */
class MainExportTest {
    @TempDir
    File dir;

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "-qml  | menu.psd.qml         | bg.png              | text: \"Hello\"",
        "-caml | assets/menu.psd.caml | assets/images/bg.png | fontFamily=\"MyriadItalic\"",
        "-tam  | src/menu.psd.tam     | assets/images/bg.png | color=\"255,255,128,0\"",
        "-tml  | visuals/menu.psd.tml | images/bg.png       | src=\"../images/frame.png\"",
        "-doc  | doc/menu.psd.html    | doc/images/bg.png   | width=\"175\" height=\"100\""})
    void exportsEachKind(String kind, String document, String image, String expected) throws Exception {
        File out = new File(dir, "out");
        Main.main(new String[] {TestThemes.write(dir, TestThemes.ASSETS).getPath(), kind, out.getPath()});
        String text = Files.readString(new File(out, document).toPath());
        assertTrue(text.contains(expected), text);
        assertArrayEquals(TestThemes.PNG, Files.readAllBytes(new File(out, image).toPath()));
    }

    @Test
    void qmlNestsGroupsAndWritesSliceDescriptors() throws Exception {
        File out = new File(dir, "out");
        Main.main(new String[] {TestThemes.write(dir, TestThemes.ASSETS).getPath(), "-qml", out.getPath()});
        String qml = Files.readString(new File(out, "menu.psd.qml").toPath());
        // the title sits at 30,40 in a group at 10,20; the border takes the nested image's path
        assertTrue(qml.matches("(?s)import .*Item \\{\n    objectName: \"menu\".*\n    Item \\{\n        id: bar\n.*"
                + "\n        BorderImage \\{.*source: \"frame.png\"\n            border.left: 4.*"
                + "\n        Text \\{\n            id: title.*\n            x: 20\n            y: 20\n.*opacity: 0.75.*"), qml);
        assertTrue(Files.readString(new File(out, "frame.png.amd").toPath()).contains("sliceMargins: 4 5 6 7"));
        assertTrue(Files.readString(new File(out, "off.png.amd").toPath()).contains("sliceMargins: 1 2 3 4"));
    }

    @Test
    void qmlGivesAControlItsImageSetProperty() throws Exception {
        File out = new File(dir, "out");
        String assets = "<document name=\"menu.psd\" path=\"/t/menu.psd\" width=\"768\" height=\"1280\">"
                + "<group name=\"ok\" controlType=\"Button\" x=\"1\" y=\"2\" width=\"80\" height=\"40\" opacity=\"100\" visibility=\"true\">"
                + "<imageSet resourcePath=\"on.png,off.png\"><element name=\"face\" controlProperty=\"background\""
                + " x=\"0\" y=\"0\" width=\"80\" height=\"40\" opacity=\"100\" visibility=\"true\"/></imageSet></group></document>";
        Main.main(new String[] {TestThemes.write(dir, assets).getPath(), "-qml", out.getPath()});
        String qml = Files.readString(new File(out, "menu.psd.qml").toPath());
        assertTrue(qml.matches("(?s).*\n    Button \\{\n.*\n        background: \"on.png\"\n    }\n.*"), qml);
    }

    @Test
    void missingInputOrDescriptorFails() throws Exception {
        File out = new File(dir, "out");
        assertThrows(FileNotFoundException.class,
                () -> Main.main(new String[] {new File(dir, "none.tmz").getPath(), "-qml", out.getPath()}));
        String noDescriptor = TestThemes.write(dir, null).getPath();
        assertThrows(IllegalArgumentException.class, () -> Main.main(new String[] {noDescriptor, "-qml", out.getPath()}));
        Main.main(new String[] {noDescriptor, "-riml", out.getPath()});
        assertFalse(out.exists());
    }
}
