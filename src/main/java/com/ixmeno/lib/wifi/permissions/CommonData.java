package com.ixmeno.lib.wifi.permissions;

import android.Manifest;

/**
 * Class for common data.
 */
public class CommonData {

    /** Request code for starting the permission activity. */
    public static final int ACTIVITY_REQUEST_CODE = 111;

    /** Code of permission array request. */
    public static final int ARRAY_REQUEST_CODE = 113;

    /** Code of common permission request. */
    public static final int COMMON_REQUEST_CODE = 112;

    /** Extra for permission answer. */
    public static final String EXTRA_PERMISSION_ANSWER = "perm_answer";

    /** Extra for permission answer tag. */
    public static final String EXTRA_PERMISSION_ANSWER_TAG = "perm_answer_tag";

    /** Extra int for permission request code. */
    public static final String EXTRA_PERMISSION_CODE = "extra_perm_code";

    /** Extra string for permission name. */
    public static final String EXTRA_PERMISSION_NAME = "extra_perm_name";

    /** Extra array of strings for permission array. */
    public static final String EXTRA_PERMISSION_NAME_ARRAY = "extra_perm_name_array";

    /** Extra string for request tag. */
    public static final String EXTRA_PERMISSION_TAG = "extra_perm_tag";

    /**
     * Checking if it's first permission request
     */
    public static boolean bPermissionFirstStart = true;

    /**
     * Permission request: LOCATION
     */
    public static final int REQUEST_CURRENT_LOCATION = 0;
    /**
     * Permission request: WRITE_EXTERNAL_STORAGE
     */
    public static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Permission request: CAMERA
     */
    public static final int REQUEST_USE_CAMERA = 2;
    /**
     * Permission request: READ_PHONE_STATE
     */
    public static final int REQUEST_PHONE_STATE = 3;
    
    /**
     * These permissions are asked for together. Each one has a matching branch in
     * PermissionsListItem that supplies its title, text and icon. A permission without such a
     * branch gets no row in the dialog's list. CAMERA has a branch there but is not
     * in this array.
     */
    public static final String[] WIFILITE_PERMISSIONS_ARRAY = {
    	Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE
        };

    /** The location permissions, asked for together. */
    public static final String[] LOCATION = {
    	Manifest.permission.ACCESS_COARSE_LOCATION,
    	Manifest.permission.ACCESS_FINE_LOCATION
        };
    
}
