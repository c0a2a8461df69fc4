package ide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Assembles the IDE's install folder: plugins/ holds the platform bundles of the ide/bundles-*.txt
 * lists and the jars the root pom pins (from the local Maven repository, fetched with mvn when
 * missing), the jars of ide/wrap-*.txt wrapped with bnd (each with the stand-ins of stubs that lie in
 * its packages in place of its own classes), and the bundle jar of every module of the root pom that
 * has a META-INF/MANIFEST.MF; configuration/config.ini installs them all.
 * Run as {@code java ide/src/main/java/ide/Assemble.java <root> <install> [target folder]}.
 */
public final class Assemble {
    static final String BND = "biz.aQute.bnd:biz.aQute.bnd:7.1.0";
    /**
     * Any os.arch other than aarch64 counts as x86_64.
     */
    static final String ARCH = "aarch64".equals(System.getProperty("os.arch")) ? "aarch64" : "x86_64";
    /**
     * Start levels for config.ini. Bundles absent here are only installed, at the default start
     * level.
     */
    static final Map<String, String> START = Map.of("org.eclipse.equinox.common", "@2:start",
            "org.apache.felix.scr", "@2:start", "org.eclipse.equinox.event", "@2:start",
            "org.eclipse.core.runtime", "@start");

    public static void main(String[] args) throws Exception {
        List<String> project = assemble(new File(args[0]), new File(args[1]), args.length > 2 ? args[2] : "target");
        System.out.println("Assembled " + args[1] + " with the project bundles " + project);
    }

    /** Assembles the install folder and returns the symbolic names of the project's bundles. */
    public static List<String> assemble(File root, File install, String target) throws IOException, InterruptedException {
        File ide = new File(root, "ide");
        // Comments are stripped so the regexes below never pick up commented-out modules,
        // properties or dependencies.
        String pom = Files.readString(new File(root, "pom.xml").toPath()).replaceAll("(?s)<!--.*?-->", "");
        List<String> gavs = lines(new File(ide, "bundles-headless.txt"), new File(ide, "bundles-workbench.txt"),
                new File(ide, "bundles-ide-extra.txt"));
        gavs.addAll(pinned(pom));
        Set<String> plain = new LinkedHashSet<>();
        // The GTK fragment follows the host arch; the set drops duplicate G:A:Vs.
        gavs.forEach(gav -> plain.add(gav.replace("gtk.linux.x86_64", "gtk.linux." + ARCH)));
        List<String[]> wraps = new ArrayList<>();
        for (String line : lines(new File(ide, "wrap-sources.txt"), new File(ide, "wrap-extra.txt"))) {
            // Fields: G:A:V, symbolic name, bundle version, export version, then key:value bnd
            // instructions.
            String[] wrap = line.split("\\s+");
            wraps.add(wrap);
            // A wrapped jar must not also be copied as it is.
            plain.remove(wrap[0]);
        }
        Set<String> all = new LinkedHashSet<>(plain);
        wraps.forEach(w -> all.add(w[0]));
        // bnd is run from the local repository, so it must be fetched too.
        all.add(BND);
        fetch(all, install);

        File plugins = new File(install, "plugins");
        // Cleared each run so bundles of older versions do not stay installed.
        delete(plugins);
        delete(new File(install, "configuration"));
        plugins.mkdirs();
        Map<String, String> bundles = new LinkedHashMap<>();
        for (String gav : plain) {
            if (copy(jar(gav), plugins, bundles) == null) {
                // not a bundle: wrapped with its Maven name and version
                String[] p = gav.split(":");
                // "1.2.3.Final" gives "1.2.3." and then "1.2.3"; "33.0.0-jre" gives "33.0.0".
                String version = p[2].replaceAll("[^0-9.].*", "").replaceAll("\\.$", "");
                // For example, "com.example:failure-access" becomes "com.example.failure.access".
                // The export version is the bundle version.
                wraps.add(new String[] {gav, p[0] + "." + p[1].replace('-', '.'), version, version});
            }
        }
        File[] stubs = new File(root, "stubs/" + target).listFiles((d, n) -> n.endsWith(".jar") && !n.matches(".*-(sources|tests|javadoc)\\.jar"));
        wrap(wraps, install, plugins, bundles, stubs != null && stubs.length == 1 ? stubs[0] : null);
        List<String> project = new ArrayList<>();
        // Only the first modules block is read.
        Matcher modules = Pattern.compile("(?s)<modules>(.*?)</modules>").matcher(pom);
        Matcher module = Pattern.compile("<module>\\s*([^<]+?)\\s*</module>").matcher(modules.find() ? modules.group(1) : "");
        while (module.find()) {
            File dir = new File(root, module.group(1));
            if (!new File(dir, "META-INF/MANIFEST.MF").isFile()) {
                continue;
            }
            File[] jars = new File(dir, target).listFiles((d, n) -> n.endsWith(".jar") && !n.matches(".*-(sources|tests|javadoc)\\.jar"));
            // Exactly one bundle jar is required; none or several is an error.
            if (jars == null || jars.length != 1) {
                throw new IOException(module.group(1) + " has no bundle jar in " + target + ": build the modules first (mvn -B -DskipTests package)");
            }
            project.add(copy(jars[0], plugins, bundles));
        }
        writeConfig(new File(install, "configuration"), bundles);
        return project;
    }

