// Stands in for the Baidu map SDK (com.baidu.mapapi; it needs native code that cannot load here): plain stand-in,
// a change of the map's status.
package com.baidu.mapapi.map

class MapStatusUpdate internal constructor(internal val status: MapStatus)
