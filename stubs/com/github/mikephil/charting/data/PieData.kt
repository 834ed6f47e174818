// Stands in for MPAndroidChart (com.github.mikephil.charting, not served): small working replacement,
// the data set of a pie and how its values are written on the slices.
package com.github.mikephil.charting.data

import android.graphics.Color
import android.graphics.Typeface
import com.github.mikephil.charting.formatter.ValueFormatter

class PieData(val dataSet: PieDataSet) {

    internal var valueFormatter: ValueFormatter? = null
    // dp
    internal var valueTextSize = 13f
    internal var valueTextColor = Color.BLACK
    internal var valueTypeface: Typeface? = null

    fun setValueFormatter(formatter: ValueFormatter) {
        valueFormatter = formatter
    }

    fun setValueTextSize(size: Float) {
        valueTextSize = size
    }

    fun setValueTextColor(color: Int) {
        valueTextColor = color
    }

    fun setValueTypeface(typeface: Typeface) {
        valueTypeface = typeface
    }
}
