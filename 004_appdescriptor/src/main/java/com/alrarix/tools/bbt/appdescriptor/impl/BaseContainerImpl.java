package com.alrarix.tools.bbt.appdescriptor.impl;

import com.alrarix.tools.bbt.appdescriptor.Action;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.BaseContainer;
import com.alrarix.tools.bbt.appdescriptor.IconList;
import com.alrarix.tools.bbt.appdescriptor.InitialWindow;
import com.alrarix.tools.bbt.appdescriptor.Localized;
import com.alrarix.tools.bbt.appdescriptor.SplashScreenList;
import com.alrarix.tools.bbt.appdescriptor.StringValue;
import com.alrarix.tools.bbt.appdescriptor.Variable;
import com.alrarix.tools.bbt.appdescriptor.internal.AppDescriptorModelPlugin;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * <p>
 * The <code>BaseContainerImpl</code> is an abstract implementation of the
 * {@link BaseContainer} that implements feature methods available as
 * properties.
 * </p>
 */
public abstract class BaseContainerImpl extends EObjectImpl implements BaseContainer {
	/**
	 * The cached value of the '{@link #getAppName() <em>App Name</em>}'
	 */
	protected Localized appName;

	/**
	 * The default value of the '{@link #getEntryPointType() <em>Entry Point Type</em>}'
	 */
	protected static final String ENTRY_POINT_TYPE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getEntryPointType() <em>Entry Point Type</em>}
	 */
	protected String entryPointType = ENTRY_POINT_TYPE_EDEFAULT;

	/**
	 * The cached value of the '{@link #getIconList() <em>Icon List</em>}
	 */
	protected IconList iconList;

	/**
	 * The cached value of the '{@link #getSplashScreenList() <em>Splash Screen List</em>}
	 */
	protected SplashScreenList splashScreenList;

	/**
	 * The cached value of the '{@link #getSplashScreen() <em>Splash Screen</em>}'
	 */
	protected Localized splashScreen;

	/**
	 * The cached value of the '{@link #getInitialWindow() <em>Initial Window</em>}'
	 */
	protected InitialWindow initialWindow;

	/**
	 * The cached value of the '{@link #getEnvironment() <em>Environment</em>}'
	 */
	protected EList<Variable> environment;

	/**
	 * The cached value of the '{@link #getActions() <em>Actions</em>}'
	 */
	protected EList<Action> actions;

	/**
	 * The cached value of the '{@link #getArgValues() <em>Arg Values</em>}'
	 */
	protected EList<StringValue> argValues;

	/**
	 * The cached value of the '{@link #getArguments() <em>Arguments</em>}'
	 */
	protected EList<String> arguments;

	/**
	 * The cached value of the '{@link #getEntryProperties() <em>Entry Properties</em>}'
	 */
	protected EList<Variable> entryProperties;

	/**
	 * Allows to avoid recursion while syncing {@link #getArgValues()} and
	 * {@link #getArguments()}.
	 */
	private final AtomicBoolean syncingArgs = new AtomicBoolean();

	/**
	 * Creates an empty instance.
	 */
	protected BaseContainerImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.BASE_CONTAINER;
	}

	/** {@inheritDoc} */
	public Localized getAppName() {
		return appName;
	}

	/**
	 * Internal method called by EMF.
	 *
	 * @param newAppName	new value of the feature
	 * @param msgs			notification chain
	 * @return message
	 */
	public NotificationChain basicSetAppName(Localized newAppName, NotificationChain msgs) {
		// Adds the SET notification to msgs but sends nothing. The caller must dispatch the
		// returned chain; if the chain was null, it is this notification alone.
		Localized oldAppName = appName;
		appName = newAppName;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET,
																   AppDescriptorPackage.BASE_CONTAINER__APP_NAME,
																   oldAppName, newAppName);
			if (msgs == null) {
				msgs = notification;
			}
			else {
				msgs.add(notification);
			}
		}
		return msgs;
	}

	/** {@inheritDoc} */
	public void setAppName(Localized newAppName) {
		// Identity comparison: setting the same instance again skips the containment handover but
		// still sends a SET whose old and new values are equal.
		if (newAppName != appName) {
			NotificationChain msgs = null;
			if (appName != null) {
				// The old child is detached first, through the opposite feature ID that EMF
				// derives from EOPPOSITE_FEATURE_BASE, so it no longer points to this container.
				// Every notification collects in msgs and goes out together at dispatch.
				msgs = ((InternalEObject) appName).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - AppDescriptorPackage.BASE_CONTAINER__APP_NAME,
																  null, msgs);
			}
			if (newAppName != null) {
				// eInverseAdd also removes the new child from any earlier container, adding that
				// container's notifications to the same chain.
				msgs = ((InternalEObject) newAppName).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - AppDescriptorPackage.BASE_CONTAINER__APP_NAME,
																  null, msgs);
			}
			// The field changes only after both inverse calls, so listeners see one consistent
			// batch when it is dispatched.
			msgs = basicSetAppName(newAppName, msgs);
			if (msgs != null) {
				msgs.dispatch();
			}
		}
		else if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET,
										  AppDescriptorPackage.BASE_CONTAINER__APP_NAME,
										  newAppName, newAppName));
		}
	}

	/** {@inheritDoc} */
	public String getEntryPointType() {
		return entryPointType;
	}

	/** {@inheritDoc} */
	public void setEntryPointType(String newEntryPointType) {
		// A plain attribute: there is no identity check, so every call notifies, even with an
		// unchanged value.
		String oldEntryPointType = entryPointType;
		entryPointType = newEntryPointType;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET,
										  AppDescriptorPackage.BASE_CONTAINER__ENTRY_POINT_TYPE,
										  oldEntryPointType, entryPointType));
		}
	}

	/** {@inheritDoc} */
	public IconList getIconList() {
		return iconList;
	}

	/**
	 * Internal method called by EMF.
	 *
	 * @param newIconList	new value of the feature
	 * @param msgs			notification chain
	 * @return message
	 */
	public NotificationChain basicSetIconList(IconList newIconList, NotificationChain msgs) {
		// Like basicSetAppName: the field changes at once, and notifications are only gathered for
		// the caller to dispatch.
		IconList oldIconList = iconList;
		iconList = newIconList;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET,
																   AppDescriptorPackage.BASE_CONTAINER__ICON_LIST,
																   oldIconList, newIconList);
			if (msgs == null) {
				msgs = notification;
			}
			else {
				msgs.add(notification);
			}
		}
		return msgs;
	}

	/** {@inheritDoc} */
	public void setIconList(IconList newIconList) {
		if (newIconList != iconList) {
			NotificationChain msgs = null;
			if (iconList != null) {
				msgs = ((InternalEObject) iconList).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - AppDescriptorPackage.BASE_CONTAINER__ICON_LIST,
																   null, msgs);
			}
			if (newIconList != null) {
				msgs = ((InternalEObject) newIconList).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - AppDescriptorPackage.BASE_CONTAINER__ICON_LIST,
																   null, msgs);
			}
			msgs = basicSetIconList(newIconList, msgs);
			if (msgs != null) {
				msgs.dispatch();
			}
		}
		else if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET,
										  AppDescriptorPackage.BASE_CONTAINER__ICON_LIST,
										  newIconList, newIconList));
		}

	}

	/** {@inheritDoc} */
	public SplashScreenList getSplashScreenList() {
		return splashScreenList;
	}

	/**
	 * Internal method called by EMF.
	 *
	 * @param newSplashScreenList	new value of the feature
	 * @param msgs					notification chain
	 * @return message
	 */
	public NotificationChain basicSetSplashScreenList(SplashScreenList newSplashScreenList, NotificationChain msgs) {
		SplashScreenList oldSplashScreenList = splashScreenList;
		splashScreenList = newSplashScreenList;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET,
																   AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN_LIST,
																   oldSplashScreenList, newSplashScreenList);
			if (msgs == null) {
				msgs = notification;
			}
			else {
				msgs.add(notification);
			}
		}
		return msgs;
	}

	/** {@inheritDoc} */
	public void setSplashScreenList(SplashScreenList newSplashScreenList) {
		if (newSplashScreenList != splashScreenList) {
			NotificationChain msgs = null;
			if (splashScreenList != null) {
				msgs = ((InternalEObject) splashScreenList).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN_LIST,
																		   null, msgs);
			}
			if (newSplashScreenList != null) {
				msgs = ((InternalEObject) newSplashScreenList).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN_LIST,
																		   null, msgs);
			}
			msgs = basicSetSplashScreenList(newSplashScreenList, msgs);
			if (msgs != null) {
				msgs.dispatch();
			}
		}
		else if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET,
										  AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN_LIST,
										  newSplashScreenList, newSplashScreenList));
		}
	}

	/** {@inheritDoc} */
	public Localized getSplashScreen() {
		return splashScreen;
	}

	/**
	 * Internal method called by EMF.
	 *
	 * @param newSplashScreen	new value of the feature
	 * @param msgs				notification chain
	 * @return message
	 */
	public NotificationChain basicSetSplashScreen(Localized newSplashScreen, NotificationChain msgs) {
		Localized oldSplashScreen = splashScreen;
		splashScreen = newSplashScreen;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET,
																   AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN,
																   oldSplashScreen, newSplashScreen);
			if (msgs == null) {
				msgs = notification;
			}
			else {
				msgs.add(notification);
			}
		}
		return msgs;
	}

	/** {@inheritDoc} */
	public void setSplashScreen(Localized newSplashScreen) {
		if (newSplashScreen != splashScreen) {
			NotificationChain msgs = null;
			if (splashScreen != null) {
				msgs = ((InternalEObject) splashScreen).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN,
																	   null, msgs);
			}
			if (newSplashScreen != null) {
				msgs = ((InternalEObject) newSplashScreen).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN,
																	   null, msgs);
			}
			msgs = basicSetSplashScreen(newSplashScreen, msgs);
			if (msgs != null) {
				msgs.dispatch();
			}
		}
		else if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET,
										  AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN,
										  newSplashScreen, newSplashScreen));
		}

	}

	/** {@inheritDoc} */
	public InitialWindow getInitialWindow() {
		return initialWindow;
	}

	/**
	 * Internal method called by EMF.
	 *
	 * @param newInitialWindow	new value of the feature
	 * @param msgs				notification chain
	 * @return message
	 */
	public NotificationChain basicSetInitialWindow(InitialWindow newInitialWindow, NotificationChain msgs) {
		InitialWindow oldInitialWindow = initialWindow;
		initialWindow = newInitialWindow;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET,
																   AppDescriptorPackage.BASE_CONTAINER__INITIAL_WINDOW,
																   oldInitialWindow, newInitialWindow);
			if (msgs == null) {
				msgs = notification;
			}
			else {
				msgs.add(notification);
			}
		}
		return msgs;
	}

	/** {@inheritDoc} */
	public void setInitialWindow(InitialWindow newInitialWindow) {
		if (newInitialWindow != initialWindow) {
			NotificationChain msgs = null;
			if (initialWindow != null) {
				msgs = ((InternalEObject) initialWindow).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - AppDescriptorPackage.BASE_CONTAINER__INITIAL_WINDOW,
																		null, msgs);
			}
			if (newInitialWindow != null) {
				msgs = ((InternalEObject) newInitialWindow).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - AppDescriptorPackage.BASE_CONTAINER__INITIAL_WINDOW,
																		null, msgs);
			}
			msgs = basicSetInitialWindow(newInitialWindow, msgs);
			if (msgs != null) {
				msgs.dispatch();
			}
		}
		else if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET,
										  AppDescriptorPackage.BASE_CONTAINER__INITIAL_WINDOW,
										  newInitialWindow, newInitialWindow));
		}
	}

	/** {@inheritDoc} */
	public EList<Variable> getEnvironment() {
		if (environment == null) {
			environment = new EObjectContainmentEList<Variable>(Variable.class, this, AppDescriptorPackage.BASE_CONTAINER__ENVIRONMENT);
		}
		return environment;
	}

	/** {@inheritDoc} */
	public EList<Action> getActions() {
		if (actions == null) {
			actions = new EObjectContainmentEList<Action>(Action.class, this, AppDescriptorPackage.BASE_CONTAINER__ACTIONS);
		}
		return actions;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	public EList<StringValue> getArgValues() {
		if (argValues == null) {
			// The list is stored in the field before setStrings is called. getArguments then calls
			// back into getArgValues, which returns this instance instead of building another, so
			// the two lazy getters end at one shared pair. The same syncingArgs flag goes to both
			// lists so that a change pushed from one side is not echoed back from the other.
			argValues = new StringValueList(this, AppDescriptorPackage.BASE_CONTAINER__ARG_VALUES, syncingArgs);
			((StringValueList) argValues).setStrings(getArguments());
		}
		return argValues;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	public EList<String> getArguments() {
		if (arguments == null) {
			// Mirror of getArgValues: the field is set before setStringValues, so the cross call
			// to getArgValues finds the field already filled and returns it. Whichever getter runs
			// first, both lists are built once and linked to the same flag.
			arguments = new DerivedStringList(this, AppDescriptorPackage.BASE_CONTAINER__ARGUMENTS, syncingArgs);
			((DerivedStringList) arguments).setStringValues(getArgValues());
		}
		return arguments;
	}

	/** {@inheritDoc} */
	public EList<Variable> getEntryProperties() {
		if (entryProperties == null) {
			entryProperties = new EObjectContainmentEList<Variable>(Variable.class, this, AppDescriptorPackage.BASE_CONTAINER__ENTRY_PROPERTIES);
		}
		return entryProperties;
	}

	/**
	 * Searches for an action by its id.
	 *
	 * @see BaseContainer#getAction(java.lang.String)
	 * @param id	action identifier
	 */
	public Action getAction(String id) {
		Action result = null;

		for (Action next : getActions()) {
			// id must not be null, since equals is called on it. Actions whose id is null never
			// match. The first match in list order wins.
			if (id.equals(next.getId())) {
				result = next;
				break;
			}
		}

		return result;
	}

	/** {@inheritDoc} */
	public EList<String> getSplashScreens(String language) {
		EList<String> result;
		Localized splash = getSplashScreen();

		if (splash == null) {
			result = ECollections.emptyEList();
		}
		else {
			String raw;

			if (language == null) {
				raw = splash.getDefaultValue();
			}
			else {
				raw = splash.getValues().get(language);
			}

			if (raw != null) {
				// The stored value is one string of names joined by ':'; whitespace around each
				// separator and at both ends is dropped. For example " a.png : : b.png " gives
				// ["a.png", null, "b.png"]. Trailing empty names vanish, because String.split
				// drops trailing empty strings.
				String[] names = raw.trim().split("\\s*:\\s*");

				for (int i = 0; i < names.length; i++) {
					// An empty slot between two separators is kept as a null entry, so each image
					// keeps its position in the list.
					if ("".equals(names[i])) {
						names[i] = null;
					}
				}

				// The result is read-only. Callers that want changes copy it and pass the copy to
				// setSplashScreens, as removeSplashScreen does.
				result = new BasicEList.UnmodifiableEList<String>(names.length, names);
			}
			else {
				result = ECollections.emptyEList();
			}
		}

		return result;
	}

	/** {@inheritDoc} */
	public void setSplashScreens(String language, EList<String> splashScreens) {
		Localized splash = getSplashScreen();

		// An empty list clears the entry for the language, or the default value when language is
		// null. It never creates a splash screen object.
		if (splashScreens.isEmpty()) {
			if (splash != null) {
				if (language == null) {
					splash.setDefaultValue(null);
				}
				else {
					splash.getValues().removeKey(language);
				}
			}
		}
		else {
			// Build unified splash screen image names
			StringBuilder buf = new StringBuilder();
			boolean first = true;

			for (String next : splashScreens) {
				if (first) {
					first = false;
				}
				else {
					// A separator is written for every element after the first, even a blank one.
					// This keeps positions, so [null, "b"] becomes ":b" and reads back as [null,
					// "b"].
					buf.append(':');
				}

				// Blank names add nothing between their separators, which makes them the empty
				// slots that getSplashScreens turns back into null.
				if (!AppDescriptorModelPlugin.isBlank(next)) {
					buf.append(next);
				}
			}

			// Add the splash screen if necessary
			if (splash == null) {
				// Setting the new object through setSplashScreen, not the field, makes it
				// contained by this object and sends the SET notification. This happens even if
				// the joined text turns out empty below.
				splash = AppDescriptorFactory.eINSTANCE.createLocalized();
				setSplashScreen(splash);
			}

			// Remove trailing ':' separators
			for (int i = buf.length() - 1; i >= 0; --i) {
				// Only separators at the end are stripped. For example "a::" becomes "a", while
				// ":b" is left alone, so trailing blanks are lost but leading ones stay.
				if (buf.charAt(i) != ':') {
					break;
				}

				buf.deleteCharAt(i);
			}

			// A list made only of blanks joins to separators alone, strips to nothing, and is
			// treated like an empty list.
			String raw = (buf.length() == 0) ? null : buf.toString();

			if (language == null) {
				// Set the default value
				splash.setDefaultValue(raw);
			}
			else if (raw == null) {
				// Remove the language because we have no value for it
				splash.getValues().removeKey(language);
			}
			else {
				// Set the localized value
				splash.getValues().put(language, raw);
			}
		}
	}

	/**
	 * Adds a reference to an icon image in a locale, creating the icon list
	 * if necessary.
	 *
	 * @param language		locale ID (or <code>null</code> for default locale)
	 * @param value			icon image reference to add
	 */
	public Localized addIcon(String language, String value) {
		if (iconList == null) {
			// The list is created on first use through setIconList, so it is contained properly
			// before an image is added.
			setIconList(AppDescriptorFactory.eINSTANCE.createIconList());
		}

		return iconList.addImage(language, value);
	}

	/**
	 * Removes a reference to an icon image in a locale.
	 *
	 * @param language		locale ID (or <code>null</code> for default locale)
	 * @param value			icon image reference to remove
	 *
	 * @return The result of removing the image from the icon list, or
	 * 		<code>null</code> if there is no icon list.
	 */
	public Localized removeIcon(String language, String value) {
		// With no icon list nothing is created; null is returned.
		return (iconList == null) ? null : iconList.removeImage(language, value);
	}

	/**
	 * Adds a reference to a splash screen image in a locale, creating the
	 * splash screen list if necessary.
	 *
	 * @param language		locale ID (or <code>null</code> for default locale)
	 * @param value			splash screen image reference to add
	 */
	public Localized addSplashScreen(String language, String value) {
		if (splashScreenList == null) {
			// Lazily created through the setter, for the same containment reason as addIcon.
			setSplashScreenList(AppDescriptorFactory.eINSTANCE.createSplashScreenList());
		}

		return splashScreenList.addImage(language, value);
	}

	/**
	 * Removes a reference to a splash screen image in a locale, both from the
	 * splash screen property and from the splash screen list.
	 *
	 * @param language		locale ID (or <code>null</code> for default locale)
	 * @param value			splash screen image reference to remove
	 *
	 * @return The result of removing the image from the splash screen list, or
	 * 		<code>null</code> if there is no splash screen list or nothing was
	 * 		removed from it.
	 */
	public Localized removeSplashScreen(String language, String value) {
		Localized result = null;

		EList<String> splashScreens = getSplashScreens(language);

		if (!splashScreens.isEmpty()) {
			// The list from getSplashScreens cannot be changed, so removal works on a copy. Only
			// the first equal entry is removed. A removed blank slot is null, so a null value
			// removes the first empty slot.
			EList<String> toSet = new BasicEList<String>(splashScreens);

			// The property is written back only if something was actually removed, so asking to
			// remove a missing name sends no notifications.
			if (toSet.remove(value)) {
				setSplashScreens(language, toSet);
			}
		}

		// The splash screen list is handled on its own, whether or not the property held the
		// value. The result reflects only this list.
		if (splashScreenList != null) {
			Localized localized = splashScreenList.removeImage(language, value);

			if (localized != null) {
				result = localized;
			}
		}

		return result;
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case AppDescriptorPackage.BASE_CONTAINER__APP_NAME:
				// Called while a child is moved elsewhere or detached. Only the field is cleared,
				// because the child has already handled its own side of the link.
				return basicSetAppName(null, msgs);
			case AppDescriptorPackage.BASE_CONTAINER__ICON_LIST:
				return basicSetIconList(null, msgs);
			case AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN_LIST:
				return basicSetSplashScreenList(null, msgs);
			case AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN:
				return basicSetSplashScreen(null, msgs);
			case AppDescriptorPackage.BASE_CONTAINER__INITIAL_WINDOW:
				return basicSetInitialWindow(null, msgs);
			case AppDescriptorPackage.BASE_CONTAINER__ENVIRONMENT:
				// Calling the getter here may create an empty list. basicRemove drops the child
				// without a second inverse call to it.
				return ((InternalEList<?>) getEnvironment()).basicRemove(otherEnd, msgs);
			case AppDescriptorPackage.BASE_CONTAINER__ACTIONS:
				return ((InternalEList<?>) getActions()).basicRemove(otherEnd, msgs);
			case AppDescriptorPackage.BASE_CONTAINER__ARG_VALUES:
				// Arguments has no case here: its strings are not contained objects, so only the
				// arg values list takes part in the inverse link.
				return ((InternalEList<?>) getArgValues()).basicRemove(otherEnd, msgs);
			case AppDescriptorPackage.BASE_CONTAINER__ENTRY_PROPERTIES:
				return ((InternalEList<?>) getEntryProperties()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case AppDescriptorPackage.BASE_CONTAINER__APP_NAME:
				return getAppName();
			case AppDescriptorPackage.BASE_CONTAINER__ENTRY_POINT_TYPE:
				return getEntryPointType();
			case AppDescriptorPackage.BASE_CONTAINER__ICON_LIST:
				return getIconList();
			case AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN_LIST:
				return getSplashScreenList();
			case AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN:
				return getSplashScreen();
			case AppDescriptorPackage.BASE_CONTAINER__INITIAL_WINDOW:
				return getInitialWindow();
			case AppDescriptorPackage.BASE_CONTAINER__ENVIRONMENT:
				return getEnvironment();
			case AppDescriptorPackage.BASE_CONTAINER__ACTIONS:
				return getActions();
			case AppDescriptorPackage.BASE_CONTAINER__ARG_VALUES:
				return getArgValues();
			case AppDescriptorPackage.BASE_CONTAINER__ARGUMENTS:
				return getArguments();
			case AppDescriptorPackage.BASE_CONTAINER__ENTRY_PROPERTIES:
				return getEntryProperties();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case AppDescriptorPackage.BASE_CONTAINER__APP_NAME:
				setAppName((Localized) newValue);
				return;
			case AppDescriptorPackage.BASE_CONTAINER__ENTRY_POINT_TYPE:
				setEntryPointType((String) newValue);
				return;
			case AppDescriptorPackage.BASE_CONTAINER__ICON_LIST:
				setIconList((IconList) newValue);
				return;
			case AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN_LIST:
				setSplashScreenList((SplashScreenList) newValue);
				return;
			case AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN:
				setSplashScreen((Localized) newValue);
				return;
			case AppDescriptorPackage.BASE_CONTAINER__INITIAL_WINDOW:
				setInitialWindow((InitialWindow) newValue);
				return;
			case AppDescriptorPackage.BASE_CONTAINER__ENVIRONMENT:
				// A collection feature is replaced by clearing, then adding. Listeners see a
				// removal followed by an addition, not one SET.
				getEnvironment().clear();
				getEnvironment().addAll((Collection<? extends Variable>) newValue);
				return;
			case AppDescriptorPackage.BASE_CONTAINER__ACTIONS:
				getActions().clear();
				getActions().addAll((Collection<? extends Action>) newValue);
				return;
			case AppDescriptorPackage.BASE_CONTAINER__ARG_VALUES:
				// Either of the two linked argument lists may be replaced; the other is kept in
				// step by the lists themselves.
				getArgValues().clear();
				getArgValues().addAll((Collection<? extends StringValue>) newValue);
				return;
			case AppDescriptorPackage.BASE_CONTAINER__ARGUMENTS:
				getArguments().clear();
				getArguments().addAll((Collection<? extends String>) newValue);
				return;
			case AppDescriptorPackage.BASE_CONTAINER__ENTRY_PROPERTIES:
				getEntryProperties().clear();
				getEntryProperties().addAll((Collection<? extends Variable>) newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case AppDescriptorPackage.BASE_CONTAINER__APP_NAME:
				setAppName((Localized) null);
				return;
			case AppDescriptorPackage.BASE_CONTAINER__ENTRY_POINT_TYPE:
				setEntryPointType(ENTRY_POINT_TYPE_EDEFAULT);
				return;
			case AppDescriptorPackage.BASE_CONTAINER__ICON_LIST:
				setIconList((IconList) null);
				return;
			case AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN_LIST:
				setSplashScreenList((SplashScreenList) null);
				return;
			case AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN:
				setSplashScreen((Localized) null);
				return;
			case AppDescriptorPackage.BASE_CONTAINER__INITIAL_WINDOW:
				setInitialWindow((InitialWindow) null);
				return;
			case AppDescriptorPackage.BASE_CONTAINER__ENVIRONMENT:
				getEnvironment().clear();
				return;
			case AppDescriptorPackage.BASE_CONTAINER__ACTIONS:
				getActions().clear();
				return;
			case AppDescriptorPackage.BASE_CONTAINER__ARG_VALUES:
				getArgValues().clear();
				return;
			case AppDescriptorPackage.BASE_CONTAINER__ARGUMENTS:
				getArguments().clear();
				return;
			case AppDescriptorPackage.BASE_CONTAINER__ENTRY_PROPERTIES:
				getEntryProperties().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case AppDescriptorPackage.BASE_CONTAINER__APP_NAME:
				return appName != null;
			case AppDescriptorPackage.BASE_CONTAINER__ENTRY_POINT_TYPE:
				// ENTRY_POINT_TYPE_EDEFAULT is null, so this comes down to entryPointType != null.
				return ENTRY_POINT_TYPE_EDEFAULT == null ? entryPointType != null : !ENTRY_POINT_TYPE_EDEFAULT.equals(entryPointType);
			case AppDescriptorPackage.BASE_CONTAINER__ICON_LIST:
				return iconList != null;
			case AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN_LIST:
				return splashScreenList != null;
			case AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN:
				return splashScreen != null;
			case AppDescriptorPackage.BASE_CONTAINER__INITIAL_WINDOW:
				return initialWindow != null;
			case AppDescriptorPackage.BASE_CONTAINER__ENVIRONMENT:
				// Fields are read directly so that asking does not create the lazy list. A list
				// that exists but is empty counts as unset.
				return environment != null && !environment.isEmpty();
			case AppDescriptorPackage.BASE_CONTAINER__ACTIONS:
				return actions != null && !actions.isEmpty();
			case AppDescriptorPackage.BASE_CONTAINER__ARG_VALUES:
				return argValues != null && !argValues.isEmpty();
			case AppDescriptorPackage.BASE_CONTAINER__ARGUMENTS:
				return arguments != null && !arguments.isEmpty();
			case AppDescriptorPackage.BASE_CONTAINER__ENTRY_PROPERTIES:
				return entryProperties != null && !entryProperties.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// An unresolved proxy shows only its base text; its feature fields are not read.
		if (eIsProxy()) {
			return super.toString();
		}

		StringBuffer result = new StringBuffer(super.toString());

		result.append(" (entryPointType: ");
		result.append(entryPointType);
		result.append(", arguments: ");
		// Printing the field directly avoids creating the lazy list; an untouched container prints
		// "null" here.
		result.append(arguments);
		result.append(')');

		return result.toString();
	}
}
