/*
 * Shows a Swing window where the user picks a BAR file, a device address and an optional password,
 * then installs the file through Deploy on a background thread and streams its messages into a
 * text area. The constructor builds the layout and fills the fields from its arguments or from a
 * small key=value settings file. It wires document listeners that re-check the input, and starts a
 * thread that asks DeviceDetector to report devices back through detected(). Changes to Swing
 * components from worker threads are posted to the event queue. A successful install writes the
 * chosen device and BAR path back to the same settings file under a file lock.
 */
package com.alrarix.bbt.deploy.ui;

import com.alrarix.bbt.deploy.Deploy;
import com.alrarix.bbt.deploy.Device;
import com.alrarix.bbt.deploy.DeviceDetector;
import com.alrarix.bbt.deploy.Messages;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

public class DeploymentFrame extends javax.swing.JFrame implements DeviceDetector.DetectorListener, DocumentListener {

    /**
     * Shared by the constructor, which reads it, and the install thread, which rewrites it. Each
     * line is key=value; only the device and bar keys are read here, and other keys are carried
     * over on write.
     */
    static final File SETTINGS_FILE = new File(System.getProperty("user.home"),".rim/bb_settings");
    /**
     * Backs the editable device combo. detected() appends device names to it on the event thread,
     * so detected names and saved or typed text end up in one list.
     */
    final DefaultComboBoxModel deviceComboModel = new DefaultComboBoxModel();

    /**
     * An argument left null is taken from the settings file when possible, and a non-null bar or
     * device always wins over the saved value. The password is never read from or written to the
     * file.
     */
    public DeploymentFrame(String bar,String device,String password) {
        super(Messages.getString("DeploymentFrame.title")); //$NON-NLS-1$
        // Window icons are only set off macOS; Gui sets the dock icon there instead.
        if (!System.getProperty("os.name").toLowerCase().contains("mac")) {
            ArrayList<Image> icons = new ArrayList<Image>();
            // Halving from 256 tries 256, 128, 64, 32 and 16. A size whose resource is absent is
            // skipped, so the list may hold fewer than five images.
            for (int i = 256; i >= 16; i>>=1) {
                URL icon = DeploymentFrame.class.getResource("deploy" + i + ".png"); //$NON-NLS-1$ //$NON-NLS-2$
                if (icon != null)
                    icons.add(new ImageIcon(icon).getImage());
            }
            setIconImages(icons);
        }
        initComponents();
        // Hidden until update(false) shows it during an install.
        jProgressBar.setVisible(false);
        // Enter in any field triggers the install button while it is enabled.
        getRootPane().setDefaultButton(installButton);
        // The file is only read when a value is missing and the file already exists as a regular
        // file.
        if ((device == null || bar == null) && SETTINGS_FILE.isFile()) {
            // Attempt to read previous settings.
            try {
                SETTINGS_FILE.getParentFile().mkdir();
                RandomAccessFile raf = new RandomAccessFile(SETTINGS_FILE,"rw");
                try {
                    // tryLock returns null instead of waiting when another process holds the lock,
                    // and then the saved values are not used. Any IO failure is swallowed by the
                    // outer catch, leaving those fields empty.
                    FileLock l = raf.getChannel().tryLock();
                    if (l != null) {
                        try {
                            String s;
                            while ((s = raf.readLine()) != null) {
                                // Only the first matching line fills each value, because the null
                                // check fails once it is set. 7 and 4 are the lengths of the
                                // device= and bar= prefixes.
                                if (s.startsWith("device=") && device == null) { //$NON-NLS-1$
                                    device = s.substring(7);
                                } else if (s.startsWith("bar=") && bar == null) { //$NON-NLS-1$
                                    bar = s.substring(4);
                                }
                            }
                        } finally {
                            l.release();
                        }
                    }
                } finally {
                    raf.close();
                }
            } catch (Exception e) {}
        }
        // DefaultComboBoxModel selects the first element added, so this device becomes the
        // editor's initial text.
        if (device != null)
            deviceCombo.addItem(device);
        if (bar != null)
            barField.setText(bar);
        if (password != null)
            passwordField.setText(password);
        // The editor's own document is watched because typed text does not reach the model's
        // selection until committed. The instanceof guard covers editors that are not text
        // components.
        Component c = deviceCombo.getEditor().getEditorComponent();
        if (c instanceof JTextComponent)
            ((JTextComponent)c).getDocument().addDocumentListener(this);
        barField.getDocument().addDocumentListener(this);
        // Runs the check once with no event so the error label and install button match the
        // prefilled values before any typing.
        changedUpdate(null);
        // Detection runs on its own thread, and its results come back through detected(), which
        // hands them to the event thread.
        new Thread(new Runnable() {
            public void run() {
                DeviceDetector.getInstance().detectDevices(DeploymentFrame.this);
            }
        }).start();
    }