    /** G:A:V of each dependency that the root pom's dependencyManagement pins for run time. */
    static List<String> pinned(String pom) {
        Map<String, String> properties = new LinkedHashMap<>();
        Matcher top = Pattern.compile("(?s)<properties>(.*?)</properties>").matcher(pom);
        // Only simple properties of the first properties block are read; the back-reference needs
        // a matching close tag.
        Matcher m = Pattern.compile("<([\\w.]+)>([^<]*)</\\1>").matcher(top.find() ? top.group(1) : "");
        while (m.find()) {
            properties.put(m.group(1), m.group(2));
        }
        List<String> pins = new ArrayList<>();
        String managed = pom.replaceAll("(?s).*<dependencyManagement>(.*?)</dependencyManagement>.*", "$1");
        for (String dependency : managed.split("<dependency>")) {
            // groupId, artifactId and version must follow each other with nothing between the
            // tags.
            Matcher d = Pattern.compile("<groupId>(.*?)</groupId><artifactId>(.*?)</artifactId><version>(.*?)</version>").matcher(dependency);
            if (d.find() && !dependency.contains("<scope>test</scope>")) {
                String gav = d.group(1) + ":" + d.group(2) + ":" + d.group(3);
                for (Map.Entry<String, String> p : properties.entrySet()) {
                    // Only placeholders naming those properties are replaced; any others stay as
                    // written.
                    gav = gav.replace("${" + p.getKey() + "}", p.getValue());
                }
                pins.add(gav);
            }
        }
        return pins;
    }

