// Stands in for the Baidu map SDK (com.baidu.mapapi; it needs native code that cannot load here): plain stand-in,
// something to put on the map.
package com.baidu.mapapi.map

abstract class OverlayOptions
