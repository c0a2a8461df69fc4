/*
 * Builds the full option table shared by the packaging tools. The constructor calls addOptions,
 * which registers six groups in a fixed order: commands, packaging, signing, files, deployment and
 * general options. Each public field keeps the Option returned by its registering call, so a
 * packager can read that option's value later, as BarNativePackager does with PLATFORM_ARCH.
 * Subclasses change the table by overriding a group method and calling super first, as
 * NativeOptions does to hide DEBUG_HOST.
 */
package com.alrarix.bbt.packager;

public class CommonOptions extends OptionList {

  public Option GROUP_PACKAGING;
  public Option COMMAND_PACKAGE;
  public Option TARGET_FORMAT;
  public Option COMMAND_LIST_MANIFEST;
  public Option NO_BARVALIDATION;
  public Option COMMAND_LIST_ASSETS;
  public Option BAR_VERSION;
  public Option BUILD_ID;
  public Option BUILD_ID_FILE;
  public Option DEV_MODE;
  public Option DEBUG_TOKEN;
  public Option GROUP_SIGNING;
  public Option COMMAND_SIGN;
  public Option COMMAND_SIGNDEV;
  public Option KEYSTORE;
  public Option STOREPASS;
  public Option COMMAND_SIGNRIM;
  public Option CSKPASS;
  public Option COMMAND_INSTALL;
  public Option COMMAND_LAUNCH;
  public Option COMMAND_INSTALL_DT;
  public Option COMMAND_GENERATE_DT;
  public Option COMMAND_RENEW_DT;
  public Option DEBUG_HOST;
  public Option TRACE;
  public Option DEVICE;
  public Option USER;
  public Option PASSWORD;
  public Option ALIAS;
  public Option PLATFORM_SDK;
  public Option AUTHOR;
  public Option VERSION;
  public Option VERBOSE;
  public Option NO_VALIDATION;
  public Option ENV;
  public Option ARG;
  public Option CONFIGURATION;
  public Option BUILD_VAR;
  public Option FILES_C;
  public Option FILES_E;
  public Option HELP_A;
  public Option HELP;
  public Option HELP_H;
  public Option PLATFORM_ARCH;
  public Option GROUP_FILES;

  /**
   * Because this runs from the constructor, an overriding group method in a subclass executes
   * before that subclass's own field initializers, so it must not rely on them.
   */
  public void addOptions() {
    addCommands();
    addPackagingOptions();
    addSigningOptions();
    addFileOptions();
    addDeploymentOptions();
    addGeneralOptions();
  }

  protected void addCommands() {
    // commands
    this.add("<commands>:", ""); //$NON-NLS-1$

    COMMAND_PACKAGE = this.add(
        "-package", "package assets into a unsigned BAR file (default)");
    COMMAND_INSTALL = this.add("-installApp", "install the package");
    COMMAND_LAUNCH = this.add("-launchApp",
        "launch the application (without installing)");

    COMMAND_LIST_ASSETS = this.add(
        "-list",
        "list all files in the resulting package (for debugging of packaging issues)");
    COMMAND_LIST_MANIFEST = this
        .add(
            "-listManifest",
            "print BAR manifest (for debugging of packaging issues)");
    COMMAND_INSTALL_DT = this.add("-installDebugToken",
        "install debug token to the device");
    COMMAND_GENERATE_DT = this
        .add("-generateDebugToken",
            "request and generate new debug token using device PIN");
    COMMAND_RENEW_DT = this
        .add("-renewDebugToken",
            "request and generate debug token using PIN from existing token, replacing it");

    COMMAND_SIGN = this.add("-sign",
        "sign the package for publishing (requires an Internet connection)");

    // COMMAND_SIGNDEV and COMMAND_SIGNRIM go through addH rather than add, unlike the other
    // commands in this group.
    COMMAND_SIGNDEV = this.addH("-signDev",
        "sign the package with the developer's certificate");
    COMMAND_SIGNRIM = this.addH("-signRIM",
        "sign the package with RIM's signature (requires an Internet connection)");
  }

  public void addDeploymentOptions() {
    this.add("<deployment options>:", ""); //$NON-NLS-1$

    DEVICE = this.add("-device <deviceId>",
        "specify the IP address or the hostname of the target");
    USER = this.addH("-user <user>", "user name for device authorization");
    PASSWORD = this.add("-password <password>",
        "specify the device password");
    // NativeOptions later hides this option; both -debugHost and -connect name the same Option
    // object.
    DEBUG_HOST = this.add("-debugHost <host>", "specify the address of the host (for debugger connection)");
    DEBUG_HOST.addAlias("-connect"); // debug host support
  }

