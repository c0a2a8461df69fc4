package com.alrarix.tools.bbt.xml.internal.core.refactoring;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorResource;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.Localized;
import com.alrarix.tools.bbt.internal.core.packaging.BBTXMLContentType;
import com.alrarix.tools.bbt.xml.core.model.AppDescriptorPredicates;
import com.alrarix.tools.bbt.xml.core.model.AssetBasedPathResolver;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelManager;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelReference;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;
import com.alrarix.tools.bbt.xml.core.model.PathResolvers;
import com.alrarix.tools.bbt.xml.internal.core.BBTXMLCorePlugin;
import com.alrarix.tools.ide.emf.util.EcoreUtil2;
import com.alrarix.tools.utils.MultiMethod;
import com.alrarix.tools.utils.collect.Cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.osgi.util.NLS;

/**
 * Collects per-BAR-descriptor changes for one rename, move or delete of a resource; build() turns
 * them into a single CompositeChange and releases every loaded model, so an instance is used once.
 */
public class AssetRefactoringBuilder {

	private static final int MODE_RENAME = 1;
	private static final int MODE_MOVE = 2;
	private static final int MODE_DELETE = 3;

	private final int mode;
	// newResourceName is only used if mode is MODE_RENAME
	private final String newResourceName;
	private final String name;
	private IResource refactoree;
	/**
	 * Model references are fetched once per BAR descriptor and kept until dispose(), which
	 * releases each one; the same descriptor asked twice reuses the loaded model.
	 */
	private final Map<IFile, IAppDescriptorModelReference> models =
		Cache.strong(
		MultiMethod
		.on(IAppDescriptorModelManager.class, "getModel", 1/*IFile*/)
		.toFunction(IAppDescriptorModelManager.INSTANCE));
	/**
	 * Keyed by BAR descriptor so build() can group all edits to one file into one composite
	 * change; ArrayListMultimap keeps insertion order and duplicates.
	 */
	private final Multimap<IFile, Change> changes = ArrayListMultimap.create();

	private AssetRefactoringBuilder( int mode, String name, IResource refactoree, String newResourceName )
	{
		this.mode = mode;
		this.name = name;
		this.newResourceName = newResourceName;
		this.refactoree = refactoree;
	}
	
	/**
	 * Create a refactoring to handle the renaming of an asset or
	 * some parent of an asset (i.e., the rename of a parent folder
	 * that contains the asset in question).
	 * 
	 * @param renamed the resource being renamed.
	 * 
	 */
	public static AssetRefactoringBuilder createRenameRefactoring(
		IResource renamed,
		String newResourceName )
	{
		// Only the rename mode fixes the refactored resource at creation; move and delete start
		// with a null resource and must be given one through refactor() before any lookup.
		return new AssetRefactoringBuilder( 
			MODE_RENAME,
		    NLS.bind( Messages.AssetRefactoringBuilder_renameName, renamed.getFullPath() ),
		    renamed,
		    newResourceName );
	}
	
	/**
	 * Create a refactoring to handle the moving of an asset or
	 * some parent of an asset (i.e., the move of a parent folder
	 * that contains the asset in question).
	 */
	public static AssetRefactoringBuilder createMoveRefactoring( )
	{
		return new AssetRefactoringBuilder(
			MODE_MOVE,
			Messages.AssetRefactoringBuilder_moveName,
			null,
		    null );
	}
	
	/**
	 * Create a refactoring to handle the complete deletion of an
	 * asset or of some parent of an asset (i.e., the deletion of 
	 * a parent folder that contains the asset in question).
	 */
	public static AssetRefactoringBuilder createDeleteRefactoring(  )
	{
		return new AssetRefactoringBuilder(
			MODE_DELETE,
			Messages.AssetRefactoringBuilder_deleteName,
			null,
		    null );
	}
	
	/**
	 * Also called from build(), so after build() the builder holds no models, changes or resolver.
	 */
	public void dispose()
	{
		for( IAppDescriptorModelReference next : this.models.values() )
			next.release();
		this.models.clear();
		this.changes.clear();
		this.pathResolver = null;
	}
	
