/*
 * Prepares the look and feel and, on macOS, the menu bar and dock. It then creates and shows the
 * DeploymentFrame on the event thread with the given BAR path, device address and password, any of
 * which may be null.
 */
package com.alrarix.bbt.deploy.ui;

import com.alrarix.bbt.deploy.Deploy;
import com.alrarix.bbt.deploy.Messages;

import java.awt.EventQueue;

import javax.swing.UIManager;

public class Gui {
    public static void run(final String barFile, final String deviceIP, final String password) {

        // These properties are set before any window is created, since AWT reads them at startup.
        System.setProperty("java.awt.headless","false");
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", Messages.getString("DeploymentFrame.title"));
        try {
            // If the system look and feel cannot be loaded, the error is only logged and the
            // default stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            Deploy.printDebug(e.toString());
        }

        // Set the dock icon on OSX for the windows that don't set it themselves.
        if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            // Reflection avoids a compile-time dependency on the macOS Application class. Any
            // failure leaves the dock icon and About menu unchanged.
            try {
                Class<?> app = Class.forName("com.apple.eawt.Application");
                java.lang.reflect.Method getApp = app.getMethod("getApplication");
                java.lang.reflect.Method setIcon = app.getMethod("setDockIconImage",java.awt.Image.class);
                Object appInstance = getApp.invoke(null);
                setIcon.invoke(appInstance,new javax.swing.ImageIcon(Gui.class.getResource("deploy256.png")).getImage()); //$NON-NLS-1$
                java.lang.reflect.Method disableAbout = app.getMethod("setEnabledAboutMenu",boolean.class);
                disableAbout.invoke(appInstance,false);
            } catch (Exception e) {}
        }

        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new DeploymentFrame(barFile,deviceIP,password).setVisible(true);
            }
        });
    }
}
