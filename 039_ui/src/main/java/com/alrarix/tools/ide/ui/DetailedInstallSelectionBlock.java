package com.alrarix.tools.ide.ui;

import com.alrarix.tools.ide.core.QNXIdePlugin;
import com.alrarix.tools.ide.core.QnxConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * Chooses one of the SDK installs of the QNX configuration and shows its version, host and target
 * folders. Listeners get an {@link SWT#Selection} event when the user picks another install.
 */
public class DetailedInstallSelectionBlock {

	/**
	 * The installs are read once. Combo item i is added from installs.get(i), so the list must
	 * keep its order for the lifetime of this block.
	 */
	private final List<QnxConfig.InstallData> installs = QNXIdePlugin.getQnxConfig().getInstalls();
	/**
	 * Copy-on-write lets a listener add another listener while an event is being handed on,
	 * without a ConcurrentModificationException.
	 */
	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private Combo combo;
	private Label version;
	private Label host;
	private Label target;
	/**
	 * This flag is kept so that setEnabled called before createContents still applies once the
	 * combo exists.
	 */
	private boolean enabled = true;

	public void createContents(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new GridLayout(2, false));
		panel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		new Label(panel, SWT.NONE).setText("SDK:"); //$NON-NLS-1$
		combo = new Combo(panel, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		for (QnxConfig.InstallData next : installs) {
			combo.add(next.getName());
		}
		version = detail(panel, "Version:"); //$NON-NLS-1$
		host = detail(panel, "Host:"); //$NON-NLS-1$
		target = detail(panel, "Target:"); //$NON-NLS-1$
		// This runs only when the user picks an item. SWT sends no Selection event for
		// combo.select, so setSelectedInstall never notifies listeners.
		combo.addListener(SWT.Selection, event -> {
			showDetails();
			Event selected = new Event();
			selected.type = SWT.Selection;
			selected.widget = combo;
			for (Listener next : listeners) {
				next.handleEvent(selected);
			}
		});
		combo.setEnabled(enabled);
		// An install that is not in the list leaves the combo unselected and the details blank.
		setSelectedInstall(QNXIdePlugin.getCurrentInstall(null));
	}

	private static Label detail(Composite panel, String name) {
		new Label(panel, SWT.NONE).setText(name);
		Label result = new Label(panel, SWT.NONE);
		result.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return result;
	}

	private void showDetails() {
		QnxConfig.InstallData selected = getSelectedInstall();
		version.setText((selected == null || selected.getVersion() == null) ? "" : selected.getVersion()); //$NON-NLS-1$
		host.setText((selected == null) ? "" : selected.getHostDir()); //$NON-NLS-1$
		target.setText((selected == null) ? "" : selected.getTargetDir()); //$NON-NLS-1$
		// The detail texts change width, so the panel is laid out again.
		version.getParent().layout();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (combo != null) {
			combo.setEnabled(enabled);
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** The chosen install, or <code>null</code>. */
	public QnxConfig.InstallData getSelectedInstall() {
		// Before createContents there is no combo, and the result is null.
		int index = (combo == null) ? -1 : combo.getSelectionIndex();
		return (index < 0) ? null : installs.get(index);
	}

	/** Shows the install as chosen; one that is not in the configuration clears the choice. */
	public void setSelectedInstall(QnxConfig.InstallData install) {
		// indexOf compares with equals. Null, or an install from another configuration, gives -1
		// and clears the choice.
		int index = installs.indexOf(install);
		if (index < 0) {
			// The combo exists only after createContents, so this method must be called after it.
			combo.deselectAll();
		} else {
			combo.select(index);
		}
		showDetails();
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}
}
