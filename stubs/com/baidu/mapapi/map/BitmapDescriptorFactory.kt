// Stands in for the Baidu map SDK (com.baidu.mapapi; it needs native code that cannot load here): plain stand-in,
// makes marker icons from a drawable resource or from a view drawn into a picture.
package com.baidu.mapapi.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

object BitmapDescriptorFactory {

    fun fromResource(resId: Int): BitmapDescriptor {
        return BitmapDescriptor(resId, null)
    }

    fun fromView(view: View): BitmapDescriptor {
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(unspecified, unspecified)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(
            maxOf(view.measuredWidth, 1), maxOf(view.measuredHeight, 1), Bitmap.Config.ARGB_8888
        )
        view.draw(Canvas(bitmap))
        return BitmapDescriptor(0, bitmap)
    }
}
