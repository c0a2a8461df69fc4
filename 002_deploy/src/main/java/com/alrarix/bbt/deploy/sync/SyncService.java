package com.alrarix.bbt.deploy.sync;

import com.garrobex.tools.bar.BarLibrary;
import com.garrobex.tools.bar.IAssetFolder;
import com.garrobex.tools.bar.IAttribute;
import com.garrobex.tools.bar.IBar;
import com.garrobex.tools.bar.IManifest;
import com.garrobex.tools.bar.ISection;
import com.garrobex.tools.bar.ParseException;
import com.garrobex.tools.bar.internal.asset.StreamAsset;
import com.garrobex.tools.bar.internal.manifest.LocalizedManifest;
import com.alrarix.bbt.deploy.Deploy;
import com.alrarix.bbt.deploy.DevicePerimeter;
import com.alrarix.tools.ide.utils.target.QConnSocket;
import com.alrarix.tools.ide.utils.target.QConnException;
import com.alrarix.tools.ide.utils.target.TargetFileInputStream;
import com.alrarix.tools.ide.utils.target.TargetServiceFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Incrementally synchronizes a host BAR to the application last deployed
 * on the device.
 * 
 * Compares the host bar that is being installed to the last deployed
 * bar on the device, deletes and uploads only the assets that changed,
 * and reports when an incremental sync is not possible.
 */
public class SyncService {
	
	/**
	 * The manifest attribute holding the sha-512 digest of the file contents.
	 */
	private static final String ARCHIVE_ASSET_SHA_512_DIGEST =
		"Archive-Asset-SHA-512-Digest";
	
	/**
	 * Pattern to match localized manifest names, e.g. 'MANIFEST_en_US.bbr'.
	 */
	private static final Pattern LOCALIZED_MANIFEST_FILENAME_PATTERN =
		Pattern.compile ("MANIFEST_([a-zA-Z_]{2,5}).bbr");
	
	/**
	 * The host-filesystem BAR being synchronized to the target device.
	 */
	private final IBar bar;
	
	/**
	 * The qconn client to use to communicate with the filesystem service
	 * on the target device.
	 */
	private final QConnSocket qconn;
	private DevicePerimeter devicePerimeter;
	
	/**
	 * Constructor.
	 * 
	 * @param bar The host-filesystem BAR being synchronized to the target device.
	 * @param qconn The qconn client to use to communicate with the filesystem
	 * service on the target device.
	 */
	public SyncService(IBar bar, QConnSocket qconn) {
		this.bar = bar;
		this.qconn = qconn;
		// Personal is the default perimeter; it selects which device path the app base path is
		// computed for.
		this.devicePerimeter = DevicePerimeter.PERSONAL;
	}
	
	public void setDevicePerimeter(final DevicePerimeter devicePerimeter) {
		this.devicePerimeter = devicePerimeter;
	}
	
	/**
	 * Collects, in manifest order, every attribute of every non-asset section except those named
	 * Entry-Point; the list comparison in run depends on that order.
	 */
	private static List <IAttribute> getStrictManifestProperties (IManifest manifest) {
		final List <IAttribute> strictAttributes = new ArrayList <> ();
		for (final ISection section : manifest.getSections ()) {
			if (!section.getName ().equals ("Archive-Asset")) {
				for (final IAttribute attribute : section.getAttributes ()) {
					if (!"Entry-Point".equals (attribute.getName ())) {
						strictAttributes.add (attribute);
					}
				}
			}
		}
		return strictAttributes;
	}
	
