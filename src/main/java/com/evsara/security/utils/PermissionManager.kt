/*
 * Thin wrappers over EasyPermissions: one checks that every listed permission is granted, the
 * other requests them with a rationale and request code.
 */
package com.evsara.security.utils

import android.app.Activity
import pub.devrel.easypermissions.EasyPermissions

class PermissionManager {
    companion object {

        fun checkPermission(context: Activity, perms: Array<String>): Boolean {
            return EasyPermissions.hasPermissions(context, *perms)
        }

        fun requestPermission(context: Activity, tip: String, requestCode: Int, perms: Array<String>) {
            EasyPermissions.requestPermissions(context, tip, requestCode, *perms)
        }
    }
}
