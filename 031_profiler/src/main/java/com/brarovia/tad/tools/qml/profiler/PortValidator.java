/*
 * Checks whether a host and port are free for the profiler by trying a TCP connection. A refused
 * connection means nothing is listening, so the port counts as free. Free results are cached by
 * "host:port" key so later checks skip the socket. Failed checks are not cached and are retried on
 * the next call. When a check fails, a multi-status with a hint and the cause is logged and shown
 * through StatusManager.
 */
package com.brarovia.tad.tools.qml.profiler;

import java.net.ConnectException;
import java.net.Socket;
import java.util.HashSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.statushandlers.StatusManager;

class PortValidator {

    /**
     * Holds only keys that passed checkPort; it is read and written only inside the synchronized
     * isValid.
     */
    private final HashSet<String> portMap = new HashSet<String>();

    synchronized boolean isValid(String hostname, int port) throws CoreException {
        // For host "localhost" and port 8000 the key is "localhost:8000".
        String key = String.format("%s:%s", hostname, port); //$NON-NLS-1$

        if (portMap.contains(key)) {
            return true;
        }

        if (checkPort(hostname, port)) {
            portMap.add(key);
            return true;
        }

        return false;
    }

    private boolean checkPort(String target_hostname, int target_port) throws CoreException {

        // The parent status is INFO while its children are ERROR; the socket-in-use hint is added
        // first in every failing case.
        MultiStatus status = new MultiStatus(Activator.PLUGIN_ID, IStatus.INFO,
                Messages.ProfilerLaunchDelegate_Could_not_attach, null);

        /* create hint */

        status.add(new Status(IStatus.ERROR, Activator.PLUGIN_ID, String
                .format(Messages.ProfilerLaunchDelegate_Socket_already_in_use, target_port)));

        /* the port is free only if nothing accepts a connection on it */

        try {
            // A successful connection means something already accepts on the port, which is
            // treated as a failure.
            Socket socket = new Socket(target_hostname, target_port);
            socket.close();
            status.add(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                    Messages.ProfilerLaunchDelegate_Connectio_succesfull_durin_validation));

        } catch (ConnectException e) {
            // Returns before any status is shown, so a free port produces no dialog or log entry.
            return true;

        } catch (Exception ex) {
            // Any other failure, such as an unknown host, also counts as not free, with the
            // exception attached to the status.
            status.add(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                    Messages.ProfilerLaunchDelegate_Connection_to_socket_failed, ex));
        }

        /* show the IDE error message  */

        StatusManager.getManager().handle(status, StatusManager.LOG | StatusManager.SHOW);

        return false;
    }
}
