// Stands in for MPAndroidChart (com.github.mikephil.charting, not served): small working replacement,
// a selected slice: x is its index in the data set, y its value.
package com.github.mikephil.charting.highlight

class Highlight(val x: Float, val y: Float)
