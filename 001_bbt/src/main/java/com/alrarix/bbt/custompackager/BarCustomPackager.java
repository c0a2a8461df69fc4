/*
 * Command-line packager that builds a BAR file from arbitrary files. It reuses the native
 * packager's flow but supplies its own tool name, value provider and help text. main creates an
 * instance and passes the raw arguments to runPackager. initializeProvider installs a
 * CustomValueProvider, so the entry point and assets folder come from the descriptor-backed
 * provider. Before the inherited finalization, the collected arguments are written into the BAR
 * stream.
 */
package com.alrarix.bbt.custompackager;

import com.alrarix.bbt.bar.BARPackager;
import com.alrarix.bbt.nativepackager.BarNativePackager;
import com.alrarix.bbt.packager.Option;

import java.io.IOException;

public class BarCustomPackager extends BarNativePackager {

	@Override
	protected String getToolName() {
		return "blackberry-custompackager"; //$NON-NLS-1$
	}

	@Override
	protected void initializeProvider() {
		setProvider(new CustomValueProvider());
	}
	
	public static void main(String[] args) {
		new BarCustomPackager().runPackager(args);
	}

	protected void printHelp() {
		printVersion();
		System.out.println("Application allows to create a BAR package from any files and/or deploy the package to target platform"); //$NON-NLS-1$
		System.out.println("Usage:");//$NON-NLS-1$
		System.out.println("  " + getToolName() + " [<commands>] [<options>] <bar-package> [<app-desc> <files>]"); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println("Where:");//$NON-NLS-1$
		System.out.println("  <bar-package>           - a path for the output BAR file");//$NON-NLS-1$
		System.out.println("  <app-desc>              - a path to the application descriptor file (blackberry-tablet.xml)");//$NON-NLS-1$
		System.out.println("  <files>                 - paths to files or directories to include in a package.\n" + //$NON-NLS-1$
				"  These paths can be absolute or relative to a current directory.\n" + //$NON-NLS-1$
				"  The resulting location in the package would be a tail path of the file, " + //$NON-NLS-1$
				"unless overridden by -C or -e options:"); //$NON-NLS-1$

		// Option help is printed for the PUBLIC visibility level only.
		options.printHelp(Option.OptionVisibity.PUBLIC);

		System.out.println("\nExamples:"); //$NON-NLS-1$
		System.out.println("Create a development BAR file with (file1,locale) assets:"); //$NON-NLS-1$
		System.out.println("   " + getToolName() + " -package out.bar bar-descriptor.xml file1 -C /tmp /tmp/locale/");//$NON-NLS-1$ //$NON-NLS-2$
		System.out.println();
		System.out.println("Create a signed BAR file for publishing with (file1) assets:"); //$NON-NLS-1$
		System.out.println("   " + getToolName() + " -package out.bar -buildId buildId.txt " +  //$NON-NLS-1$ //$NON-NLS-2$
				"-sign -storepass 123456 bar-descriptor.xml file1"); //$NON-NLS-1$
	}
	
	@Override
	protected void finalizeBARPackager(BARPackager barPackager)
			throws IOException {
		// Arguments are set on the BAR stream before delegating, so the inherited finalization
		// already sees them.
		barPackager.getBARStream().setArguments(getArguments());
		super.finalizeBARPackager(barPackager);
	}

	
}