	public void refactor( IResource resource )
	{
		refactoree = resource;
	}
	
	// just for convenience
	
	public final boolean isRename()
	{
		return mode == MODE_RENAME;
	}
	
	public final boolean isMove()
	{
		return mode == MODE_MOVE;
	}
	
	public final boolean isDelete()
	{
		return mode == MODE_DELETE;
	}
	
	
	/**
	 * Helper method to find all BAR descriptors in the workspace that
	 * reference the refactored resource.
	 */
	public Iterable<? extends IFile> findReferencingBARDescriptors()
	{
		Iterable<IFile> barFiles = BBTXMLContentType.findBBTXMLFiles( 
			refactoree.getWorkspace().getRoot(),
			true );
		
		// For the purposes of deletion, any BAR descriptor that exists under
		// the place that we are deleting _cannot_ be a referencing descriptor.
		if( isDelete() )
		{
			// Other resource types fall through with no filtering.
			switch( refactoree.getType() )
			{
			case IResource.FILE:
				barFiles = Iterables.filter( 
					barFiles, 
					Predicates.not( Predicates.equalTo( refactoree ) ) );
				break;
			case IResource.FOLDER:
			case IResource.PROJECT:
				final IContainer container = (IContainer) refactoree;
				barFiles = Iterables.filter( 
					barFiles, 
					new Predicate<IFile>()
					{
						@Override
						public boolean apply( IFile input )
						{
							// A descriptor inside the deleted folder or project goes away with it,
							// so it is not offered for update.
							return ! container.contains( input );
						}
					} );
				break;
			}
		}
		
		// Now make sure that the BAR file references the resource in question
		return Iterables.filter( 
			barFiles, 
			MultiMethod.on( this, "referencesAsset", 1 ).toPredicate( this ) );
	}
	
	/**
	 * Called only reflectively from findReferencingBARDescriptors.
	 */
	@SuppressWarnings( "unused" )
	public boolean referencesAsset(
		IFile barDescriptor )
	{
		return 
			referencingAssets( barDescriptor ).hasNext() ||
			referencingLocalizeds( barDescriptor ).hasNext();
	}

	private IPathResolver pathResolver;
	
	private void updateAssetBasedPathResolver( IFile barDescriptor, final AppDescriptor app )
	{
		// Starts from the plain or rename-aware resolver, then layers asset-based resolution for
		// the given descriptor on top.
		updatePathResolver( barDescriptor );
		this.pathResolver = 
			PathResolvers.compose( 
				pathResolver,
				new AssetBasedPathResolver( 
					new Supplier<AppDescriptor>() 
					{
						@Override
						public AppDescriptor get() {
							return app;
						}
					} ) );
	}
	
	private void updatePathResolver( final IFile barDescriptor )
	{
		final IPathResolver usual = PathResolvers.getInstance( barDescriptor.getProject() );
		// During a project rename the project's location on disk is not yet the new one, so
		// deresolving new paths needs the project's would-be location; other cases use the usual
		// resolver.
		if( isRename() && refactoree instanceof IProject )
		{
			this.pathResolver = new IPathResolver() 
			{
				// Example: a project at /ws/old renamed to "new" gives /ws/new.
				private final IPath fakeProjectLocation = 
					refactoree.getLocation()
						.removeLastSegments(1)
						.append( newResourceName );
				
				@Override
				public String resolve(Container context, String literal) {
					return usual.resolve( context, literal );
				}
				
				@Override
				public String deresolve(Container context, String path) {
					// first try the "usual" deresolution
					String result = usual.deresolve( context, path );
					
					// if it did nothing then the path does not use macros.
					if( result.equals( path ) )
					{
						// A path inside the renamed project's new location becomes
						// project-relative if the BAR descriptor belongs to the renamed
						// project, otherwise a workspace_loc path using the new name.
						IPath ipath = new Path( path );
						// Only paths under the new project location are rewritten; others keep the
						// usual result.
						if( fakeProjectLocation.isPrefixOf( ipath ) )
						{
							if( barDescriptor.getProject().equals( refactoree ) )
							{
								result = ipath.makeRelativeTo( fakeProjectLocation ).toString();
							}
							else{
								result =  
									new StringBuilder( "${workspace_loc:/" ) //$NON-NLS-1$
										.append( new Path( newResourceName ).append( ipath.makeRelativeTo( fakeProjectLocation ) ) )
										.append( '}' )
										.toString();
							}
						}
					}
					return result;
				}
			};
		}
		else
			this.pathResolver = usual;
	}
	protected final IPathResolver getPathResolver()
	{
		return this.pathResolver;
	}

