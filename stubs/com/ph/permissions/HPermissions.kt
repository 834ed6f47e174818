// Stands in for com.ph.permissions (not served): small working replacement. It asks Android whether the app
// holds the permissions named; all-files access (MANAGE_EXTERNAL_STORAGE) has no request dialog and is only
// granted in Settings, so it is reported as denied for good until then; the others are asked through Acp.
package com.ph.permissions

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import com.mylhyl.acp.Acp
import com.mylhyl.acp.AcpListener
import com.mylhyl.acp.AcpOptions

class HPermissions private constructor(private val activity: Activity) {

    private val permissions = ArrayList<String>()

    companion object {
        @JvmStatic
        fun with(activity: Activity): HPermissions {
            return HPermissions(activity)
        }

        // opens the app's page in Settings where the denied permissions are granted by hand
        @JvmStatic
        fun startPermissionActivity(activity: Activity, denied: List<String>?) {
            val uri = Uri.parse("package:" + activity.packageName)
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                denied?.contains(Manifest.permission.MANAGE_EXTERNAL_STORAGE) == true
            ) {
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri)
            } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
            }
            activity.startActivity(intent)
        }
    }

    fun permission(permission: String): HPermissions {
        permissions.add(permission)
        return this
    }

    fun request(listener: OnPermission) {
        val storageGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()
        val special = permissions.filter { it == Manifest.permission.MANAGE_EXTERNAL_STORAGE }
        val ordinary = permissions - special.toSet()
        val settingsOnly = if (storageGranted) emptyList() else special
        Acp.getInstance(activity).request(
            AcpOptions.Builder().setPermissions(*ordinary.toTypedArray()).build(), object : AcpListener {
                override fun onGranted() {
                    report(settingsOnly, listener)
                }

                override fun onDenied(permissions: List<String>) {
                    report(permissions + settingsOnly, listener)
                }
            })
    }

    // never is true when all-files access is among the denied: only Settings can grant it
    private fun report(denied: List<String>, listener: OnPermission) {
        val granted = permissions - denied.toSet()
        if (granted.isNotEmpty()) listener.hasPermission(granted.toMutableList(), denied.isEmpty())
        if (denied.isNotEmpty()) {
            listener.noPermission(denied.toMutableList(), denied.contains(Manifest.permission.MANAGE_EXTERNAL_STORAGE))
        }
    }
}
