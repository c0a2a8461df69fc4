/*
 * Two perimeters, each pairing an app folder name with a postfix string that is empty for PERSONAL
 * and ".entr" for WORK.
 */
package com.alrarix.bbt.deploy;

public enum DevicePerimeter {
    
    PERSONAL ("apps",""),
    WORK ("apps-enterprise",".entr");

    private String appFolder;
    private String appNamePostfix;
    
    DevicePerimeter(String appFolder, String appNamePostfix){
        this.appFolder = appFolder;
        this.appNamePostfix = appNamePostfix;
    }
    
    public String getAppFolder() {
        return appFolder;
    }
    
    public String getAppNamePostfix() {
        return appNamePostfix;
    }
    
    
}
