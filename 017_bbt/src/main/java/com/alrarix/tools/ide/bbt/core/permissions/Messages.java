/*
 * Holds the localized permission names and descriptions as static string fields, which Eclipse NLS
 * fills from the bundle when the class loads. Names and descriptions pair by suffix, as in
 * `permname_X` and `permdesc_X`. `PermissionSet` walks the `permdesc_` fields by reflection and
 * looks up the `permname_` field with the same suffix, so each description field needs a matching
 * name field.
 */
package com.alrarix.tools.ide.bbt.core.permissions;

import org.eclipse.osgi.util.NLS;

/**
 * Resource bundle accessor for meta data about permissions.
 * 
 */
public class Messages extends NLS {
    /**
     * NLS loads the properties file with this base name and assigns each key to the static field
     * of the same name.
     */
    private static final String BUNDLE_NAME = "com.alrarix.tools.ide.bbt.core.permissions.messages";

    /*
     * permission messages
     */
    public static String permname_bbm_connect;
    public static String permname_access_shared;
    public static String permname_record_audio;
    public static String permname_read_geolocation;
    public static String permname_use_camera;
    public static String permname_access_internet;
    public static String permname_play_audio;
    public static String permname_post_notification;
    public static String permname_set_audio_volume;
    public static String permname_read_device_identifying_information;
    public static String permname_access_led_control;
    public static String permname_run_when_backgrounded;

    public static String permdesc_bbm_connect;
    public static String permdesc_access_shared;
    public static String permdesc_record_audio;
    public static String permdesc_read_geolocation;
    public static String permdesc_use_camera;
    public static String permdesc_access_internet;
    public static String permdesc_play_audio;
    public static String permdesc_post_notification;
    public static String permdesc_set_audio_volume;
    public static String permdesc_read_device_identifying_information;
    public static String permdesc_access_led_control;
    public static String permdesc_run_when_backgrounded;

    /**
     * `PermissionSet` uses this as the description when reading a field by reflection throws.
     */
    public static String no_description;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The class is never instantiated, since all access goes through its static fields.
     */
    private Messages() {
    }
}
