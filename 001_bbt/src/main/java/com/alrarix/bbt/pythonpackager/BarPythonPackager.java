/*
 * Command-line entry point that packages Python applications into BAR files by reusing the
 * inherited native packager flow, replacing only the tool name, the value provider and the usage
 * text. main creates an instance and hands the raw arguments to the inherited runPackager.
 */
package com.alrarix.bbt.pythonpackager;

import com.alrarix.bbt.nativepackager.BarNativePackager;
import com.alrarix.bbt.packager.Option;

public class BarPythonPackager extends BarNativePackager {

	@Override
	protected String getToolName() {
		// The usage and example lines in printHelp also use this name.
		return "blackberry-pythonpackager";
	}

	@Override
	protected void initializeProvider() {
		setProvider(new PythonValueProvider());
	}

	@Override
	protected void printHelp() {
		printVersion();
		System.out
				.println("Application allows to create a BAR package from python files and/or deploy the package to target platform");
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
						+ "  These paths can be absolute or relative to a current directory.\n"
						+ "  The resulting location in the package would be a tail path of the file, unless overridden by -C or -e options:");
		// With PUBLIC, getHelp returns null for HIDDEN and ADVANCED options, so only public ones
		// are printed. Free-argument entries whose name starts with < are printed whatever their
		// visibility.
		options.printHelp(Option.OptionVisibity.PUBLIC);

		System.out.println("\nExamples:");
		System.out
				.println("Create a development BAR file with (main.py,locale) assets:");
		System.out
				.println("   "
						+ getToolName()
						+ " -package out.bar -devMode blackberry-tablet.xml main.py -C /tmp /tmp/locale/");
		System.out.println();
		System.out
				.println("Create a signed BAR file for publishing with (main.py,icon.png) assets:");
		System.out
				.println("   "
						+ getToolName()
						+ " -package out.bar -buildId buildId.txt "
						+ "-sign -storepass 123456 blackberry-tablet.xml main.py icon.png");
	}

	public static void main(String[] args) {
		new BarPythonPackager().runPackager(args);
	}
}
