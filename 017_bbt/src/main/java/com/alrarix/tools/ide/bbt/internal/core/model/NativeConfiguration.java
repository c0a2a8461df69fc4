/*
 * Presents an app-descriptor container as an IBBTConfiguration. The root wraps the AppDescriptor
 * itself, and each child wraps one Configuration from the root's configuration list. The children
 * and asset wrappers are built lazily on first request, after the AppDescriptorModel reconciles
 * the underlying lists. After that, the add and remove methods change the EMF list and the cached
 * wrapper list together so the two stay in step. Active state is read from, and written to, the
 * CDT project description by matching configuration names.
 */
package com.alrarix.tools.ide.bbt.internal.core.model;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.bbt.internal.core.sdk.BBTConfiguration;
import com.alrarix.tools.bbt.xml.core.commands.IStatusWithResult;
import com.alrarix.tools.bbt.xml.core.validation.BBTXMLDiagnostician;
import com.alrarix.tools.bbt.xml.core.validation.ValidationUtil;
import com.alrarix.tools.ide.bbt.internal.core.packaging.BBTAssetPredicates;
import com.alrarix.tools.utils.Reflector;
import com.alrarix.tools.utils.collect.Functions2;
import com.alrarix.tools.utils.collect.Iterables2;

import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.BasicDiagnostic;

/**
 * C model based implementation of a {@link IBBTConfiguration}
 */