	/**
	 * Synchronizes the host BAR to the application on the device.
	 * 
	 * @param monitor A SyncProgressMonitor to report on deploy status.
	 * May be null.
	 * 
	 * @return
	 * 
	 * True if the host and device are already in sync, or if every changed
	 * file in the host BAR has been synchronized to the device.
	 * 
	 * False when the device manifest could not be read, an incremental
	 * sync is not possible, or an upload failed.
	 * 
	 * @throws IOException On socket communication errors.
	 * @throws IllegalArgumentException Subclasses RuntimeException.
	 * @throws InterruptedException When the upload is interrupted.
	 * @throws ParseException When a manifest on the device cannot be parsed.
	 */
	public boolean run(SyncProgressMonitor monitor) throws IOException,
	InterruptedException, IllegalArgumentException, ParseException
	{
		// A no-op monitor replaces null so every later call can use the monitor without checks.
		if (monitor == null) {
			monitor = new NullSyncProgressMonitor ();
		}
		monitor.info ("Begin device to host file sync");
		
		final IManifest hostManifest = this.bar.getManifest ();
		
		/**
		 * Compute the base path of the application on the device.
		 */
		final Path appBasePath = new Path(
				Deploy.calculateAppBaseDevicePath(hostManifest, this.devicePerimeter));
		final TargetServiceFile fileService = new TargetServiceFile (this.qconn);
		IManifest targetManifest = null;
		try {
			/**
			 * Read the manifests currently deployed on the device.
			 */
			targetManifest = loadTargetManifest (fileService, appBasePath);
		} catch (final QConnException rioe) {
			/**
			 * Non-zero errno returned from the target service or the file doesn't exist.
			 */
		}
		
		if (targetManifest == null) {
			monitor.info ("Failed to extract manifest from device");
			return false;
		}
		// Equal manifests mean nothing to transfer, so the run ends here without calling
		// monitor.complete.
		if (hostManifest.equals (targetManifest)) {
			monitor.info ("All files already in sync");
			return true;
		}
		
		final List<IAttribute> hostKeys = getStrictManifestProperties(hostManifest);
		final List<IAttribute> targetKeys = getStrictManifestProperties(targetManifest);
		// Everything outside the Archive-Asset sections, except Entry-Point attributes, must match
		// in both value and order; otherwise only a full install can apply the change.
		if (!hostKeys.equals(targetKeys)) {
			monitor.info (describeStrictManifestMismatch (hostKeys, targetKeys));
			return false;
		}
		
		/**
		 * Create HashMap of only the asset sections of the host and device manifests:
		 */
		final Map<String, ISection> hostAssets = getAssetSectionMap(hostManifest);
		final Map<String, ISection> targetAssets = getAssetSectionMap(targetManifest);
		
		/**
		 * Set of files to delete and upload.  Note that Target files that
		 * are out of date must be deleted before simply being overwritten
		 * by the upload service.
		 */
		final List <String>
			toDelete = new ArrayList <> (),
			toUpload = new ArrayList <> ();

		/*
		 * 
		 * Here is the logic we are going to implement:
		 * 
		 *  1 If Archive-Asset-Name is in the host but not the target,
		 *    mark it for upload.
		 *  1 Else
		 *  2 If Archive-Asset-SHA-512-Digest is different between the
		 *    host and target, mark the Archive-Asset-Name for upload,
		 *    and subsequently delete the old file on the target.
		 *  1 If Archive-Asset-Name exists in the target but not the
		 *    host, mark Archive-Asset-Name for deletion.
		 *  1 If any file in the META-INF folder has changed, declare
		 *    that an incremental upload is impossible.
		 *    
		 */
		
		/**
		 * Iterate over target Asset-Sections to detect target files
		 * that have been deleted on the host. Mark these for deletion.
		 */
		for (final ISection targetAsset : targetAssets.values ()) {
			final String targetPath = targetAsset.getAttribute ("Archive-Asset-Name").getValue ();
			
			if (!hostAssets.containsKey (targetPath)) {
				toDelete.add (targetPath);
			}
		}
		
		/**
		 * Iterate over host Asset-Sections to detect new or changed files.
		 */
		final Path metaInfFolderPath = new Path ("META-INF");
		for (final ISection hostAsset : hostAssets.values ()) {
			final String hostFile = hostAsset.getAttribute ("Archive-Asset-Name").getValue ();
			
			/**
			 * The MANIFEST.bbr is not compared.
			 */
			if ("META-INF/MANIFEST.bbr".equals (hostFile)) {
				continue;
			}
			
			boolean upload = false;
			final ISection targetAsset = targetAssets.get (hostFile);
			
			if (targetAsset != null) {
				/**
				 * The path in the host is contained in the target,
				 * so now check its digest.
				 */
				
				final String hostHash = hostAsset
					.getAttribute (ARCHIVE_ASSET_SHA_512_DIGEST)
					.getValue ();
				final String targetHash = targetAsset
					.getAttribute (ARCHIVE_ASSET_SHA_512_DIGEST)
					.getValue ();
				
				if (!hostHash.equals (targetHash)) {
					/**
					 * Mark the existing file for deletion since
					 * its digest has changed.
					 */
					toDelete.add (hostFile);
					upload = true;
				}
			} else {
				/**
				 * The target does not contain this asset description from the host BAR.
				 */
				upload = true;
			}
			
			if (upload) {
				// Any new or changed file under META-INF ends the sync with false before anything
				// on the device is touched, since nothing has been deleted or uploaded yet.
				if (metaInfFolderPath.isPrefixOf (new Path (hostFile))) {
					monitor.info ("Contents of META-INF folder changed, incremental upload not possible");
					return false;
				}
				else {
					toUpload.add (hostFile);
				}
			}
		}
		
		/**
		 * An incremental sync is not possible when an icon referenced by
		 * the manifest or a localized manifest is among the changed files.
		 */
		if (!checkIconAssetConsistency (hostManifest, toUpload)) {
			monitor.info ("Icon changed, incremental sync not possible.");
			return false;
		}
		// Localized manifests may name their own icons, so each is checked with the same list of
		// changed files.
		for (final LocalizedManifest bbr : hostManifest.getLocalizedManifests ()) {
			if (!checkIconAssetConsistency (bbr, toUpload)) {
				monitor.info ("Icon changed in " + bbr.getName () + ", incremental sync not possible.");
				return false;
			}
		}
		
		boolean success = false;
		TargetFileBatchUploader uploader = null;
		try {
			// Deletions run before any upload, so a changed file is removed and then re-sent;
			// reversing the order would delete the freshly uploaded copy.
			for (final String filename : toDelete) {
				delete (filename, appBasePath, fileService, monitor);
			}
			
			/**
			 * Upload the host BAR assets that have changed or are new to the target.
			 */
			uploader = new TargetFileBatchUploader (fileService, appBasePath, this.bar, monitor);
			success = uploader.upload (toUpload);
			
			/**
			 * Replace the manifest and upload the localized manifests
			 * into the META-INF folder.
			 */
			if (success) {
				final Path manifestPath = metaInfFolderPath.append ("MANIFEST.MF");
				// The old MANIFEST.MF is removed first because out-of-date files on the target
				// must be deleted before the upload service writes them; a failed removal is only
				// reported, not fatal.
				delete (manifestPath.toString (), appBasePath, fileService, monitor);
				final IAssetFolder metaInfFolder =
					this.bar.getAssetFolderRoot ().getChild ("META-INF");
				// The manifest is uploaded only after every changed asset succeeded, so a failed
				// asset upload leaves the old device manifest marked out of date by the removed
				// MANIFEST.MF rather than describing files that never arrived.
				success &= uploader.upload (metaInfFolder, createStreamAsset (this.bar.getManifest ()));
				for (final LocalizedManifest localizedManifest : this.bar.getManifest ().getLocalizedManifests ()) {
					success &= uploader.upload (metaInfFolder, createStreamAsset (localizedManifest));
				}
			}
		} finally {
			if (uploader != null) {
				uploader.close ();
			}
		}
		// Reached after any upload attempt whether or not it succeeded; the early false and true
		// returns above skip it.
		monitor.complete ();
		return success;
	}
	
