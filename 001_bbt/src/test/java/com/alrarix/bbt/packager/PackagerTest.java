package com.alrarix.bbt.packager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.device.Device;
import standin.device.InstallerService;

/** Runs the packagers as their command lines do, each in its own JVM. */
class PackagerTest {
    /**
     * One folder is shared by all tests: inputs are written once, and tests add or change files in
     * it, such as bid.txt.
     */
    @TempDir
    static File dir;
    static String device;

    /**
     * The first %s is the version number; the second adds elements just before the closing tag.
     */
    static final String DESCRIPTOR = "<qnx><id>com.example.hello</id><name>Hello</name><versionNumber>%s</versionNumber>"
            + "<author>Dev</author><asset path=\"hello\" entry=\"true\">hello</asset><icon><image>icon.png</image></icon>"
            + "<action>access_internet</action>%s</qnx>";

    @BeforeAll
    static void inputs() throws Exception {
        write("bar-descriptor.xml", String.format(DESCRIPTOR, "1.0.0", ""));
        write("hello", "#!/bin/sh\necho hello\n");
        write("icon.png", "not really a png");
        write("uri/d.xml", "<qnx><id>com.example.site</id><name>Site</name><versionNumber>1.0.0</versionNumber><uri>http://example.com/</uri></qnx>");
        write("python/d.xml", "<qnx><id>com.example.py</id><name>Py</name><versionNumber>1.0.0</versionNumber><asset path=\"main.py\" entry=\"true\">main.py</asset></qnx>");
        write("python/main.py", "print(1)\n");
        write("custom/d.xml", "<qnx><id>com.example.c</id><name>C</name><versionNumber>1.0.0</versionNumber><uri>app/assets/run.sh</uri><entryPointType>Qnx/Custom</entryPointType></qnx>");
        write("air/app.xml", "<application xmlns=\"urn:example:app\"><id>com.example.air</id><filename>Air</filename><name>Air</name>"
                + "<versionNumber>1.0.0</versionNumber><initialWindow><autoOrients>true</autoOrients></initialWindow></application>");
        write("air/d.swf", "FWS");
        // Tests address the installer by the port read back from getPort, never a fixed one.
        InstallerService installer = new InstallerService(0);
        // The device keeps its files under dir/device, and the tests log in with "pw"; a test
        // checks device/apps for the installed copy.
        new Device(new File(dir, "device"), "pw").start(List.of(installer));
        device = "127.0.0.1:" + installer.getPort();
    }

    static File write(String name, String text) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String nativePackager(int expectedExit, String... args) throws Exception {
        return run("", "com.alrarix.bbt.nativepackager.BarNativePackager", expectedExit, args);
    }

    static String run(String folder, String main, int expectedExit, String... args) throws Exception {
        // Each run gets a fresh JVM on the same class path. user.home points into the temp folder,
        // so per-user files stay there. The exports open the JDK's internal xerces parser and
        // serializer packages. The property lets a security manager be set at run time.
        List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.security.manager=allow", "-Duser.home=" + dir, "--add-exports",
                "java.xml/com.sun.org.apache.xerces.internal.parsers=ALL-UNNAMED", "--add-exports",
                "java.xml/com.sun.org.apache.xml.internal.serialize=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), main));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into the output so error texts can be asserted. The working
        // folder makes relative file arguments resolve inside dir/folder.
        Process p = new ProcessBuilder(command).directory(new File(dir, folder)).redirectErrorStream(true).start();
        // The output is read fully before waitFor, so a full pipe cannot stall the child.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is passed as the failure message, so a wrong exit code shows what the tool
        // printed.
        assertEquals(expectedExit, p.waitFor(), out);
        return out;
    }

