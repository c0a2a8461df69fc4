package com.alrarix.bbt.deploy;

public final class Device {
    public final String ip, hostname, name;
    public final boolean sim;
    public String version;
    public String tooltip;

    enum DeviceType { SIMULATOR, USB, WIFI, UNKNOWN };

    /**
     * Class constructor, specifying the passed parameters
     * @param ip - Device IP address
     * @param name - Device name
     * @param sim - Is simulator
     * @param version - OS version string
     * @param tooltip - Tooltip to be displayed with GUI
     */
    public Device(final String ip, final String name, final boolean sim, final String version, final String tooltip) {
        super();
        this.ip = ip;
        this.hostname = name;
        this.name = ip.equals(name) ? ip : name + " (" + ip + ")";
        this.sim = sim;
        this.version = version;
        this.tooltip = tooltip;
    }

    /**
     * Return string representation of the device type
     * @return Device type string
     */
    public String getType() {
        // Any non-simulator with a 169.254.x.x link-local address is reported as USB. All other
        // addresses count as WiFi.
        return sim ? "Simulator" : ip.startsWith("169.254.") ? "USB" : "WiFi";
    }

    /**
     * Return device name followed by its type
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return name + " [" + getType() + "]";
    }
}