	/**
	 * Walks both lists in step and describes the first difference: a value change on a shared
	 * name, a differing attribute pair, or an attribute present on only one side.
	 */
	private String describeStrictManifestMismatch (final List <IAttribute> hostKeys,
		final List <IAttribute> targetKeys)
	{
		final Iterator <IAttribute> targetAttributeIter = targetKeys.iterator ();
		for (final IAttribute hostAttribute : hostKeys) {
			if (targetAttributeIter.hasNext ()) {
				final IAttribute targetAttribute = targetAttributeIter.next ();
				if (!hostAttribute.equals (targetAttribute)) {
					final boolean attributeNamesMatch = hostAttribute
						.getName ()
						.equals (targetAttribute.getName ());
					if (attributeNamesMatch) {
						return "Immutable manifest property " +
							hostAttribute.getName () +
							" is " +
							hostAttribute.getValue () +
							" on host, " +
							targetAttribute.getValue () +
							" on device, incremental sync not possible.";
					}
					else {
						return "Either immutable manifest property " +
							hostAttribute +
							" on host, or " +
							targetAttribute +
							" on target has changed, incremental sync not possible.";
					}
				}
			}
			else {
				return "Immutable manifest property " +
					hostAttribute.getName () +
					" on host has no match in device manifest, incremental sync not possible.";
			}
		}
		// The host list ran out first, so the next device attribute is the first with no host
		// counterpart.
		if (targetAttributeIter.hasNext ()) {
			return "Immutable manifest property " +
				targetAttributeIter.next ().getName () +
				" on the device has no match in host manifest, incremental sync not possible.";
		}
		
		/**
		 * This should never happen, so long as the initial equals method does not return
		 * false positives.
		 */
		return "Immutable manifest property changed, incremental sync not possible.  " +
			"Unable to characterize mismatch.";
	}
	
