// Stands in for the Baidu map SDK (com.baidu.mapapi; it needs native code that cannot load here): plain stand-in,
// where the map looks (target) and how close (zoom). A status built without a target or zoom
// leaves the map's current one (zoom is then NaN).
package com.baidu.mapapi.map

import com.baidu.mapapi.model.LatLng

class MapStatus internal constructor(internal val target: LatLng?, val zoom: Float) {

    class Builder {
        private var target: LatLng? = null
        private var zoom = Float.NaN

        fun target(target: LatLng): Builder {
            this.target = target
            return this
        }

        fun zoom(zoom: Float): Builder {
            this.zoom = zoom
            return this
        }

        fun build(): MapStatus {
            return MapStatus(target, zoom)
        }
    }
}
