// Stands in for MPAndroidChart (com.github.mikephil.charting, not served): small working replacement,
// turns a slice's value into the text written on it.
package com.github.mikephil.charting.formatter

abstract class ValueFormatter {

    open fun getFormattedValue(value: Float): String {
        return value.toString()
    }
}