	/**
	 * Load the MANIFEST.MF and any localized manifest from the
	 * given target file service.
	 * 
	 * @param fileService
	 * The TargetServiceFile on which to execute file-open requests.
	 * 
	 * @param appBasePath
	 * The base path of the application on the device.
	 * 
	 * @throws IOException
	 * On all socket communication exceptions.
	 * 
	 * @throws RemoteIOException
	 * On non-zero errno returned from the target service,
	 * such as when the MANIFEST.MF file does not
	 * exist on the device.
	 * 
	 * @throws ParseException
	 * When a manifest or localized manifest read from the
	 * device cannot be parsed.
	 * 
	 * @throws UnsupportedEncodingException
	 * On encoding errors.
	 */
	private static IManifest loadTargetManifest (final TargetServiceFile fileService,
		final Path appBasePath) throws IOException, ParseException, UnsupportedEncodingException
	{
		TargetServiceFile.TargetFileDescriptor targetFileDescriptor = null;
		TargetFileInputStream targetInputStream = null;
		IManifest targetManifest = null;
		final Path metaInfFolder = appBasePath.append ("META-INF");
		try {
			/**
			 * Read the MANIFEST.MF on the device.
			 */
			final Path manifestPath = metaInfFolder.append ("MANIFEST.MF");
			// The second argument is the open mode passed to the file service; the same value is
			// used for every read in this class.
			targetFileDescriptor = fileService.open (
				manifestPath.toString (),
				1);
			targetInputStream = new TargetFileInputStream (targetFileDescriptor);
			// If parsing throws, the finally block still closes the stream and then the
			// descriptor, in that order.
			targetManifest = BarLibrary.createManifest (targetInputStream);
		} finally {
			if (targetInputStream != null) {
				targetInputStream.close ();
				targetInputStream = null;
			}
			
			if (targetFileDescriptor != null) {
				targetFileDescriptor.close ();
				targetFileDescriptor = null;
			}
		}
		
		// Runs only after MANIFEST.MF was read, so a device with no main manifest never gets its
		// folder listed.
		final List<String> filenames =
			listFiles (fileService, metaInfFolder, LOCALIZED_MANIFEST_FILENAME_PATTERN);
		
		// The descriptor and stream variables are reused per file and reset to null in finally, so
		// a failure on one file cannot close a stale handle on the next pass.
		for (final String filename : filenames) {
			try {
				targetFileDescriptor = fileService.open (
						metaInfFolder.append (filename).toString (),
						1);
					targetInputStream = new TargetFileInputStream (targetFileDescriptor);
					final LocalizedManifest localizedManifest =
							BarLibrary.createLocalizedManifest (targetInputStream);
					// The name is taken from the device file name, so the localized manifest later
					// compares with host manifests by that name.
					localizedManifest.setName (filename);
					targetManifest.addLocalizedManifest (localizedManifest);
			} finally {
				if (targetInputStream != null) {
					targetInputStream.close ();
					targetInputStream = null;
				}
				if (targetFileDescriptor != null) {
					targetFileDescriptor.close ();
					targetFileDescriptor = null;
				}
			}
		}
		return targetManifest;
	}
	
