// Stands in for the Baidu map SDK (com.baidu.mapapi; it needs native code that cannot load here): plain stand-in,
// the map's state: its status, markers and own position, kept for TextureMapView to draw (there are no map tiles).
package com.baidu.mapapi.map

import com.baidu.mapapi.model.LatLng

class BaiduMap internal constructor(private val onChange: () -> Unit) {

    interface OnMapClickListener {

        fun onMapClick(latLng: LatLng?)

        fun onMapPoiClick(mapPoi: MapPoi?)
    }

    val uiSettings = UiSettings()
    val maxZoomLevel = 21f
    val minZoomLevel = 4f
    var mapStatus = MapStatus(LatLng(0.0, 0.0), 12f)
        private set
    var isMyLocationEnabled = false
        set(value) {
            field = value
            onChange()
        }
    internal val overlays = ArrayList<OverlayOptions>()
    internal var myLocationData: MyLocationData? = null
    internal var onMapClickListener: OnMapClickListener? = null

    fun setOnMapClickListener(listener: OnMapClickListener) {
        onMapClickListener = listener
    }

    fun clear() {
        overlays.clear()
        onChange()
    }

    fun addOverlays(options: List<OverlayOptions>) {
        overlays.addAll(options)
        onChange()
    }

    // goes to the new status at once
    fun animateMapStatus(update: MapStatusUpdate) {
        val status = update.status
        val zoom = if (status.zoom.isNaN()) mapStatus.zoom else status.zoom.coerceIn(minZoomLevel, maxZoomLevel)
        mapStatus = MapStatus(status.target ?: mapStatus.target, zoom)
        onChange()
    }

    fun setMyLocationData(data: MyLocationData) {
        myLocationData = data
        onChange()
    }

    internal fun moveTo(target: LatLng) {
        mapStatus = MapStatus(target, mapStatus.zoom)
        onChange()
    }
}
