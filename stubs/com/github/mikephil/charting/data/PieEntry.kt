// Stands in for MPAndroidChart (com.github.mikephil.charting, not served): small working replacement,
// one slice: its value and label (the data object is not used).
package com.github.mikephil.charting.data

class PieEntry(value: Float, val label: String?, data: Any?) : Entry(value)
