package com.alrarix.bbt.deploy.sync;

import com.garrobex.tools.bar.IAsset;
import com.garrobex.tools.bar.IAssetFolder;
import com.garrobex.tools.bar.IBar;
import com.garrobex.tools.bar.internal.asset.FileAsset;
import com.garrobex.tools.bar.internal.asset.StreamAsset;
import com.garrobex.tools.bar.internal.asset.ZipAsset;
import com.alrarix.bbt.deploy.DevicePerimeter;
import com.alrarix.tools.ide.utils.target.TargetServiceFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Exchanger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

class TargetFileBatchUploader {

	/***********************************************************************
	 * Inner classes for grouping data exchanged with the reader thread.
	 ***********************************************************************/

	private static class TransferBlock {
		/**
		 * The buffer is reused across files; bytesRead is -1 at end of stream and 0 before any
		 * read.
		 */
		private final byte[] buffer;
		private InputStream inputStream;
		private int bytesRead;
		private IOException readError;

		public TransferBlock(int bufferSize) {
			buffer = new byte[bufferSize];
			inputStream = null;
			bytesRead = 0;
		}

		public byte[] getBuffer() {
			return buffer;
		}

		public InputStream getInputStream() {
			return inputStream;
		}

		public void setInputStream(InputStream value) {
			inputStream = value;
		}

		public void setBytesRead(int bytesRead) {
			this.bytesRead = bytesRead;
		}

		public int getBytesRead() {
			return bytesRead;
		}

		public void setReadError(IOException readError) {
			this.readError = readError;
		}

		public IOException getReadError() {
			return readError;
		}
	}

	private static class ReadThread implements Runnable {
		private TransferBlock block;
		private final Exchanger<TransferBlock> exchanger;
		private boolean lastReadWasEOF;

		public ReadThread(Exchanger<TransferBlock> exchanger, TransferBlock initialBlock) {
			this.block = initialBlock;
			this.exchanger = exchanger;
			this.lastReadWasEOF = false;
		}

		@Override
		public void run() {
			try {
				while (block != null) {
					InputStream inputStream = block.getInputStream();
					if (inputStream != null) {
						// After EOF the caller exchanges once more with the same stream; reading
						// again would be wasted, so the flag makes that block pass back untouched
						// and resets for the next file.
						if (lastReadWasEOF) {
							// the stream is exhausted: hand this block back without reading
							lastReadWasEOF = false;
						} else {
							// read block-sized data from the host stream
							block.setReadError(null);
							try {
								int bytesRead = inputStream.read(block.getBuffer());
								block.setBytesRead(bytesRead);
								lastReadWasEOF = block.getBytesRead() == -1;
							} catch (IOException e) {
								// a failed read ends the file like end of stream and the caller
								// rethrows it; the flag stays clear so the next block handed over is
								// read
								block.setReadError(e);
								block.setBytesRead(-1);
							}
						}
					}
					// swap blocks with caller
					block = exchanger.exchange(block);
				}
			} catch (InterruptedException e) {
				// Read errors are handled per read above, so the thread keeps exchanging with the
				// caller until it is interrupted or handed null.
				e.printStackTrace();
			}
		}
	}

	/***********************************************************************
	 * Class fields
	 ***********************************************************************/
	private final TargetServiceFile fileService;
	private final SyncService.SyncProgressMonitor monitor;

	/**
	 * Folder on the target in which the application is stored.
	 */
	private final Path appBasePath;

	/**
	 * BAR file being used to deploy the build.
	 */
	private final IBar bar;
	private final Map<File, ZipFile> zipFiles;

	private final Set<String> existingTargetDirectories;

	// Host files are read in chunks in a separate thread. Blocks are exchanged between the current thread (which
	// writes the data to the target) and the reader thread (which fills the next block from the host stream).
	private TransferBlock readBlock;
	private final Exchanger<TransferBlock> exchanger;
	private final Thread readThread;

	// Statistics gathered on the current transfer session.
	private long startTime;
	private long totalBytes;
	private long totalBytesSent;
	private double totalFractionSent;
	private long bytesPerSecond;

