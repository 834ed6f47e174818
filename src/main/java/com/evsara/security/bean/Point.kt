package com.evsara.security.bean

import java.io.Serializable

/**
 * A latitude and longitude in degrees: the converted coordinates of CoordinateConversion and the
 * phone's last known position (MyApplication.point).
 */
data class Point(
    var lat: Double,
    var lng: Double
) : Serializable