  public void addGeneralOptions() {
    this.add("<options>:", ""); //$NON-NLS-1$

    PLATFORM_SDK = this.addA("-platformsdk <path>",
        "specify the location of the bbt sdk");

    TRACE = this.addH("-trace", "trace commands");
    VERSION = this.add("-version", "print version");
    VERBOSE = this.addH("-verbose", "be verbose");
    HELP_A = this.add("-help-advanced", "print advanced options");
    HELP = this.add("-help", "print this help");
    HELP_H = this.addH("-help-hidden",
        "print hidden options and aliases");
    // NO_ARGS, EXPAND and FREE_ARG are not declared here; they are fields of OptionList, filled in
    // by this method.
    NO_ARGS = optH(":no args:", "no argumements provided");
    // The @ entry reads further arguments from a file, one command-line argument per line.
    EXPAND = this.add("@<options_file>",
        "read options/arguments from a file, with one command-line argument per line");

    FREE_ARG = optH("", "file or directory");
    // FREE_ARG stands for each bare file or directory argument and takes exactly one value per
    // occurrence.
    FREE_ARG.setNumArgs(1); // it should return only one element
  }

  public void addFileOptions() {

    GROUP_FILES = this.add("<path options>:", ""); //$NON-NLS-1$

    // -C sets a root directory; files listed after it are placed in the package by their path
    // below that root.
    FILES_C = this.add("-C <dir>", "use <dir> as a root directory;" +
        "all files that follow will be used with tail paths in the final package");

    FILES_E = this.add("-e < file> <path>",
        "save a < file> with the provided <path> in the package");
    // -e consumes two values, the source file and its path inside the package, for example -e
    // build/app.so lib/app.so.
    FILES_E.setNumArgs(2);

    // Unlike ENV and ARG, BUILD_VAR is not marked multi here, although its help text describes
    // repeated use.
    BUILD_VAR = this
        .addA("-D <var>=<value>",
            "set variables used to resolve paths; can be used multiple times to specify more than once");
  }

  public void addPackagingOptions() {
    GROUP_PACKAGING = this.add("<packaging options>:", ""); //$NON-NLS-1$

    TARGET_FORMAT = this.add("-target <format>",
        "specify a target format (bar|bar-debug). Debug format implies debugger connection on startup.");
    NO_BARVALIDATION = this.addA("-noBarValidation",
        "turn off BAR validation");
    NO_VALIDATION = this.addA("-no-validation",
        "turn off all validation (deprecated)");
    BAR_VERSION = this.addA("-barVersion <version>",
        "run in compatibility mode (specifying the older version to be compatible with)");
    
    BUILD_ID = this
        .add("-buildId <id",
            "set the build ID (the fourth segment of the version). Must be a number from 0 to 65535");
    BUILD_ID_FILE = this
        .add("-buildIdFile < file>",
            "set the build ID from an existing file, save new incremented version to the same file");
    DEV_MODE = this
        .add("-devMode",
            "package in development mode; required to run unsigned applications and access application data remotely");
    DEBUG_TOKEN = this
        .add("-debugToken <token>",
            "use debug token credentials to generate author and authorId (only usable with -devMode)");
    AUTHOR = this.addA("-author <author>",
        "set author name, only usefull in development mode");
    AUTHOR.addAlias("-publisher");

    ENV = this
        .addA("-env <var>=<value>",
            "set an extra environment variable for the runtime; can be used multiple times to specify more than one");
    // Marked multi so the option may be given repeatedly, each -env adding one variable; ARG below
    // is treated the same way.
    ENV.setMulti(true);
    
    ARG = this.addA("-arg <value>",
        "set a command line argument; can be used multiple times to specify more than one");
    ARG.setMulti(true);
    
    CONFIGURATION = this
        .addA("-configuration <id-or-name>",
            "specify which configuration to use from the application descriptor");

    // BarNativePackager copies this value into its arch field after option processing; the help
    // lists armle-v7, x86 and all.
    PLATFORM_ARCH = this
        .addA("-platformArchitecture <arch>",
            "set platform architecture, valid values are armle-v7, x86 and all");
  }

  public void addSigningOptions() {
    GROUP_SIGNING = this.add("<signing options>:", ""); //$NON-NLS-1$

    // The default keystore path is computed once, when this option table is built, and embedded in
    // the help text.
    KEYSTORE = this.add("-keystore <store>",
        "specify a path to a keystore file, default is "
            + AbstractPackager.getDefaultKeyStore());

    STOREPASS = this.add("-storepass <pass>",
        "specify the password for the certificate store");

    CSKPASS = this.addA("-cskpass <pass>",
        "specify the password for the long-lived key");
    ALIAS = this.addA("-alias <pass>", "specify signing alias");

  }

  /**
   * Every instance, including subclass instances, gets its full option table during construction.
   */
  public CommonOptions() {
    addOptions();
  }

  public static void main(String[] args) {
    // Prints the table at HIDDEN visibility, whereas NativeOptions.main prints at PUBLIC
    // visibility.
    new CommonOptions().printHelp(Option.OptionVisibity.HIDDEN);
  }
}
