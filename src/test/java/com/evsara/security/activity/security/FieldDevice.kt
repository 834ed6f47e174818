package com.evsara.security.activity.security

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Device input for the guard's field screens, as a test hands it: location fixes. */
object FieldDevice {

    /** A GPS fix that the location stand-in hands to any screen started after this. */
    fun gpsFix(lat: Double, lon: Double) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO)
        val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            time = System.currentTimeMillis()
        })
    }

    /** Hands [activity]'s location listener a fix with an address, as Baidu's SDK reports one. */
    fun addressFix(activity: Activity, lat: Double, lon: Double, address: String, province: String, city: String, district: String) {
        val location = BDLocation()
        mapOf("locType" to 161, "latitude" to lat, "longitude" to lon, "addrStr" to address, "province" to province,
            "city" to city, "district" to district).forEach { (name, value) ->
            BDLocation::class.java.getDeclaredField(name).apply { isAccessible = true }.set(location, value)
        }
        val listener = activity.javaClass.getDeclaredField("myLocationListener").apply { isAccessible = true }.get(activity)
        (listener as BDAbstractLocationListener).onReceiveLocation(location)
    }
}
