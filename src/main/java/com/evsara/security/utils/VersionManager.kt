package com.evsara.security.utils

import android.content.Context
import android.content.pm.PackageManager

/**
 * The installed app's version, which the screens send to the server's version check.
 */
class VersionManager {
    companion object {
        /**
         * The app's versionName, or null if it cannot be read.
         */
        fun getVersionName(context: Context): String? {
            return try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        }
    }
}
