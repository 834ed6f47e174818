// Stands in for the Baidu map SDK (com.baidu.mapapi; it needs native code that cannot load here): plain stand-in,
// the user's own position shown on the map.
package com.baidu.mapapi.map

class MyLocationData private constructor(internal val latitude: Double, internal val longitude: Double) {

    class Builder {
        private var latitude = 0.0
        private var longitude = 0.0

        // the accuracy, which the stand-in map does not draw
        fun accuracy(accuracy: Float): Builder {
            return this
        }

        // the heading, which the stand-in map does not draw
        fun direction(direction: Float): Builder {
            return this
        }

        fun latitude(latitude: Double): Builder {
            this.latitude = latitude
            return this
        }

        fun longitude(longitude: Double): Builder {
            this.longitude = longitude
            return this
        }

        fun build(): MyLocationData {
            return MyLocationData(latitude, longitude)
        }
    }
}
