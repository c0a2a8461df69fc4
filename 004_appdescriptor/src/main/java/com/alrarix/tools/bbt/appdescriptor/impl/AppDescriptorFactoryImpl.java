/*
 * Creates the objects of the application-descriptor model and converts its enum and yes/no data
 * types to and from text, as the EMF factory for that package. init reuses a factory already
 * registered for the package namespace, or else builds a new one. The generic methods create,
 * createFromString and convertToString switch on the classifier ID of the EClass or EDataType and
 * hand off to one typed method per class or data type. Each typed create method returns a fresh
 * implementation object, and the factory keeps no state of its own. Enum text is checked against
 * the enum's literals, while the yes/no type maps to Boolean.
 */
package com.alrarix.tools.bbt.appdescriptor.impl;

import com.alrarix.tools.bbt.appdescriptor.Action;
import com.alrarix.tools.bbt.appdescriptor.ActionTypeKind;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.EntryPoint;
import com.alrarix.tools.bbt.appdescriptor.ExcludePattern;
import com.alrarix.tools.bbt.appdescriptor.Filter;
import com.alrarix.tools.bbt.appdescriptor.IconList;
import com.alrarix.tools.bbt.appdescriptor.IncludePattern;
import com.alrarix.tools.bbt.appdescriptor.InitialWindow;
import com.alrarix.tools.bbt.appdescriptor.InvokeTarget;
import com.alrarix.tools.bbt.appdescriptor.Localized;
import com.alrarix.tools.bbt.appdescriptor.OrientationKind;
import com.alrarix.tools.bbt.appdescriptor.PlatformArchKind;
import com.alrarix.tools.bbt.appdescriptor.SplashScreenList;
import com.alrarix.tools.bbt.appdescriptor.StringValue;
import com.alrarix.tools.bbt.appdescriptor.Variable;

import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

