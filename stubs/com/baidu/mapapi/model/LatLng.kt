// Stands in for the Baidu map SDK (com.baidu.mapapi; it needs native code that cannot load here): plain stand-in,
// a point in degrees.
package com.baidu.mapapi.model

class LatLng(val latitude: Double, val longitude: Double)