	TargetFileBatchUploader(TargetServiceFile fileService, Path appBasePath, IBar bar,
			SyncService.SyncProgressMonitor monitor) {
		this.fileService = fileService;
		this.appBasePath = appBasePath;
		this.bar = bar;
		this.monitor = monitor;

		this.zipFiles = new HashMap<File, ZipFile>();
		this.existingTargetDirectories = new HashSet<String>();
		// Seeded with the root and both perimeter app folders so they are never stat'ed or
		// created.
		existingTargetDirectories.add("/");
		existingTargetDirectories.add("/" + DevicePerimeter.PERSONAL.getAppFolder());
		existingTargetDirectories.add("/" + DevicePerimeter.WORK.getAppFolder());

		// size of each block of data read from the host and written to the target
		final int bufferSize = 64 * 1024;

		// set up a thread to read blocks of data from the host: file I/O runs in parallel with device I/O
		exchanger = new Exchanger<TransferBlock>();
		readBlock = new TransferBlock(bufferSize);
		ReadThread readRunnable = new ReadThread(exchanger, new TransferBlock(bufferSize));
		readThread = new Thread(readRunnable, "QConn File Transfer");
		readThread.start();
	}

	public void close() {
		// ensure that the read thread is terminated
		try {
			// Passing null ends the reader thread's loop. That thread survives I/O errors, so this
			// call is answered.
			this.exchanger.exchange(null);
		} catch (InterruptedException e) {
			// pass
		}
		for (ZipFile zipFile : zipFiles.values()) {
			try {
				zipFile.close();
			} catch (IOException e) {
				// pass
			}
		}
		zipFiles.clear();
	}

	/**
	 * All assets are resolved before sending so the session total is known up front; statistics
	 * restart for each call.
	 */
	public boolean upload(List<String> toUpload) throws IOException, InterruptedException {
		// find the desired asset folder/assets
		IAssetFolder[] folders = new IAssetFolder[toUpload.size()];
		IAsset[] assets = new IAsset[toUpload.size()];
		for (int i = 0; i < toUpload.size(); ++i) {
			Path path = new Path(toUpload.get(i));
			IAssetFolder folder = getAssetFolder(path);
			IAsset asset = folder.getAsset(path.lastSegment());
			folders[i] = folder;
			assets[i] = asset;
		}

		// gather statistics and send the files
		totalBytes = getFileSize(Arrays.asList(assets));
		startTime = System.currentTimeMillis();
		totalBytesSent = 0;
		for (int i = 0; i < assets.length; ++i) {
			upload(folders[i], assets[i]);
		}
		return true;
	}

	public boolean upload(Path hostBarFilePath) throws IOException, InterruptedException {
		boolean success = false;
		IAssetFolder folder = getAssetFolder(hostBarFilePath);
		IAsset asset = folder.getAsset(hostBarFilePath.lastSegment());
		if (asset != null) {
			success = upload(folder, asset);
		} else {
			monitor.info("Unable to load zip entry for " + hostBarFilePath);
		}
		return success;
	}

