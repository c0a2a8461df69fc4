/*
 * An SWT drag-and-drop transfer carrying either palette item IDs, written as UTF-8 encoded
 * strings, or JFace templates. A template is not serialized: the singleton keeps it in fObject and
 * writes only a marker string. nativeToJava recognises that marker and returns the stored object,
 * so a template can only be read back from the same loaded instance.
 */
package com.brarovia.tad.tools.qml.core.util;

import com.brarovia.tad.tools.qml.core.model.PaletteItemID;

import java.io.UnsupportedEncodingException;

import org.eclipse.jface.text.templates.Template;
import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

public class PaletteItemInfoTransfer extends ByteArrayTransfer {

	/**
	 * DEFAULT must be declared before TEMPL_TRANSFER, because the marker's initializer calls
	 * DEFAULT.hashCode() and static initializers run in textual order.
	 */
	private static final PaletteItemInfoTransfer DEFAULT = new PaletteItemInfoTransfer();
	private static final String ASSET_TRANSFER = "com.brarovia.tad.tools.qml.core.transfer.palette-item"; //$NON-NLS-1$
	private static final int ID_TRANSFER = Transfer
			.registerType(ASSET_TRANSFER);

	/**
	 * The marker combines the class-load time and the instance hash, so it is distinct for each
	 * loaded instance.
	 */
	private static final String TEMPL_TRANSFER = "com.brarovia.tad.tools.qml.core.transfer.template-transfer-format:" //$NON-NLS-1$
			+ System.currentTimeMillis() + ":" + DEFAULT.hashCode(); //$NON-NLS-1$

	/**
	 * State shared between javaToNative and nativeToJava; each javaToNative call overwrites it, so
	 * only the latest template can be read back.
	 */
	private Template fObject;

	public static PaletteItemInfoTransfer getInstance() {
		return DEFAULT;
	}

	private PaletteItemInfoTransfer() {

	}

	@Override
	protected int[] getTypeIds() {
		return new int[] { ID_TRANSFER };
	}

	@Override
	protected String[] getTypeNames() {
		return new String[] { ASSET_TRANSFER };
	}

	@Override
	public void javaToNative(Object object, TransferData transferData) {
		try {
			byte[] bytes;

			if (object instanceof PaletteItemID) {
				bytes = PaletteItemID.encodeToString((PaletteItemID) object)
						.getBytes("UTF-8"); //$NON-NLS-1$
			} else if (object != null && object instanceof Template && isSupportedType(transferData)) {
				fObject = (Template) object;
				// Encoded with the platform default charset, matching the default-charset new
				// String(bytes) comparison in nativeToJava.
				bytes = TEMPL_TRANSFER.getBytes();
			} else {
				fObject = null;
				return;
			}
			super.javaToNative(bytes, transferData);
		} catch (UnsupportedEncodingException e) {
			// ignore
		}
	}

	@Override
	public Object nativeToJava(TransferData transferData) {
		byte[] bytes = (byte[]) super.nativeToJava(transferData);
		Object ret = null;
		try {
			// The marker is checked first; any other bytes are decoded as UTF-8 into a
			// PaletteItemID, and null bytes give null.
			if (bytes != null && TEMPL_TRANSFER.equals(new String(bytes))) {
				ret = fObject;
			} else {
				ret = bytes != null ? PaletteItemID.decodeFromString(new String(bytes,
						"UTF-8")) : null; //$NON-NLS-1$
			}
		} catch (UnsupportedEncodingException e) {
			// ignore
		}
		return ret;
	}
}
