package com.alrarix.tools.bbt.appdescriptor.impl;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.internal.AppDescriptorModelPlugin;
import com.alrarix.tools.bbt.appdescriptor.util.PathResolver;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EDataTypeUniqueEList;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>App Descriptor</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.AppDescriptorImpl#getPackageName <em>Package Name</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.AppDescriptorImpl#getPackageID <em>Package ID</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.AppDescriptorImpl#getPackageVersion <em>Package Version</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.AppDescriptorImpl#getPackageLocaleList <em>Package Locale List</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.AppDescriptorImpl#getPackageLocale <em>Package Locale</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.AppDescriptorImpl#getBuildID <em>Build ID</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.AppDescriptorImpl#getBuildIDFile <em>Build ID File</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.AppDescriptorImpl#getAuthorName <em>Author Name</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.AppDescriptorImpl#getAuthorID <em>Author ID</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.AppDescriptorImpl#getCascadesTheme <em>Cascades Theme</em>}</li>
 *   <li>{@link com.alrarix.tools.bbt.appdescriptor.impl.AppDescriptorImpl#getConfigurations <em>Configurations</em>}</li>
 * </ul>
 */
public class AppDescriptorImpl extends ContainerImpl implements AppDescriptor {
	/**
	 * The default value of the '{@link #getPackageName() <em>Package Name</em>}' attribute.
	 * @see #getPackageName()
	 */
	protected static final String PACKAGE_NAME_EDEFAULT = null;
	/**
	 * The cached value of the '{@link #getPackageName() <em>Package Name</em>}' attribute.
	 * @see #getPackageName()
	 */
	protected String packageName = PACKAGE_NAME_EDEFAULT;

	/**
	 * The default value of the '{@link #getPackageID() <em>Package ID</em>}' attribute.
	 * @see #getPackageID()
	 */
	protected static final String PACKAGE_ID_EDEFAULT = null;
	/**
	 * The cached value of the '{@link #getPackageID() <em>Package ID</em>}' attribute.
	 * @see #getPackageID()
	 */
	protected String packageID = PACKAGE_ID_EDEFAULT;

	/**
	 * The default value of the '{@link #getPackageVersion() <em>Package Version</em>}' attribute.
	 * @see #getPackageVersion()
	 */
	protected static final String PACKAGE_VERSION_EDEFAULT = null;
	/**
	 * The cached value of the '{@link #getPackageVersion() <em>Package Version</em>}' attribute.
	 * @see #getPackageVersion()
	 */
	protected String packageVersion = PACKAGE_VERSION_EDEFAULT;

	/**
	 * The default value of the '{@link #getPackageLocaleList() <em>Package Locale List</em>}' attribute.
	 * @see #getPackageLocaleList()
	 */
	protected static final String PACKAGE_LOCALE_LIST_EDEFAULT = null;
	/**
	 * The cached value of the '{@link #getPackageLocaleList() <em>Package Locale List</em>}' attribute.
	 * @see #getPackageLocaleList()
	 */
	protected String packageLocaleList = PACKAGE_LOCALE_LIST_EDEFAULT;

	/**
	 * The cached value of the '{@link #getPackageLocale() <em>Package Locale</em>}' attribute list.
	 * @see #getPackageLocale()
	 */
	protected EList<String> packageLocale;

	/**
	 * The default value of the '{@link #getBuildID() <em>Build ID</em>}' attribute.
	 * @see #getBuildID()
	 */
	protected static final int BUILD_ID_EDEFAULT = 0;
	/**
	 * The cached value of the '{@link #getBuildID() <em>Build ID</em>}' attribute.
	 * @see #getBuildID()
	 */
	protected int buildID = BUILD_ID_EDEFAULT;

	/**
	 * Flag bit in eFlags that is set when the Build ID attribute has been set.
	 */
	protected static final int BUILD_ID_ESETFLAG = 1 << 10;

	/**
	 * The default value of the '{@link #getBuildIDFile() <em>Build ID File</em>}' attribute.
	 * @see #getBuildIDFile()
	 */
	protected static final String BUILD_ID_FILE_EDEFAULT = null;
	/**
	 * The cached value of the '{@link #getBuildIDFile() <em>Build ID File</em>}' attribute.
	 * @see #getBuildIDFile()
	 */
	protected String buildIDFile = BUILD_ID_FILE_EDEFAULT;

	/**
	 * Flag bit in eFlags that is set when the Build ID File attribute has been set.
	 */
	protected static final int BUILD_ID_FILE_ESETFLAG = 1 << 11;

	/**
	 * The default value of the '{@link #getAuthorName() <em>Author Name</em>}' attribute.
	 * @see #getAuthorName()
	 */
	protected static final String AUTHOR_NAME_EDEFAULT = null;
	/**
	 * The cached value of the '{@link #getAuthorName() <em>Author Name</em>}' attribute.
	 * @see #getAuthorName()
	 */
	protected String authorName = AUTHOR_NAME_EDEFAULT;

	/**
	 * The default value of the '{@link #getAuthorID() <em>Author ID</em>}' attribute.
	 * @see #getAuthorID()
	 */
	protected static final String AUTHOR_ID_EDEFAULT = null;
	/**
	 * The cached value of the '{@link #getAuthorID() <em>Author ID</em>}' attribute.
	 * @see #getAuthorID()
	 */
	protected String authorID = AUTHOR_ID_EDEFAULT;

	/**
	 * The cached value of the '{@link #getConfigurations() <em>Configurations</em>}' containment reference list.
	 * @see #getConfigurations()
	 */
	protected EList<Configuration> configurations;

	/**
	 * The default value of the '{@link #getCascadesTheme() <em>Cascades Theme</em>}' attribute.
	 * @see #getCascadesTheme()
	 */
	protected static final String CASCADES_THEME_EDEFAULT = null;
	/**
	 * The cached value of the '{@link #getCascadesTheme() <em>Cascades Theme</em>}' attribute.
	 * @see #getCascadesTheme()
	 */
	protected String cascadesTheme = CASCADES_THEME_EDEFAULT;

	private boolean isSynchingPackageLocales;

	protected AppDescriptorImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.APP_DESCRIPTOR;
	}

	public EList<Configuration> getConfigurations() {
		if (configurations == null) {
			// Feature 27 of this object is the containment. 18 is the inverse feature ID on
			// Configuration, so adding a configuration sets its container back-reference to this
			// descriptor.
			configurations = new EObjectContainmentWithInverseEList<Configuration>(Configuration.class, this,
					27, 18);
		}
		return configurations;
	}

	public String getCascadesTheme() {
		return cascadesTheme;
	}

	public void setCascadesTheme(String newCascadesTheme) {
		String oldCascadesTheme = cascadesTheme;
		cascadesTheme = newCascadesTheme;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 28, oldCascadesTheme,
					cascadesTheme));
		}
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String newPackageName) {
		String oldPackageName = packageName;
		packageName = newPackageName;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 18, oldPackageName,
					packageName));
		}
	}

	public String getPackageID() {
		return packageID;
	}

	public void setPackageID(String newPackageID) {
		String oldPackageID = packageID;
		packageID = newPackageID;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 19, oldPackageID,
					packageID));
		}
	}

	public String getPackageVersion() {
		return packageVersion;
	}

	public void setPackageVersion(String newPackageVersion) {
		String oldPackageVersion = packageVersion;
		packageVersion = newPackageVersion;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 20, oldPackageVersion,
					packageVersion));
		}
	}

	public String getPackageLocaleList() {
		return packageLocaleList;
	}

	/**
	 * Raw setter that only stores the string and notifies. It is used by the sync itself so the
	 * sync does not recurse.
	 */
	public void setPackageLocaleListGen(String newPackageLocaleList) {
		String oldPackageLocaleList = packageLocaleList;
		packageLocaleList = newPackageLocaleList;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 21,
					oldPackageLocaleList, packageLocaleList));
		}
	}

	/**
	 * Public setter: stores the string, then rebuilds the locale list from it. eSet and eUnset for
	 * feature 21 come through here, so both representations stay consistent.
	 */
	public void setPackageLocaleList(String value) {
		setPackageLocaleListGen(value);
		syncPackageLocaleList(false);
	}

	public EList<String> getPackageLocale() {
		if (packageLocale == null) {
			// Any change to the list, including from eSet or eUnset, rewrites the comma-separated
			// string through didChange. The unique list drops duplicate locales.
			packageLocale = new EDataTypeUniqueEList<String>(String.class, this, 22) {
				private static final long serialVersionUID = 1L;

				@Override
				protected void didChange() {
					syncPackageLocaleList(true);
				}
			};
		}
		return packageLocale;
	}

	/**
	 * Keeps the comma-separated locale list and the locale list in step, guarded
	 * against re-entrance.
	 * 
	 * @param fromEList true to rebuild the string from the list, false to rebuild the list from the string
	 */
	private void syncPackageLocaleList(boolean fromEList) {
		// Re-entrance guard: setting the string rebuilds the list, whose didChange would rebuild
		// the string again, and the reverse. While one direction runs, the other is skipped, so
		// each change runs a single sync pass.
		if (isSynchingPackageLocales) {
			return;
		}
		isSynchingPackageLocales = true;
		try {
			if (fromEList) {
				StringBuilder buf = new StringBuilder();
				for (String next : getPackageLocale()) {
					// Blank entries are skipped, so the string never contains empty items between
					// commas. For example, [en, "", fr] gives "en,fr".
					if (!AppDescriptorModelPlugin.isBlank(next)) {
						if (buf.length() > 0) {
							buf.append(',');
						}
						buf.append(next);
					}
				}
				// This calls the Gen setter, not setPackageLocaleList, so the string is stored
				// without triggering the list-from-string direction.
				setPackageLocaleListGen(buf.toString());
			} else {
				String list = getPackageLocaleList();
				// A null or blank string empties the list instead of producing a single blank
				// entry.
				if (AppDescriptorModelPlugin.isBlank(list)) {
					getPackageLocale().clear();
				} else {
					// Splits on commas and trims whitespace around each separator. For example,
					// "en_US , fr" gives [en_US, fr]. Leading whitespace on the first entry and
					// trailing whitespace on the last are kept. setEList reuses matching entries
					// rather than clearing and re-adding them.
					ECollections.setEList(getPackageLocale(), Arrays.asList(list.split("\\s*,\\s*"))); //$NON-NLS-1$
				}
			}
		} finally {
			isSynchingPackageLocales = false;
		}
	}

	public int getBuildID() {
		return buildID;
	}

	public void setBuildID(int newBuildID) {
		int oldBuildID = buildID;
		buildID = newBuildID;
		// The set flag is tracked apart from the value, so setting the build ID to its default of
		// 0 still counts as set. The notification's last argument reports whether the flag was
		// previously clear.
		boolean oldBuildIDESet = (eFlags & BUILD_ID_ESETFLAG) != 0;
		eFlags |= BUILD_ID_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 23, oldBuildID, buildID,
					!oldBuildIDESet));
		}
	}

	public void unsetBuildID() {
		int oldBuildID = buildID;
		boolean oldBuildIDESet = (eFlags & BUILD_ID_ESETFLAG) != 0;
		// Unsetting restores the default and clears the flag. After this, getBuildID(PathResolver)
		// no longer uses the stored value.
		buildID = BUILD_ID_EDEFAULT;
		eFlags &= ~BUILD_ID_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.UNSET, 23, oldBuildID,
					BUILD_ID_EDEFAULT, oldBuildIDESet));
		}
	}

	public boolean isSetBuildID() {
		if ((eFlags & BUILD_ID_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}

	public String getBuildIDFile() {
		return buildIDFile;
	}

	public void setBuildIDFile(String newBuildIDFile) {
		String oldBuildIDFile = buildIDFile;
		buildIDFile = newBuildIDFile;
		boolean oldBuildIDFileESet = (eFlags & BUILD_ID_FILE_ESETFLAG) != 0;
		eFlags |= BUILD_ID_FILE_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 24, oldBuildIDFile,
					buildIDFile, !oldBuildIDFileESet));
		}
	}

	public void unsetBuildIDFile() {
		String oldBuildIDFile = buildIDFile;
		boolean oldBuildIDFileESet = (eFlags & BUILD_ID_FILE_ESETFLAG) != 0;
		buildIDFile = BUILD_ID_FILE_EDEFAULT;
		eFlags &= ~BUILD_ID_FILE_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.UNSET, 24, oldBuildIDFile,
					BUILD_ID_FILE_EDEFAULT, oldBuildIDFileESet));
		}
	}

	public boolean isSetBuildIDFile() {
		if ((eFlags & BUILD_ID_FILE_ESETFLAG) != 0) {
			return true;
		}
		return false;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String newAuthorName) {
		String oldAuthorName = authorName;
		authorName = newAuthorName;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 25, oldAuthorName,
					authorName));
		}
	}

	public String getAuthorID() {
		return authorID;
	}

	public void setAuthorID(String newAuthorID) {
		String oldAuthorID = authorID;
		authorID = newAuthorID;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 26, oldAuthorID, authorID));
		}
	}

	public Configuration getConfigurationByName(String name) {
		Configuration result = null;
		for (Configuration next : getConfigurations()) {
			// The name must not be null. Returns the first configuration whose name matches, or
			// null if none does.
			if (name.equals(next.getName())) {
				result = next;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the build number read from the build ID file when one is set,
	 * otherwise the stored build ID if set, otherwise 1.
	 */
	public int getBuildID(PathResolver pathResolver) {
		int result = 1;
		if (isSetBuildIDFile()) {
			if (pathResolver != null) {
				File file = new File(pathResolver.resolvePath(this, getBuildIDFile()));
				if (file.exists()) {
					// parseInt throws NumberFormatException if read returns text without a leading
					// run of digits. Examples are an empty file, a read that failed and was
					// logged, or text such as "abc". A digit run longer than int range also
					// throws.
					result = Integer.parseInt(read(file));
				}
			}
		} else if (isSetBuildID()) {
			result = getBuildID();
		}
		return result;
	}

	/**
	 * Reads up to 1024 characters of the file and returns the first run of digits,
	 * or the trimmed text if there is none.
	 */
	private String read(File file) {
		CharBuffer buf = CharBuffer.allocate(1024);
		Reader in = null;
		try {
			in = new FileReader(file);
			in.read(buf);
		} catch (IOException e) {
			AppDescriptorModelPlugin.INSTANCE.log(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
		// flip switches the buffer from writing to reading, so toString covers only the characters
		// actually read rather than the unused capacity.
		buf.flip();
		String result = buf.toString().trim();
		Matcher m = Pattern.compile("\\d+").matcher(result); //$NON-NLS-1$
		if (m.find()) {
			result = m.group();
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		case 27:
			// The inverse add for feature 27 comes from the Configuration side setting its
			// container. basicAdd inserts without firing the inverse again.
			return ((InternalEList<InternalEObject>) (InternalEList<?>) getConfigurations()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		case 27:
			return ((InternalEList<?>) getConfigurations()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		// Feature IDs 18 to 28 are this class's features. Any other ID is delegated to the
		// superclass, so the numbering must stay aligned with AppDescriptorPackage.
		case 18:
			return getPackageName();
		case 19:
			return getPackageID();
		case 20:
			return getPackageVersion();
		case 21:
			return getPackageLocaleList();
		case 22:
			return getPackageLocale();
		case 23:
			return getBuildID();
		case 24:
			return getBuildIDFile();
		case 25:
			return getAuthorName();
		case 26:
			return getAuthorID();
		case 27:
			return getConfigurations();
		case 28:
			return getCascadesTheme();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case 18:
			setPackageName((String) newValue);
			return;
		case 19:
			setPackageID((String) newValue);
			return;
		case 20:
			setPackageVersion((String) newValue);
			return;
		case 21:
			setPackageLocaleList((String) newValue);
			return;
		case 22:
			// The clear triggers a sync, and the addAll triggers another. The resulting string
			// reflects the new collection with blank entries left out.
			getPackageLocale().clear();
			getPackageLocale().addAll((Collection<? extends String>) newValue);
			return;
		case 23:
			setBuildID((Integer) newValue);
			return;
		case 24:
			setBuildIDFile((String) newValue);
			return;
		case 25:
			setAuthorName((String) newValue);
			return;
		case 26:
			setAuthorID((String) newValue);
			return;
		case 27:
			// Clearing removes the existing configurations from containment before the new ones
			// are added. The new ones are taken from any previous container.
			getConfigurations().clear();
			getConfigurations().addAll((Collection<? extends Configuration>) newValue);
			return;
		case 28:
			setCascadesTheme((String) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case 18:
			setPackageName(PACKAGE_NAME_EDEFAULT);
			return;
		case 19:
			setPackageID(PACKAGE_ID_EDEFAULT);
			return;
		case 20:
			setPackageVersion(PACKAGE_VERSION_EDEFAULT);
			return;
		case 21:
			setPackageLocaleList(PACKAGE_LOCALE_LIST_EDEFAULT);
			return;
		case 22:
			getPackageLocale().clear();
			return;
		case 23:
			unsetBuildID();
			return;
		case 24:
			unsetBuildIDFile();
			return;
		case 25:
			setAuthorName(AUTHOR_NAME_EDEFAULT);
			return;
		case 26:
			setAuthorID(AUTHOR_ID_EDEFAULT);
			return;
		case 27:
			getConfigurations().clear();
			return;
		case 28:
			setCascadesTheme(CASCADES_THEME_EDEFAULT);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case 18:
			// All defaults here are null, so "set" means non-null. An empty string therefore still
			// counts as set.
			return PACKAGE_NAME_EDEFAULT == null ? packageName != null : !PACKAGE_NAME_EDEFAULT.equals(packageName);
		case 19:
			return PACKAGE_ID_EDEFAULT == null ? packageID != null : !PACKAGE_ID_EDEFAULT.equals(packageID);
		case 20:
			return PACKAGE_VERSION_EDEFAULT == null ? packageVersion != null : !PACKAGE_VERSION_EDEFAULT.equals(packageVersion);
		case 21:
			return PACKAGE_LOCALE_LIST_EDEFAULT == null ? packageLocaleList != null : !PACKAGE_LOCALE_LIST_EDEFAULT
					.equals(packageLocaleList);
		case 22:
			// The locale list is only created lazily. A list that was never created counts as
			// unset, as does one that is empty.
			return packageLocale != null && !packageLocale.isEmpty();
		case 23:
			return isSetBuildID();
		case 24:
			return isSetBuildIDFile();
		case 25:
			return AUTHOR_NAME_EDEFAULT == null ? authorName != null : !AUTHOR_NAME_EDEFAULT.equals(authorName);
		case 26:
			return AUTHOR_ID_EDEFAULT == null ? authorID != null : !AUTHOR_ID_EDEFAULT.equals(authorID);
		case 27:
			return configurations != null && !configurations.isEmpty();
		case 28:
			return CASCADES_THEME_EDEFAULT == null ? cascadesTheme != null : !CASCADES_THEME_EDEFAULT.equals(cascadesTheme);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) {
			return super.toString();
		}

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (packageName: "); //$NON-NLS-1$
		result.append(packageName);
		result.append(", packageID: "); //$NON-NLS-1$
		result.append(packageID);
		result.append(", packageVersion: "); //$NON-NLS-1$
		result.append(packageVersion);
		result.append(", packageLocaleList: "); //$NON-NLS-1$
		result.append(packageLocaleList);
		result.append(", packageLocale: "); //$NON-NLS-1$
		result.append(packageLocale);
		result.append(", buildID: "); //$NON-NLS-1$
		// The unsettable attributes show "<unset>" by their flag, not by their value. A value
		// explicitly set to 0 or null is still printed.
		if ((eFlags & BUILD_ID_ESETFLAG) != 0) {
			result.append(buildID);
		} else {
			result.append("<unset>"); //$NON-NLS-1$
		}
		result.append(", buildIDFile: "); //$NON-NLS-1$
		if ((eFlags & BUILD_ID_FILE_ESETFLAG) != 0) {
			result.append(buildIDFile);
		} else {
			result.append("<unset>"); //$NON-NLS-1$
		}
		result.append(", authorName: "); //$NON-NLS-1$
		result.append(authorName);
		result.append(", authorID: "); //$NON-NLS-1$
		result.append(authorID);
		result.append(", cascadesTheme: "); //$NON-NLS-1$
		result.append(cascadesTheme);
		result.append(')');
		return result.toString();
	}

} //AppDescriptorImpl
