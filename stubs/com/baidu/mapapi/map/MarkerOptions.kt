// Stands in for the Baidu map SDK (com.baidu.mapapi; it needs native code that cannot load here): plain stand-in,
// a marker: an icon standing on a point.
package com.baidu.mapapi.map

import com.baidu.mapapi.model.LatLng

class MarkerOptions : OverlayOptions() {

    lateinit var position: LatLng
        private set
    internal var icon: BitmapDescriptor? = null

    fun position(position: LatLng): MarkerOptions {
        this.position = position
        return this
    }

    fun icon(icon: BitmapDescriptor): MarkerOptions {
        this.icon = icon
        return this
    }
}