	protected final String resolve( EObject context, String path )
	{
		Container container = 
			(Container) EcoreUtil2.getAncestorOfType( 
				context, 
				AppDescriptorPackage.Literals.CONTAINER );
		return getPathResolver().resolve( container, path );
	}
	
	protected final String deresolve( EObject context, String resolvedPath )
	{
		Container container = (Container) 
			EcoreUtil2.getAncestorOfType( 
				context, 
				AppDescriptorPackage.Literals.CONTAINER );
		return getPathResolver().deresolve( container, resolvedPath );
	}

	private AppDescriptor getAppDescriptor( IFile barDescriptor )
	{
		IAppDescriptorModelReference model = this.models.get( barDescriptor );
		// A load failure is logged and the unloaded model is still used; its resource may then
		// yield no descriptor, which callers treat as no references.
		if( model != null && ! model.isLoaded() )
		{
			try {
				model.load( Collections.emptyMap() );
			} catch (IOException e) {
				BBTXMLCorePlugin.error("Failed to open BAR descriptor for refactoring analysis: " + barDescriptor.getFullPath(), e );
			}
		}
		AppDescriptorResource appResource = model == null ? null : (AppDescriptorResource) model.get();
		return appResource == null ? null : appResource.getAppDescriptor();
	}
	
	public Iterator<? extends Asset> referencingAssets( IFile barDescriptor )
	{
		Iterator<? extends Asset> result;
		
		AppDescriptor app = 
			getAppDescriptor( barDescriptor );

		if( app != null )
		{
			// Must run before getPathResolver() below, since the resolver depends on the current
			// descriptor's project.
			updatePathResolver( barDescriptor );
			Predicate<Asset> filter = 
				AppDescriptorPredicates.hasSourcePathPrefixedBy( 
					getPathResolver(), 
					refactoree.getLocation() );
			if( isDelete() )
				filter = 
					Predicates.and( 
						filter,
						Predicates.not( AppDescriptorPredicates.isEntryPoint() ) );
			
			
			result = 
				Iterators.filter( 
					Iterators.filter(app.eAllContents(), Asset.class ),
					filter );
		}
		else
		{
			result = Collections.emptyIterator();
		}
		
		return result;
	}
	
	public Iterator<LocalizedWrapper> referencingLocalizeds( IFile barDescriptor )
	{
		Iterator<LocalizedWrapper> result;
		
		AppDescriptor app = 
			getAppDescriptor( barDescriptor );

		if( app != null )
		{
			// Sets the shared pathResolver field that ImagePathChange later receives, so it
			// reflects the last descriptor processed.
			updateAssetBasedPathResolver( barDescriptor, app );
			
			ArrayList<LocalizedWrapper> list = Lists.newArrayList();
			IPath pathPrefix = refactoree.getLocation();
			
			Iterator<? extends Localized> localizeds = Iterators.filter( app.eAllContents(), Localized.class );
			while( localizeds.hasNext() )
			{
				Localized localized = localizeds.next();
				// only image lists are supported at this time.
				if( localized.eContainingFeature() == AppDescriptorPackage.Literals.IMAGE_LIST__IMAGES )
				{
					Container container = 
						(Container) EcoreUtil2.getAncestorOfType( 
							localized, 
							AppDescriptorPackage.Literals.CONTAINER );
					
					IPath path;
					// A null default value is skipped, but translations are still checked; one
					// Localized can yield several wrappers, one per affected language.
					if( localized.getDefaultValue() != null )
					{
						path = 
							new Path( 
								pathResolver.resolve( container, localized.getDefaultValue() ) );
						
						if( pathPrefix.isPrefixOf( path ) )
						{
							list.add( new LocalizedWrapper( localized ) );
						}
					}
					// now any translations that are affected
					for( Map.Entry<String, String> entry :  localized.getValues().entrySet() )
					{
						path = 
							new Path( 
								pathResolver.resolve( container, entry.getValue() ) );
						
						if( pathPrefix.isPrefixOf( path ) )
						{
							list.add( new LocalizedWrapper( localized, entry.getKey() ) );
						}
					}
				}
			}
			
			result = list.iterator();
		}
		else
		{
			result = Collections.emptyIterator();
		}
		
		return result;
	}
	
