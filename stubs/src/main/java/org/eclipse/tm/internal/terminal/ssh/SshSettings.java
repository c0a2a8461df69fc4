/*
 * Stand-in for the TM terminal's SSH settings (org.eclipse.tm.terminal.ssh), which is not served:
 * where and as whom the SSH connector logs in. Numbers are kept as the text they are set with.
 */
package org.eclipse.tm.internal.terminal.ssh;

public class SshSettings {

    private String host;
    private String user;
    private String password;
    private String port = "22"; //$NON-NLS-1$
    private String timeout = "0"; //$NON-NLS-1$
    private String keepalive = "300"; //$NON-NLS-1$

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** @return the port, 22 when the setting is no number */
    public int getPort() {
        return number(port, 22);
    }

    public void setPort(String port) {
        this.port = port;
    }

    /** @return the connect timeout in seconds, 0 for none */
    public int getTimeout() {
        return number(timeout, 0);
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    /** @return the keep-alive interval in seconds, 0 for none */
    public int getKeepalive() {
        return number(keepalive, 0);
    }

    public void setKeepalive(String keepalive) {
        this.keepalive = keepalive;
    }

    private static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }
}