	/**
	 * Lists the names in the given folder on the device that match the
	 * given pattern.
	 * 
	 * @param fileService
	 * @param folderPath
	 * @param filenamePattern
	 * @return the matching names.
	 * 
	 * @throws IOException on all SocketIO exceptions.
	 */
	private static List <String> listFiles (final TargetServiceFile fileService,
		final Path folderPath, final Pattern filenamePattern) throws IOException {
		final List <String> files = new ArrayList <> ();
		TargetFileInputStream folderStream = null;
		try {
			final TargetServiceFile.TargetFileDescriptor metaInfFolderFd = fileService.open (
					folderPath.toString (),
					1);
			folderStream = new TargetFileInputStream (metaInfFolderFd);
			// The "\\A" delimiter makes the scanner return the whole listing as one token; an
			// empty listing yields no names.
			final Scanner s = new Scanner (folderStream, "UTF-8").useDelimiter ("\\A");
			
			if (s.hasNext ()) {
				final String content = s.next ();
				final Matcher match = filenamePattern.matcher (content);
				// Names are found anywhere in the raw listing text, so every match such as
				// "MANIFEST_en_US.bbr" is collected in listing order; a name appearing twice would
				// be loaded twice.
				while (match.find ()) {
					files.add (match.group ());
				}
			}
		} finally {
			// Only the stream is closed here; the descriptor opened above is not closed
			// separately.
			if (folderStream != null) {
				folderStream.close ();
			}
		}
		return files;
	}
	
	/**
	 * The manifest is serialized to UTF-8 bytes and named after the manifest, so it lands in
	 * META-INF under that name.
	 */
	private StreamAsset createStreamAsset (final IManifest manifest) throws UnsupportedEncodingException {
		final ByteArrayInputStream inputStream =
			new ByteArrayInputStream (manifest.toCompliantString ().getBytes ("UTF-8"));
		final StreamAsset asset = new StreamAsset (inputStream);
		asset.setName (manifest.getName ());
		return asset;
	}
	
	/**
	 * Create a Map<String(asset.name), ISection> where the key for each
	 * ISection is the Archive-Asset-Name attribute of the Archive-Asset
	 * section.
	 * 
	 * @param manifest
	 * @return
	 */
	private Map<String, ISection> getAssetSectionMap(IManifest manifest) {
		// Keys are Archive-Asset-Name values; a duplicate name keeps the last section, so
		// duplicates are never compared twice.
		final Map <String, ISection> sections = new HashMap <> ();
		for (final ISection section : manifest.getSections ()) {
			if ("Archive-Asset".equals (section.getName ())) {
				final String assetName = section.getAttribute ("Archive-Asset-Name").getValue ();
				sections.put (assetName, section);
			}
		}
		
		return sections;
	}
	
