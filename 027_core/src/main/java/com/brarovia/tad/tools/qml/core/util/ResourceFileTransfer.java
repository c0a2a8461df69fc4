package com.brarovia.tad.tools.qml.core.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Reads the workspace views' resource drag (the resource transfer type) as the resources it
 * carries: a count, then the type and the full path of each resource.
 */
public final class ResourceFileTransfer extends ByteArrayTransfer {

	private static final String TYPE_NAME = "resource-transfer-format"; //$NON-NLS-1$
	/**
	 * Registering the workspace views' type name gives back that transfer's id, so their resource
	 * drags are read here.
	 */
	private static final int TYPE_ID = Transfer.registerType(TYPE_NAME);
	private static final ResourceFileTransfer INSTANCE = new ResourceFileTransfer();

	private ResourceFileTransfer() {
	}

	public static ResourceFileTransfer getInstance() {
		return INSTANCE;
	}

	@Override
	protected int[] getTypeIds() {
		return new int[] { TYPE_ID };
	}

	@Override
	protected String[] getTypeNames() {
		return new String[] { TYPE_NAME };
	}

	/** @return the dragged resources, or null when there is no readable resource drag */
	@Override
	public Object nativeToJava(TransferData transferData) {
		byte[] bytes = (byte[]) super.nativeToJava(transferData);
		if (bytes == null) {
			return null;
		}
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			IResource[] resources = new IResource[in.readInt()];
			for (int i = 0; i < resources.length; i++) {
				int type = in.readInt();
				Path path = new Path(in.readUTF());
				// Any type other than root, project or folder is read as a file. A project is
				// looked up by its last path segment alone.
				resources[i] = type == IResource.ROOT ? root
						: type == IResource.PROJECT ? root.getProject(path.lastSegment())
								: type == IResource.FOLDER ? root.getFolder(path) : root.getFile(path);
			}
			return resources;
		} catch (IOException e) {
			return null;
		}
	}
}
