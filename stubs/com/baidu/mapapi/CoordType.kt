// Stands in for the Baidu map SDK (com.baidu.mapapi; it needs native code that cannot load here): plain stand-in,
// the coordinate system named at start-up.
package com.baidu.mapapi

enum class CoordType { BD09LL }
