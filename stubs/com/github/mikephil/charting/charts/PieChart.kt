// Stands in for MPAndroidChart (com.github.mikephil.charting, not served): small working replacement, a view
// that draws the entries of its PieData as slices around a hole with the centre text, the values and a
// legend, grows them in with animateY, turns by touch and reports a tapped slice to its listener.
package com.github.mikephil.charting.charts

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

class PieChart @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * The description is never drawn here, whatever isEnabled holds, while MPAndroidChart draws
     * its description label in the chart's lower right corner when it is enabled.
     */
    val description = Description()
    val legend = Legend()
    var data: PieData? = null
        set(value) {
            field = value
            highlighted = -1
            invalidate()
        }
    /**
     * Never read, so the pie stops turning as soon as the finger lifts, while MPAndroidChart keeps
     * a flung pie spinning and slows it down by this coefficient.
     */
    var dragDecelerationFrictionCoef = 0.9f
    var isDrawHoleEnabled = true
    // percent of the pie's radius
    var holeRadius = 50f
    var transparentCircleRadius = 55f
    // degrees, clockwise from 3 o'clock, where the first slice starts
    var rotationAngle = 270f
    var isRotationEnabled = true
    var isHighlightPerTapEnabled = true
    /**
     * Only its plain text is drawn, on one line, because onDraw calls toString and so drops any
     * spans, while MPAndroidChart lays the centre text out to keep its styling and line breaks.
     */
    var centerText: CharSequence = ""

    private val density = resources.displayMetrics.density
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val centerTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = Color.BLACK
        textSize = 12 * density
    }
    private val entryLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = Color.WHITE
        textSize = 13 * density
    }
    private val legendPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 10 * density
    }
    private val extraOffsets = FloatArray(4)
    private val pie = RectF()
    private var usePercentValues = false
    private var transparentCircleColor = Color.WHITE
    private var transparentCircleAlpha = 100
    private var drawCenterText = true
    private var drawEntryLabels = true
    private var listener: OnChartValueSelectedListener? = null
    // index of the selected slice, -1 for none
    private var highlighted = -1
    // share of each slice drawn, 0..1, while animateY runs
    private var phaseY = 1f
    private var downX = 0f
    private var downY = 0f
    private var lastAngle = 0f
    private var moved = false

    fun setUsePercentValues(enabled: Boolean) {
        usePercentValues = enabled
    }

    fun setExtraOffsets(left: Float, top: Float, right: Float, bottom: Float) {
        extraOffsets[0] = left
        extraOffsets[1] = top
        extraOffsets[2] = right
        extraOffsets[3] = bottom
    }

    fun setTransparentCircleColor(color: Int) {
        transparentCircleColor = color
    }

    fun setTransparentCircleAlpha(alpha: Int) {
        transparentCircleAlpha = alpha
    }

    fun setDrawCenterText(enabled: Boolean) {
        drawCenterText = enabled
    }

    fun setCenterTextTypeface(typeface: Typeface) {
        centerTextPaint.typeface = typeface
    }

    fun setOnChartValueSelectedListener(listener: OnChartValueSelectedListener) {
        this.listener = listener
    }

    fun animateY(durationMillis: Int, easing: TimeInterpolator) {
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = durationMillis.toLong()
        animator.interpolator = easing
        animator.addUpdateListener {
            phaseY = it.animatedValue as Float
            invalidate()
        }
        animator.start()
    }

    fun setDrawEntryLabels(enabled: Boolean) {
        drawEntryLabels = enabled
    }

    fun setEntryLabelColor(color: Int) {
        entryLabelPaint.color = color
    }

    fun setEntryLabelTypeface(typeface: Typeface) {
        entryLabelPaint.typeface = typeface
    }

    fun setEntryLabelTextSize(size: Float) {
        entryLabelPaint.textSize = size * density
    }

    fun highlightValues(highs: Array<Highlight>?) {
        highlighted = highs?.firstOrNull()?.x?.toInt() ?: -1
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val pieData = data ?: return
        val set = pieData.dataSet
        val entries = set.entries
        val total = entries.sumOf { it.y.toDouble() }.toFloat()
        val legendWidth = drawLegend(canvas)

        // the pie fills what the offsets and the legend leave, less room for the selected slice to move out
        val left = paddingLeft + extraOffsets[0] * density
        val top = paddingTop + extraOffsets[1] * density
        val right = width - paddingRight - extraOffsets[2] * density - legendWidth
        val bottom = height - paddingBottom - extraOffsets[3] * density
        val shift = set.selectionShift * density
        val radius = min(right - left, bottom - top) / 2 - shift
        if (radius <= 0f) return
        val cx = (left + right) / 2
        val cy = (top + bottom) / 2
        pie.set(cx - radius, cy - radius, cx + radius, cy + radius)

        if (total > 0f) {
            val gap = Math.toDegrees((set.sliceSpace * density / radius).toDouble()).toFloat()
            var angle = rotationAngle
            entries.forEachIndexed { i, entry ->
                val sweep = entry.y / total * 360f * phaseY
                if (sweep > 0f) {
                    paint.color = set.colors[i % set.colors.size]
                    val rect = if (i == highlighted) {
                        RectF(pie.left - shift, pie.top - shift, pie.right + shift, pie.bottom + shift)
                    } else pie
                    val space = if (sweep > gap) gap else 0f
                    canvas.drawArc(rect, angle + space / 2, sweep - space, true, paint)
                }
                angle += sweep
            }
        }

        if (isDrawHoleEnabled) {
            paint.color = transparentCircleColor
            paint.alpha = transparentCircleAlpha
            canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100, paint)
            paint.color = Color.WHITE
            canvas.drawCircle(cx, cy, radius * holeRadius / 100, paint)
        }
        if (drawCenterText && centerText.isNotEmpty()) {
            val y = cy - (centerTextPaint.descent() + centerTextPaint.ascent()) / 2
            canvas.drawText(centerText.toString(), cx, y, centerTextPaint)
        }

        // values (and labels) in the middle of each slice's ring
        if (total <= 0f) return
        textPaint.color = pieData.valueTextColor
        textPaint.textSize = pieData.valueTextSize * density
        textPaint.typeface = pieData.valueTypeface
        val textRadius = if (isDrawHoleEnabled) radius * (1 + holeRadius / 100) / 2 else radius * 0.7f
        var angle = rotationAngle
        entries.forEach { entry ->
            val sweep = entry.y / total * 360f * phaseY
            if (sweep > 0f) {
                val middle = Math.toRadians((angle + sweep / 2).toDouble())
                val x = cx + textRadius * cos(middle).toFloat()
                val y = cy + textRadius * sin(middle).toFloat()
                val value = if (usePercentValues) entry.y / total * 100 else entry.y
                val text = pieData.valueFormatter?.getFormattedValue(value) ?: value.toString()
                canvas.drawText(text, x, y - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
                if (drawEntryLabels && entry.label != null) {
                    canvas.drawText(entry.label, x, y + textPaint.descent() - entryLabelPaint.ascent(), entryLabelPaint)
                }
            }
            angle += sweep
        }
    }

    // draws the legend in a column at the top right and returns the width it takes from the pie
    private fun drawLegend(canvas: Canvas): Float {
        val pieData = data ?: return 0f
        val set = pieData.dataSet
        val form = 8 * density
        val formToText = 5 * density
        val labelWidth = set.entries.maxOfOrNull { legendPaint.measureText(it.label ?: "") } ?: 0f
        val width = form + formToText + labelWidth + legend.xEntrySpace * density
        // The legend always goes in a column at the top right, and the alignment and orientation
        // fields of Legend are never read, while MPAndroidChart places its legend by those fields.
        val x = this.width - paddingRight - extraOffsets[2] * density - form - formToText - labelWidth
        var y = paddingTop + extraOffsets[1] * density + legend.yOffset * density
        val lineHeight = legendPaint.descent() - legendPaint.ascent()
        set.entries.forEachIndexed { i, entry ->
            paint.color = set.colors[i % set.colors.size]
            val formTop = y + (lineHeight - form) / 2
            canvas.drawRect(x, formTop, x + form, formTop + form, paint)
            canvas.drawText(entry.label ?: "", x + form + formToText, y - legendPaint.ascent(), legendPaint)
            y += lineHeight + legend.yEntrySpace * density
        }
        return if (legend.drawInside) 0f else width
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (data == null) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                lastAngle = angleAt(event.x, event.y)
                moved = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!moved && hypot(event.x - downX, event.y - downY) > touchSlop) {
                    moved = true
                    if (isRotationEnabled) parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (moved && isRotationEnabled) {
                    val angle = angleAt(event.x, event.y)
                    rotationAngle = (rotationAngle + angle - lastAngle + 360f) % 360f
                    lastAngle = angle
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP -> if (!moved && isHighlightPerTapEnabled) {
                performClick()
                tap(event.x, event.y)
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    // selects the slice under (x, y), or nothing when the tap misses the ring or hits the selected slice
    private fun tap(x: Float, y: Float) {
        val pieData = data ?: return
        val entries = pieData.dataSet.entries
        val total = entries.sumOf { it.y.toDouble() }.toFloat()
        val radius = pie.width() / 2
        val distance = hypot(x - pie.centerX(), y - pie.centerY())
        var index = -1
        if (total > 0f && distance <= radius && !(isDrawHoleEnabled && distance < radius * holeRadius / 100)) {
            val angle = (angleAt(x, y) - rotationAngle + 720f) % 360f
            var end = 0f
            for (i in entries.indices) {
                end += entries[i].y / total * 360f
                if (angle < end) {
                    index = i
                    break
                }
            }
        }
        if (index == highlighted) index = -1
        highlighted = index
        invalidate()
        if (index < 0) {
            listener?.onNothingSelected()
        } else {
            listener?.onValueSelected(entries[index], Highlight(index.toFloat(), entries[index].y))
        }
    }

    // degrees, clockwise from 3 o'clock, of (x, y) around the pie's centre
    private fun angleAt(x: Float, y: Float): Float {
        val angle = Math.toDegrees(atan2((y - pie.centerY()).toDouble(), (x - pie.centerX()).toDouble())).toFloat()
        return (angle + 360f) % 360f
    }
}