	public void renameAsset(
		IFile barDescriptor,
		IPath oldSourceIPath, // the original path that is being renamed
		String newName )
	{
		// There can be one or two changes to perform here.
		//
		// The first change is the easy one: just fix the source
		// path itself.
		//
		// Another possible change is in the target path.  This
		// target path will be modified in a particular way, however
		// _some_ dynamism in the target path is tolerated.
		
		Iterator<? extends Asset> assets = referencingAssets( barDescriptor );
		while( assets.hasNext() )
		{
			Asset next = assets.next();
			URI assetURI = EcoreUtil.getURI( next );
			
			// whatever the resolved source path "trailer" is, it needs to be
			// renamed for the last segment of oldPath.
			IPath trailer = new Path( resolve( next, next.getSourcePath() ) ).makeRelativeTo( oldSourceIPath );
			
			IPath newPath = oldSourceIPath.removeLastSegments(1).append( newName ).append( trailer );
			String newSourcePath = deresolve( next, newPath.toString() );
			
			// Assets whose deresolved path is unchanged produce no change at all.
			if( ! newSourcePath.equals( next.getSourcePath() ) )
			{
				changes.put( 
					barDescriptor,
					new AssetSourcePathChange( 
						assetURI,
						next.getSourcePath(),
						newSourcePath ) );
			
				// always assume a file rather than a folder.  this can use fixing.
				if( trailer.isEmpty() & next.getTargetPath() != null )
				{
					IPath oldTargetIPath = new Path( next.getTargetPath() );
					
					if( 
							oldTargetIPath.segmentCount() > 0 &&
							oldTargetIPath.lastSegment().equals( oldSourceIPath.lastSegment() ) )
					{
						String newTargetPath = 
							oldTargetIPath
								.removeLastSegments(1)
								.append( newName )
								.toString();
						
						// The target change is keyed by the source path before renaming, used for
						// its label.
						changes.put( 
							barDescriptor,
							new AssetTargetPathChange( 
								assetURI,
								next.getSourcePath(),
								newTargetPath ) );
					}
				}
			}
		}
		
		Iterator<LocalizedWrapper> localizedWrappers = referencingLocalizeds(barDescriptor);
		while( localizedWrappers.hasNext() )
		{
			LocalizedWrapper next = localizedWrappers.next();
			URI localizedURI = EcoreUtil.getURI( next.localized );
			
			// whatever the resolved source path "trailer" is, it needs to be
			// renamed for the last segment of oldPath.
			IPath trailer = new Path( resolve( next.localized, next.getPath() ) ).makeRelativeTo( oldSourceIPath );
			
			IPath newPath = oldSourceIPath.removeLastSegments(1).append( newName ).append( trailer );
			String newSourcePath = deresolve( next.localized, newPath.toString() );
			
			if( ! newSourcePath.equals( next.getPath() ) )
			{
				changes.put( 
					barDescriptor,
					new ImagePathChange( 
						localizedURI,
						next.getPath(),
						newSourcePath,
						next.language,
						pathResolver ) );
			}
		}
	}
	
