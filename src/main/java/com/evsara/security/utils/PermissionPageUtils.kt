/*
 * Opens the system's details settings screen for this app's own package, from which the user
 * reaches its permissions.
 */
package com.evsara.security.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * 跳转到本应用的系统权限设置页面
 */
class PermissionPageUtils(private val context: Context) {

    fun jumpPermissionPage() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", context.packageName, null)
        // NEW_TASK lets the activity start from a context that is not an activity, such as the
        // application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
