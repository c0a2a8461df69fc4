package com.alrarix.tools.bbt.appdescriptor.util;

import com.alrarix.tools.bbt.appdescriptor.Action;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.AssetFilter;
import com.alrarix.tools.bbt.appdescriptor.BaseContainer;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.EntryPoint;
import com.alrarix.tools.bbt.appdescriptor.ExcludePattern;
import com.alrarix.tools.bbt.appdescriptor.Filter;
import com.alrarix.tools.bbt.appdescriptor.IconList;
import com.alrarix.tools.bbt.appdescriptor.ImageList;
import com.alrarix.tools.bbt.appdescriptor.IncludePattern;
import com.alrarix.tools.bbt.appdescriptor.InitialWindow;
import com.alrarix.tools.bbt.appdescriptor.InvokeTarget;
import com.alrarix.tools.bbt.appdescriptor.Localized;
import com.alrarix.tools.bbt.appdescriptor.SplashScreenList;
import com.alrarix.tools.bbt.appdescriptor.StringValue;
import com.alrarix.tools.bbt.appdescriptor.Variable;

import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.Switch;

/**
 * <!-- begin-user-doc --> The <b>Switch</b> for the model's inheritance hierarchy. It supports the
 * call {@link #doSwitch(EObject) doSwitch(object)} to invoke the <code>caseXXX</code> method for
 * each class of the model, starting with the actual class of the object and proceeding up the
 * inheritance hierarchy until a non-null result is returned, which is the result of the switch.
 * <!-- end-user-doc -->
 * @see com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage
 * @generated
 */
public class AppDescriptorSwitch< T > extends Switch< T > {

	/**
	 * The cached model package
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected static AppDescriptorPackage modelPackage;


	/**
	 * Creates an instance of the switch.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public AppDescriptorSwitch() {
		if( modelPackage == null ) {
			modelPackage = AppDescriptorPackage.eINSTANCE;
		}
	}

	/**
	 * Checks whether this is a switch for the given package.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param ePackage the package in question.
	 * @return whether this is a switch for the given package.
	 * @generated
	 */
	protected boolean isSwitchFor( EPackage ePackage ) {
		if( ePackage == modelPackage ) {
			return true;
		}
		return false;
	}

