// Stands in for the Baidu map SDK (com.baidu.mapapi; it needs native code that cannot load here): plain stand-in,
// a marker's icon: a drawable resource or a picture.
package com.baidu.mapapi.map

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(internal val resId: Int, internal val bitmap: Bitmap?)
