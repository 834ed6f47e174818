// Stands in for the Baidu map SDK (com.baidu.mapapi; it needs native code that cannot load here): plain stand-in,
// the map's gesture switches (the stand-in map never rotates).
package com.baidu.mapapi.map

class UiSettings {

    var isRotateGesturesEnabled = true
}
