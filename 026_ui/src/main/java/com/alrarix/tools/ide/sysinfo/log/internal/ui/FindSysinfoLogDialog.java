/*
 * Lets the user pick saved system information logs and open them into the history manager, or
 * manage the folders where logs are found. A tree viewer lists the sysinfo launch configurations
 * followed by the search folders, and each expands to the log configurations the log manager finds
 * for it. The content provider rebuilds this list from preferences and the log manager on every
 * refresh. Filesystem and workspace search folders are kept as ';'-joined strings under two
 * plug-in preference keys, read and written through getSearchPaths, addSearchPath and
 * removeSearchPath. Selection changes drive updateButtons, and every button id goes through
 * buttonPressed before control passes on to Dialog.
 */
package com.alrarix.tools.ide.sysinfo.log.internal.ui;

import com.alrarix.tools.ide.sysinfo.log.core.HistoryManager;
import com.alrarix.tools.ide.sysinfo.log.core.SysinfoLogCorePlugin;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.model.IRefreshIndex;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetDataElementSnapshot;
import com.alrarix.tools.ide.target.core.model.RefreshIndex;
import com.alrarix.tools.utils.TimeFmt;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchGroup;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

public class FindSysinfoLogDialog extends Dialog {

	/**
	 * A search folder that is either a workspace path (SYS_WS_PATH) or a filesystem directory
	 * (SYS_FS_PATH); the type decides how each method resolves the path.
	 */
	public class SysLogSearchPath {
		public static final int SYS_WS_PATH = 0;
		public static final int SYS_FS_PATH = 1;
		private final IPath path;
		private final int type;			
		public SysLogSearchPath( int type, IPath path ) {	
			this.path = path;
			this.type = type;
		}
		/**
		 * A filesystem path must be a directory on disk, and a workspace path must resolve to an
		 * existing container; a type outside the two constants counts as existing.
		 */
		public boolean exists() {
			if( type == SYS_FS_PATH ) {
				if( !path.toFile().isDirectory() ) {
					return false;
				}
			} else if( type == SYS_WS_PATH ) {
				IResource res = ResourcesPlugin.getWorkspace().getRoot().findMember( path );
				if( res == null || !( res instanceof IContainer ) ){
					return false;
				}
			}
			return true;
		}
		public int getType() {
			return type;
		}
		public IPath getPath() {
			return path;
		}
		/**
		 * Returns null when a workspace path no longer resolves to a container, or when the type
		 * matches neither constant.
		 */
		public URI getLocationURI() {
			if( type == SYS_FS_PATH ) {
				return URIUtil.toURI( path );
			}
			else if( type == SYS_WS_PATH ) {
				IResource res = ResourcesPlugin.getWorkspace().getRoot().findMember( path );
				if( res != null && res instanceof IContainer ) {
					return res.getLocationURI();
				}
			}
			return null;
		}
		public String getName() {
			if( type == SYS_WS_PATH ) {
				// Workspace paths drop their leading separator, so /proj/logs is shown as
				// proj/logs in OS form.
				return path.makeRelative().toOSString();
			}
			return path.toOSString();
		}		
	}
	
	/**
	 * The viewer input is a bare sentinel object whose children are every sysinfo launch followed
	 * by every search path; both kinds expand to the log configurations the log manager reports
	 * for them.
	 */
	public class SysinfoConfigContentProvider implements IContentProvider , ITreeContentProvider {

		private Object fRoot;
		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Kept so getChildren can tell the invisible root from real elements and getParent can
			// return it for launches.
			fRoot = newInput;
		}

