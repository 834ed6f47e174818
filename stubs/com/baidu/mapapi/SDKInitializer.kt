// Stands in for the Baidu map SDK (com.baidu.mapapi; it needs native code that cannot load here): plain stand-in,
// nothing to set up.
package com.baidu.mapapi

import android.content.Context

object SDKInitializer {

    fun initialize(context: Context) {}

    fun setCoordType(coordType: CoordType) {}
}
