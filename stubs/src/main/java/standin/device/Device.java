/*
 * Stand-in for the device (the mobile OS target), which is not rebuilt: one process listening on
 * 127.0.0.1 that serves what the IDE and the command-line tools talk to, keeping the state they
 * send it (installed packages, files, log lines) in a folder of this machine.
 */
package standin.device;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class Device {

    /** One service of the device, started on its own port. */
    public interface Service {
        String name();

        void start(Device device) throws Exception;
    }

    public final File dir;
    public final String password;
    private final List<Service> services = new ArrayList<>();

    public Device(File dir, String password) {
        this.dir = dir;
        this.password = password;
        dir.mkdirs();
        // the folders a device has for its apps' sandboxes, the shared files and the developer's account
        new File(dir, "accounts/1000/appdata").mkdirs();
        new File(dir, "accounts/1000/shared").mkdirs();
        new File(dir, "accounts/devuser").mkdirs();
    }

    /** The services of the device; each issue that needs one adds it here. */
    static List<Service> allServices() {
        List<Service> list = new ArrayList<>();
        list.add(new SecureConnectionService(4455));
        list.add(new InstallerService(443));
        list.add(new TargetAgent());
        list.add(new SshService());
        return list;
    }

    /** The started service of the type, or null. */
    public <T extends Service> T service(Class<T> type) {
        for (Service s : services) {
            if (type.isInstance(s)) {
                return type.cast(s);
            }
        }
        return null;
    }

    public void start(List<Service> list) throws Exception {
        for (Service s : list) {
            s.start(this);
            services.add(s);
            System.out.println("device: " + s.name() + " started");
        }
    }

    /** Usage: Device [-dir folder] [-password pw] */
    public static void main(String[] args) throws Exception {
        File dir = new File("device-data");
        String password = "password";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-dir")) {
                dir = new File(args[i + 1]);
            } else if (args[i].equals("-password")) {
                password = args[i + 1];
            }
        }
        new Device(dir.getAbsoluteFile(), password).start(allServices());
    }
}