	/**
	 * Points at either the default value (language null) or one translation of a Localized.
	 */
	private static class LocalizedWrapper {
		public final Localized localized;
		public final String language;
		LocalizedWrapper( Localized localized )
		{
			this( localized, null );
		}
		LocalizedWrapper( Localized localized, String language )
		{
			this.localized = localized;
			this.language = language;
		}
		public String getPath()
		{
			return language == null ? 
				localized.getDefaultValue() : 
				localized.getValues().get( language );
		}
	}
	
	public void moveAsset(
		IFile barDescriptor,
		IPath oldSourceIPath, // the original path that is being moved
		IPath newSourceIPath )
	{
		// Only the source path is changed here; the target path is left alone.
		
		Iterator<? extends Asset> assets = referencingAssets( barDescriptor );
		while( assets.hasNext() )
		{
			Asset next = assets.next();
			URI assetURI = EcoreUtil.getURI( next );
			
			IPath trailer = new Path( resolve( next, next.getSourcePath() ) ).makeRelativeTo( oldSourceIPath );
			IPath newPath = newSourceIPath.append( trailer );
			String newSourcePath = deresolve( next, newPath.toString() );
			
				// Unlike rename, a change is added even when the new path equals the old one.
				changes.put( 
				barDescriptor,
				new AssetSourcePathChange( 
					assetURI,
					next.getSourcePath(),
					newSourcePath ) );
		}
		
		Iterator<LocalizedWrapper> localizedWrappers = referencingLocalizeds(barDescriptor);
		while( localizedWrappers.hasNext() )
		{
			LocalizedWrapper next = localizedWrappers.next();
			URI localizedURI = EcoreUtil.getURI( next.localized );
			
			IPath trailer = new Path( resolve( next.localized, next.getPath() ) ).makeRelativeTo( oldSourceIPath );
			IPath newPath = newSourceIPath.append( trailer );
			String newSourcePath = deresolve( next.localized, newPath.toString() );
			
				changes.put( 
				barDescriptor,
				new ImagePathChange( 
					localizedURI,
					next.getPath(),
					newSourcePath,
					next.language,
					pathResolver ) );
		}
	}
	
	public void deleteAsset(
			IFile barDescriptor,
			IPath oldSourceIPath ) // the original path that is being deleted
	{
			Iterator<? extends Asset> assets = referencingAssets( barDescriptor );
			while( assets.hasNext() )
			{
				Asset next = assets.next();
				URI assetURI = EcoreUtil.getURI( next );
				
				// Every referencing asset is removed; entry points were already filtered out by
				// referencingAssets.
				changes.put( 
					barDescriptor,
					new AssetDeleteChange( 
						assetURI,
						next.getSourcePath() ) );
			}
			
			Iterator<LocalizedWrapper> localizedWrappers = referencingLocalizeds(barDescriptor);
			while( localizedWrappers.hasNext() )
			{
				LocalizedWrapper next = localizedWrappers.next();
				URI localizedURI = EcoreUtil.getURI( next.localized );
				
				changes.put( 
					barDescriptor,
					new ImageDeleteChange( 
						localizedURI,
						next.getPath(),
						next.language ) );
			}
	}
	
	public Change build()
	{
		Change result = null;
		try
		{
			if( ! changes.isEmpty() )
			{
				// One composite change per BAR descriptor, in the multimap's key order.
				List<Change> perBARChanges = Lists.newArrayListWithCapacity( changes.keySet().size() );
				for( IFile next : changes.keySet() )
					perBARChanges.add( 
						new CompositeAppDescriptorChange( 
							next,
							changes.get( next ) ) );
	
				result = 
					new CompositeChange( 
						name, 
						perBARChanges.toArray( new Change[ perBARChanges.size() ] ) );
			}
		}
		finally
		{
			// Runs even when no changes exist or construction throws; a null result means nothing
			// to change.
			dispose();
		}
		return result;
	}
}