    static String manifest(String bar) throws Exception {
        try (ZipFile zip = new ZipFile(new File(dir, bar))) {
            return new String(zip.getInputStream(zip.getEntry("META-INF/MANIFEST.MF")).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void nativePackagerPackagesTheDescriptorAndTwoFilesAndListsThem() throws Exception {
        String out = nativePackager(0, "-package", "hello.bar", "-devMode", "-list", "bar-descriptor.xml", "hello", "icon.png");
        assertTrue(out.contains("native/icon.png"), out);
        try (ZipFile zip = new ZipFile(new File(dir, "hello.bar"))) {
            // The entry order is part of the format: the manifest first, then the assets, then the
            // descriptor last under native/.
            assertEquals("[META-INF/MANIFEST.MF, native/hello, native/icon.png, native/bar-descriptor.xml]",
                    zip.stream().map(e -> e.getName()).toList().toString());
        }
        byte[] digest = MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(new File(dir, "hello").toPath()));
        String manifest = manifest("hello.bar");
        // The digest is SHA-512 in URL-safe Base64 without padding. Each manifest line ends in a
        // bare \n.
        assertTrue(manifest.contains("Archive-Asset-Name: native/hello\nArchive-Asset-SHA-512-Digest: "
                + Base64.getUrlEncoder().withoutPadding().encodeToString(digest) + "\n"), manifest);
        assertTrue(manifest.contains("Entry-Point: app/native/hello\n"), manifest);
        assertTrue(nativePackager(0, "-listManifest", "hello.bar").contains("Package-Name: com.example.hello"));
    }

    /**
     * Columns: the working folder, the main class under com.alrarix.bbt, a line the manifest must
     * hold, and an asset it must list.
     */
    @ParameterizedTest
    @CsvSource({ "uri, uripackager.BarUriPackager, Entry-Point: http://example.com/, uri/d.xml",
            "python, pythonpackager.BarPythonPackager, Entry-Point: app/python/main.py, python/main.py",
            "custom, custompackager.BarCustomPackager, Entry-Point-Type: Qnx/Custom, assets/d.xml",
            "air, airpackager.BarAirPackager, Entry-Point: app/air/app.xml, air/d.swf" })
    void otherPackagersPackageTheirEntryPoints(String folder, String main, String entry, String asset) throws Exception {
        // The AIR packager gets -noAirValidation and the descriptor first. Python also needs its
        // entry script passed.
        String[] files = folder.equals("air") ? new String[] { "-noAirValidation", "app.xml", "d.swf" }
                : folder.equals("python") ? new String[] { "d.xml", "main.py" } : new String[] { "d.xml" };
        List<String> args = new ArrayList<String>(List.of("-package", "out.bar"));
        args.addAll(Arrays.asList(files));
        run(folder, "com.alrarix.bbt." + main, 0, args.toArray(new String[0]));
        String manifest = manifest(folder + "/out.bar");
        assertTrue(manifest.contains(entry + "\n") && manifest.contains("Archive-Asset-Name: " + asset + "\n"), manifest);
    }

    @Test
    void doubleStarInTheMiddleOfAFilterAlsoMatchesNoFolder() {
        AssetGroup group = new AssetGroup("assets", "assets");
        // A ** between folders also matches zero folders, so assets/icon.png passes as well as
        // assets/a/b/icon.png.
        group.setInclusion("assets/**/*.png");
        assertTrue(group.isAccepted(new File(dir, "assets/icon.png")));
        assertTrue(group.isAccepted(new File(dir, "assets/a/b/icon.png")));
        assertFalse(group.isAccepted(new File(dir, "assets/icon.txt")));
    }

    @Test
    void installAndLaunchReachTheDevice() throws Exception {
        String out = nativePackager(0, "-package", "app.bar", "-installApp", "-launchApp", "-device", device, "-password", "pw",
                "bar-descriptor.xml", "hello", "icon.png");
        // "pid::" in the output shows the launch was answered.
        assertTrue(out.contains("Sending request: Install") && out.contains("pid::"), out);
        // list()[0] assumes this is the only test that installs on the device.
        assertTrue(new File(dir, "device/apps").list()[0].startsWith("com.example.hello.testRel_"));
        // A wrong password ends with exit code 2, unlike the argument errors, which end with 1.
        assertTrue(nativePackager(2, "-launchApp", "-device", device, "-password", "wrong", "app.bar").contains("Authentication failed"));
    }

    @Test
    void generateDebugTokenEndsInTheAuthorityRefusal() throws Exception {
        // The refusal ends with exit 2 and leaves no token file behind.
        String out = nativePackager(2, "-generateDebugToken", "-device", device, "-password", "pw", "token.bar");
        assertTrue(out.contains("The signing authority refused the request: debug token token.bar for device "), out);
        assertFalse(new File(dir, "token.bar").exists());
    }

    @Test
    void signDevSignsWithTheDevelopersKeyAndSignIsRefused() throws Exception {
        // The key pair is EC under the alias "author"; the output is drained before waitFor.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "author", "-keyalg", "EC", "-dname", "CN=dev", "-storetype", "PKCS12", "-keystore",
                new File(dir, "dev.p12").getPath(), "-storepass", "devpass").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        nativePackager(0, "-package", "signed.bar", "-signDev", "-keystore", "dev.p12", "-storepass", "devpass", "bar-descriptor.xml", "hello", "icon.png");
        try (ZipFile zip = new ZipFile(new File(dir, "signed.bar"))) {
            // The algorithm must match the EC key created above. The signature covers the bytes of
            // AUTHOR.SF.
            Signature signature = Signature.getInstance("SHA512withECDSA");
            signature.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(zip.getInputStream(zip.getEntry("META-INF/AUTHOR.CER"))));
            signature.update(zip.getInputStream(zip.getEntry("META-INF/AUTHOR.SF")).readAllBytes());
            assertTrue(signature.verify(zip.getInputStream(zip.getEntry("META-INF/AUTHOR.SIG")).readAllBytes()));
        }
        // -sign, unlike -signDev, goes to the signing authority, which refuses with exit 2.
        assertTrue(nativePackager(2, "-package", "rdk.bar", "-sign", "-keystore", "dev.p12", "-storepass", "devpass",
                "bar-descriptor.xml", "hello", "icon.png").contains("refused the request: signature of rdk.bar"));
    }

