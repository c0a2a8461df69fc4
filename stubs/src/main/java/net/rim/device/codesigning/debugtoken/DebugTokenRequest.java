/*
 * Stand-in for the SDK's debug-token request tool, called through main(String[]):
 * [-keystore file] [-storepass pass] [-cskpass pass] -deviceid <pin>... <token.bar>. Only the
 * signing authority's server makes debug tokens and its stand-in always refuses, so no token is
 * ever written.
 */
package net.rim.device.codesigning.debugtoken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.signing.SigningAuthority;

public class DebugTokenRequest {

    public static void main(String[] args) {
        List<String> pins = new ArrayList<String>();
        List<String> files = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equalsIgnoreCase("-deviceid") && i + 1 < args.length) {
                pins.add(args[++i]);
            } else if ((arg.equalsIgnoreCase("-keystore") || arg.equalsIgnoreCase("-storepass")
                    || arg.equalsIgnoreCase("-cskpass")) && i + 1 < args.length) {
                i++;
            } else {
                files.add(arg);
            }
        }
        if (pins.isEmpty() || files.size() != 1 || !files.get(0).toLowerCase().endsWith(".bar")) {
            System.err.println("Usage: DebugTokenRequest [-keystore <file>] [-storepass <pass>] [-cskpass <pass>] -deviceid <pin>... <token.bar>");
            System.exit(2);
        }
        try {
            SigningAuthority.request("debug token " + files.get(0) + " for device " + String.join(",", pins));
        } catch (IOException e) {
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
    }
}
