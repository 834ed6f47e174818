// Stands in for MPAndroidChart (com.github.mikephil.charting, not served): small working replacement,
// one value of a chart.
package com.github.mikephil.charting.data

open class Entry(val y: Float)
