/*
 * Command-line packager that builds BAR files from native binaries by overriding hooks of
 * AbstractPackager; main creates an instance and hands the arguments to runPackager. It plugs in
 * NativeValueProvider and NativeOptions. It treats the first source argument as the application
 * descriptor and loads it into the provider. It copies the -platformArchitecture value into arch
 * and passes the tool's arguments to the BAR stream before base finalization. The descriptor path
 * is the only state it keeps between these hooks.
 */
package com.alrarix.bbt.nativepackager;

import com.alrarix.bbt.bar.BARPackager;
import com.alrarix.bbt.packager.AbstractPackager;
import com.alrarix.bbt.packager.BbtBarValueProvider;
import com.alrarix.bbt.packager.CommonOptions;
import com.alrarix.bbt.packager.Messages;
import com.alrarix.bbt.packager.Option;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * A main class for application and utility application, which is responsible for creation BAR
 * files from native binaries.
 * 
 */
public class BarNativePackager extends AbstractPackager {

  /**
   * Path of the application descriptor, taken from the first source entry in parseSourceFiles.
   */
  private String descriptor;

  @Override
  protected String getToolName() {
    return "blackberry-nativepackager";
  }

  @Override
  protected void initializeProvider() {
    setProvider(new NativeValueProvider());
  }

  public static void main(String[] args) {
    new BarNativePackager().runPackager(args);
  }

  @Override
  protected void addProviderSourceFiles(BARPackager barPackager) {
    // Provider-supplied source files are added only when the packager holds exactly one source;
    // with zero or several sources this hook adds nothing.
    if (barPackager.getSourcesSize() == 1) {
      barPackager.addProviderSourceFiles();
    }
  }

  @Override
  public void parseSourceFiles(ArrayList<String> sourceFiles, BARPackager barPackager) {
    super.parseSourceFiles(sourceFiles, barPackager);

    // The check follows the base parse, so an empty argument list still reaches super first and
    // only then fails with the missing-descriptor message.
    if (sourceFiles.size() == 0) {
      throw new IllegalArgumentException(Messages.getString("AbstractPackager.AppDescMissing")); //$NON-NLS-1$
    }

    Map.Entry<String, File> descEntry = barPackager.getFirstElement();
    File descFile = descEntry.getValue();
    descriptor = descFile.getPath();

    // The suffix test is case-insensitive and uses a fixed locale so lowercasing does not vary
    // with the default one; for example APP.XML passes and app.bar throws.
    if (!descriptor.toLowerCase(Locale.ENGLISH).endsWith(".xml")) { //$NON-NLS-1$
      throw new IllegalArgumentException(Messages.getString(
          "BarNativePackager.ApplicationDescriptorIsExpected", descFile.getName())); //$NON-NLS-1$
    }

    // The descriptor entry is removed and re-added with its bare file name as the path, so a
    // descriptor given as conf/blackberry-tablet.xml is stored as blackberry-tablet.xml.
    barPackager.removeElement(descFile, descEntry.getKey());
    barPackager.addSourceWithPath(descFile, descFile.getName());

    try {
      ((BbtBarValueProvider) barPackager.getProvider()).setDescriptor(new File(descriptor));
    } catch (SAXException e) {
      // Parse and read failures are rethrown as IllegalArgumentException carrying only the
      // localized message; the original exception is not attached as a cause.
      throw new IllegalArgumentException(e.getLocalizedMessage());
    } catch (IOException e) {
      throw new IllegalArgumentException(e.getLocalizedMessage());
    }
  }

  @Override
  protected void processSpecialOptions() {
    super.processSpecialOptions();

    // Runs after the base option processing, then overwrites arch with the -platformArchitecture
    // value.
    arch = options.PLATFORM_ARCH.getValue();
  }

  @Override
  protected void printHelp() {
    printVersion();

    System.out
        .println("Application allows to create a BAR package from native binaries files and/or deploy the package to target platform");
    System.out.println("Usage:");
    System.out.println("  " + getToolName()
        + " [<commands>] [<options>] <bar-package> [<app-desc> <files>]");
    System.out.println("Where:");
    System.out
        .println("  <bar-package>           - a path for the output BAR file");
    System.out
        .println("  <app-desc>              - a path to the application descriptor file (blackberry-tablet.xml)");
    System.out
        .println("  <files>                 - paths to files or directories to include in a package.\n"
            +
            "  These paths can be absolute or relative to a current directory.\n" +
            "  The resulting location in the package would be a tail path of the file, unless overridden by -C or -e options:");

    // Only options of PUBLIC visibility are listed here.
    options.printHelp(Option.OptionVisibity.PUBLIC);

    System.out.println("\nExamples:");
    System.out
        .println("Create a development BAR file with (mybinary,locale) assets:");
    System.out.println("   " + getToolName()
        + " -package out.bar -devMode blackberry-tablet.xml mybinary -C /tmp /tmp/locale/");
    System.out.println();

    System.out.println("Create a signed BAR file for publishing with (mybinary,icon.png) assets:");
    System.out.println("   " + getToolName()
        + " -package out.bar -buildId buildId.txt "
        + "-sign -storepass 123456 blackberry-tablet.xml mybinary icon.png");
  }

  @Override
  protected CommonOptions createOptions() {
    return new NativeOptions();
  }

  @Override
  protected void finalizeBARPackager(BARPackager barPackager) throws IOException {
    // The arguments are set on the BAR stream before the base finalization runs.
    barPackager.getBARStream().setArguments(getArguments());
    super.finalizeBARPackager(barPackager);
  }
}
