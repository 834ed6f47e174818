// Stands in for the Baidu map SDK (com.baidu.mapapi; it needs native code that cannot load here): small working
// replacement, the great-circle (haversine) distance in metres between two points on a sphere of the Earth's mean
// radius.
package com.baidu.mapapi.utils

import com.baidu.mapapi.model.LatLng
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object DistanceUtil {

    fun getDistance(p1: LatLng, p2: LatLng): Double {
        val lat1 = Math.toRadians(p1.latitude)
        val lat2 = Math.toRadians(p2.latitude)
        val dLat = lat2 - lat1
        val dLng = Math.toRadians(p2.longitude - p1.longitude)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * 6371008.8 * asin(sqrt(h))
    }
}
