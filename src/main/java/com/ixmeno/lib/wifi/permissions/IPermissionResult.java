package com.ixmeno.lib.wifi.permissions;

/**
 * Interface for permission response.
 */
public interface IPermissionResult {

    /**
     * On permission result.
     *
     * @param bGranted Is permission Granted?
     */
    void onPermissionResult(boolean bGranted);
    
}
