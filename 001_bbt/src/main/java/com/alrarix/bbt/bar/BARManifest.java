/*
 * Builds a text manifest of "Name: value" lines for a packaged application archive, taking values
 * from an IBarManifestValueProvider and a map of asset entry names to files. generate() writes
 * into an in-memory UTF-8 stream an archive header, a package section, an application section with
 * its main entry point, and one section per user file with its digest. It then writes, per package
 * locale, a small localized manifest into localManifests, and appends one META-INF asset section
 * per localized text. Every writer prints through the shared field st, which generate redirects
 * and restores, so setProvider and setUserFiles must come before generate and getInputStream only
 * after it. Blank values and attributes newer than the chosen spec version are left out, and long
 * lines are wrapped.
 */
package com.alrarix.bbt.bar;

import com.alrarix.bbt.bar.validation.Alphabet;
import com.alrarix.bbt.bar.validation.AssetAttributeValidator;
import com.alrarix.bbt.bar.validation.ChainValidator;
import com.alrarix.bbt.bar.validation.IAttributeValidator;
import com.alrarix.bbt.bar.validation.LexicalAttributeValidator;
import com.alrarix.bbt.packager.AbstractPackager;
import com.alrarix.bbt.packager.IBarManifestValueProvider;
import com.alrarix.bbt.packager.Messages;
import com.alrarix.bbt.xml.BaseXml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BARManifest {

    /**
     * Suffix of an application id that draws a warning from getPackageName when dev mode is off.
     */
    private static final String FB_DEBUG_POSTFIX = ".debug";

    private static final String SHA_512 = "SHA-512";

    /**
     * Attribute names, written as the text before ATT_SEP and a space; the ones passed to
     * newInVersion in the constructor are left out of manifests whose spec version is older than
     * 1.1.
     */
    public static final String ARCHIVE_MANIFEST_VERSION = "Archive-Manifest-Version";

    public static final String ARCHIVE_MANIFEST_CREATED_BY = "Archive-Created-By";

    public static final String PACKAGE_TYPE = "Package-Type";

    public static final String PACKAGE_AUTHOR = "Package-Author";

    public static final String PACKAGE_AUTHOR_ID = "Package-Author-Id";

    public static final String PACKAGE_NAME = "Package-Name";

    public static final String PACKAGE_NAME_ID = "Package-Id";

    public static final String PACKAGE_VERSION = "Package-Version";

    public static final String PACKAGE_VERSION_ID = "Package-Version-Id";

    public static final String PACKAGE_ARCHITECTURE = "Package-Architecture";

    public static final String PACKAGE_LOCALIZATION = "Package-Locale";

    public static final String APPLICATION_ID = "Application-Id";

    public static final String APPLICATION_NAME = "Application-Name";

    public static final String APPLICATION_DESCRIPTION = "Application-Description";

    public static final String APPLICATION_CATEGORY = "Application-Category";

    public static final String APPLICATION_VERSION = "Application-Version";

    public static final String APPLICATION_VERSION_ID = "Application-Version-Id";

    public static final String APPLICATION_REQUIRES_SYSTEM = "Application-Requires-System";

    public static final String APPLICATION_DEVELOPMENT_MODE = "Application-Development-Mode";

    public static final String ENTRY_POINT = "Entry-Point";

    public static final String ENTRY_POINT_NAME = "Entry-Point-Name";

    public static final String ENTRY_POINT_LOCALIZATION = "Entry-Point-Localization";

    public static final String ENTRY_POINT_ORIENTATION = "Entry-Point-Orientation";

    public static final String ENTRY_POINT_SPLASH_SCREEN = "Entry-Point-Splash-Screen";

    public static final String ENTRY_POINT_ICON = "Entry-Point-Icon";

    public static final String ENTRY_POINT_ICON_FOCUS = "Entry-Point-Icon-Focus";

    public static final String ENTRY_POINT_TYPE = "Entry-Point-Type";

    public static final String ENTRY_POINT_USER_ACTIONS = "Entry-Point-User-Actions";

    public static final String ENTRY_POINT_SYSTEM_ACTIONS = "Entry-Point-System-Actions";

    public static final String ARCHIVE_ASSET_NAME = "Archive-Asset-Name";

    public static final String ARCHIVE_ASSET_DIGEST = "Archive-Asset-SHA-512-Digest";
    
    public static final String ARCHIVE_ASSET_TYPE = "Archive-Asset-Type";

    /**
     * Default spec version, kept when the constructor gets null; each attribute's version is
     * compared against it before the attribute is written.
     */
    public static final String BAR_SPEC_VERSION = "1.1";

    /**
     * Embedded in the Archive-Created-By value after the entry-point type.
     */
    public static final String TOOL_VERSION = "1.4.1";

    public static final String OS_NAME = "Tablet OS";

    public static final String OS_DEFAULT_VERSION = "2.0.0.0";

    public static final String BUILD_ID_DEFAULT = "1";

    /**
     * Joins asset paths in generateAssetPathAttribute after a value is split on ATT_SEP.
     */
    public static final String PATH_SEP = ":";

    /**
     * Separates a name from its value on each line, and also splits a multi-path asset value;
     * loadDebugTokenInfo matches lines by name plus this separator.
     */
    static final String ATT_SEP = ":";

    /**
     * Width at which generateAttribute wraps a line; continuation lines begin with one space and
     * carry one character less, so each physical line stays at this width.
     */
    private static final int MAX_LINE = 288;

    /**
     * Set only by setConfigType and read only by getDebugOpt; once true it is never reset.
     */
    private boolean isDebug = false;

    private String debugHost;

    /**
     * Whole manifest text, filled at the end of generate and read by getInputStream.
     */
    private String result;

    private String author;

    private boolean devMode;

    /**
     * Source of nearly every value; its language locale is changed by
     * generateLocalManifestAttributes, which decides whether generateEntryPoint writes a main or a
     * localized entry point.
     */
    private IBarManifestValueProvider provider;

    private String category;

    private String iconPath;

    private boolean generateDigest = true;

    private String description;

    /**
     * Either a build number or the path of a file holding one; updateBuildId resolves it.
     */
    private String buildId;

    private boolean list;

    /**
     * Extra environment variables merged over the provider's in getEnv, so they win on equal
     * names.
     */
    private Map<String, String> env;

    private String barVersion = BAR_SPEC_VERSION;

    /**
     * Attribute name to the spec version that introduced it; names not listed count as version 1.0
     * in getAttrVersion.
     */
    private HashMap<String, String> newAttributes = new HashMap<String, String>();

    /**
     * Asset entry name (relative to the provider's assets folder) to the file on disk; its
     * iteration order sets the order of asset sections.
     */
    private Map<String, File> userFiles;

    /**
     * Current output stream for every writer; generate points it at the main buffer and
     * generateLocalManifestAttributes points it at a per-locale buffer.
     */
    private PrintStream st;

    /**
     * When non-empty this list replaces the provider's arguments; when empty getArguments fills it
     * from the provider.
     */
    private List<String> arguments;

    private String arch;

    /**
     * Archive whose META-INF/MANIFEST.MF supplies author and author id when no author was set.
     */
    private File debugToken;

    /**
     * Locale to localized manifest text, filled during generate and read by
     * generateLocalManifestAssets.
     */
    private HashMap<Locale, String> localManifests = new HashMap<Locale, String>();

    /**
     * Set only from the debug token; when present it wins over the provider in getAuthorId.
     */
    private String authorId;

    /**
     * A null version keeps BAR_SPEC_VERSION. Registering the 1.1 attributes lets generateAttribute
     * drop them from a 1.0 manifest: compatible("1.0", "1.1") compares 1 with 1, then 0 with 1,
     * and returns false.
     */
    public BARManifest(String barVersion) {
        if (barVersion != null) {
            this.barVersion = barVersion;
        }
        newInVersion("1.1", ENTRY_POINT_SYSTEM_ACTIONS, ENTRY_POINT_USER_ACTIONS, APPLICATION_REQUIRES_SYSTEM, APPLICATION_DEVELOPMENT_MODE, ENTRY_POINT_ORIENTATION, ENTRY_POINT_SPLASH_SCREEN,ARCHIVE_ASSET_TYPE);
    }

    private void newInVersion(String version, String... args) {
        for (String attr : args) {
            this.newAttributes.put(attr, version);
        }
    }

    /**
     * Needs provider and userFiles set beforehand. The main buffer receives the header, package,
     * application, entry-point and asset sections first; each locale then fills its own buffer,
     * and the localized asset sections come last, once all localized texts exist.
     */
    public void generate() throws IOException {
        ByteArrayOutputStream ast = new ByteArrayOutputStream();

        PrintStream printer = new PrintStream(ast, false, "UTF-8");
        this.st = printer;

        generateManifestAttributes();
        String appname = this.provider.getName();

        Set<Locale> usedLocales = this.provider.getPackageLocales();
        for(Locale locale : usedLocales)
        {
            generateLocalManifestAttributes(appname, locale);
        }

        // generateLocalManifestAttributes leaves st on the last locale's buffer, so the main
        // printer must be restored before the localized asset sections are appended.
        this.st = printer;
        generateLocalManifestAssets();
        // Read only after every section is written, so the text includes the localized asset
        // entries.
        this.result = ast.toString("UTF-8");
        try {
            ast.close();
        }
        catch (IOException e) {
            // ignore
        }
    }
    
    /**
     * Switches st to a fresh buffer and the provider to the given locale, writes the localized
     * name, description and entry-point section, and stores the text under the locale. It leaves
     * both st and the provider's locale changed, so the caller has to restore st. appName is the
     * main application name, used for Entry-Point-Localization.
     */
    private void generateLocalManifestAttributes(String appName, Locale locale) throws IOException {
        ByteArrayOutputStream ast = new ByteArrayOutputStream();

        PrintStream printer = new PrintStream(ast, false, "UTF-8");
        this.st = printer;
        this.provider.setLanguageLocale(locale);
        generateAttribute(APPLICATION_NAME, this.provider.getName(), validator(false, 25, Alphabet.LOCCHAR));
        generateAttribute(APPLICATION_DESCRIPTION, this.provider.getDescription());
        generateEntryPoint(appName);
        String localResult = ast.toString("UTF-8");

        this.localManifests.put(locale, localResult);

        try {
            ast.close();
        }
        catch (IOException e) {
            // ignore
        }
    }

    /**
     * Returns the live map that generate fills; it is empty before generate runs.
     */
    public Map<Locale, String> getLocalManifests() {
        return this.localManifests;
    }

    /**
     * The test is case-sensitive on the suffix: "device-debug" sets the flag, "Device-Debug" does
     * not.
     */
    protected void setConfigType(String config) {
        if (config != null && config.endsWith("debug")) {
            this.isDebug = true;
        }
    }

    protected void setDebugHost(String host) {
        this.debugHost = host;
    }

    /**
     * Returns a lexical validator for the given character limit and alphabet.
     */
    protected IAttributeValidator validator(boolean canBeEmpty, int maxChars, Alphabet locchar) {
        return new LexicalAttributeValidator(false, maxChars, locchar, null);
    }

    /**
     * Checks asset paths against the provider and the user file map, so setUserFiles must have run
     * first.
     */
    private IAttributeValidator assetValidator() {
        return new AssetAttributeValidator(this.provider, this.userFiles);
    }

    /**
     * Sections are separated by generateNewSection and written in a fixed order, because later
     * values build on earlier ones: the author id may come from the author, the package id from
     * the package name, and the version from the build id.
     */
    protected void generateManifestAttributes() throws IOException {
        generateAttribute(ARCHIVE_MANIFEST_VERSION, this.barVersion);
        String type = this.provider.getEntryPointType();
        // Removes every occurrence of that literal prefix from the entry-point type before it goes
        // into the Created-By text.
        type = type.replaceAll("Qnx/", "");

        generateAttribute(ARCHIVE_MANIFEST_CREATED_BY, "BlackBerry Tablet OS " + type + " BAR Packager " + TOOL_VERSION);
        // Begin package section
        generateNewSection();
        generateAttribute(PACKAGE_TYPE, "application");

        // Must run before the author id is written, because getAuthorId falls back on encoding the
        // author and may use an id read from the debug token.
        updateAuthor();
        generateAttribute(PACKAGE_AUTHOR, author, validator(false, 50, Alphabet.LOCCHAR));
        generateAttribute(PACKAGE_AUTHOR_ID, getAuthorId());

        String packageName = getPackageName();
        generateAttribute(PACKAGE_NAME, packageName, validator(false, 50, Alphabet.PACKAGE));
        String packageId = getPackageId(packageName);
        generateAttribute(PACKAGE_NAME_ID, packageId);

        updateBuildId();
        String appVersionName = this.provider.getVersion() + "." + this.buildId;
        generateAttribute(PACKAGE_VERSION, appVersionName);

        generateAttribute(PACKAGE_VERSION_ID, encodeId(appVersionName));
        generateAttribute(PACKAGE_ARCHITECTURE, getArchitecture());
        String locales = this.createLocales();
        generateAttribute(PACKAGE_LOCALIZATION, locales);

        // Begin application section
        generateNewSection();
        String appName = this.provider.getName();

        generateAttribute(APPLICATION_NAME, appName, validator(false, 25, Alphabet.LOCCHAR));
        generateAttribute(APPLICATION_ID, packageId);

        // Fills the description field, falling back to the application name when the provider has
        // none.
        generateDescription();
        generateAttribute(APPLICATION_DESCRIPTION, description);
        generateAttribute(APPLICATION_VERSION, appVersionName);
        generateAttribute(APPLICATION_VERSION_ID, encodeId(appVersionName));

        updateCategory();
        // categoryValidator accepts any non-null category and only warns on an unknown one.
        generateAttribute(APPLICATION_CATEGORY, category, categoryValidator());

        generateAttribute(APPLICATION_REQUIRES_SYSTEM, getRequiredSystemVersion());
        generateAttribute(APPLICATION_DEVELOPMENT_MODE, Boolean.valueOf(devMode).toString());

        // Written here with the provider in its starting locale; generateEntryPoint writes the
        // full main entry point only when that locale is BaseXml.DEFAULT_LOCALE.
        generateEntryPoint(appName);

        File file = new File(System.getProperty("user.dir"));

        // Each asset gets its own section in map order; a directory stops generation with an
        // exception after the earlier sections are already written.
        for (Map.Entry<String, File> el : this.userFiles.entrySet()) {
            generateNewSection();
            File file2 = el.getValue();
            String nameWithDir = el.getKey();
            if (!file2.isDirectory()) {
                generateAssetEntry(file2, nameWithDir);
            }
            else {
                throw new IllegalArgumentException("Unsupported directory on the assets");
            }
        }

    }

    /**
     * Adds one META-INF section per localized manifest with a digest over its UTF-8 text; it has
     * to run after every locale's text has been stored.
     */
    protected void generateLocalManifestAssets() {
        for(Map.Entry<Locale, String> lman : this.localManifests.entrySet())
        {
            generateNewSection();
            String name = BAROutputStream.getLocalAssetFileName(lman.getKey());
            generateMetaAssetEntry(lman.getValue(), name);
        }
    }

    /**
     * Allows an empty value and the PACKAGE alphabet within 25 characters. The chained check fails
     * only on null; the three known categories pass silently, and any other value passes with a
     * warning.
     */
    protected LexicalAttributeValidator categoryValidator() {
        return new LexicalAttributeValidator(true, 25, Alphabet.PACKAGE, new ChainValidator() {

            @Override
            public boolean validate(String att, String value) {
                if (value != null) {
                    if (value.equals("core.games") || value.equals("core.media") || value.equals("core.corporate")) {
                        return true;
                    }
                    addWarning(Messages.getString("BARManifest.UnknownCategory", value));
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Warns on a ".debug" ending outside dev mode, then replaces each character that is neither a
     * word character nor a dot with '_': "com.example.my-app" becomes "com.example.my_app".
     */
    protected String getPackageName() {
        String packageName = this.provider.getApplicationId();
        if (packageName.endsWith(FB_DEBUG_POSTFIX) && !devMode) {
            AbstractPackager.printWarning(Messages.getString("BARManifest.UnexpectedPackageNameEnding", FB_DEBUG_POSTFIX, packageName));
        }
        packageName = packageName.replaceAll("[^\\w.]", "_");
        return packageName;
    }

    /**
     * An explicit architecture wins; otherwise the provider's value is cached in the field. A
     * blank result gives "armle-v7" without caching it.
     */
    protected String getArchitecture() {
        if (this.arch == null) {              
            this.arch = this.provider.getPlatformArchitecture();
        }
        if (this.arch == null || this.arch.trim().length() <= 0) {
            return "armle-v7";
        }
        return this.arch;
    }

    /**
     * Prefixes OS_NAME and a slash to the provider's platform version, or to OS_DEFAULT_VERSION
     * when that version is null or blank.
     */
    protected String getRequiredSystemVersion() {
        String version = this.provider.getPlatformVersion();
        if (version != null && version.trim().length() > 0) {
            return OS_NAME + "/" + version;
        }
        return OS_NAME + "/" + OS_DEFAULT_VERSION;
    }

    /**
     * Joins the corrected package locales with commas, with no trailing comma: {en, fr_CA} gives
     * "en,fr_CA" in set iteration order. An empty set gives "", which generateAttribute then
     * leaves out.
     */
    protected String createLocales() {
        this.provider.getName();
        this.provider.getDescription();
        Set<Locale> usedLocales = this.provider.getPackageLocales();

        StringBuffer buffer = new StringBuffer();
        Iterator<Locale> iter = usedLocales.iterator();
        Locale locale;

        if(iter.hasNext()) {
            locale = iter.next();
            buffer.append(correctLocale(locale));

            while(iter.hasNext()) {
                locale = iter.next();
                buffer.append(",");
                buffer.append(correctLocale(locale));
            }
        }

        return buffer.toString();

    }

    /**
     * Java's Locale reports Indonesian under the legacy language code "in"; this writes it as
     * "id", so "in" becomes "id" and "in_ID" becomes "id_ID". Every other locale uses
     * Locale.toString, such as "fr_CA".
     */
    static String correctLocale(Locale locale)
    {
        if (locale.getLanguage().equals("in"))
        {
            if (locale.getCountry() == null || locale.getCountry().length() == 0)
            {
                return "id";
            }

            return "id_" + locale.getCountry();
        }

        return locale.toString();
    }

    /**
     * Places the delimiter only between elements, so one element gives no delimiter and an empty
     * collection gives "".
     */
    public static String join(Collection s, String delimiter) {
        StringBuffer buffer = new StringBuffer();
        Iterator iter = s.iterator();
        if(iter.hasNext()) {
            buffer.append(iter.next());
            while(iter.hasNext()) {
                buffer.append(delimiter);
                buffer.append(iter.next());
            }
        }
        return buffer.toString();
    }

    /**
     * Priority: an id read from the debug token, then the provider's id, then the encoded author.
     * It relies on updateAuthor having already set author.
     */
    protected String getAuthorId() throws IOException {
        if (this.authorId != null) {
            return this.authorId;
        }
        String id = this.provider.getAuthorId();
        if (id != null) {
            return id;
        }
        return encodeId(this.author);
    }

    /**
     * A localized entry point (provider locale not the very DEFAULT_LOCALE object, compared by
     * reference) gets Entry-Point-Localization naming the main application, plus its own name,
     * icon and splash screen. The main entry point also gets the launch command, type, orientation
     * and user and system actions.
     */
    protected void generateEntryPoint(String appName) {
        generateNewSection();

        boolean main = this.provider.getLanguageLocale() == BaseXml.DEFAULT_LOCALE;

        if(!main)
        {
            generateAttribute( ENTRY_POINT_LOCALIZATION, appName);
        }
        
        generateAttribute(ENTRY_POINT_NAME, this.provider.getName());

        if(main)
        {
            String entryPointPath = this.provider.getEntryPointPath();
            if (this.provider.isEntryPointAnAsset()) {
                // The asset check runs only when the entry point is an asset, and its outcome does
                // not decide whether the Entry-Point attribute is written.
                assetValidator().validate(ENTRY_POINT, entryPointPath);
            }
	
            // Launch command as inline capabilities (1.0 only), environment assignments, the
            // escaped entry point and the arguments. Env {A="x y"}, entry "bin/app" and args
            // ["-v"] give "A=x\ y bin/app -v".
            generateAttribute(ENTRY_POINT, getCapabilitiesInline() + getEnv() + escapeSpaces(this.provider.getEntryPoint()) + getArguments());

            generateAttribute(ENTRY_POINT_TYPE, this.provider.getEntryPointType());

            generateAssetPathAttribute( ENTRY_POINT_ICON, getIconPath());
        }
        else
        {
            generateAssetPathAttribute( ENTRY_POINT_ICON, getIconPath());
        }

        generateAssetPathAttribute( ENTRY_POINT_SPLASH_SCREEN, this.provider.getSplashScreen());
		
        if(main)
        {
            generateAttribute(ENTRY_POINT_ORIENTATION, this.provider.getOrientation());
            // For spec 1.1 and later the actions go into these two attributes; in a 1.0 manifest
            // generateAttribute drops them and getCapabilitiesInline puts them in the launch
            // command instead.
            generateAttribute(ENTRY_POINT_USER_ACTIONS, getCapabilities(true, false));
            generateAttribute(ENTRY_POINT_SYSTEM_ACTIONS, getCapabilities(false, true));
        }
    }

    /**
     * An empty or null field is filled from the provider and kept for later calls; the provider's
     * list must not be null. Each argument gets a leading space and escaped spaces, so ["a b"]
     * gives " a\ b".
     */
    private String getArguments() {
        if (arguments == null || arguments.size() == 0) {
            arguments = this.provider.getArguments();
        }
        if (arguments.size() == 0) {
            return "";
        }
        String res = "";
        for (Iterator iterator = arguments.iterator(); iterator.hasNext();) {
            String arg = (String) iterator.next();
            res = res + " " + escapeSpaces(arg);
        }
        return res;
    }

    /**
     * The provider's 86-pixel icon wins over the path given to setMainIcon.
     */
    private String getIconPath() {
        String path = this.provider.getIcon(86);
        if (path != null) {
            return path;
        }
        return this.iconPath;
    }

    /**
     * True when version is equal to or newer than 'to', comparing dot-separated numbers in order:
     * "1.1" vs "1.0" gives true at the second segment. When all compared segments match, the
     * strings decide, so "1.1.2" vs "1.1" is true but "1" vs "1.0" is false. A non-numeric segment
     * throws.
     */
    private boolean compatible(String version, String to) {
        String[] v1 = version.split("\\.");
        String[] v2 = to.split("\\.");
        for (int i = 0; i < v2.length && i < v1.length; i++) {
            try {
                int seg1 = Integer.valueOf(v1[i]);
                int seg2 = Integer.valueOf(v2[i]);
                if (seg1 == seg2) {
                    continue;
                }
                else if (seg1 > seg2) {
                    return true;
                }
                else if (seg1 < seg2) {
                    return false;
                }

            }
            catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid version: " + version);
            }
        }

        return version.equals(to) || version.startsWith(to + ".");
    }

    /**
     * Only a 1.0 manifest carries the actions inline, as "[cap1,cap2] " with a trailing space
     * before the rest of the command; any other version, or no permissions, gives "".
     */
    private String getCapabilitiesInline() {
        if (this.barVersion.equals("1.0")) {
            String cap = getCapabilities(true, true);
            if (cap.length() > 0) {
                return "[" + cap + "] ";
            }
        }
        return "";
    }

    private String getCapabilities(boolean user, boolean system) {
        Collection<String> clist = this.provider.getPermissions(user, system);
        return join(clist, ",");
    }

    /**
     * Merges explicit variables over the provider's map and writes "NAME=value " for each, with a
     * trailing space so the entry point follows. Only the values are escaped, and the order
     * follows map iteration.
     */
    private String getEnv() {
        Map<String, String> aenv = this.provider.getEnv();
        if (env != null) {
            aenv.putAll(env);
        }
        if (aenv.size() == 0) {
            return "";
        }
        String res = "";
        for (String var : aenv.keySet()) {
            String value = aenv.get(var);
            res = res + var + "=" + escapeSpaces(value) + " ";
        }
        return res;
    }

    /**
     * Backslashes are doubled before spaces are escaped; in the reverse order the backslash added
     * before each space would be doubled too. "C:\a b" becomes "C:\\a\ b".
     */
    private String escapeSpaces(String text) {
        String str = text.replaceAll("\\\\", "\\\\\\\\"); // \ -> \\
        str = str.replaceAll(" ", "\\\\ ");
        return str;
    }

    /**
     * The asset name is the assets folder plus the map key, and the digest is computed over the
     * file's bytes when digests are on. With listing on, the name is also printed to standard
     * output.
     */
    public void generateAssetEntry(File file, String nameWithDir) {
        String entry = this.provider.getAssetsFolder() + nameWithDir;
        if (list) {
            System.out.println(entry);
        }
        generateAttribute(ARCHIVE_ASSET_NAME, entry);
        if (generateDigest) {
            generateAttribute(ARCHIVE_ASSET_DIGEST, sha512digest(file));
        }
        generateAttribute(ARCHIVE_ASSET_TYPE, provider.getAssetType(nameWithDir));
    }

    /**
     * Names the entry under META-INF/ and hashes its UTF-8 text; a digest failure is swallowed, so
     * the entry is written without a digest. Unlike generateAssetEntry, no type attribute is
     * written.
     */
    public void generateMetaAssetEntry(String contents, String nameWithDir) {
        String entry = "META-INF/" + nameWithDir;
        generateAttribute(ARCHIVE_ASSET_NAME, entry);
        if (generateDigest) {
            try {
                generateAttribute(ARCHIVE_ASSET_DIGEST, digest(contents, SHA_512));
            }
            catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * A null or empty description falls back to the name; any other is trimmed, so one made only
     * of spaces becomes "" and is then omitted by generateAttribute.
     */
    private void generateDescription() {
        this.description = this.provider.getDescription();
        if(this.description == null || this.description.length() == 0) {
            this.description = this.provider.getName();
        } else {
            this.description = this.description.trim();
        }
    }

    /**
     * Fills the category from the provider only when none is set yet.
     */
    public void updateCategory() {
        if (this.category == null) {
            this.category = this.provider.getCategory();
        }
    }

    /**
     * Resolution order: the set value, the provider's, then "1". A value naming an existing file
     * is read as a counter: a file holding "41" gives build id "41" and is rewritten with "42", so
     * the next run gets the next number. Ids above 32767 or non-numeric ids throw.
     */
    public void updateBuildId() {
        if (this.buildId == null) {
            this.buildId = this.provider.getBuildId();
        }
        if (this.buildId == null) {
            this.buildId = BUILD_ID_DEFAULT;
        }

        try {
            File bidfile = new File(this.buildId);
            if (bidfile.exists()) {
                this.buildId = FileUtils.loadStringFromFile(bidfile).trim();
                if (this.buildId.length() == 0) {
                    this.buildId = BUILD_ID_DEFAULT;
                }

            }
            int bi = Integer.parseInt(this.buildId);
            if (bi > Short.MAX_VALUE) {
                throw new IllegalArgumentException(Messages.getString("BARManifest.BuildIdIsTooBig") + this.buildId);
            }
            bi++;
            if (bidfile.exists()) {
                String str = String.valueOf(bi);
                FileUtils.saveStringToFile(str, bidfile);
            }
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException(Messages.getString("BARManifest.NotAValidBuildId") + this.buildId);
        }
        catch (IOException e) {
            throw new IllegalArgumentException(Messages.getString("BARManifest.CannotOpenFile") + this.buildId);
        }

    }

    /**
     * Priority: an author set explicitly, then the debug token (which may also set authorId), then
     * the provider, and finally "Unknown" when the result is still blank.
     */
    public void updateAuthor() {      
        if (this.author == null || this.author.length() == 0) {
            if (this.debugToken != null) {
                try {
                    this.loadDebugTokenInfo();
                }
                catch (IOException e) {
                    throw new IllegalArgumentException(Messages.getString("BARManifest.CannotReadDebugToken", e.getLocalizedMessage())); //$NON-NLS-1$
                }
            }
        }
        if (this.author == null || this.author.length() == 0){
            this.author = this.provider.getAuthor();
        }
        if (this.author == null || this.author.trim().length() == 0)
        {
            this.author = "Unknown";
        }
    }

    /**
     * Normalises CRLF to LF and scans for lines starting with a name and the separator; the
     * substring skips the name, the colon and one space, so "Package-Author: Example Dev" gives
     * "Example Dev". A later matching line overwrites an earlier one.
     */
    private void loadDebugTokenInfo() throws IOException {
        String entryName = "META-INF/MANIFEST.MF"; //$NON-NLS-1$
        String manifest = FileUtils.readZipTextEntry(this.debugToken, entryName, "UTF-8");
        manifest = manifest.replaceAll("\r", "");
        String[] strings = manifest.split("\n");
        for (String line : strings) {
            if (line.startsWith(PACKAGE_AUTHOR + ATT_SEP)) {
                this.author = line.substring(PACKAGE_AUTHOR.length() + 2);
            }
            if (line.startsWith(PACKAGE_AUTHOR_ID + ATT_SEP)) {
                this.authorId = line.substring(PACKAGE_AUTHOR_ID.length() + 2);
            }
        }
    }

    /**
     * The provider's id is used unless it is null or dev mode is on. Otherwise the id is "test",
     * "Dev" or "Rel", "_", the last 11 characters of the name with non-word characters as '_', and
     * the last 8 hex digits of its hash, each part padded with '_'. "com.example.app" gives
     * "testRel_example_app" plus 8 characters, 27 in all.
     */
    public String getPackageId(String packageName) throws IOException {
        String id = this.provider.getPackageId();
        if (id != null && !this.devMode) {
            return id;
        }
        String rem = Integer.toHexString(packageName.hashCode());       
        String mode = devMode ? "Dev" : "Rel";
        String name = packageName.replaceAll("[^\\w]", "_");
        String res = "test" + mode + "_" + lastNchars(name, 11) + lastNchars(rem, 8);
        if (res.length() != 27) {
            throw new IllegalArgumentException("Invalid package id " + res);
        }
        return res;
    }
    
    public String getFullPackageName(String packageName) throws IOException {
        return packageName + "." + getPackageId(packageName);
    }

    /**
     * Always returns exactly n characters: "ab" with n=4 gives "ab__", and "abcdef" with n=4 gives
     * "cdef".
     */
    private String lastNchars(String str, int n) {
        String res = str;
        int len = str.length();
        if (len == n) {
            res = str;
        }
        else if (len < n) {
            while (res.length() < n) {
                res = res + "_";
            }

        }
        else {
            res = str.substring(len - n);
        }
        return res;
    }

    public String getLauncherManifest() {
        return null;
    }

    /**
     * Includes a leading space so it can be appended straight after other text.
     */
    protected String getDebugOpt() {
        String debugOpt = "";
        if (this.isDebug) {
            debugOpt = " -debug";
        }
        return debugOpt;
    }
    
    protected String getDebugEnv() {
        String debugOpt = "";
        return debugOpt;
    }

    /**
     * Replaces the extension of the first .swf entry with "-app.xml" and keeps its directory: for
     * "bin/Main.swf", i = 12 - 8 + 4 = 8, giving "bin/Main-app.xml".
     */
    protected String getAppXml() {
        String swffilename = getSwfFile();
        String name = new File(swffilename).getName();
        // position of the extension dot within the full entry path
        int i = swffilename.length() - name.length() + name.lastIndexOf('.');
        String appXml = swffilename.substring(0, i) + "-app.xml";
        return appXml;
    }

    /**
     * Takes the first key in map iteration order whose lower-cased form ends in ".swf";
     * Locale.ENGLISH keeps the lower-casing free of locale-specific rules. Throws when no such
     * entry exists.
     */
    protected String getSwfFile() {
        String swffilename = null;
        for (Map.Entry<String, File> el : this.userFiles.entrySet()) {
            String entry = el.getKey();
            if (entry.toLowerCase(Locale.ENGLISH).endsWith(".swf")) {
                swffilename = entry;
                break;
            }
        }
        if (swffilename == null) {
            throw new IllegalArgumentException(Messages.getString("BARManifest.CannotFindSwfFile"));
        }
        return swffilename;
    }

    /**
     * On a missing algorithm or a read error it prints the stack trace and returns "illegal",
     * which is then written as the digest value.
     */
    private String sha512digest(File value) {
        try {
            return digest(value, SHA_512);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return "illegal";
    }

    /**
     * The stream opened here is closed by the InputStream overload in its finally block.
     */
    public static String digest(File file, String name) throws NoSuchAlgorithmException, IOException {
        FileInputStream st = new FileInputStream(file);
        return digest(st, name);
    }

    /**
     * Hashes the UTF-8 bytes of the text, matching how the manifest text itself is encoded.
     */
    public static String digest(String bytes, String name) throws NoSuchAlgorithmException, IOException {
        ByteArrayInputStream st = new ByteArrayInputStream(bytes.getBytes("UTF-8"));
        return digest(st, name);
    }

    /**
     * Reads in 16 KB chunks until read returns no bytes and encodes the hash with BARBase64, using
     * whichever algorithm the name selects. The stream is closed even when getInstance or a read
     * fails.
     */
    protected static String digest(InputStream st, String name) throws NoSuchAlgorithmException, IOException {

        try {
            MessageDigest md = MessageDigest.getInstance(name);
            byte[] buff = new byte[16384];
            int k;
            while ((k = st.read(buff)) > 0) {
                md.update(buff, 0, k);
            }
            byte[] sha1hash = md.digest();
            return BARBase64.encodeBytes(sha1hash);
        }
        finally {
            st.close();
        }
    }

    /**
     * Appends 20 spaces and cuts to length characters, so shorter text is space-padded and longer
     * text truncated; the cut counts characters, so multi-byte characters can make the encoded
     * bytes exceed length.
     */
    private String encodeId(String text, int length) throws IOException {
        String attr = text + "                    ";
        attr = attr.substring(0, length);
        return "test" + BARBase64.encodeBytes(attr.getBytes("UTF-8"));
    }

    private String encodeId(String text) throws IOException {
        return encodeId(text, 17);
    }

    /**
     * A blank line ends the current section; the next attribute starts a new one.
     */
    private void generateNewSection() {
        this.st.print("\n");
    }

    /**
     * Blank values write nothing. Each non-empty part of a colon-separated list gets the assets
     * folder as prefix and empty parts stay empty; the leading separator is then removed. With
     * folder "assets/", "a.png:b.png" becomes "assets/a.png:assets/b.png".
     */
    private void generateAssetPathAttribute(String att, String value) {
        if (value == null || value.trim().length() == 0) {
            return;
        }

        String fullpath = "";
        String assetsFolder = this.provider.getAssetsFolder();
        if (value.contains(ATT_SEP)) {
            String[] paths = value.split(ATT_SEP);
            if (paths.length > 0) {
                for (String string : paths) {
                    if (string.length() > 0) {
                        fullpath = fullpath + PATH_SEP + assetsFolder + string;
                    }
                    else {
                        fullpath = fullpath + PATH_SEP;
                    }
                }
                if (fullpath.startsWith(PATH_SEP)) {
                    fullpath = fullpath.substring(1);
                }
            }
        }
        else {
            fullpath = assetsFolder + value;
        }

        generateAttribute(att, fullpath, assetValidator());
    }

    /**
     * The attribute is written only when the validator accepts it, but its warnings are printed
     * either way.
     */
    private void generateAttribute(String att, String value, IAttributeValidator validator) {
        if (validator.validate(att, value)) {
            generateAttribute(att, value);
        }
        if (validator.getWarnings() != null) {
            Collection<IllegalArgumentException> warnings = validator.getWarnings();
            for (IllegalArgumentException w : warnings) {
                AbstractPackager.printWarning(w.getLocalizedMessage());
            }
        }
    }

    /**
     * Drops blank values and attributes newer than the spec version, and turns each newline into a
     * literal backslash-n. The first line holds MAX_LINE characters and each continuation one
     * space plus 287: a 600-character line becomes lines of 288, 288 and 26 characters.
     */
    private void generateAttribute(String att, String value) {
        if (value == null || value.trim().length() == 0) {
            return;
        }
        String attrVersion = getAttrVersion(att);
        if (!compatible(this.barVersion, attrVersion)) {
            return;
        }

        //replace new line with \n
        if (value.contains("\n")) {
            value = value.replaceAll("\n","\\\\n");
        }

        String res = att + ATT_SEP + " " + value;

        if (res.length() > MAX_LINE) {
            String rest = res.substring(MAX_LINE);
            res = res.substring(0, MAX_LINE);
            this.st.println(res);
            int len = MAX_LINE - 1;
            res = rest;
            while (res.length() > len) {
                rest = res.substring(len);
                res = res.substring(0, len);
                this.st.println(" " + res);
                res = rest;
            }
            this.st.print(" " + res + "\n");
        }
        else {
            this.st.print(res + "\n");
        }
    }

    /**
     * Attributes not registered through newInVersion count as version 1.0, so every spec version
     * writes them.
     */
    public String getAttrVersion(String att) {
        String v = newAttributes.get(att);
        if (v == null) {
            return "1.0";
        }
        return v;
    }

    /**
     * Valid only after generate has set result.
     */
    public InputStream getInputStream() {
        try {
            return new ByteArrayInputStream(this.result.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e); // fatal
        }
    }

    /**
     * Closes whichever stream st points at; after generate that is the main buffer.
     */
    public void dispose() {
        this.st.close();
    }

    public void setProvider(IBarManifestValueProvider provider) {
        this.provider = provider;
    }

    public void setUserFiles(Map<String, File> userFiles) {
        this.userFiles = userFiles;
    }

    public void setMainIcon(String iconPath) {
        this.iconPath = iconPath;
        if (iconPath.contains("\\")) { // hack for windows path
            this.iconPath = iconPath.replaceAll("\\\\", "/");
        }
    }

    public String getAppLabel() {
        return this.provider.getName();
    }

    /**
     * Accepts a number or the path of a counter file; see updateBuildId.
     */
    public void setBuildId(String buildId) {
        this.buildId = buildId;
    }

    public void setAuthor(String author) {
        this.author = author;
    }
    
    /**
     * Also changes the synthesized package id and silences the ".debug" warning.
     */
    public void setDevMode(boolean devMode) {
        this.devMode = devMode;
    }
    
    public void setDigestGen(boolean generateDigest) {
        this.generateDigest = generateDigest;
    }
    
    /**
     * When true, each asset entry name is also printed to standard output during generate.
     */
    public void setListFiles(boolean list) {
        this.list = list;
    }

    public void setEnv(Map env) {
        this.env = env;
    }
    
    public void setArguments(List<String> arguments) {
        this.arguments = arguments;
    }
    
    public void setArchitecture(String arch) {
        this.arch = arch;
    } 
    
    /**
     * Read only by updateAuthor, and only when no author was set.
     */
    public void setDebugToken(File debugToken) {
        this.debugToken = debugToken;
    }
}