		public Object[] getChildren(Object parentElement) {
			// Rebuilt from the log manager and preferences on every call, which is how a viewer
			// refresh picks up new launches and search folders.
			if( fRoot.equals( parentElement ) ) {
				SysLogSearchPath[] searchpaths = getSearchPaths();		
				ILaunchConfiguration[] configs = SysinfoLogCorePlugin.getDefault().getLogManager().getSysinfoLaunches();				
				Object[] result = new Object[ searchpaths.length + configs.length ];
				// Launches come first, then search paths: with 2 launches and 3 paths, slots 0-1
				// hold launches and slots 2-4 hold paths.
				System.arraycopy( configs, 0, result, 0, configs.length );
				System.arraycopy( searchpaths, 0, result, configs.length, searchpaths.length );
				return result;
			} else if( parentElement instanceof ILaunchConfiguration ) {
				return SysinfoLogCorePlugin.getDefault().getLogManager().getLogConfigurations( (ILaunchConfiguration)parentElement );
			} else if( parentElement instanceof SysLogSearchPath ) {
				return SysinfoLogCorePlugin.getDefault().getLogManager().getLogConfigurations( ((SysLogSearchPath)parentElement).getLocationURI() );
			}
			return new Object[0];				
		}

		/**
		 * A log is mapped back to its launch through the log manager, and a launch maps to the
		 * root; search paths and anything else get null.
		 */
		public Object getParent(Object element) {
			if( element instanceof ITargetConfiguration ) {
				return SysinfoLogCorePlugin.getDefault().getLogManager().getLaunchConfigfor( (ITargetConfiguration)element );
			} if( element instanceof ILaunchConfiguration) {
				return fRoot;
			}
			return null;
		}
		/**
		 * Logs are leaves, launches and unknown elements always report children, and a search
		 * folder reports children only while exists() holds.
		 */
		public boolean hasChildren(Object element) {
			if( element instanceof ITargetConfiguration ) {
				return false;
			}
			else if( element instanceof SysLogSearchPath ){
				return ((SysLogSearchPath)element).exists();
			}
			return true;
		}
		public Object[] getElements(Object inputElement) {			
			return getChildren( inputElement );
		}
	}
	
	/**
	 * Settings for one tree column, read by createDialogArea; id selects which attribute
	 * getColumnText shows in that column.
	 */
	public class ColumnInfo {
		private final int alignment;
		private final String label;
		private final int weight;
		private final boolean resizeable;
		private final String id;
		public ColumnInfo( int align, String title, boolean resize, int w, String id ) {
			this.alignment = align;
			this.label = title;
			this.resizeable = resize;
			this.weight = w;
			this.id = id;
		}
	}
	
	/**
	 * Column 0 carries the icon and name for every element; the other columns are filled only for
	 * log configurations, and everything else gets an empty string.
	 */
	public class SysinfoConfigLabelProvider extends LabelProvider implements ITableLabelProvider {

		public String getText(Object element) {
			if( element instanceof ITargetConfiguration ) {
				return ((ITargetConfiguration)element).getName();
			} else if( element instanceof ILaunchConfiguration ) {
				return ((ILaunchConfiguration)element).getName();
			} else if( element instanceof SysLogSearchPath ) {
				// A missing folder stays listed with a marker so the user can still select it and
				// remove it.
				if( ((SysLogSearchPath)element).exists() ) {
					return ((SysLogSearchPath)element).getName();
				}
				else {
					return ((SysLogSearchPath)element).getName() + " [Path Not Found]";
				}
			}
			return "unknown";
		}

		public Image getImage(Object element) {
			if( element instanceof ITargetConfiguration ) {
				return LogUIImages.getImage("IMG_OBJ_LOG_FILE");
			} else if( element instanceof ILaunchConfiguration ) {
				return LogUIImages.getImage("IMG_OBJ_LOG_CONFIG");
			} else if( element instanceof SysLogSearchPath ) {
				SysLogSearchPath spath = (SysLogSearchPath)element;
				if( spath.getType() == SysLogSearchPath.SYS_WS_PATH ) {
					return PlatformUI.getWorkbench().getSharedImages().getImage( ISharedImages.IMG_OBJ_PROJECT );
				}
				else if( spath.getType() == SysLogSearchPath.SYS_FS_PATH ) {
					return PlatformUI.getWorkbench().getSharedImages().getImage( ISharedImages.IMG_OBJ_FOLDER );
				}
			}
			return null;
		}
		

		public Image getColumnImage(Object element, int columnIndex) {
			if( columnIndex == 0 ) {
				return getImage( element );
			}
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if( columnIndex == 0 ) {
				return getText( element );
			}
			else if( element instanceof ITargetConfiguration ) {
				ITargetConfiguration config = (ITargetConfiguration)element;
				// columnIndex indexes table_headers directly, so the tree columns must stay in the
				// same order as that array.
				ColumnInfo column = table_headers[columnIndex];
				if( column.id.equals( "time" ) ) {
					// A start index of 0, which is also the default when the attribute is absent,
					// is shown as Unknown.
					long startTime = config.getAttribute( "ATTR_START_INDEX" , (long)0 );
					if( startTime != 0 ) {
						IRefreshIndex index = new RefreshIndex( startTime );
						return index.toString();
					}
					return "Unknown";
				} else if( column.id.equals( "duration" ) ) {
					long duration = config.getAttribute( "ATTR_LOG_DURATION" , (long)0 );
					// The duration is multiplied by 1,000,000 here and the interval by
					// 1,000,000,000 below before TimeFmt formats them; keep each factor matched to
					// how its attribute is stored.
					return TimeFmt.toString( duration*1000000 );
				} else if( column.id.equals( "interval" ) ) {
					String mode = config.getAttribute( "ATTR_LOG_MODE" , "unknown" );
					// Only logs in the continous mode have an interval; other modes fall through
					// to the empty string at the end.
					if( "continous".equals( mode ) ) {
						long interval = config.getAttribute( "ATTR_LOG_INTERVAL" , (long)0 );
						return TimeFmt.toString( interval*1000000000 );
					}					
				}
				else if( column.id.equals( "mode" ) ) {
					String mode = config.getAttribute( "ATTR_LOG_MODE" , "unknown" );
					if( "continous".equals( mode ) ) {
						return "Continuous";
					} else if( "snapshot".equals( mode ) ) {
						return "Snapshot";
					}					
					// An unrecognised mode, or unknown when the attribute is missing, is shown as
					// stored.
					return mode;
				}
			}
			return "";
		}
	}
	
	/**
	 * Weights are relative shares: the name column's 20 out of a total of 60 gives it a third of
	 * the width, and each other column gets a sixth.
	 */
	private ColumnInfo[] table_headers = { 
			new ColumnInfo( SWT.LEFT, "System name", true, 20, "name" ),
			new ColumnInfo( SWT.LEFT, "Time", true, 10, "time" ),
			new ColumnInfo( SWT.LEFT, "Mode", true, 10, "mode" ),
			new ColumnInfo( SWT.LEFT, "Duration", true, 10, "duration" ),
			new ColumnInfo( SWT.LEFT, "Interval", true, 10, "interval" ),
	};		
	private TreeViewer configTree;
	/**
	 * The right-hand buttons are made by the private createButton, so Dialog.getButton cannot find
	 * them and these fields are what updateButtons uses to enable them.
	 */
	private Button openConfigButton;
	private Button deleteButton;
	private Button removeButton;
	
	/**
	 * Custom ids sit above IDialogConstants.CLIENT_ID (1024), so they do not collide with the
	 * standard ids that Dialog.buttonPressed reacts to.
	 */
	private static final int OPEN_CONFIG_ID = 1025;
	private static final int SEARCH_WS_FOLDER_ID = 1026;
	private static final int SEARCH_FS_FOLDER_ID = 1027;
	private static final int REFRESH_ID = 1028;
	private static final int DELETE_ID = 1029;
	private static final int REMOVE_SEARCH_PATH_ID = 1030;
	
	public FindSysinfoLogDialog(Shell parentShell) {
		super(parentShell);
		// Adds resize and maximize so the multi-column tree can be enlarged.
		setShellStyle( getShellStyle() | SWT.RESIZE | SWT.MAX );
	}

	protected SysLogSearchPath[] getSearchPaths() {
		ArrayList list = new ArrayList();
		// The preference keys must match those used in addSearchPath and removeSearchPath; folders
		// already saved under a key are read only through that exact spelling.
		String[] paths = getSearchPaths( "FilesystemSerachPaths" );
		for( int i = 0; i < paths.length; i++ ) {			
			// Filesystem folders are listed before workspace folders, each in stored order.
			list.add( new SysLogSearchPath( SysLogSearchPath.SYS_FS_PATH, new Path( paths[i] ) ) );
		}
		paths = getSearchPaths( "WorkspaceSerachPaths" );
		for( int i = 0; i < paths.length; i++ ) {
			list.add( new SysLogSearchPath( SysLogSearchPath.SYS_WS_PATH, new Path( paths[i] ) ) );
		}
		return (SysLogSearchPath[]) list.toArray( new SysLogSearchPath[list.size()] );
	}

	protected boolean addSearchPath( SysLogSearchPath searchPath ) {
		String prefsKey;
		if( searchPath.getType() == SysLogSearchPath.SYS_FS_PATH ) {
			prefsKey = "FilesystemSerachPaths";
		} else if( searchPath.getType() == SysLogSearchPath.SYS_WS_PATH ) {
			prefsKey = "WorkspaceSerachPaths";
		}
		else {
			return false;
		}		
		String[] paths = getSearchPaths( prefsKey );
		List currPaths = Arrays.asList( paths );
		// Paths are compared by their portable string form, so adding one that is already stored
		// leaves the preferences untouched and returns false; true means the preference was
		// rewritten.
		if( !currPaths.contains( searchPath.getPath().toPortableString() ) ) {
			ArrayList newPath = new ArrayList( paths.length + 1 );
			newPath.addAll( currPaths );
			newPath.add( searchPath.getPath().toPortableString() );
			setSeachPaths( prefsKey, (String[])newPath.toArray( new String[newPath.size()] ) );
			return true;
		}		
		return false;
	}
	
	protected boolean removeSearchPath( SysLogSearchPath searchPath ) {
		String prefsKey;
		if( searchPath.getType() == SysLogSearchPath.SYS_FS_PATH ) {
			prefsKey = "FilesystemSerachPaths";
		} else if( searchPath.getType() == SysLogSearchPath.SYS_WS_PATH ) {
			prefsKey = "WorkspaceSerachPaths";
		}
		else {
			return false;
		}		
		String[] paths = getSearchPaths( prefsKey );
		List currPaths = Arrays.asList( paths );
		// Returns true only when the path was stored and its preference rewritten; List.remove
		// drops just the first matching entry.
		if( currPaths.contains( searchPath.getPath().toPortableString() ) ) {
			ArrayList newPath = new ArrayList( paths.length + 1 );
			newPath.addAll( currPaths );
			newPath.remove( searchPath.getPath().toPortableString() );
			setSeachPaths( prefsKey, (String[])newPath.toArray( new String[newPath.size()] ) );
			return true;
		}
		return false;
	}
	
	private String[] getSearchPaths( String kind ) {
		String searchpaths = SysinfoLogUIPlugin.getDefault().getPluginPreferences().getString( kind );
		Vector v = new Vector();
		if( searchpaths != null ) {
			// StringTokenizer skips empty tokens, so an empty value gives an empty array and
			// "/a;;/b" gives the two entries /a and /b.
			StringTokenizer st = new StringTokenizer( searchpaths, ";" );
			while( st.hasMoreTokens() ) {
				v.add( st.nextToken() );
			}
		}
		return (String[])v.toArray( new String[0] );
	}
	
	private void setSeachPaths( String kind, String[] paths ) {
		// Joins with ';' and no trailing separator, so {"/a","/b"} becomes "/a;/b", the form
		// getSearchPaths(String) reads back.
		StringBuffer searchpaths = new StringBuffer();
		for( int i = 0; i < paths.length; i++ ) {
			searchpaths.append(paths[i]);
			if( i < paths.length -1 ) {
				searchpaths.append( ';' );
			}					
		}
		SysinfoLogUIPlugin.getDefault().getPluginPreferences().setValue( kind, searchpaths.toString() );
	}
	
	protected Control createDialogArea(Composite parent) {
		
		Composite pcomp = (Composite) super.createDialogArea(parent);

		Composite composite = new Composite(pcomp, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		composite.setLayoutData(gd);
		GridLayout layout = new GridLayout();
		// Two columns: the log tree on the left and a stack of buttons on the right.
		layout.numColumns = 2;
		composite.setLayout(layout);

		Label message = new Label(composite, SWT.NONE);
		message.setText("Select the system information log you wish to view.");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		message.setLayoutData(gd);
		
		Group grp = new Group( composite, SWT.NONE );
		grp.setText( "Available Log files: " );
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		// The group spans several rows so the right-hand buttons, each in its own row, sit beside
		// the tree instead of below it.
		gd.verticalSpan = 9;
		grp.setLayoutData( gd );
		layout = new GridLayout();
		layout.numColumns = 1;
		grp.setLayout(layout );
		
		configTree = new TreeViewer( grp );
		Tree tree = configTree.getTree();
		gd = new GridData(GridData.FILL_BOTH);					
		gd.grabExcessHorizontalSpace = true;
		tree.setLayoutData( gd );

		// TreeColumnLayout sizes columns by their weights and expects the tree to be the only
		// child of its composite, which is why the tree sits alone in the group.
		TreeColumnLayout tlayout = new TreeColumnLayout();
		for( int i = 0; i < table_headers.length; i++ ) {
			TreeColumn tc = new TreeColumn( tree, SWT.NONE );
			tc.setText( table_headers[i].label );
			tc.setAlignment( table_headers[i].alignment );
			tc.setResizable( table_headers[i].resizeable );
			tlayout.setColumnData( tc, new ColumnWeightData( table_headers[i].weight ) );
			tc.addSelectionListener( new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
				}				
			});
		}
		// Replaces the group's GridLayout so the column weights take effect.
		grp.setLayout(tlayout);
		grp.layout();
		
		tree.setHeaderVisible( true );
		tree.setLinesVisible( true );
		// Level 2 expands each top-level launch and folder, so their logs show without a click.
		configTree.setAutoExpandLevel( 2 );
		configTree.setLabelProvider( new SysinfoConfigLabelProvider() );
		configTree.setContentProvider( new SysinfoConfigContentProvider() );
		// Both providers are set before the input; a fresh object serves as the sentinel root that
		// the content provider compares against.
		configTree.setInput( new Object() );
		configTree.addSelectionChangedListener( new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateButtons();				
			}			
		});
		configTree.addDoubleClickListener( new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// Double-click on a log behaves like the Open Log button, including closing the dialog.
				if( getSelectedLogConfiguration().length > 0 ) {
					buttonPressed( IDialogConstants.OPEN_ID );
				}
			}			
		});
		
		/* add right side button bar */
		new Label( composite, SWT.NONE );
		// Dialog.createButton adds a column to its parent's GridLayout, but the private overload
		// does not, so these buttons stack in the right column; the empty labels act as spacers.
		openConfigButton = createButton( composite, OPEN_CONFIG_ID, "Open Configuration..." );
		createButton( composite, SEARCH_WS_FOLDER_ID, "Add workspace search folder..." );
		createButton( composite, SEARCH_FS_FOLDER_ID, "Add filesystem search folder..." );
		new Label( composite, SWT.NONE );
		createButton( composite, REFRESH_ID, "Refresh" );
		deleteButton = createButton( composite, DELETE_ID, "Delete" );
		removeButton = createButton( composite, REMOVE_SEARCH_PATH_ID, "Remove" );		
		
		return composite;
	}
	
	protected void updateButtons() {	
		// Open Configuration needs a launch, or a log whose launch can be found; Remove needs a
		// search folder as the first selected item; Delete and Open Log need at least one selected
		// log.
		openConfigButton.setEnabled( getSelectedConfiguration() != null );
		removeButton.setEnabled( getSelectedPath() != null );
		deleteButton.setEnabled( getSelectedLogConfiguration().length > 0 );
		getButton( IDialogConstants.OPEN_ID ).setEnabled( getSelectedLogConfiguration().length > 0 );
	}
	private ITargetConfiguration[] getSelectedLogConfiguration() {
		// Filters the multi-selection down to log configurations, so a mixed selection still acts
		// on the logs within it.
		IStructuredSelection selection = (IStructuredSelection) configTree.getSelection();
		ArrayList selected = new ArrayList( selection.size() );
		for( Iterator iter = selection.iterator(); iter.hasNext(); ) {
			Object element = iter.next();
			if( element instanceof ITargetConfiguration ) {
				selected.add( element );
			}
		}
		return (ITargetConfiguration[]) selected.toArray( new ITargetConfiguration[selected.size()] );				
	}
	
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText( "Open System Information Log File" );
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton( parent, IDialogConstants.OPEN_ID, "Open Log", false );
		createButton( parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false );
		// Runs here because the dialog area is built before the button bar, and updateButtons
		// needs the Open Log button to exist.
		updateButtons();
	}
	
	private Button createButton(Composite parent, int id, String label) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(label);
		button.setFont(JFaceResources.getDialogFont());
		// The id is stored as widget data and read back by the listener, which sends every custom
		// button through buttonPressed.
		button.setData(new Integer(id));
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				buttonPressed(((Integer) event.widget.getData()).intValue());
			}
		});
		setButtonLayoutData(button);
		return button;
	}
	
	/**
	 * Handles the custom ids first and then always calls Dialog.buttonPressed, which acts only on
	 * the OK and Cancel ids.
	 */
	protected void buttonPressed(int buttonId) {
		if( buttonId == OPEN_CONFIG_ID ) {
			if( !configTree.getSelection().isEmpty() ) {
				ILaunchConfiguration configuration = getSelectedConfiguration();
				// Looks up the launch group for the log mode so the launch configuration dialog
				// opens in that group with this configuration selected.
				ILaunchGroup group = DebugUITools.getLaunchGroup( configuration, "log" );
				DebugUITools.openLaunchConfigurationDialog( getShell(), configuration, group.getIdentifier(), null );
			}
		} else if( buttonId == SEARCH_WS_FOLDER_ID ) {			
			ContainerSelectionDialog dialog = new ContainerSelectionDialog(getShell(), ResourcesPlugin.getWorkspace().getRoot(), true, "Select folder" );
			if( dialog.open() == Window.OK ) { 
				// The container selection result holds IPath objects for the chosen workspace
				// folders.
				Object[] selection = dialog.getResult();
				if ( selection.length > 0 ) {
					boolean changed = false;
					for( int i = 0; i < selection.length; i++ ) {						
						IPath path = (IPath) selection[i];					
						SysLogSearchPath spath = new SysLogSearchPath( SysLogSearchPath.SYS_WS_PATH, path );
						changed = addSearchPath( spath );
					}
					if( changed ) {
						configTree.refresh();
					}
				}
			}			
		} else if( buttonId == SEARCH_FS_FOLDER_ID ) {
			DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.NONE);
			dialog.setText("Select folder");
			dialog.setMessage("Select a folder to search for log files in");
			String directory = dialog.open();
			// A cancelled dialog returns null, and a blank string is ignored; the tree refreshes
			// only when the folder was new.
			if (directory != null && directory.trim().length() > 0) {
				SysLogSearchPath spath = new SysLogSearchPath( SysLogSearchPath.SYS_FS_PATH, new Path( directory ) );
				if( addSearchPath( spath ) ) {
					configTree.refresh();
				}
			}			
		} else if( buttonId == IDialogConstants.OPEN_ID ) {
			ITargetConfiguration[] config = getSelectedLogConfiguration();
			try {
				for( int i = 0; i < config.length; i++ ) {
					// Each log gets a connection whose target model supplies a snapshot of the
					// system element, and that snapshot goes to the history manager.
					ITargetConnection connection = config[i].getType().getDelegate().createConnection( config[i], null );
					ITargetDataElement system = connection.getTargetModel().getSystem();
					ITargetDataElementSnapshot systemSnapshot = connection.getTargetModel().getSnapshot( system );					
					HistoryManager.getManager().addTargetSystem( systemSnapshot );
				}
			} catch (CoreException e) {
				// One try block covers the whole loop, so a failure stops the logs after it from
				// being opened; the error is shown and also logged.
				ErrorDialog.openError( getShell(), "System Information Log Error", "Error opening system information log file", e.getStatus() );
				SysinfoLogUIPlugin.log( e );
			}
			// OPEN_ID is not OK_ID, so Dialog.buttonPressed would not close the dialog; okPressed
			// closes it here, even after an error.
			okPressed();			
		} else if( buttonId == REFRESH_ID ) {
			configTree.refresh();
			updateButtons();
		} else if( buttonId == DELETE_ID ) {			
			ITargetConfiguration[] config = getSelectedLogConfiguration();
			if( config.length > 0 ) {
				if( config.length > 1 ) {
					// A single log is confirmed by name and several by count; declining returns
					// before super.buttonPressed is reached.
					if( !MessageDialog.openConfirm( getShell(), "Delete Log File", "Are you sure you would like to delete the "+config.length+" selected log files") ) {
						return;
					}
				} else if( !MessageDialog.openConfirm( getShell(), "Delete Log File", "Are you sure you would like to delete '"+config[0].getName()+"' log file") ) {
					return;
				}
				for( int i = 0; i < config.length; i++ ) {
					// Each deletion has its own try block, so one failure is reported and the
					// remaining logs are still deleted.
					try {
						config[i].delete( true, null );
					} catch (CoreException e) {
						ErrorDialog.openError(getShell(), "System Information Log Error", "Error deleting system information log file", e.getStatus() );
						SysinfoLogUIPlugin.log( e );
					}
				}
				// The refresh re-reads the log manager so deleted logs drop out, then the buttons
				// are reset for whatever selection remains.
				configTree.refresh();
				updateButtons();
			}
		} else if( buttonId == REMOVE_SEARCH_PATH_ID ) {
			// Only the first selected element is checked.
			SysLogSearchPath path = getSelectedPath();
			if( path != null ) {
				if( removeSearchPath( path ) ) {			
					configTree.refresh();
				}
			}
			updateButtons();
		}
		super.buttonPressed( buttonId );
	}
	
	private SysLogSearchPath getSelectedPath() {
		IStructuredSelection selection = (IStructuredSelection)configTree.getSelection();
		if( selection.getFirstElement() instanceof SysLogSearchPath ) {
			return (SysLogSearchPath)selection.getFirstElement();
		}
		return null;		
	}
	private ILaunchConfiguration getSelectedConfiguration() {
		IStructuredSelection selection = (IStructuredSelection)configTree.getSelection();
		if( selection.getFirstElement() instanceof ILaunchConfiguration ) {
			return (ILaunchConfiguration)selection.getFirstElement();
		}
		else if( selection.getFirstElement() instanceof ITargetConfiguration ) {
			ITargetConfiguration config = (ITargetConfiguration)selection.getFirstElement();
			// For a log, the launch comes from the content provider's getParent, which asks the
			// log manager for it.
			return (ILaunchConfiguration)((ITreeContentProvider)configTree.getContentProvider()).getParent( config );
		}
		return null;
	}
	
	
	/**
	 * @see org.eclipse.jface.window.Window#getDialogBoundsSettings()
	 */
	protected IDialogSettings getDialogBoundsSettings() {
		// Window saves and restores this dialog's size and position in the plug-in's dialog
		// settings between openings.
		return SysinfoLogUIPlugin.getDefault().getDialogSettings();
	}	
}
