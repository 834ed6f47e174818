// Stands in for the Baidu map SDK (com.baidu.mapapi; it needs native code that cannot load here): plain stand-in,
// makes the change to a new status.
package com.baidu.mapapi.map

object MapStatusUpdateFactory {

    fun newMapStatus(status: MapStatus): MapStatusUpdate {
        return MapStatusUpdate(status)
    }
}