	/**
	 * Calls <code>caseXXX</code> for each class of the model until one returns a non null result;
	 * it yields that result.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the first non-null result returned by a <code>caseXXX</code> call.
	 * @generated
	 */
	protected T doSwitch( int classifierID, EObject theEObject ) {
		switch( classifierID ) {
			case 0: {
				BaseContainer baseContainer = (BaseContainer) theEObject;
				T result = caseBaseContainer( baseContainer );
				if( result == null )
					result = defaultCase( theEObject );
				return result;
			}
			case 1: {
				Container container = (Container) theEObject;
				T result = caseContainer( container );
				if( result == null )
					result = caseBaseContainer( container );
				if( result == null )
					result = defaultCase( theEObject );
				return result;
			}
			case 2: {
				EntryPoint entryPoint = (EntryPoint) theEObject;
				T result = caseEntryPoint( entryPoint );
				if( result == null )
					result = caseBaseContainer( entryPoint );
				if( result == null )
					result = defaultCase( theEObject );
				return result;
			}
			case 3: {
				AppDescriptor appDescriptor = (AppDescriptor) theEObject;
				T result = caseAppDescriptor( appDescriptor );
				if( result == null )
					result = caseContainer( appDescriptor );
				if( result == null )
					result = caseBaseContainer( appDescriptor );
				if( result == null )
					result = defaultCase( theEObject );
				return result;
			}
			case 4: {
				Configuration configuration = (Configuration) theEObject;
				T result = caseConfiguration( configuration );
				if( result == null )
					result = caseContainer( configuration );
				if( result == null )
					result = caseBaseContainer( configuration );
				if( result == null )
					result = defaultCase( theEObject );
				return result;
			}
			case 5: {
				Localized localized = (Localized) theEObject;
				T result = caseLocalized( localized );
				if( result == null )
					result = defaultCase( theEObject );
				return result;
			}
			case 6: {
				@SuppressWarnings( "unchecked" )
				Map.Entry< String, String > localText = (Map.Entry< String, String >) theEObject;
				T result = caseLocalText( localText );
				if( result == null )
					result = defaultCase( theEObject );
				return result;
			}
			case 7: {
				InitialWindow initialWindow = (InitialWindow) theEObject;
				T result = caseInitialWindow( initialWindow );
				if( result == null )
					result = defaultCase( theEObject );
				return result;
			}
			case 8: {
				Action action = (Action) theEObject;
				T result = caseAction( action );
				if( result == null )
					result = defaultCase( theEObject );
				return result;
			}
			case 9: {
				Asset asset = (Asset) theEObject;
				T result = caseAsset( asset );
				if( result == null )
					result = defaultCase( theEObject );
				return result;
			}
			case 10: {
				Variable variable = (Variable) theEObject;
				T result = caseVariable( variable );
				if( result == null )
					result = defaultCase( theEObject );
				return result;
			}
			case 11: {
				ImageList imageList = (ImageList) theEObject;
				T result = caseImageList( imageList );
				if( result == null )
					result = defaultCase( theEObject );
				return result;
			}
			case 12: {
				AssetFilter assetFilter = (AssetFilter) theEObject;
				T result = caseAssetFilter( assetFilter );
				if( result == null )
					result = defaultCase( theEObject );
				return result;
			}
			case 13: {
				IncludePattern includePattern = (IncludePattern) theEObject;
				T result = caseIncludePattern( includePattern );
				if( result == null )
					result = caseAssetFilter( includePattern );
				if( result == null )
					result = defaultCase( theEObject );
				return result;
			}
			case 14: {
				ExcludePattern excludePattern = (ExcludePattern) theEObject;
				T result = caseExcludePattern( excludePattern );
				if( result == null )
					result = caseAssetFilter( excludePattern );
				if( result == null )
					result = defaultCase( theEObject );
				return result;
			}
			case 15: {
				StringValue stringValue = (StringValue) theEObject;
				T result = caseStringValue( stringValue );
				if( result == null )
					result = defaultCase( theEObject );
				return result;
			}
			case 16: {
				IconList iconList = (IconList) theEObject;
				T result = caseIconList( iconList );
				if( result == null )
					result = caseImageList( iconList );
				if( result == null )
					result = defaultCase( theEObject );
				return result;
			}
			case 17: {
				SplashScreenList splashScreenList = (SplashScreenList) theEObject;
				T result = caseSplashScreenList( splashScreenList );
				if( result == null )
					result = caseImageList( splashScreenList );
				if( result == null )
					result = defaultCase( theEObject );
				return result;
			}
			case 18: {
				InvokeTarget invokeTarget = (InvokeTarget) theEObject;
				T result = caseInvokeTarget( invokeTarget );
				if( result == null )
					result = defaultCase( theEObject );
				return result;
			}
			case 19: {
				Filter filter = (Filter) theEObject;
				T result = caseFilter( filter );
				if( result == null )
					result = defaultCase( theEObject );
				return result;
			}
			case 20: {
				@SuppressWarnings( "unchecked" )
				Map.Entry< String, String > property = (Map.Entry< String, String >) theEObject;
				T result = caseProperty( property );
				if( result == null )
					result = defaultCase( theEObject );
				return result;
			}
			default:
				return defaultCase( theEObject );
		}
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Base Container</em>'.
	 * <!-- begin-user-doc --> This implementation returns null; returning a non-null result will
	 * terminate the switch. <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Base Container</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseBaseContainer( BaseContainer object ) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Container</em>'. <!--
	 * begin-user-doc --> This implementation returns null; returning a non-null result will
	 * terminate the switch. <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Container</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseContainer( Container object ) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>App Descriptor</em>'. <!--
	 * begin-user-doc --> This implementation returns null; returning a non-null result will
	 * terminate the switch. <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>App Descriptor</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseAppDescriptor( AppDescriptor object ) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Configuration</em>'. <!--
	 * begin-user-doc --> This implementation returns null; returning a non-null result will
	 * terminate the switch. <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Configuration</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseConfiguration( Configuration object ) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Localized</em>'. <!--
	 * begin-user-doc --> This implementation returns null; returning a non-null result will
	 * terminate the switch. <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Localized</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseLocalized( Localized object ) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Local Text</em>'. <!--
	 * begin-user-doc --> This implementation returns null; returning a non-null result will
	 * terminate the switch. <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Local Text</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseLocalText( Map.Entry< String, String > object ) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Initial Window</em>'.
	 * <!-- begin-user-doc --> This implementation returns null; returning a non-null result will
	 * terminate the switch. <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Initial Window</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseInitialWindow( InitialWindow object ) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Action</em>'. <!--
	 * begin-user-doc --> This implementation returns null; returning a non-null result will
	 * terminate the switch. <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Action</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseAction( Action object ) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Asset</em>'. <!--
	 * begin-user-doc --> This implementation returns null; returning a non-null result will
	 * terminate the switch. <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Asset</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseAsset( Asset object ) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Variable</em>'. <!--
	 * begin-user-doc --> This implementation returns null; returning a non-null result will
	 * terminate the switch. <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Variable</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseVariable( Variable object ) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Image List</em>'. <!--
	 * begin-user-doc --> This implementation returns null; returning a non-null result will
	 * terminate the switch. <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Image List</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseImageList( ImageList object ) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Icon List</em>'. <!--
	 * begin-user-doc --> This implementation returns null; returning a non-null result will
	 * terminate the switch. <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Icon List</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseIconList( IconList object ) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Splash Screen List</em>
	 * '. <!-- begin-user-doc --> This implementation returns null; returning a non-null result will
	 * terminate the switch. <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Splash Screen List</em>
	 *         '.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseSplashScreenList( SplashScreenList object ) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Invoke Target</em>'.
	 * <!-- begin-user-doc --> This implementation returns null; returning a non-null result will
	 * terminate the switch. <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Invoke Target</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseInvokeTarget( InvokeTarget object ) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Filter</em>'. <!--
	 * begin-user-doc --> This implementation returns null; returning a non-null result will
	 * terminate the switch. <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Filter</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseFilter( Filter object ) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Property</em>'. <!--
	 * begin-user-doc --> This implementation returns null; returning a non-null result will
	 * terminate the switch. <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Property</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseProperty( Map.Entry< String, String > object ) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Entry Point</em>'. <!--
	 * begin-user-doc --> This implementation returns null; returning a non-null result will
	 * terminate the switch. <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Entry Point</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseEntryPoint( EntryPoint object ) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Asset Filter</em>'. <!--
	 * begin-user-doc --> This implementation returns null; returning a non-null result will
	 * terminate the switch. <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Asset Filter</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseAssetFilter( AssetFilter object ) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Include Pattern</em>'.
	 * <!-- begin-user-doc --> This implementation returns null; returning a non-null result will
	 * terminate the switch. <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Include Pattern</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseIncludePattern( IncludePattern object ) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>Exclude Pattern</em>'.
	 * <!-- begin-user-doc --> This implementation returns null; returning a non-null result will
	 * terminate the switch. <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>Exclude Pattern</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseExcludePattern( ExcludePattern object ) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>String Value</em>'. <!--
	 * begin-user-doc --> This implementation returns null; returning a non-null result will
	 * terminate the switch. <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>String Value</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
	 * @generated
	 */
	public T caseStringValue( StringValue object ) {
		return null;
	}

	/**
	 * Returns the result of interpreting the object as an instance of '<em>EObject</em>'. <!--
	 * begin-user-doc --> This implementation returns null; returning a non-null result will
	 * terminate the switch, but this is the last case anyway. <!-- end-user-doc -->
	 * @param object the target of the switch.
	 * @return the result of interpreting the object as an instance of '<em>EObject</em>'.
	 * @see #doSwitch(org.eclipse.emf.ecore.EObject)
	 * @generated
	 */
	@Override
	public T defaultCase( EObject object ) {
		return null;
	}

} //AppDescriptorSwitch