	/**
	 * Deletes a file on the device, reporting to the monitor any error
	 * that occurred.
	 * 
	 * @param targetFile The path of the file relative to the app base path.
	 * @param appBasePath The base path of the application on the device.
	 * @param fileService
	 * @param monitor
	 */
	protected void delete (String targetFile, Path appBasePath,
			TargetServiceFile fileService, SyncProgressMonitor monitor)
	{
		// targetFile is relative; the monitor receives that relative path while rm gets the
		// absolute one.
		final Path targetFileAbsPath = appBasePath.append (targetFile);
		monitor.deleting (targetFile.toString ());
		try { 
			fileService.rm (targetFileAbsPath.toString ());
		} catch (final IOException ioe) {
			// Delete failures are reported and swallowed, so the sync continues and the run result
			// does not reflect them.
			monitor.info ("Error deleting file " + targetFile + " on device: " + ioe.getLocalizedMessage ());
		}
	}
	
	/**
	 * 
	 * Get all of the entry point icons listed in the manifest:
	 * 
	 * If any of them matches a value in the collection of changed assets,
	 * returns false.
	 * 
	 * The following is how an icon is listed:
	 * 
	 * Entry-Point-Icon: {primary}slashcloudLightenZoom.png
	 * 
	 * <br>Multiple filenames may be listed, separated by colons.
	 * 
	 * @param manifest
	 * @param changedAssets
	 * 
	 * @return true if there are no icons in the given collection of changedAssets
	 * that are referenced by the given manifest.
	 */
	protected boolean checkIconAssetConsistency(IManifest manifest, Collection<String> changedAssets) {
		List<String> iconValues = new ArrayList<String>();
		List<ISection> entryPointSections = manifest.getSections("Entry-Point");
		for (ISection entryPointSection: entryPointSections) {
			IAttribute iconAttr = entryPointSection.getAttribute("Entry-Point-Icon");
			if (iconAttr!=null) {
				String value = iconAttr.getValue();
				iconValues.add(value);
			}
		}
		
		// iconValues is never null here, so this test always passes.
		if(iconValues!=null){
			for (String icons: iconValues) {
				//remove the {...} qualifiers
				String[] split = icons.replaceAll("\\{.+?\\}", "").split(":");
				for(String icon: split){
					if (changedAssets.contains(icon))
						return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * A convenience adapter class for {@link SyncProgressMonitor}.
	 * 
	 * Here so that users who don't care about the monitor don't have
	 * to deal with null checks.
	 */
	public static class NullSyncProgressMonitor implements SyncProgressMonitor {
		@Override public void info(String message)
		{}
		
		@Override public void uploadFile(String file, long fileTotalBytes,
				double fileFractionSent, long totalBytesSent,
				double totalFractionSent, long bytesPerSecond)
		{}
		
		@Override public void deleting(String file)
		{}
		
		@Override public void complete()
		{}
	}
	
	/**
	 * A monitor for reporting synchronization progress.
	 */
	public static interface SyncProgressMonitor {
		
		/**
		 * Get a detailed info message on the current activities.
		 * 
		 * @param message The string message to send to the monitor.
		 */
		public void info(String message);
		
		/**
		 * Get information about the data currently being uploaded to the device.
		 * 
		 * @param file
		 * @param fileTotalBytes
		 * @param fileFractionSent
		 * @param totalBytesSent
		 * @param totalFractionSent
		 * @param bytesPerSecond
		 */
		public void uploadFile(String file, long fileTotalBytes,
				double fileFractionSent, long totalBytesSent,
				double totalFractionSent, long bytesPerSecond);
		
		/**
		 * Get information about the files currently being deleted on the device.
		 * 
		 * @param file The path of the file being deleted, relative to
		 * the app base path on the target.
		 */
		public void deleting(String file);
		
		/**
		 * Get notification that the complete synchronization process has been completed.
		 */
		public void complete();
		
	}

}
