// Stands in for the Baidu map SDK (com.baidu.mapapi; it needs native code that cannot load here): plain stand-in,
// a place of the map's own that was tapped (the stand-in map has none).
package com.baidu.mapapi.map

class MapPoi