public class NativeConfiguration
extends BBTConfiguration
{
	/**
	 * Shared model taken from the root descriptor; it reconciles the underlying lists and creates
	 * new configurations and assets.
	 */
	private final AppDescriptorModel										model;
	/**
	 * The wrapped EMF object: the AppDescriptor for the root, a Configuration for a child; isRoot
	 * tells them apart by this field's type.
	 */
	private Container																		container;
	/**
	 * Name and description accessors read this only when the object is not the root.
	 */
	private Configuration																configuration;
	/**
	 * Lazy cache of asset wrappers, null until getAssets runs; addAsset and removeAsset keep it
	 * matched to container.getAssets().
	 */
	private List<NativeAsset>														assets;
	/**
	 * Lazy cache, null until getChildren runs: an empty list for a child, a mutable ArrayList for
	 * the root so createChild can append to it.
	 */
	private List<NativeConfiguration>										children;
	/**
	 * Wrapper for the descriptor file itself, built once per object and never stored in the
	 * container's asset list.
	 */
	private NativeAsset																	bbtxmlAsset;

	public NativeConfiguration( final AppDescriptorBlackBerryTabletXML root )
	{
		// A null parent and the AppDescriptor as container make this the root.
		this( root, null, root.getAppDescriptor(	) );
	}

	public NativeConfiguration(	final AppDescriptorBlackBerryTabletXML root,
															final IBBTConfiguration parent,
															final Container container )
	{
		super( root, root.getProject(	), parent );
		this.model = root.getAppModel(	);
		this.container = container;
		this.configuration = (Configuration)Reflector.tryCast( container, Configuration.class );
	}
	
	Container getModel(	)
	{
		return container;
	}

	public String getId( )
	{
		return getName(	);
	}
	
	public String getName(	)
	{
		// The name also serves as the id and as the key that matches CDT configurations in
		// isActive and setActive.
		return !isRoot(	) ? configuration.getName(	) : "(All Configurations)";
	}
	
	public void setName( final String name )
	{
		// The root has no Configuration behind it to rename.
		if ( isRoot(	) ) throw new IllegalStateException( "setName" );
		configuration.setName( name );
	}
	
	public String getDescription(	)
	{
		return !isRoot(	) ? configuration.getDescription(	) : null;
	}
	
	public void setDescription( final String description )
	{
		if ( isRoot(	) ) throw new IllegalStateException( "setDescription" );
		configuration.setDescription( description );
	}
	
	public boolean isActive(	)
	{
		final ICConfigurationDescription cConfiguration = 
		CCorePlugin.getDefault(	).getProjectDescription( getProject(	) ).getActiveConfiguration(	);
		if ( cConfiguration != null )
		{
			// Only a CDT configuration with exactly this name counts, so the root is active only
			// if one is literally named "(All Configurations)".
			return getName(	).equals( cConfiguration.getName( ) );
		}
		return false;
	}
	
	public void setActive( final boolean active )
	{
		final ICProjectDescription cProjectDesc =
		CCorePlugin.getDefault().getProjectDescription( getProject(	) );
		final ICConfigurationDescription cConfiguration =
		cProjectDesc.getConfigurationByName( getName(	) );
		// If no CDT configuration carries this name, nothing changes.
		if ( cConfiguration != null )
		{
			cProjectDesc.setActiveConfiguration( cConfiguration );
			try
			{
				// The change takes effect only when the edited description is set back on the
				// project; a failure is logged, not thrown.
				CCorePlugin.getDefault(	).setProjectDescription( getProject(	), cProjectDesc );
			}
			catch ( final CoreException e )
			{
				CCorePlugin.log( e );
			}
		}
	}
	
	private boolean isRoot(	)
	{
		return container instanceof AppDescriptor;
	}

	
	public Iterable<? extends IBBTConfiguration> getChildren(	)
	{
		if ( children == null )
		{
			if ( !isRoot(	) )
			{
				children = Collections.emptyList(	);
			}
			else
			{
				final AppDescriptor root = (AppDescriptor)getModel(	);
				// Reconciling first makes the wrappers reflect the reconciled list rather than
				// stale entries.
				model.reconcileConfigurations( root.getConfigurations(	) );
				// Functions2.VARIABLE marks the constructor slot that takes each configuration,
				// with this object passed as parent.
				children =
				Lists.newArrayList( Iterables.transform( root.getConfigurations(	),
																	Functions2.forConstructor( 
																					NativeConfiguration.class, 
																					new Class<?>[] {AppDescriptorBlackBerryTabletXML.class, IBBTConfiguration.class, Container.class}, 
																					Container.class, 
																					new Object[] {getBlackBerryTabletXML(	), this, Functions2.VARIABLE} ) ) );
			}
		} 
		return children;
	}

	@SuppressWarnings( "unchecked" )
	public IBBTConfiguration createChild( final String id, final String name )
	{
		NativeConfiguration result = null;
		// The id argument is not passed on; only the name reaches the model.
		final IStatusWithResult<Configuration> config = model.createConfiguration( getModel(	), name );
		// OK, INFO and WARNING results proceed; an ERROR result makes the method return null.
		if ( config.getSeverity(	) < IStatus.ERROR )
		{
			// Builds the children cache so the add below has a list; the cast that follows
			// requires this to be the root.
			getChildren(	);
			final AppDescriptor app = (AppDescriptor)getModel(	);
			// Avoids adding the configuration twice if the model already put it in the list.
			if ( !app.getConfigurations(	).contains( config.getResult(	) ) )
			{
				app.getConfigurations(	).add( config.getResult(	) );
			}
			result = new NativeConfiguration( (AppDescriptorBlackBerryTabletXML)getBlackBerryTabletXML(	), this, (Container)config.getResult(	) );
			children.add( result );
		}
		return result;
	}

	public boolean removeChild( final IBBTConfiguration config )
	{
		boolean result = false;
		// Returns false unless this is the root and getChildren has already run, even when the
		// configuration exists.
		if ( isRoot(	) && children != null && config instanceof NativeConfiguration )
		{
			final NativeConfiguration nativeConfig = (NativeConfiguration)config;
			result = ( (AppDescriptor)container ).getConfigurations(	).remove( nativeConfig.getModel(	) );
			if ( result )
			{
				children.remove( nativeConfig );
			}
		}
		return result;
	}

	private BBTAsset getBBTXMLAsset(	)
	{
		if ( bbtxmlAsset == null )
		{
			// The same project-relative path is used for source and target, so the descriptor is
			// packaged at its project location.
			final String path = 
			getBlackBerryTabletXML(	).getFile(	).getProjectRelativePath(	).toString(	);
			final Asset asset = AppDescriptorFactory.eINSTANCE.createAsset(	);
			asset.setSourcePath( path );
			asset.setTargetPath( path );
			bbtxmlAsset = new NativeAsset( model, asset );
		}
		return bbtxmlAsset;
	}
	
	public Iterable<? extends BBTAsset> getAssets(	)
	{
		if ( assets == null )
		{
			//always make sure the model is reconciled
			model.reconcileAssets( getModel(	) );
			// Each EMF Asset is wrapped in a NativeAsset that shares this object's model.
			assets = Lists.newArrayList( Iterables.transform( container.getAssets(	),
																							Functions2.forConstructor( NativeAsset.class, new Class<?>[]{AppDescriptorModel.class, Asset.class}, Asset.class, new Object[]{model, Functions2.VARIABLE} ) ) );
		}
		Iterable<? extends BBTAsset> result;
		//the BBT XML file is always added on the fly for the root
		if ( isRoot(	) && !assets.contains( getBBTXMLAsset(	) ) )
		{
			result = Iterables.concat( Collections.singletonList(	getBBTXMLAsset(	) ),
																 assets );
		}
		else
		{
			// Read-only, so callers must change assets through addAsset and removeAsset.
			result = Collections.unmodifiableList( assets );
		}
		return result;
	}


	public Iterable<? extends BBTAsset> getAssets( final boolean includeInherited )
	{
		Iterable<? extends BBTAsset> result = getAssets(	);
		if ( includeInherited && !isRoot(	) )
		{
			// Only the parent's own assets are added, one level up; for the root parent these
			// include the descriptor asset.
			final Iterable<? extends BBTAsset> inherited = getParent(	).getAssets(	);
			// When one side is empty the other is returned as is, with no concatenated view around
			// it.
			result = 	 Iterables.isEmpty( inherited ) ?
								result :
					   Iterables.isEmpty( result ) ?
					   		inherited :
					   	Iterables.concat( inherited, result );
		}
		return result;
	}
	
	public BBTAsset getEntryPoint(	)
	{
		// Searches both own and inherited assets for one of type ENTRY_POINT.
		return Iterables2.any( getAssets( true ), BBTAssetPredicates.isA(BBTAsset.BBTAssetType.ENTRY_POINT) );
	}

	@SuppressWarnings("unchecked")
	public BBTAsset addAsset( final String sourcePath )
	{
		NativeAsset result = null;
		final IStatusWithResult<Asset> asset = model.createAsset( getModel(	), sourcePath );
		if ( asset.getSeverity(	) < IStatus.ERROR )
		{
			// Builds the cache so the add below has a list to append to.
			getAssets(	);
			// Guards against a duplicate if the model already put the new asset in the container.
			if ( !getModel(	).getAssets(	).contains( asset.getResult(	) ) )
			{
				getModel(	).getAssets(	).add( asset.getResult(	) );
			}
			result = new NativeAsset( model, (Asset)asset.getResult(	) );
			assets.add( result );
		}
		return result;
	}

	public BBTAsset addAsset( final BBTAsset asset )
	{
		// Target path example: local path "src/icon.png" with a null target gives "icon.png";
		// target "assets/" gives "assets/icon.png"; target "assets/x.png" is kept unchanged.
		final BBTAsset result = addAsset( asset.getLocalPath(	) );
		if ( result != null )
		{
			final IPath sourcePath = new Path( asset.getLocalPath(	) );
			IPath targetPath;
			if ( asset.getTargetPath(	) == null )
			{
				targetPath = new Path( sourcePath.lastSegment(	) );
			}
			else
			{
				targetPath = new Path( asset.getTargetPath(	) );
				if ( targetPath.hasTrailingSeparator(	) )
				{
					//allow for appending the file name to the path...
					targetPath = targetPath.append( sourcePath.lastSegment(	) );
				}
			}
			result.setTargetPath( targetPath.toString(	) );
			result.setType( asset.getType(	) );
		}
		return result;
	}
	
	public Iterable<? extends BBTAsset> addAssets(
																					final Iterable<? extends BBTAsset> assets )
	{
		// Copying into a list forces every addAsset call to run now; an input the model rejects
		// gives a null entry.
		return Lists.newArrayList( Iterables.transform( assets, new Function<BBTAsset, BBTAsset>(	) 
		{
			@Override
			public BBTAsset apply( final BBTAsset input )
			{
				return addAsset( input );
			}
		} ) );
	}
	
	/**
	 * Matches by equals against the cached wrappers, building the cache first if needed.
	 */
	NativeAsset getAsset( final BBTAsset asset )
	{
		NativeAsset result = null;
		getAssets(	);
		for ( final NativeAsset next : assets )
		{
			if ( next.equals( asset ) )
			{
				result = next;
				break;
			}
		}
		return result;
	}

	public boolean removeAsset(	final BBTAsset asset )
	{
		boolean result = false;
		final NativeAsset nativeAsset = getAsset( asset );
		if ( nativeAsset != null )
		{
			// The descriptor asset is never in the container's list, so removing it yields false.
			result = container.getAssets(	).remove( nativeAsset.getModel(	) );
			if ( result )
			{
				assets.remove( nativeAsset );
			}
		}
		return result;
	}

	public boolean removeAssets( final Iterable<? extends BBTAsset> assets )
	{
		boolean result = false;
		// Copies the input first, so the caller can pass the very view getAssets returned while
		// removals change the backing list.
		for ( final BBTAsset next : ImmutableList.copyOf( assets ) )
		{
			// The call comes before the OR so every removal runs; the result is true if any of
			// them succeeded.
			result = removeAsset( next ) || result;
		}
		return result;
	}

	public IStatus validate(	)
  {
		// Validates the wrapped container with a context built from the descriptor file, then
		// turns the EMF diagnostic into an IStatus.
		return BasicDiagnostic.toIStatus( BBTXMLDiagnostician.INSTANCE.validate( getModel(	), ValidationUtil.createValidationContext( getBlackBerryTabletXML(	).getFile(	) ) ) );
  }
	
	public String toString(	)
	{
		return getName(	);
	}
}