    @Test
    void missingDescriptorOrBadArgumentsGiveTheToolsErrors() throws Exception {
        // Argument and descriptor errors all end with exit code 1.
        assertTrue(nativePackager(1, "-package", "x.bar", "nosuch.xml").contains("Error: File or directory does not exist: "));
        assertTrue(nativePackager(1, "-package", "x.bar", "hello").contains("Error: An application descriptor (.xml) is expected as the first file, found: hello"));
        assertTrue(nativePackager(1, "-package", "x.zip", "bar-descriptor.xml").contains("Error: The package file must have the .bar extension: x.zip"));
        // An option given last, with no value after it, is reported by name.
        assertTrue(nativePackager(1, "x.bar", "bar-descriptor.xml", "-buildId").contains("Error: Missing argument for -buildId"));
    }

    @Test
    void manifestFollowsTheVersionBuildIdAndModeRules() throws Exception {
        write("bid.txt", "7");
        nativePackager(0, "-package", "v10.bar", "-barVersion", "1.0", "-buildIdFile", "bid.txt", "bar-descriptor.xml", "hello", "icon.png");
        String manifest = manifest("v10.bar");
        // The descriptor's actions, plus run_native, are listed in brackets before the entry
        // point.
        assertTrue(manifest.contains("Package-Version: 1.0.0.7\n") && manifest.contains("Entry-Point: [access_internet,run_native] app/native/hello\n"), manifest);
        assertFalse(manifest.contains("Entry-Point-User-Actions"), manifest);
        assertEquals("8", new String(Files.readAllBytes(new File(dir, "bid.txt").toPath())));
        // Exactly eight word characters must follow the shown prefix of Package-Id.
        assertTrue(manifest.matches("(?s).*\nPackage-Id: testRel_ample_hello\\w{8}\n.*"), manifest);
    }

    @Test
    void validationRejectsBadValuesAndManifests() throws Exception {
        // A name longer than 25 characters is refused with exit 1.
        write("long.xml", String.format(DESCRIPTOR, "1.0.0", "").replace("<name>Hello", "<name>A name much longer than allowed"));
        assertTrue(nativePackager(1, "-package", "x.bar", "long.xml", "hello", "icon.png").contains("is longer than 25 characters"));
        // Leaving out icon.png breaks the descriptor's icon reference.
        assertTrue(nativePackager(1, "-package", "x.bar", "bar-descriptor.xml", "hello").contains("Entry-Point-Icon: the asset icon.png cannot be found"));
        write("badversion.xml", String.format(DESCRIPTOR, "1.x", ""));
        // A malformed version fails with exit 2 unless -noBarValidation skips the check.
        assertTrue(nativePackager(2, "-package", "x.bar", "badversion.xml", "hello", "icon.png").contains("Package-Version is not a version"));
        nativePackager(0, "-package", "x.bar", "-noBarValidation", "badversion.xml", "hello", "icon.png");
    }

    @Test
    void optionsParseByNameAliasInlineJammedMultiAndFile() throws Exception {
        write("opts.txt", "-author\nFrom File");
        CommonOptions options = new CommonOptions();
        // Covers an uppercase name, name=value, a value jammed after -C, a repeated -env, the
        // -connect alias and an @file read as further options.
        options.parseOptions(new ArrayList<String>(List.of("-PASSWORD", "secret", "-device=1.2.3.4", "-C/tmp", "-env", "A=1",
                "-env", "B=2", "-connect", "host", "@" + new File(dir, "opts.txt"))));
        assertEquals("1.2.3.4", options.DEVICE.getValue());
        assertEquals("secret", options.PASSWORD.getValue());
        assertEquals("/tmp", options.FILES_C.getValue());
        assertEquals("[A=1, B=2]", options.ENV.getArgs().toString());
        assertEquals("host", options.DEBUG_HOST.getValue());
        assertEquals("From File", options.AUTHOR.getValue());
        // An option with no value left raises IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new CommonOptions().parseOptions(new ArrayList<String>(List.of("-device"))));
    }
}
