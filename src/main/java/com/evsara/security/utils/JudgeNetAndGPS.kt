package com.evsara.security.utils

import android.content.Context
import android.location.LocationManager

/**
 * Location settings of the device.
 */
class JudgeNetAndGPS {
    /**
     * True when the GPS location provider is switched on.
     */
    fun isGpsEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }
}
