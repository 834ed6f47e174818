// Stands in for MPAndroidChart (com.github.mikephil.charting, not served): small working replacement,
// the easing curve PieChart.animateY runs with.
package com.github.mikephil.charting.animation

import android.animation.TimeInterpolator

object Easing {

    @JvmField
    val EaseInOutQuad = TimeInterpolator { input ->
        if (input < 0.5f) 2 * input * input else 1 - 2 * (1 - input) * (1 - input)
    }
}