	public boolean upload(IAssetFolder folder, IAsset asset) throws IOException,
			ZipException, InterruptedException {
		boolean success = false;
		InputStream hostFileStream = null;

		Path appRelativePath = new Path(folder.getPath()).append(asset.getName());
		Path pathOnTarget = appBasePath.append(appRelativePath);

		// make sure the target folders exist by creating them if necessary
		for (int i = pathOnTarget.size() - 1; i > 0; --i) {
			String destination = pathOnTarget.removeLastSegments(i).toString();
			if (!isTargetDirectory(destination)) {
				fileService.mkdir(destination, 0777);
				existingTargetDirectories.add(destination);
			}
		}

		final long fileTotalBytes = getFileSize(asset);
		TargetServiceFile.TargetFileDescriptor remoteFileDesc = null;
		try {
			// transfer the file to the target
			hostFileStream = getInputStream(asset);
			// The target file is created with mode 0777, and target folders are made with the same
			// mode.
			remoteFileDesc = fileService.creat(pathOnTarget.toString(), 0777);

			int fileBytesSent = 0;
			int bytesRead = 0;
			while (bytesRead != -1) {
				// hand the stream to the reader thread and take the block it has filled
				readBlock.setInputStream(hostFileStream);
				// Exchange blocks until the reader thread offers its block, so each write overlaps
				// with the read of the next chunk.
				readBlock = exchanger.exchange(readBlock);

				// After the exchange, the received block belongs to this thread while the reader thread fills the
				// other one. Blocks still holding an earlier file's stream are skipped.
				if (readBlock.getInputStream() == hostFileStream) {
					if (readBlock.getReadError() != null) {
						throw readBlock.getReadError();
					}
					bytesRead = readBlock.getBytesRead();
					if (bytesRead > 0) {
						fileService.write(remoteFileDesc, readBlock.getBuffer(), 0, bytesRead);
						fileBytesSent += bytesRead;
						double fileFractionSent;
						// Some assets' file sizes can't be determined in advance; their progress stays at zero.

						if (fileTotalBytes != -1) {
							// For example 131072 bytes sent of a 262144-byte file gives 0.5; the
							// clamp guards against entries whose real length exceeds the recorded
							// size.
							fileFractionSent = (double) fileBytesSent / fileTotalBytes;
						} else {
							fileFractionSent = 0.0;
						}
						fileFractionSent = Math.max(0.0, Math.min(1.0, fileFractionSent));

						// update overall transfer statistics
						updateOverallStats(bytesRead);

						// notify the user of the transfer status
						monitor.uploadFile(appRelativePath.toString(), fileTotalBytes, fileFractionSent,
								totalBytesSent, totalFractionSent, bytesPerSecond);
					}
				}
			}
			success = true;
		} finally {
			// ensure any I/O resources are released
			if (remoteFileDesc != null) {
				// Both ends are closed even if a write fails; the stream is closed here, so a
				// StreamAsset's source cannot be uploaded twice.
				remoteFileDesc.close();
			}
			if (hostFileStream != null) {
				hostFileStream.close();
			}
		}
		return success;
	}

	/***********************************************************************
	 * Internal services
	 ***********************************************************************/

	/**
	 * Updates the amount of sent data, the overall fraction of data represented by that data, and the number of
	 * bytes sent per second.
	 * 
	 * @param bytesRead number of bytes just sent
	 */
	private void updateOverallStats(int bytesRead) {
		this.totalBytesSent += bytesRead;
		// With a zero total the fraction stays at its previous value instead of dividing by zero.
		if (this.totalBytes > 0) {
			this.totalFractionSent = (double) this.totalBytesSent / this.totalBytes;
		}
		this.totalFractionSent = Math.max(0.0, Math.min(1.0, this.totalFractionSent));
		// Elapsed time is in whole seconds, so the rate is not updated during the first second of
		// a session.
		long elapsedTime = (System.currentTimeMillis() - this.startTime) / 1000;
		if (elapsedTime > 0) {
			// For example 3,000,000 bytes over 2 seconds gives 1,500,000 bytes per second.
			this.bytesPerSecond = totalBytesSent / elapsedTime;
		}
	}

	private boolean isTargetDirectory(String path) {
		boolean folderExists = false;
		if (this.existingTargetDirectories.contains(path)) {
			folderExists = true;
		} else {
			try {
				TargetServiceFile.TargetStat targetStat = fileService.stat(path);
				// file type bits of the mode denote a directory
				folderExists = 16384 == (targetStat.mode & 0xf000);
			} catch (IOException e) {
				// eat this, folderExists will be false
				folderExists = false;
			}
			// Only confirmed directories are cached; misses are checked again on the next call.
			if (folderExists) {
				this.existingTargetDirectories.add(path);
			}
		}
		return folderExists;
	}

