package com.cylara.mobiaudit.b;

/**
 * Run by {@link PermissionManager} when the permissions end up denied, or when its final error
 * dialog is confirmed.
 */
public interface PermissionCallback {

    void onCallback();
}
