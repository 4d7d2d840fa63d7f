package com.cylara.mobiaudit.b;

/**
 * Told by {@link PermissionManager} that all of its permissions are granted.
 */
public interface PermissionGrantedListener {

    void onGranted();
}
