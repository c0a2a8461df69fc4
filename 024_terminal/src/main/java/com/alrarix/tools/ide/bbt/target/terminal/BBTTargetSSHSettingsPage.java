/*
 * Provides the settings page for the BBT SSH terminal, replacing host and user fields with a
 * target picker limited to BBT targets. createControl must run first, because loadSettings and
 * saveSettings use the block it builds. loadSettings maps the stored host back to a selected
 * target. saveSettings maps a single selected target to host, user and the connector's fixed
 * defaults, writing into the SshSettings passed to the constructor.
 */
package com.alrarix.tools.ide.bbt.target.terminal;

import com.alrarix.tools.ide.bbt.target.core.IBBTTargetConstants;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetConfiguration;
import com.alrarix.tools.ide.bbt.target.ui.internal.actions.NewBBTTargetAction;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.model.ITargetElement;
import com.alrarix.tools.ide.target.core.model.ITargetModel;
import com.alrarix.tools.ide.target.qconn.core.IQconnTargetConfigurationConstants;
import com.alrarix.tools.ide.target.ui.AbstractTargetConfigurationBlock;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.tm.internal.terminal.provisional.api.ISettingsPage;
import org.eclipse.tm.internal.terminal.ssh.SshSettings;

public class BBTTargetSSHSettingsPage implements ISettingsPage {
    private AbstractTargetConfigurationBlock targetBlock;
    private SshSettings settings;

    public BBTTargetSSHSettingsPage(SshSettings settings) {
        this.settings = settings;
    }

    @Override
    public void createControl(Composite parent) {
        // The anonymous block only supplies the "Add New Target..." action, which creates a new
        // BBT target.
        targetBlock = new AbstractTargetConfigurationBlock() {
            @Override
            protected Action createNewTargetAction(final Shell shell) {
                return new NewBBTTargetAction(shell, "Add New Target..."); //$NON-NLS-1$
            }
        };
        targetBlock.fillComposite(parent);
        targetBlock.setViewerFilter(new ViewerFilter() {

            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                // Shows only target elements whose connection uses a BBTTargetConfiguration; every
                // other element is hidden.
                if (element instanceof ITargetElement) {
                    ITargetConfiguration conf = ((ITargetElement) element).getTargetModel()
                            .getConnection().getTargetConfiguration();
                    if (conf instanceof BBTTargetConfiguration) {
                        return true;
                    }
                }
                return false;
            }
        });

    }

    @Override
    public void loadSettings() {
        // A null or empty host leaves the picker with no selection.
        if (settings.getHost() == null || settings.getHost().isEmpty()) {
            return;
        }

        ITargetModel[] models = TargetCorePlugin.getDefault().getTargetRegistry().getTargetModels();
        // Selects the first BBT target whose HOSTNAME equals the stored host; if none matches,
        // nothing is selected.
        for (ITargetModel model : models) {
            ITargetElement sys = model.getSystem();
            ITargetConfiguration conf = sys.getTargetModel().getConnection()
                    .getTargetConfiguration();
            if (conf instanceof BBTTargetConfiguration) {
                if (settings.getHost().equals(
                        conf.getAttribute(IQconnTargetConfigurationConstants.HOSTNAME, null))) {
                    targetBlock.selectTargetForModel(sys.getTargetModel());
                    break;
                }
            }

        }
    }

    @Override
    public void saveSettings() {
        List<ITargetElement> selectedTargets = targetBlock.getSelectedTargets();
        // Writes only when exactly one target is selected; with none or several, the settings keep
        // their previous values.
        if (selectedTargets.size() == 1) {
            ITargetElement sys = selectedTargets.get(0);
            ITargetConfiguration conf = sys.getTargetModel().getConnection()
                    .getTargetConfiguration();
            settings.setHost(conf.getAttribute(IQconnTargetConfigurationConstants.HOSTNAME, null));
            // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or
            // other ROOT value gives devuser.
            boolean isRoot = Boolean.parseBoolean(conf.getAttribute(IBBTTargetConstants.ROOT, "false")); //$NON-NLS-1$
            settings.setUser(isRoot ? BBTTargetSSHConnector.USERNAME_ROOT
                    : BBTTargetSSHConnector.USERNAME_DEVUSER);
            BBTTargetSSHConnector.setSettingsDefaults(settings);
        }
    }

    @Override
    public boolean validateSettings() {
        return !targetBlock.getSelectedTargets().isEmpty();
    }

}
