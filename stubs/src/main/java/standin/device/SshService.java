/*
 * Stand-in for the device's SSH service, which is not rebuilt: an SSH server (Apache MINA SSHD) on
 * 127.0.0.1 that lets in any user whose key the secure-connection service last wrote to
 * <device dir>/.ssh/authorized_keys (no passwords) and gives a shell (/bin/sh) of this machine
 * running in the device folder. The host key is made at the first start and kept in
 * <device dir>/.ssh/host_key. The port is 22 (the port the IDE's terminal uses), or the system
 * property device.ssh.port, or what the constructor is given (0 picks a free port).
 */
package standin.device;

import java.io.File;
import java.io.IOException;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

public final class SshService implements Device.Service {

    private final int port;
    private SshServer server;

    public SshService() {
        this(Integer.getInteger("device.ssh.port", 22));
    }

    public SshService(int port) {
        this.port = port;
    }

    public String name() {
        return "SSH on port " + getPort();
    }

    public void start(Device device) throws IOException {
        File ssh = new File(device.dir, ".ssh");
        ssh.mkdirs();
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(ssh, "host_key").toPath()));
        server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(new File(ssh, "authorized_keys").toPath()));
        server.setPasswordAuthenticator(null);
        String dir = device.dir.getAbsolutePath().replace("'", "'\\''");
        // the shell runs on a terminal of its own (script's), which echoes and ends lines as the device's does
        server.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh", "-c", "cd '" + dir + "' && HOME='" + dir + "' exec script -qfec '/bin/sh -i' /dev/null"));
        server.start();
    }

    public int getPort() {
        return server == null ? port : server.getPort();
    }

    public void close() throws IOException {
        server.stop(true);
    }
}
