package com.evsara.security.utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * Network state of the device.
 */
class NetworkUtils {
    companion object {
        /**
         * True when a network is connected.
         */
        fun isNetWorkAvailable(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return manager.activeNetworkInfo?.isConnected == true
        }
    }
}
