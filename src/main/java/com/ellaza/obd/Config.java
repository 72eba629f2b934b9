/*
 * Collects the library's fixed switches and names. The booleans and the two string literals are
 * compile-time constants, so code that reads them has their values inlined when it is compiled.
 */
package com.ellaza.obd;

import android.os.Environment;

public final class Config {

    
    public static final boolean DEBUG = true;

    public static final boolean AUTO_UPLOAD = true;

    public static final boolean UPLOAD_BACKGROUND = true;

    public static final String LIBRARY = "obd";

    public static final boolean DB_DEBUG_PATH = false;
    
    
    /**
     * This is not a compile-time constant, so Environment is queried once, when Config is
     * initialized, and the path stays fixed after that.
     */
    public static final String DEFAULT_APP_PATH = Environment.getExternalStorageDirectory().getPath()+"/mapbar/obd";
    
    public static final boolean NEED_BROADCAST = true;
    
    public static final boolean USE_INTERNAL_HOST = false;
    
    public static final boolean IS_I18N_VERSION = false;
    
    public static final boolean MAPBAR_AIMI = false;
    
    public static final boolean USE_JAVA_DEVICE = false;
    
    public static final boolean AUTO_SELECT_PROTOCOL = false;
    
    public static final String COMAPCT_SERVICE_CHANNEL_NAME = "ObdCompactService";
    
}
