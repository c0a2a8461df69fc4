/*
 * Command-line tool that builds a BAR archive either from an AIR application descriptor plus asset
 * files or from an existing .air/.airi package, which it unzips and repackages.
 * processSpecialOptions reads the AIR options, picks a captive runtime folder and unpacks each
 * .ane into a temporary META-INF tree. parseSourceFiles identifies the descriptor and configures
 * the AirBarValueProvider. finalizeBARPackager can validate through the ADT tool loaded by
 * reflection, then rewrites the descriptor and adds it to the archive. The captive provider is
 * chosen only if captiveRuntimeDir is already set when initializeProvider runs, and the temporary
 * directories collected in tmpFiles are deleted in cleanUp.
 */
package com.alrarix.bbt.airpackager;

import com.alrarix.bbt.bar.BARPackager;
import com.alrarix.bbt.bar.FileUtils;
import com.alrarix.bbt.captiveairpackager.CaptiveAirBarValueProvider;
import com.alrarix.bbt.packager.AbstractPackager;
import com.alrarix.bbt.packager.BbtBarValueProvider;
import com.alrarix.bbt.packager.Messages;
import com.alrarix.bbt.packager.Option;
import com.alrarix.bbt.xml.AppDescriptorXml;
import com.alrarix.bbt.xml.BaseXml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class BarAirPackager extends AbstractPackager {

    /**
     * Names of the platform descriptors: they are excluded from validation arguments and rejected
     * when they appear as the first source file.
     */
    private static final String BLACKBERRY_TABLET_XML = "blackberry-tablet.xml";
    private static final String BAR_XML = "bar-descriptor.xml";
    /**
     * Path of the .air/.airi input when the first source file was one; otherwise null.
     */
    private String airFile;
    public static void main(String[] args) {
        new BarAirPackager().runPackager(args);
    }
    // temporary files and directories removed in cleanUp
    private ArrayList<File> tmpFiles = new ArrayList<File>();
    /**
     * Path of the current AIR descriptor; rewriteAppDesc repoints it at temporary rewritten
     * copies.
     */
    private String descriptor;
    /**
     * Set from -captiveRuntime or from a captive target; it selects the provider and adds the
     * runtime files under "native".
     */
    private File captiveRuntimeDir;

    @Override
    protected void initializeProvider() {
        if (captiveRuntimeDir == null)
            setProvider(new AirBarValueProvider());
        else
            setProvider(new CaptiveAirBarValueProvider());
    }

    @Override
    public void cleanUp() {
        Iterator<File> it = tmpFiles.iterator();
        while (it.hasNext()) {
            File f = it.next();
            // A failed deletion only produces a warning, so the remaining temporary files are
            // still processed.
            if (!FileUtils.removeFileTree(f)) {
                printWarning(Messages.getString("AirPack.CannotDelete") + f);
            }
        }
    }

    @Override
    protected void initializeBARPackager(BARPackager packager) {
        if (airFile != null) {
        }
    }

    @Override
    protected void finalizeBARPackager(BARPackager packager) throws IOException {
        // Validation and adding the descriptor happen only for the package command.
        if (pcommands.contains("package")) {
            if (airvalidation) {
                validateAir();
            }
            // The name is taken before rewriteAppDesc, so the archive keeps the original file name
            // even though descriptor then points at a temporary file such as appdesc123-app.xml.
            String name = new File(descriptor).getName();
            rewriteAppDesc(packager);

            {
                File d = new File(descriptor);
                packager.addSourceWithPath(d, name);
            }
        }
    }

    /**
     * Builds an ADT command line of the form -prepare <temp.airi> <temp descriptor> followed by
     * filtered source arguments, and runs it in-process; user.dir is changed for the run and
     * restored in the finally block.
     */
    protected void validateAir() throws IOException {
        String sdkdir = System.getProperty("user.dir");
        ArrayList<String> args = new ArrayList<String>();
        args.add("-prepare");
        File airi = File.createTempFile("bar", ".airi");
        airi.deleteOnExit();
        File tmpxml = File.createTempFile("bar-app", ".xml");
        tmpxml.deleteOnExit();
        args.add(airi.getPath());
        try {
            // The copy with native extensions removed is what gets validated, not the original
            // descriptor.
            rewriteDescriptor(tmpxml.getPath(), descriptor);
        } catch (SAXException e1) {
            throw new IllegalArgumentException(e1.getLocalizedMessage());
        }
        args.add(tmpxml.getPath());
        String current = ".";
        ArrayList<String> dirs = new ArrayList<String>();
        dirs.addAll(sourceFiles);
        // the directory of the first .swf file becomes the working directory
        for (Iterator<String> iterator = dirs.iterator(); iterator.hasNext();) {
            String file = iterator.next();
            if (file.toLowerCase(Locale.ENGLISH).endsWith(".swf")) {
                String parent = new File(file).getParent();
                if (parent != null) {
                    current = parent;
                    System.setProperty("user.dir", current);
                }
                break;
            }
        }

        for (Iterator<String> iterator = dirs.iterator(); iterator.hasNext();) {
            String arg = iterator.next();
            if (arg.equals("-C")) {
                args.add(arg);
                // The directory after -C is consumed here and falls through to the add at the end
                // of the loop, so the pair passes unchanged.
                arg = iterator.next();
            } else if (arg.equals("-e")) {
                String extpath = iterator.next();
                String idname = iterator.next();
                // Triples whose path is a directory are dropped; those that addNativeExtensions
                // adds point at the created META-INF directory, so they never reach validation.
                if (!new File(extpath).isDirectory()) {
                    args.add(arg);
                    args.add(extpath);
                    args.add(idname);
                }
                continue;

            } else {
                String ras = makeRelative(arg, current);
                // Matching is by substring on the relative path, so package metadata, platform
                // descriptors and mimetype files are left out of the ADT arguments.
                if (ras.contains("META-INF") || ras.contains(BLACKBERRY_TABLET_XML)
                        || ras.contains(BAR_XML) || ras.contains("mimetype")) {
                    continue;
                }
            }
            args.add(arg);
        }
        try {
            callAdt(args.toArray(new String[args.size()]));
        } catch (SecurityException e) {
            // A SecurityException is how callAdt surfaces ADT's exit; a message starting with
            // "fail" becomes a validation error, and any other message is treated as a completed
            // run.
            if (e.getMessage().startsWith("fail")) {
                throw new IllegalArgumentException(
                        Messages.getString("AirPack.AirValidationFailed"));
            }
            return;

        } finally {
            // Restoring user.dir here means a failed validation does not leave the process working
            // directory changed.
            System.setProperty("user.dir", sdkdir);
            airi.delete();
            tmpxml.delete();

        }
    }

    /**
     * Applies up to two rewrites in turn, each writing a new temporary file and repointing
     * descriptor at it: first the QNX descriptor node is inserted, then the runtime version is
     * reset when -forceAirVersion was given, working on the output of the first step.
     */
    private void rewriteAppDesc(BARPackager packager) {
        BbtBarValueProvider provider = (BbtBarValueProvider) getProvider();
        File qnxFile = provider.getQnxXmlDescriptorFile();
        if (qnxFile != null) {
            File tmpDesc;
            try {
                tmpDesc = File.createTempFile("appdesc", "-app.xml");
                AppDescriptorXml.insertQnxNode(qnxFile.getPath(), descriptor, tmpDesc.getPath());
                descriptor = tmpDesc.getAbsolutePath();
                tmpDesc.deleteOnExit();
            } catch (IOException e) {
                throw new IllegalArgumentException(e.getLocalizedMessage());
            } catch (SAXException e) {
                // A parse error here is only printed, and descriptor keeps pointing at the
                // unmodified file.
                e.printStackTrace();
            }
        }
        try {
            if (airVersion != null) {
                File tmpDesc = File.createTempFile("appdesc", "-app.xml");
                AppDescriptorXml.resetAirRuntime(descriptor, airVersion, tmpDesc.getPath());
                descriptor = tmpDesc.getAbsolutePath();
                tmpDesc.deleteOnExit();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    private void rewriteDescriptor(String destinationFileName, String source)
            throws IOException, SAXException {
        AppDescriptorXml.removeNativeExtension(source, destinationFileName);
    }

    /**
     * Copies the stream in 4 KiB chunks until read returns zero or -1; neither stream is closed
     * here.
     */
    protected static void readWriteStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[4 * 1024];

        int read = is.read(buffer);

        while (read > 0) {
            os.write(buffer, 0, read);
            read = is.read(buffer);
        }
    }

    private void callAdt(String[] args) {

        printInfo(Arrays.toString(args));
        // The AIR SDK folder is preferred; the general SDK folder is the fallback.
        File home = AbstractPackager.getAirSdkFolder();
        if (home == null)
            home = getSdkFolder();
        try {

            if (home != null) {
                try {
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    File adt = new File(home, "lib/adt.jar");
                    // adt.jar is put on a new loader whose parent is the current context loader,
                    // and that loader is installed as the context loader so loadClass below can
                    // resolve ADT.
                    URLClassLoader newloader = new URLClassLoader(
                            new URL[] { adt.toURL() }, loader);
                    Thread.currentThread().setContextClassLoader(newloader);
                } catch (MalformedURLException e1) {
                    printWarning(Messages.getString("AirPack.CannotFindAdt", home));
                }
            }

            Class<?>[] argsClass = new Class[1];
            argsClass[0] = args.getClass();
            // If no folder was found, the class is looked up through the existing context loader;
            // when it is missing, only a warning is printed and validation does not run.
            Class<?> cls = Thread.currentThread().getContextClassLoader().loadClass("com.adobe.air.ADT");
            Method method = cls.getMethod("main", argsClass);
            Object[] argsObject = new Object[1];
            argsObject[0] = args;
            method.invoke(null, argsObject);

        } catch (ClassNotFoundException e) {
            printWarning(Messages.getString("AirPack.CannotFindAdt", home));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            // The SecurityException is unwrapped and rethrown so validateAir can read its message;
            // other invocation failures are only printed.
            if (e.getCause() instanceof SecurityException)
                throw (SecurityException) e.getCause();
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void parseSourceFiles(ArrayList<String> sourceFileList, BARPackager packager) {
        super.parseSourceFiles(sourceFileList, packager);

        if (sourceFileList.size() == 0)
            throw new IllegalArgumentException(Messages.getString("AbstractPackager.AppDescMissing"));

        Map.Entry<String, File> first = packager.getFirstElement();

        File firstFile = first.getValue();
        descriptor = firstFile.getPath();
        if (descriptor != null) {
            // Taken out of the source list so it is not passed to ADT as an ordinary asset.
            sourceFileList.remove(descriptor);
            if (descriptor != null && (descriptor.endsWith(".airi") || descriptor.endsWith(".air"))) {
                airFile = descriptor;
                descriptor = null;
                try {
                    repackageAir(sourceFileList, packager);
                } catch (IOException e) {
                    throw new IllegalArgumentException(Messages.getString("AirPack.CannotProcessAirPackage") + e.getLocalizedMessage());
                }
            }
        }
        if (descriptor != null) {
            // The first entry, either the xml or the .air archive, is dropped because
            // finalizeBARPackager adds the rewritten descriptor in its place.
            packager.removeElement(firstFile, first.getKey());
        }

        if (!descriptor.toLowerCase(Locale.ENGLISH).endsWith(".xml"))
            throw new IllegalArgumentException(
                    Messages.getString("BarNativePackager.ApplicationDescriptorIsExpected",
                    		firstFile.getName()));
        // A platform descriptor given first is rejected; for example, blackberry-tablet.xml in
        // first position fails here.
        if (firstFile.getName().equals(BLACKBERRY_TABLET_XML) || firstFile.getName().equals(BAR_XML))
            throw new IllegalArgumentException(
                    Messages.getString("BarNativePackager.ApplicationDescriptorIsExpected",
                    		firstFile.getName()));
        AirBarValueProvider aprovider = (AirBarValueProvider) packager.getProvider();
        try {
            aprovider.setAirDescriptorFile(new File(descriptor));
            // Passing the forced version lets getPlatformVersion map it instead of the version
            // read from the descriptor.
            aprovider.setAirVersion(airVersion);
            // A QNX descriptor is optional; null is passed explicitly when none is found among the
            // sources.
            String bbdesc = findBarDescriptor(sourceFileList);
            if (bbdesc != null)
                aprovider.setDescriptor(new File(bbdesc));
            else
                aprovider.setDescriptor(null);
        } catch (SAXException e) {
            throw new IllegalArgumentException(e.getLocalizedMessage());
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getLocalizedMessage());
        }
        if (captiveRuntimeDir != null) {
            // The captive runtime files are added under the "native" path prefix in the archive.
            addSourceFromDirWithPathPrefix(captiveRuntimeDir, "native", packager);
        }
    }
    
    /**
     * find either bar-descriptor.xml or blackberry-tablet.xml descriptor file,
     * bar-descriptor.xml is preferred
     * 
     * @param sourceFileList
     * @return name of the found file or null
     */
    
    public String findBarDescriptor(ArrayList<String> sourceFileList) {
        // Matching is by suffix and ignores case, so "conf/BAR-DESCRIPTOR.XML" matches; the second
        // pass runs only when the first found nothing.
        String qnx=null;
        for (Iterator<String> iterator = sourceFileList.iterator(); iterator.hasNext();) {
            String file =  iterator.next();
            if (file.toLowerCase(Locale.ENGLISH).endsWith(BAR_XML)) {
                qnx=file;
                break;
            }
        }
        if (qnx==null){
            for (Iterator<String> iterator = sourceFileList.iterator(); iterator.hasNext();) {
                String file =  iterator.next();
                if (file.toLowerCase(Locale.ENGLISH).endsWith(BLACKBERRY_TABLET_XML)) {
                    qnx=file;
                    break;
                }
            }
        }
        return qnx;
    }

    
    private void repackageAir(ArrayList<String> sourceFileList, BARPackager packager)
            throws IOException {
        // The temporary directory is registered right away so cleanUp removes it even if a later
        // step throws.
        File tmpdir = FileUtils.createTempDir("barair");
        tmpFiles.add(tmpdir);

        FileUtils.unzip(new File(airFile), tmpdir);
        File appdesc = new File(tmpdir, "META-INF/AIR/application.xml");
        if (!appdesc.exists())
            throw new IllegalArgumentException(Messages.getString("AirPack.CannotLocateAppDescriptor"));

        File adfile = new File(tmpdir, "app.xml");
        // The AIR package's application.xml is renamed to app.xml and becomes the descriptor.
        appdesc.renameTo(adfile);
        descriptor = adfile.getPath();

        // The -C marker makes the files that follow resolve relative to tmpdir, both for ADT and
        // inside the archive.
        sourceFileList.add("-C");
        sourceFileList.add(tmpdir.getPath());
        Collection<String> files = FileUtils.listFilesRec(tmpdir, new ArrayList<String>());
        // The descriptor is excluded so that it is added only once, by finalizeBARPackager.
        files.remove(descriptor);
        sourceFileList.addAll(files);
        for (Iterator<String> iterator = files.iterator(); iterator.hasNext();) {
            String file = iterator.next();
            packager.addSourceWithRoot(new File(file), tmpdir);
        }

    }

    protected void addNativeExtensions(File ext, List<String> sourceFileList) throws IOException,
            SAXException {
        // Only the id element of extension.xml is used; it names the folder the extension is
        // unpacked into.
        String anex = FileUtils.readZipTextEntry(ext, "META-INF/ANE/extension.xml", "UTF-8");
        BaseXml xml = new BaseXml();
        Node anexdoc = xml.parseXmlFromString(anex);
        String eName = xml.getChildText(anexdoc, "id");

        File tmpdir = FileUtils.createTempDir("bar");
        tmpFiles.add(tmpdir);
        File metaInf = new File(tmpdir, "META-INF");
        File dir = new File(metaInf, "AIR/extensions/" + eName);
        // Canonical paths are compared so that an id which resolves outside
        // META-INF/AIR/extensions is refused before anything is unpacked.
        if (!isInsideDir(dir, new File(metaInf, "AIR/extensions"))) {
            throw new IOException("Invalid extension id: " + eName);
        }
        if (dir.mkdirs()) {
            FileUtils.unzip(ext, dir);
        } else {
            throw new IOException(Messages.getString("AirPack.CannotCreateTempDir"));
        }
        // Appends the triple -e <META-INF path> META-INF, which validateAir recognises and drops
        // because the path is a directory.
        sourceFileList.add("-e");
        sourceFileList.add(metaInf.getPath());
        sourceFileList.add(metaInf.getName());
    }

    private static boolean isInsideDir(File file, File base) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Requiring the separator after the prefix means "/t/extensions2" does not count as inside
        // "/t/extensions".
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }

    @Override
    protected String getToolName() {
        // Also used as the command name in the usage and example lines of printHelp.
        return "blackberry-airpackager";
    }

    @Override
    protected void printHelp() {
        printVersion();
        System.out
                .println("This application creates a BAR (BlackBerry archive) package from asset files and may also deploy the package to a target platform.");
        System.out.println("Usage:");
        System.out.println("  " + getToolName()
                + " [<options>] <bar-package> [<app-desc> <files>|<air-package>]");
        System.out.println("Where:");
        System.out.println("  <bar-package>           - output BAR file");
        System.out.println("  <app-desc>              - air application descriptor file");
        System.out.println("  <air-package>           - air package (.air or .airi)");
        System.out.println("  <files>                 - paths to files or directories to include in a package.\n  These paths can be absolute or relative to a current directory.\n  The resulting location in the package would be a tail path of the file, unless overridden by -C or -e options:");
        options.printHelp(Option.OptionVisibity.PUBLIC);
        System.out.println("Examples:");
        System.out
                .println("Create a BAR file in development mode in the current directory that contains my-app.xml, my.swf,"
                        + "and a 'locale' folder with all the files in it:");
        System.out.println("   " + getToolName()
                + " -package out.bar -devMode my-app.xml my.swf -C /tmp /tmp/locale/");
        System.out.println("");
        System.out
                .println("Create a BAR file in the current directory that contains my-app.xml, blackberry-tablet.xml and my.swf,"
                        + " sign it for publishing,\n"
                        + " and use the fourth segment of package version (build ID) from buildId.txt file and increment it afterward:");
        System.out
                .println("   "
                        + getToolName()
                        + " -package out.bar my-app.xml blackberry-tablet.xml my.swf -buildId buildId.txt -sign -storepass 123456");
    }

    @Override
    protected AirOptions createOptions() {
        return new AirOptions();
    }

    protected AirOptions getOptions() {
        return (AirOptions) options;
    }

    /**
     * Null unless -forceAirVersion was given; rewriteAppDesc and the provider both read it.
     */
    protected String airVersion;

    @Override
    protected void processSpecialOptions() {
        super.processSpecialOptions();
        // Extra opts
        airsdk = getOptions().FLEX_SDK.getValue();
        airVersion = getOptions().FORCE_AIR_VERSION.getValue();
        // Validation stays on only when neither -noAirValidation nor the common NO_VALIDATION
        // option is set.
        airvalidation = !getOptions().NO_AIR_VALIDATION.isSet();
        if (getOptions().NO_VALIDATION.isSet()) {
            airvalidation = false;
        }
        Collection<String> anelist = getOptions().ANE.getArgs();
        String captive = getOptions().CAPTIVE_PATH.getValue();
        if (captive != null) {
            captiveRuntimeDir = new File(captive);
        }

        // A captive target overrides -captiveRuntime; for example,
        // bar-emulator-captive-runtime-debug selects runtimes/air/qnx/emulator under the SDK
        // folder.
        if (target !=null && target.contains("captive-runtime")) {
            if (target.contains("emulator")) {
                captiveRuntimeDir = new File(getSdkFolder(), "runtimes/air/qnx/emulator");
            } else {
                captiveRuntimeDir = new File(getSdkFolder(), "runtimes/air/qnx/device");
            }
        }
        
        if (captiveRuntimeDir != null && !captiveRuntimeDir.exists())
            throw new IllegalArgumentException(Messages.getString("Pack.FileOrDirDoesNotExist") + captiveRuntimeDir);

        for (Iterator<String> iterator = anelist.iterator(); iterator.hasNext();) {
            String arg =  iterator.next();

            try {
                // Each .ane is unpacked now, and any failure is rethrown with the offending file
                // name.
                addNativeExtensions(new File(arg), sourceFiles);
            } catch (Exception e) {
                throw new IllegalArgumentException(Messages.getString("AirPack.ProblemReadingFile", arg, e.getLocalizedMessage()));
            }

        }
    }
}
