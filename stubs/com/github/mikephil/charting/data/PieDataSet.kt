// Stands in for MPAndroidChart (com.github.mikephil.charting, not served): small working replacement,
// the slices of a pie with their colours and spacing.
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.utils.MPPointF

class PieDataSet(val entries: List<PieEntry>, val label: String) {

    // dp
    var sliceSpace = 0f
    var selectionShift = 18f
    var iconsOffset = MPPointF(0f, 0f)
    var colors: MutableList<Int> = mutableListOf(Color.rgb(140, 234, 255))

    // icons are not drawn
    fun setDrawIcons(enabled: Boolean) {}
}
