package com.ralratia.lib.core.location;

/**
 * Receives the outcome of a permission request, with the request code it was made under.
 */
public interface PermissionListener {
    void permissionResult(int requestCode, LocationManagerInterface.PermissionResult result);
}
