/*
 * Creates and checks the RSA key pair used for SSH access to targets, using the JSch instance
 * owned by the Eclipse JSch plugin. generateKeys writes the public key to the key path with a .pub
 * extension and the private key to the path itself. It then narrows each file's permissions
 * through setFilePermissions, which turns on the listed EFS attributes and clears every other one
 * it knows. isKeyValid expects the same file pairing and rejects missing files, non-RSA keys and
 * keys estimated below the minimum size.
 */
package com.alrarix.tools.ide.bbt.target.core.internal;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.KeyPairRSA;
import com.alrarix.tools.bbt.core.BlackBerryTabletCorePlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jsch.internal.core.JSchCorePlugin;
import org.eclipse.osgi.util.NLS;

public class BBTTargetUtil {
	
	/**
	 * Used both as the bit length of generated keys and as the lower bound enforced by isKeyValid.
	 */
	private static final int MIN_KEY_SIZE = 4096;

	public static IStatus generateKeys(IPath keyFile, IProgressMonitor monitor) {
		FileOutputStream fos = null;
		
		// 22 work units in all: 20 for key generation and one for each of the two files written.
		monitor.beginTask("Generating SSH key", 22);
		try {
			monitor.subTask("Generating Key Pair");
			KeyPair kpair = KeyPair.genKeyPair(JSchCorePlugin.getPlugin().getJSch(), KeyPair.RSA, MIN_KEY_SIZE);
			monitor.worked(20);
			
			monitor.subTask("Saving Public Key");
			File file = keyFile.addFileExtension("pub").toFile();
	        fos = new FileOutputStream(file);
	        // The public key is written with an empty comment.
	        kpair.writePublicKey(fos, "");
		    fos.close();
		    // owner read/write, group read, other read
		    setFilePermissions(file, new int []{4194304, 8388608, 33554432, 268435456}, monitor);
		    monitor.worked(1);
		    
		    monitor.subTask("Saving Private Key");
			file = keyFile.toFile();
	        fos = new FileOutputStream(file);
	        kpair.writePrivateKey(fos);
		    fos.close();
		    // owner read/write only
		    setFilePermissions(file, new int []{4194304, 8388608}, monitor);
		    monitor.worked(1);
		    
		    monitor.done();
		} catch (Exception e) {
			// On any failure the open stream is closed quietly, the error is logged and an error
			// status is returned; a file already written stays on disk.
			if (fos != null) 
				try {fos.close();} catch (IOException ioe) {}
			BlackBerryTabletCorePlugin.error(e);
			return new Status(IStatus.ERROR, "com.alrarix.tools.bbt.core", "Unable to generate SSH key", e);
		} 
		return Status.OK_STATUS;
	}
	
	/**
	 * Attributes in set are switched on and removed from the full set, and whatever remains is
	 * switched off, so any attribute absent from set ends up cleared. All changes are written back
	 * in one putInfo call with SET_ATTRIBUTES.
	 */
	public static void setFilePermissions(final File file, final int [] set, IProgressMonitor monitor) throws CoreException {
		// owner, group and other read/write/execute permission attributes
		final Set<Integer> allAttributes = new HashSet<Integer>(Arrays.asList(new Integer[] {134217728, 33554432, 67108864, 1073741824, 268435456, 536870912, 16777216, 4194304, 8388608}));
		IFileStore fileStore = EFS.getLocalFileSystem().fromLocalFile(file);
		IFileInfo fileInfo = fileStore.fetchInfo();
	    for (int attribute : set) {
	    	fileInfo.setAttribute(attribute, true);
	    	allAttributes.remove(attribute);
	    }
	    for (int attribute : allAttributes) {
	    	fileInfo.setAttribute(attribute, false);
	    }
		fileStore.putInfo(fileInfo, EFS.SET_ATTRIBUTES, monitor);	
	}
	
	public static IStatus isKeyValid(String privateKeyLocation) {
		if (!new File(privateKeyLocation).exists())
			return new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.target.core", "The key you have provided does not exist.");
		
		// The public key must sit beside the private key with .pub appended, matching how
		// generateKeys writes the pair.
		String publicKeyLocation = Path.fromOSString(privateKeyLocation).addFileExtension("pub").toOSString();
		if (!new File(publicKeyLocation).exists())
			return new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.target.core", "The key you have provided does not have a corresponding public key.");

		try {
			KeyPair kpair = KeyPair.load(JSchCorePlugin.getPlugin().getJSch(), privateKeyLocation, publicKeyLocation);
			if (com.jcraft.jsch.KeyPair.RSA != kpair.getKeyType() ||
					!(kpair instanceof KeyPairRSA))
				return new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.target.core", "The provided key is not of type RSA.");
			
			KeyPairRSA kpairRSA = (KeyPairRSA) kpair;
			// estimate the modulus size in bits from the public key blob
			int keySize = (kpairRSA.getPublicKeyBlob().length-20)*8;
			
			if (MIN_KEY_SIZE > keySize)
				return new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.target.core", NLS.bind("The provided key does not meet the minimum key length of {0}-bits.", MIN_KEY_SIZE));
		} catch (JSchException e) {
			return new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.target.core", "The key you have provided is not a valid key,");
		}
		
		return Status.OK_STATUS;
	}
}