public class AppDescriptorFactoryImpl extends EFactoryImpl implements
        AppDescriptorFactory {
    /**
     * Returns the factory found in the global EPackage registry so that all callers share it. If
     * nothing is registered, or the lookup or cast throws (for example a ClassCastException when
     * the registered factory is not an AppDescriptorFactory), it returns a new, unregistered
     * instance.
     */
    public static AppDescriptorFactory init() {
        try {
            AppDescriptorFactory theAppDescriptorFactory = (AppDescriptorFactory) EPackage.Registry.INSTANCE
                    .getEFactory("http://www.alrarix.com/schemas/application/1.0");
            if (theAppDescriptorFactory != null) {
                return theAppDescriptorFactory;
            }
        } catch (Exception exception) {
            // The exception is logged rather than rethrown, so init still hands back a usable
            // factory.
            EcorePlugin.INSTANCE.log(exception);
        }
        return new AppDescriptorFactoryImpl();
    }

    @Override
    public EObject create(EClass eClass) {
        // The case numbers must equal the classifier IDs the package gives each class. For
        // example, an EClass with ID 9 yields a new AssetImpl. IDs with no case here (0, 1, 11, 12
        // and anything above 20) reach the exception below.
        switch (eClass.getClassifierID()) {
        case 2:
            return createEntryPoint();
        case 3:
            return createAppDescriptor();
        case 4:
            return createConfiguration();
        case 5:
            return createLocalized();
        case 6:
            // createLocalText is typed as Map.Entry, so its result is cast. The cast throws
            // ClassCastException if the entry is not also an EObject.
            return (EObject) createLocalText();
        case 7:
            return createInitialWindow();
        case 8:
            return createAction();
        case 9:
            return createAsset();
        case 10:
            return createVariable();
        case 13:
            return createIncludePattern();
        case 14:
            return createExcludePattern();
        case 15:
            return createStringValue();
        case 16:
            return createIconList();
        case 17:
            return createSplashScreenList();
        case 18:
            return createInvokeTarget();
        case 19:
            return createFilter();
        case 20:
            // This case needs the same cast as the local-text entry above, for the same reason.
            return (EObject) createProperty();
        }
        // Any classifier ID without a case ends here, and the message names the class that was
        // passed in.
        throw new IllegalArgumentException("The class '" + eClass.getName()
                + "' is not a valid classifier");
    }

    @Override
    public Object createFromString(EDataType eDataType, String initialValue) {
        // Data type IDs are handled separately from the class IDs in create. Only 21, 22, 23 and
        // 25 are accepted, and the order of the cases has no effect.
        switch (eDataType.getClassifierID()) {
        case 22:
            return createActionTypeKindFromString(eDataType, initialValue);
        case 23:
            return createPlatformArchKindFromString(eDataType, initialValue);
        case 21:
            return createOrientationKindFromString(eDataType, initialValue);
        case 25:
            return createYesNoFromString(eDataType, initialValue);
        }
        throw new IllegalArgumentException("The datatype '"
                + eDataType.getName() + "' is not a valid classifier");
    }

    /**
     * Mirrors createFromString over the same four IDs. The two switches must stay in step so that
     * any value written as text can be read back.
     */
    public String convertToString(EDataType eDataType, Object instanceValue) {
        switch (eDataType.getClassifierID()) {
        case 22:
            return convertActionTypeKindToString(eDataType, instanceValue);
        case 23:
            return convertPlatformArchKindToString(eDataType, instanceValue);
        case 21:
            return convertOrientationKindToString(eDataType, instanceValue);
        case 25:
            return convertYesNoToString(eDataType, instanceValue);
        }
        throw new IllegalArgumentException("The datatype '"
                + eDataType.getName() + "' is not a valid classifier");
    }

    @Override
    public AppDescriptor createAppDescriptor() {
        // No instance is cached or shared, so every call returns a distinct object.
        AppDescriptorImpl appDescriptor = new AppDescriptorImpl();
        return appDescriptor;
    }

    @Override
    public Configuration createConfiguration() {
        ConfigurationImpl configuration = new ConfigurationImpl();
        return configuration;
    }

    @Override
    public Localized createLocalized() {
        LocalizedImpl localized = new LocalizedImpl();
        return localized;
    }

    /**
     * Returns a Map.Entry rather than a model interface, which is why create has to cast the
     * result.
     */
    public Map.Entry<String, String> createLocalText() {
        LocalTextImpl localText = new LocalTextImpl();
        return localText;
    }

    @Override
    public InitialWindow createInitialWindow() {
        InitialWindowImpl initialWindow = new InitialWindowImpl();
        return initialWindow;
    }

    @Override
    public Action createAction() {
        ActionImpl action = new ActionImpl();
        return action;
    }

    @Override
    public Asset createAsset() {
        AssetImpl asset = new AssetImpl();
        return asset;
    }

    @Override
    public Variable createVariable() {
        VariableImpl variable = new VariableImpl();
        return variable;
    }

    @Override
    public IconList createIconList() {
        IconListImpl iconList = new IconListImpl();
        return iconList;
    }

    @Override
    public SplashScreenList createSplashScreenList() {
        SplashScreenListImpl splashScreenList = new SplashScreenListImpl();
        return splashScreenList;
    }

    @Override
    public InvokeTarget createInvokeTarget() {
        InvokeTargetImpl invokeTarget = new InvokeTargetImpl();
        return invokeTarget;
    }

    @Override
    public Filter createFilter() {
        FilterImpl filter = new FilterImpl();
        return filter;
    }

    public Map.Entry<String, String> createProperty() {
        PropertyImpl property = new PropertyImpl();
        return property;
    }

    @Override
    public EntryPoint createEntryPoint() {
        EntryPointImpl entryPoint = new EntryPointImpl();
        return entryPoint;
    }

    @Override
    public IncludePattern createIncludePattern() {
        IncludePatternImpl includePattern = new IncludePatternImpl();
        return includePattern;
    }

    @Override
    public ExcludePattern createExcludePattern() {
        ExcludePatternImpl excludePattern = new ExcludePatternImpl();
        return excludePattern;
    }

    @Override
    public StringValue createStringValue() {
        StringValueImpl stringValue = new StringValueImpl();
        return stringValue;
    }

    public OrientationKind createOrientationKindFromString(EDataType eDataType,
            String initialValue) {
        // get matches the text against the enum's literals. Text that matches none of them returns
        // null, and the check below turns that into an IllegalArgumentException.
        OrientationKind result = OrientationKind.get(initialValue);
        if (result == null)
            throw new IllegalArgumentException("The value '" + initialValue
                    + "' is not a valid enumerator of '" + eDataType.getName()
                    + "'");
        return result;
    }

    public String convertOrientationKindToString(EDataType eDataType,
            Object instanceValue) {
        // A null value gives null instead of throwing. Any other value gives the enumerator's
        // toString text.
        return instanceValue == null ? null : instanceValue.toString();
    }

    public ActionTypeKind createActionTypeKindFromString(EDataType eDataType,
            String initialValue) {
        ActionTypeKind result = ActionTypeKind.get(initialValue);
        if (result == null)
            throw new IllegalArgumentException("The value '" + initialValue
                    + "' is not a valid enumerator of '" + eDataType.getName()
                    + "'");
        return result;
    }

    public String convertActionTypeKindToString(EDataType eDataType,
            Object instanceValue) {
        // Handles null the same way as the orientation converter.
        return instanceValue == null ? null : instanceValue.toString();
    }

    public PlatformArchKind createPlatformArchKindFromString(
            EDataType eDataType, String initialValue) {
        // Uses the same lookup and rejection rule as the other enum parsers.
        PlatformArchKind result = PlatformArchKind.get(initialValue);
        if (result == null)
            throw new IllegalArgumentException("The value '" + initialValue
                    + "' is not a valid enumerator of '" + eDataType.getName()
                    + "'");
        return result;
    }

    public String convertPlatformArchKindToString(EDataType eDataType,
            Object instanceValue) {
        // Handles null the same way as the other enum converters.
        return instanceValue == null ? null : instanceValue.toString();
    }

    // Anything other than "yes" is read as false.
    public Boolean createYesNoFromString(EDataType eDataType,
            String initialValue) {
        // The match is case sensitive, so "Yes" and null both give FALSE. The result is always one
        // of the two Boolean constants and never null.
        return "yes".equals(initialValue) ? Boolean.TRUE : Boolean.FALSE;
    }

    public String convertYesNoToString(EDataType eDataType, Object instanceValue) {
        // Only Boolean.TRUE gives "yes". Null, FALSE or any non-Boolean object gives "no", so a
        // null value read back after a round trip becomes FALSE.
        return Boolean.TRUE.equals(instanceValue) ? "yes" : "no";
    }

    @Override
    public AppDescriptorPackage getAppDescriptorPackage() {
        // Casts whatever package this factory is attached to, and throws ClassCastException if
        // that package is not an AppDescriptorPackage.
        return (AppDescriptorPackage) getEPackage();
    }

    @Deprecated
    public static AppDescriptorPackage getPackage() {
        // Reaches the package singleton statically, without needing a factory instance.
        return AppDescriptorPackage.eINSTANCE;
    }
}
