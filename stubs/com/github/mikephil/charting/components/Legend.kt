// Stands in for MPAndroidChart (com.github.mikephil.charting, not served): small working replacement,
// the legend settings PieChart draws with: one coloured square and label per slice, in a column at the top
// right, beside the pie.
package com.github.mikephil.charting.components

class Legend {

    enum class LegendVerticalAlignment { TOP }

    enum class LegendHorizontalAlignment { RIGHT }

    enum class LegendOrientation { VERTICAL }

    var verticalAlignment = LegendVerticalAlignment.TOP
    var horizontalAlignment = LegendHorizontalAlignment.RIGHT
    var orientation = LegendOrientation.VERTICAL
    // dp
    var xEntrySpace = 6f
    var yEntrySpace = 0f
    var yOffset = 0f
    internal var drawInside = false

    fun setDrawInside(enabled: Boolean) {
        drawInside = enabled
    }
}
