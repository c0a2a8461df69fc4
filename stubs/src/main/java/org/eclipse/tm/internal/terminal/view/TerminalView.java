/*
 * Stand-in for the TM terminal view (org.eclipse.tm.terminal.view), which is not served: it shows
 * what a connector's remote side prints (escape sequences dropped) and sends what the user types
 * (BackSpace as ^?, the device shell's erase character).
 * Its Connect button shows the contributed connectors with the chosen one's settings page;
 * newTerminal opens a connector directly.
 */
package org.eclipse.tm.internal.terminal.view;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.tm.internal.terminal.provisional.api.ISettingsPage;
import org.eclipse.tm.internal.terminal.provisional.api.ITerminalConnector;
import org.eclipse.tm.internal.terminal.provisional.api.ITerminalConnectorInfo;
import org.eclipse.tm.internal.terminal.provisional.api.ITerminalControl;
import org.eclipse.tm.internal.terminal.provisional.api.TerminalConnectorExtension;
import org.eclipse.tm.internal.terminal.provisional.api.TerminalState;
import org.eclipse.ui.part.ViewPart;

public class TerminalView extends ViewPart implements ITerminalControl {

    public static final String ID = "org.eclipse.tm.terminal.view.TerminalView"; //$NON-NLS-1$

    private StyledText text;
    private volatile ITerminalConnector connector;

    @Override
    public void createPartControl(Composite parent) {
        text = new StyledText(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        text.setFont(JFaceResources.getTextFont());
        text.addVerifyKeyListener(event -> {
            event.doit = false;
            send(event.character == '\n' ? '\r' : event.character == SWT.BS ? SWT.DEL : event.character);
        });
        getViewSite().getActionBars().getToolBarManager().add(new Action("Connect...") { //$NON-NLS-1$
            @Override
            public void run() {
                ConnectDialog dialog = new ConnectDialog(text.getShell());
                if (dialog.open() == Window.OK && dialog.chosen != null) {
                    newTerminal(dialog.chosen.getConnector());
                }
            }
        });
        getViewSite().getActionBars().getToolBarManager().add(new Action("Disconnect") { //$NON-NLS-1$
            @Override
            public void run() {
                if (connector != null) {
                    connector.disconnect();
                }
            }
        });
        setState(TerminalState.CLOSED);
    }

    private void send(char c) {
        OutputStream out = connector == null ? null : connector.getTerminalToRemoteStream();
        if (out != null && c != 0) {
            try {
                out.write(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                displayTextInTerminal(e.getMessage());
            }
        }
    }

    /** Ends the current connection and opens the connector's. */
    public void newTerminal(ITerminalConnector newConnector) {
        if (connector != null) {
            connector.disconnect();
        }
        connector = newConnector;
        text.setText(""); //$NON-NLS-1$
        newConnector.connect(this);
    }

    public void setState(final TerminalState state) {
        inUI(() -> setContentDescription(state.toString()));
    }

    public OutputStream getRemoteToTerminalOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                String chunk = new String(b, off, len, StandardCharsets.UTF_8)
                        .replaceAll("\u001b\\[[0-9;?]*[A-Za-z]|\u001b\\][^\u0007]*\u0007|\r", ""); //$NON-NLS-1$ //$NON-NLS-2$
                inUI(() -> append(chunk));
            }
        };
    }

    public void displayTextInTerminal(final String message) {
        inUI(() -> append(message + "\n")); //$NON-NLS-1$
    }

    private void append(String chunk) {
        for (char c : chunk.toCharArray()) {
            if (c == '\b' || c == 127) {
                if (text.getCharCount() > 0) {
                    text.replaceTextRange(text.getCharCount() - 1, 1, ""); //$NON-NLS-1$
                }
            } else {
                text.append(String.valueOf(c));
            }
        }
        text.setCaretOffset(text.getCharCount());
        text.setTopIndex(text.getLineCount() - 1);
    }

    private void inUI(Runnable runnable) {
        if (text != null && !text.isDisposed()) {
            text.getDisplay().asyncExec(() -> {
                if (!text.isDisposed()) {
                    runnable.run();
                }
            });
        }
    }

    @Override
    public void setFocus() {
        text.setFocus();
    }

    @Override
    public void dispose() {
        if (connector != null) {
            connector.disconnect();
        }
        super.dispose();
    }

    /** The contributed connectors, with the settings page of the one chosen. */
    private static final class ConnectDialog extends Dialog {

        private final ITerminalConnectorInfo[] infos = TerminalConnectorExtension.getTerminalConnectors();
        private ITerminalConnectorInfo chosen;
        private ISettingsPage page;
        private Composite pageArea;

        ConnectDialog(Shell shell) {
            super(shell);
        }

        @Override
        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            shell.setText("Terminal Settings"); //$NON-NLS-1$
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite area = (Composite) super.createDialogArea(parent);
            final Combo combo = new Combo(area, SWT.READ_ONLY);
            for (ITerminalConnectorInfo info : infos) {
                combo.add(info.getName());
            }
            pageArea = new Composite(area, SWT.NONE);
            pageArea.setLayout(new GridLayout());
            pageArea.setLayoutData(new GridData(GridData.FILL_BOTH));
            combo.addListener(SWT.Selection, event -> choose(combo.getSelectionIndex()));
            if (infos.length > 0) {
                combo.select(0);
                choose(0);
            }
            return area;
        }

        private void choose(int index) {
            for (Control child : pageArea.getChildren()) {
                child.dispose();
            }
            chosen = infos[index];
            page = chosen.getConnector().makeSettingsPage();
            if (page != null) {
                page.createControl(pageArea);
                page.loadSettings();
            }
            pageArea.getShell().layout(true, true);
        }

        @Override
        protected Point getInitialSize() {
            return new Point(520, 380);
        }

        @Override
        protected void okPressed() {
            if (page != null) {
                if (!page.validateSettings()) {
                    return;
                }
                page.saveSettings();
            }
            super.okPressed();
        }
    }
}