    static List<String> lines(File... files) throws IOException {
        List<String> lines = new ArrayList<>();
        for (File file : files) {
            for (String line : Files.readAllLines(file.toPath())) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    lines.add(line.trim());
                }
            }
        }
        return lines;
    }

    static File jar(String gav) {
        String[] p = gav.split(":");
        String repo = System.getProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository");
        // For example, "org.osgi:osgi.core:8.0.0" maps to
        // org/osgi/osgi.core/8.0.0/osgi.core-8.0.0.jar. Only G:A:V is handled, with no classifier.
        return new File(repo, p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + p[1] + "-" + p[2] + ".jar");
    }

    /** Downloads the jars missing from the local repository with one Maven run. */
    static void fetch(Set<String> gavs, File install) throws IOException, InterruptedException {
        StringBuilder pom = new StringBuilder("<project><modelVersion>4.0.0</modelVersion><groupId>ide</groupId>"
                + "<artifactId>fetch</artifactId><version>1</version><packaging>pom</packaging><dependencies>\n");
        boolean missing = false;
        for (String gav : gavs) {
            if (!jar(gav).isFile()) {
                String[] p = gav.split(":");
                // The wildcard exclusion fetches only the listed jars, none of their dependencies.
                pom.append("<dependency><groupId>").append(p[0]).append("</groupId><artifactId>").append(p[1])
                        .append("</artifactId><version>").append(p[2]).append("</version><exclusions><exclusion>")
                        .append("<groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n");
                missing = true;
            }
        }
        if (!missing) {
            return;
        }
        File fetch = new File(install, "fetch/pom.xml");
        fetch.getParentFile().mkdirs();
        Files.writeString(fetch.toPath(), pom + "</dependencies></project>\n");
        List<String> command = new ArrayList<>(List.of("mvn", "-B", "-q", "-f", fetch.getPath(),
                "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve"));
        if (System.getProperty("maven.repo.local") != null) {
            // mvn must fill the same repository that jar() reads.
            command.add("-Dmaven.repo.local=" + System.getProperty("maven.repo.local"));
        }
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IOException("Could not fetch the bundles listed in " + fetch);
        }
    }

    /** Copies a bundle to plugins/ as symbolicName_version.jar; returns its name, or null for a plain jar. */
    static String copy(File jar, File plugins, Map<String, String> bundles) throws IOException {
        Attributes main;
        try (JarFile file = new JarFile(jar)) {
            // A jar without a manifest has no symbolic name, so it is treated as a plain jar.
            main = file.getManifest() == null ? new Attributes() : file.getManifest().getMainAttributes();
        }
        String name = main.getValue("Bundle-SymbolicName");
        if (name == null) {
            return null;
        }
        // Drops directives such as ";singleton:=true".
        name = name.split(";")[0].trim();
        // The first jar of a name wins, so order matters: listed bundles and pins, then wrapped
        // jars, then the project modules.
        if (!bundles.containsKey(name)) {
            String file = name + "_" + main.getValue("Bundle-Version") + ".jar";
            Files.copy(jar.toPath(), new File(plugins, file).toPath(), StandardCopyOption.REPLACE_EXISTING);
            bundles.put(name, file);
        }
        return name;
    }

    /** Wraps each G:A:V with the bnd instructions of its line, all in one bnd run. */
    static void wrap(List<String[]> wraps, File install, File plugins, Map<String, String> bundles, File stubs) throws IOException, InterruptedException {
        File dir = new File(install, "wrap");
        delete(dir);
        File out = new File(dir, "out");
        out.mkdirs();
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-jar", jar(BND).getPath(), "buildx", "-o", out.getPath()));
        for (String[] wrap : wraps) {
            Map<String, String> bnd = new LinkedHashMap<>();
            // With "@", bnd unpacks the jar's content into the bundle.
            bnd.put("-includeresource", "@" + withStandIns(jar(wrap[0]), stubs, dir).getAbsolutePath());
            bnd.put("Bundle-SymbolicName", wrap[1]);
            bnd.put("Bundle-Version", wrap[2]);
            bnd.put("-exportcontents", "*;version=" + wrap[3]);
            // Optional imports keep missing packages from blocking resolution.
            bnd.put("Import-Package", "*;resolution:=optional");
            bnd.put("-noimportjava", "true");
            for (int i = 4; i < wrap.length; i++) {
                // Split at the first colon; a key given here replaces the default above.
                bnd.put(wrap[i].substring(0, wrap[i].indexOf(':')), wrap[i].substring(wrap[i].indexOf(':') + 1));
            }
            StringBuilder text = new StringBuilder();
            bnd.forEach((k, v) -> text.append(k).append(": ").append(v).append('\n'));
            File file = new File(dir, wrap[1].split(";")[0] + ".bnd");
            Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
            command.add(file.getPath());
        }
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IOException("bnd could not wrap the jars of " + dir);
        }
        // Every jar bnd wrote is installed under its own symbolic name and version.
        for (File jar : out.listFiles()) {
            copy(jar, plugins, bundles);
        }
    }

    /**
     * The jar with the classes of the stubs jar that lie in its packages (stand-ins for the part of
     * it that is missing; a package is not split between bundles) in place of its own, in dir; the
     * jar itself when stubs has none.
     */
    static File withStandIns(File jar, File stubs, File dir) throws IOException {
        Map<String, byte[]> standIns = new LinkedHashMap<>();
        try (JarFile in = new JarFile(jar)) {
            Set<String> packages = new LinkedHashSet<>();
            // The package is the entry path up to and including the last '/': "a/b/C.class" gives
            // "a/b/".
            in.stream().filter(e -> e.getName().endsWith(".class")).forEach(e -> packages.add(e.getName().substring(0, e.getName().lastIndexOf('/') + 1)));
            if (stubs != null) {
                try (JarFile standIn = new JarFile(stubs)) {
                    for (JarEntry e : standIn.stream().toList()) {
                        // Stub classes in packages the jar lacks are left out.
                        if (e.getName().endsWith(".class") && packages.contains(e.getName().substring(0, e.getName().lastIndexOf('/') + 1))) {
                            standIns.put(e.getName(), standIn.getInputStream(e).readAllBytes());
                        }
                    }
                }
            }
            if (standIns.isEmpty()) {
                return jar;
            }
            File patched = new File(dir, jar.getName());
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(patched))) {
                for (JarEntry e : in.stream().toList()) {
                    // Replaced entries are skipped, since JarOutputStream rejects duplicate entry
                    // names.
                    if (!standIns.containsKey(e.getName())) {
                        out.putNextEntry(new JarEntry(e.getName()));
                        in.getInputStream(e).transferTo(out);
                    }
                }
                // This adds stub classes that replace the jar's own and also stub classes that are
                // new to its packages.
                for (Map.Entry<String, byte[]> e : standIns.entrySet()) {
                    out.putNextEntry(new JarEntry(e.getKey()));
                    out.write(e.getValue());
                }
            }
            return patched;
        }
    }

    static void writeConfig(File configuration, Map<String, String> bundles) throws IOException {
        StringBuilder list = new StringBuilder();
        bundles.forEach((name, file) -> {
            // The framework and launcher are left out of osgi.bundles; the framework runs from the
            // class path.
            if (!name.equals("org.eclipse.osgi") && !name.equals("org.eclipse.equinox.launcher")) {
                list.append(list.length() == 0 ? "" : ",").append("reference:file:").append(file).append(START.getOrDefault(name, ""));
            }
        });
        configuration.mkdirs();
        Files.writeString(new File(configuration, "config.ini").toPath(), "osgi.bundles=" + list
                + "\nosgi.bundles.defaultStartLevel=4\neclipse.application=org.eclipse.ui.ide.workbench\n");
    }

    static void delete(File dir) throws IOException {
        if (dir.exists()) {
            try (Stream<Path> paths = Files.walk(dir.toPath())) {
                // Reverse order deletes children before their folders.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
    }

    private Assemble() {
    }
}