	private IAssetFolder getAssetFolder(Path hostBarFilePath) {
		IAssetFolder folder = bar.getAssetFolderRoot();
		String[] segments = hostBarFilePath.getSegments();
		// All segments but the last name folders; the last is the asset name, looked up by the
		// caller.
		for (int i = 0; i < segments.length - 1; ++i) {
			folder = folder.getChild(segments[i]);
		}
		return folder;
	}

	private long getFileSize(List<IAsset> assets) throws ZipException, IOException {
		long totalSize = 0;
		for (IAsset asset : assets) {
			long fileSize = this.getFileSize(asset);
			if (fileSize != -1) {
				totalSize += fileSize;
			}
		}
		return totalSize;
	}

	private long getFileSize(IAsset asset) throws ZipException, IOException {
		long fileSize = -1;
		if (asset instanceof ZipAsset) {
			ZipAsset zipAsset = (ZipAsset) asset;
			ZipFile zipFile = getZipFile(zipAsset);
			// The entry name joins the asset's zip-relative folder and its name with '/', the
			// separator used in zip entry names.
			String pathInZip = zipAsset.getZipRelativeSourcePath() + '/' + zipAsset.getName();
			ZipEntry hostZipEntry = zipFile.getEntry(pathInZip);
			if (hostZipEntry != null) {
				fileSize = hostZipEntry.getSize();
			} else {
				monitor.info("Failed to locate zip entry for " + pathInZip);
			}
		} else if (asset instanceof FileAsset) {
			FileAsset fileAsset = (FileAsset) asset;
			File file = fileAsset.getSourceFile();
			if (file != null && file.exists()) {
				fileSize = file.length();
			} else {
				monitor.info("Unable to read file size of " + fileAsset.getName());
			}
		} else if (asset instanceof StreamAsset) {
			StreamAsset streamAsset = (StreamAsset) asset;
			InputStream sourceStream = streamAsset.getSourceStream();
			if (sourceStream instanceof ByteArrayInputStream) {
				// only in-memory streams can be measured without consuming them
				ByteArrayInputStream byteStream = (ByteArrayInputStream) sourceStream;
				// mark(0) then reset() rewinds to the start, so available() gives the whole
				// length; the final reset leaves the stream at its start for the upload.
				byteStream.mark(0);
				byteStream.reset();
				fileSize = byteStream.available();
				byteStream.reset();
			} else {
				monitor.info("Measuring size of " + sourceStream.getClass() + " streams not implemented");
			}
		} else {
			monitor.info("Measuring size of " + asset.getClass() + " assets not implemented");
		}
		return fileSize;
	}

	private InputStream getInputStream(IAsset asset) throws ZipException, IOException {
		InputStream inputStream = null;
		ZipEntry zipEntry = null;
		if (asset instanceof ZipAsset) {
			ZipAsset zipAsset = (ZipAsset) asset;
			ZipFile zipFile = getZipFile(zipAsset);
			zipEntry = zipFile.getEntry(zipAsset.getZipRelativeSourcePath() + '/' + zipAsset.getName());
			inputStream = zipFile.getInputStream(zipEntry);
		} else if (asset instanceof FileAsset) {
			FileAsset fileAsset = (FileAsset) asset;
			File file = fileAsset.getSourceFile();
			inputStream = new FileInputStream(file);
		} else if (asset instanceof StreamAsset) {
			StreamAsset streamAsset = (StreamAsset) asset;
			inputStream = (streamAsset).getSourceStream();
		} else {
			monitor.info("handler for " + asset.getClass() + " not implemented");
		}
		return inputStream;
	}

	/**
	 * One ZipFile per host archive is opened lazily and kept open until close(), so many assets
	 * from one archive share a handle.
	 */
	private ZipFile getZipFile(ZipAsset zipAsset) throws ZipException, IOException {
		File file = zipAsset.getSourceFile();
		ZipFile zipFile = zipFiles.get(file);
		if (zipFile == null) {
			zipFile = new ZipFile(file);
			zipFiles.put(file,zipFile);
		}
		return zipFile;
	}
}