    private void initComponents() {

        // Making the buttons the way they should be.
        UIManager.getDefaults().put("OptionPane.buttonOrientation",javax.swing.SwingConstants.RIGHT); //$NON-NLS-1$

        // One-pixel empty padding, wrapped around the existing borders of some fields below.
        Border border = BorderFactory.createEmptyBorder(1,1,1,1);

        barLabel = new javax.swing.JLabel();
        barField = new javax.swing.JTextField();
        browseButton = new javax.swing.JButton();
        deviceLabel = new javax.swing.JLabel();
        deviceCombo = new javax.swing.JComboBox();
        passwordLabel = new javax.swing.JLabel();
        passwordField = new javax.swing.JPasswordField();
        installButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();
        scrollPane = new javax.swing.JScrollPane();
        textArea = new javax.swing.JTextArea();
        jProgressBar = new javax.swing.JProgressBar();
        errorLabel = new javax.swing.JLabel();

        // Closing the window, including through the Close button, ends the whole JVM.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        ResourceBundle bundle = ResourceBundle.getBundle("com/alrarix/bbt/deploy/messages");
        setTitle(bundle.getString("DeploymentFrame.title"));
        setPreferredSize(new java.awt.Dimension(500, 420));
        // Rows are: 0 BAR path and Browse, 1 error text, 2 device, 3 password, 4 Install and
        // Close, 5 log area, 6 progress bar.
        getContentPane().setLayout(new java.awt.GridBagLayout());

        barLabel.setLabelFor(barField);
        barLabel.setText(bundle.getString("DeploymentFrame.barLabel.text"));
        barLabel.setBorder(BorderFactory.createCompoundBorder(barLabel.getBorder(),border));
        GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
        gridBagConstraints.insets = new java.awt.Insets(12, 6, 0, 0);
        getContentPane().add(barLabel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        // Spans columns 1 and 2, so Browse sits in column 3 and the Install button below can use
        // column 2.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(12, 6, 0, 6);
        getContentPane().add(barField, gridBagConstraints);

        browseButton.setText(bundle.getString("DeploymentFrame.browseButton.text"));
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
        gridBagConstraints.insets = new java.awt.Insets(12, 0, 0, 6);
        getContentPane().add(browseButton, gridBagConstraints);

        deviceLabel.setLabelFor(deviceCombo);
        deviceLabel.setText(bundle.getString("DeploymentFrame.deviceLabel.text"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
        getContentPane().add(deviceLabel, gridBagConstraints);

        deviceCombo.setEditable(true);
        deviceCombo.setModel(deviceComboModel);
        deviceCombo.setBorder(BorderFactory.createCompoundBorder(deviceCombo.getBorder(),border));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6,6,0,6);
        getContentPane().add(deviceCombo, gridBagConstraints);

        passwordLabel.setLabelFor(passwordField);
        passwordLabel.setText(bundle.getString("DeploymentFrame.passwordLabel.text"));
        passwordField.setBorder(BorderFactory.createCompoundBorder(passwordField.getBorder(),border));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
        getContentPane().add(passwordLabel, gridBagConstraints);

        // No gridx or gridy is set, so both stay RELATIVE and the field is placed right after the
        // last added component, the password label in row 3.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_LEADING;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 6);
        getContentPane().add(passwordField, gridBagConstraints);

        installButton.setText(bundle.getString("DeploymentFrame.installButton.text"));
        installButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                installButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_TRAILING;
        // Half weight gives column 2 spare width, and the trailing anchor pushes Install to the
        // right side of it. The negative right inset lets it reach 12 pixels past its cell toward
        // Close.
        gridBagConstraints.weightx = .5f;
        gridBagConstraints.insets = new Insets(12,0,0,-12);
        getContentPane().add(installButton, gridBagConstraints);

        closeButton.setText(bundle.getString("DeploymentFrame.closeButton.text"));
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.ABOVE_BASELINE_TRAILING;
        gridBagConstraints.insets = new Insets(12,6,0,6);
        getContentPane().add(closeButton, gridBagConstraints);

        textArea.setColumns(20);
        textArea.setEditable(false);
        textArea.setRows(5);
        textArea.setFont(textArea.getFont().deriveFont(textArea.getFont().getSize() - 2f));
        scrollPane.setViewportView(textArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // Internal padding makes the log area's minimum size large, and weighty 1 gives it all
        // extra height when the window grows.
        gridBagConstraints.ipadx = 381;
        gridBagConstraints.ipady = 137;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.insets = new Insets(12,6,6,6);
        getContentPane().add(scrollPane, gridBagConstraints);

        // Indeterminate, so it only signals that an install is running, not how far along it is.
        jProgressBar.setIndeterminate(true);
        jProgressBar.setMaximumSize(new java.awt.Dimension(32767, 21));
        jProgressBar.setMinimumSize(new java.awt.Dimension(10, 21));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 458;
        // Negative vertical padding shrinks the bar below its preferred height.
        gridBagConstraints.ipady = -9;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(0,6,6,6);
        getContentPane().add(jProgressBar, gridBagConstraints);

        errorLabel.setFont(errorLabel.getFont().deriveFont(errorLabel.getFont().getSize() - 2f));
        errorLabel.setForeground(Color.red);
        // Starts with the error message; changedUpdate replaces it once the BAR path is valid.
        errorLabel.setText(bundle.getString("DeploymentFrame.errorLabel.text"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3,8,0,0);
        getContentPane().add(errorLabel, gridBagConstraints);

        pack();
    }

    void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Posts a closing event rather than disposing directly, so the EXIT_ON_CLOSE operation
        // runs just as when the window's close box is used.
        dispatchEvent(new WindowEvent(this,WindowEvent.WINDOW_CLOSING));
    }

    /**
     * Called with false when an install starts and with true when it ends. The Close button and
     * the log area are never disabled.
     */
    void update(boolean state) {
        barField.setEnabled(state);
        browseButton.setEnabled(state);
        deviceCombo.setEnabled(state);
        passwordField.setEnabled(state);
        installButton.setEnabled(state);
        jProgressBar.setVisible(!state);
    }

    JTextField barField;
    private javax.swing.JLabel barLabel;
    private javax.swing.JButton browseButton;
    private javax.swing.JButton closeButton;
    JComboBox deviceCombo;
    private javax.swing.JLabel deviceLabel;
    JLabel errorLabel;
    JButton installButton;
    private javax.swing.JProgressBar jProgressBar;
    private javax.swing.JPasswordField passwordField;
    private javax.swing.JLabel passwordLabel;
    private javax.swing.JScrollPane scrollPane;
    JTextArea textArea;

    /**
     * Field values are read here on the event thread and captured as finals, because the worker
     * thread must not touch Swing components directly.
     */
    void installButtonActionPerformed(java.awt.event.ActionEvent evt) {
        update(false);
        textArea.setText(""); //$NON-NLS-1$
        // Surrounding spaces are trimmed, so a password of only spaces counts as none and no
        // -password option is passed.
        final String password = new String(passwordField.getPassword()).trim();
        final Object o = deviceCombo.getSelectedItem();
        final String bar = barField.getText();
        new Thread(new Runnable() {
            public void run() {
                Deploy d = new Deploy();
                // Deploy reports from this worker thread, and each message is appended on the
                // event thread in call order.
                d.setProgressCallback(new Deploy.ProgressCallBack() {
                    public void printMessage(final String string) {
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                textArea.setText(textArea.getText() + string + '\n');
                            }
                        });
                    }
                });
                String ip;
                // A Device item supplies its ip directly; saved or typed text is parsed instead.
                if (o instanceof Device) {
                    ip = ((Device)o).ip;
                } else {
                    ip = o.toString().trim();
                    int i = ip.indexOf('(');
                    int j = ip.indexOf(')',i + 1);
                    if (i >= 0 && j > 0)
                        ip = ip.substring(i + 1,j).trim();
                }
                try {
                    // An exception from run skips the settings update below and is shown in the
                    // log.
                    if (password.length() > 0)
                        d.run("-installapp","-password",password,ip,bar); //$NON-NLS-1$ //$NON-NLS-2$
                    else
                        d.run("-installapp",ip,bar); //$NON-NLS-1$
                    // Try to persist settings
                    try {
                        // mkdir only creates the last directory, .rim, under the home folder. A
                        // failure there ends in the silent catch below.
                        SETTINGS_FILE.getParentFile().mkdir();
                        RandomAccessFile raf = new RandomAccessFile(SETTINGS_FILE,"rw");
                        try {
                            FileLock l = raf.getChannel().tryLock();
                            if (l != null) {
                                try {
                                    // Existing keys are kept, so entries other than device and bar
                                    // survive the rewrite. Lines without '=', or starting with it,
                                    // are dropped.
                                    Map<String,String> stored = new HashMap<String,String>();
                                    String line;
                                    while ((line = raf.readLine()) != null) {
                                        int i = line.indexOf('=');
                                        if (i > 0)
                                            stored.put(line.substring(0,i),line.substring(i +1));
                                    }
                                    // The item's string form is saved, so a Device is stored as
                                    // its toString result and is reloaded as plain text.
                                    stored.put("device",String.valueOf(o));
                                    stored.put("bar",bar);
                                    // The read loop left the pointer at the end, so writing
                                    // restarts at the beginning. HashMap order means the key lines
                                    // may come out in any order.
                                    raf.seek(0);
                                    for (Map.Entry<String, String> me : stored.entrySet())
                                        raf.writeBytes(me.getKey() + '=' + me.getValue() + '\n');
                                    // Truncates leftover bytes when the new content is shorter.
                                    // For example, a 60-byte file rewritten with 45 bytes would
                                    // otherwise keep 15 stale bytes.
                                    raf.setLength(raf.getFilePointer());
                                } finally {
                                    l.release();
                                }
                            }
                        } finally {
                            raf.close();
                        }
                    } catch (Exception e) {
                    }
                } catch (final Exception e) {
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            textArea.setText(textArea.getText() + e.toString() + '\n');
                        }
                    });
                }
                // Runs after both success and failure, re-enabling the form and hiding the
                // progress bar.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        update(true);
                    }
                });
            }
        }).start();
    }

    void browseButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // The chooser starts at whatever path is typed in the BAR field.
        JFileChooser jfch = new JFileChooser(barField.getText());
        // Only files with the .bar extension are listed, under a localized description.
        jfch.setFileFilter(new FileNameExtensionFilter(Messages.getString("DeploymentFrame.BARFile"),"bar")); //$NON-NLS-1$ //$NON-NLS-2$
        if (jfch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            barField.setText(jfch.getSelectedFile().getAbsolutePath());
    }

    /**
     * Can be called from the detection thread started in the constructor. The name is added on the
     * event thread and skipped if an equal name is already listed, so repeated reports add no
     * duplicates.
     */
    public boolean detected(final Device device) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (deviceComboModel.getIndexOf(device.name) < 0)
                    deviceComboModel.addElement(device.name);
            }
        });
        return true;
    }

    /**
     * Insert and remove both run the same check.
     */
    public void insertUpdate(DocumentEvent de) {
        changedUpdate(de);
    }

    public void removeUpdate(DocumentEvent de) {
        changedUpdate(de);
    }

    /**
     * Deferred with invokeLater so the check reads the text after the document change is complete.
     * It also runs on the event thread when called with null from the constructor.
     */
    public void changedUpdate(DocumentEvent de) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String bar = barField.getText();
                // Valid only if the path ends in a lowercase .bar and names an existing regular
                // file. For example, /tmp/app.BAR fails the suffix test.
                boolean b = bar.endsWith(".bar") && new File(bar).isFile();
                // A single space instead of an empty string keeps the label one text line tall.
                errorLabel.setText(b?" ":Messages.getString("DeploymentFrame.errorLabel.text")); //$NON-NLS-1$ //$NON-NLS-2$
                // Install also needs non-blank device text, read from the editor rather than the
                // selected item, so typing counts at once.
                installButton.setEnabled(b &&
                        ((JTextComponent)deviceCombo.getEditor().getEditorComponent())
                        .getText().trim().length() > 0);
            }
        });
    }

}
