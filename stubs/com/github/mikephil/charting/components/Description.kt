// Stands in for MPAndroidChart (com.github.mikephil.charting, not served): small working replacement,
// the chart's description switch (PieChart draws no description text).
package com.github.mikephil.charting.components

class Description {

    var isEnabled = true
}
