// Stands in for MPAndroidChart (com.github.mikephil.charting, not served): small working replacement,
// a point (x, y).
package com.github.mikephil.charting.utils

class MPPointF(val x: Float, val y: Float)
