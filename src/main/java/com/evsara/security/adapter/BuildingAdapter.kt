/*
 * Draws one donut chart per building, splitting its companies into five counted categories.
 * getView reuses the row's PieChart through a ViewHolder. initChart then restyles the chart, sets
 * the building name as centre text and attaches a tap listener, and setData replaces the slices
 * with the record's counts. Both steps run on every bind, so a recycled chart never keeps the
 * previous building's data, listener or highlight. Taps are reported only as the row position, to
 * the listener set through setOnItemClickListener, which must be set before the first tap.
 */
package com.evsara.security.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.mikephil.charting.utils.MPPointF
import com.evsara.security.R
import com.evsara.security.bean.BuildingBean

class BuildingAdapter(private val context: Context, private val list: ArrayList<BuildingBean>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val holder: ViewHolder
        val view: View
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_building, null)
            holder = ViewHolder()
            holder.chart = view.findViewById(R.id.chart)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val bean = list[position]

        // initChart must run before setData, because setData ends with invalidate, which draws the
        // freshly configured chart.
        initChart(holder, bean, position)
        setData(holder.chart, bean)

        return view
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return list.size
    }

    private fun initChart(holder: ViewHolder, bean: BuildingBean, position: Int) {

        // This true is overridden by the false call further down, so slices display raw company
        // counts rather than percentages.
        holder.chart.setUsePercentValues(true)
        holder.chart.description.isEnabled = false
        holder.chart.setExtraOffsets(5f, 10f, 5f, 5f)

        holder.chart.dragDecelerationFrictionCoef = 0.95f

        holder.chart.isDrawHoleEnabled = true

        holder.chart.setTransparentCircleColor(Color.WHITE)
        holder.chart.setTransparentCircleAlpha(110)

        // Hole and translucent ring radii are percentages of the chart radius, so the ring at 61
        // shows as a 3 percent band just outside the 58 percent hole.
        holder.chart.holeRadius = 58f
        holder.chart.transparentCircleRadius = 61f

        holder.chart.setDrawCenterText(true)

        holder.chart.rotationAngle = 0f
        // enable rotation of the chart by touch
        holder.chart.isRotationEnabled = true
        holder.chart.isHighlightPerTapEnabled = true

        holder.chart.setUsePercentValues(false)
        holder.chart.setCenterTextTypeface(Typeface.createFromAsset(context.assets, "OpenSans-Light.ttf"))
        holder.chart.centerText = SpannableString(bean.building_name)

        // add a selection listener
        holder.chart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onNothingSelected() {
                onItemClickListener.itemClickListener(position)
            }

            override fun onValueSelected(e: Entry?, h: Highlight?) {
                onItemClickListener.itemClickListener(position)
            }
        })

        // Runs on every bind, so the slices replay their 1.4 second growth animation whenever the
        // row scrolls back into view.
        holder.chart.animateY(1400, Easing.EaseInOutQuad)

        val legend = holder.chart.legend
        legend.verticalAlignment = Legend.LegendVerticalAlignment.TOP
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
        legend.orientation = Legend.LegendOrientation.VERTICAL
        legend.setDrawInside(false)
        legend.xEntrySpace = 7f
        legend.yEntrySpace = 0f
        legend.yOffset = 0f

        // Slice names appear only in the legend at the top right; the label styling below applies
        // to entry labels, which stay hidden while this is false.
        holder.chart.setDrawEntryLabels(false)

        // entry label styling
        holder.chart.setEntryLabelColor(Color.WHITE)
        holder.chart.setEntryLabelTypeface(Typeface.createFromAsset(context.assets, "OpenSans-Regular.ttf"))
        holder.chart.setEntryLabelTextSize(12f)
    }

    private fun setData(chart: PieChart, bean: BuildingBean) {

        // Data
        val entries = ArrayList<PieEntry>()
        // Entry order must match the colour order below. The red, yellow, green, uncoloured and
        // closed counts get red, amber, green, grey and white in turn.
        entries.add(PieEntry(bean.red_company.toFloat() * 1, "红色管控", null))
        entries.add(PieEntry(bean.yellow_company.toFloat() * 1, "黄色管控", null))
        entries.add(PieEntry(bean.green_company.toFloat() * 1, "绿色安全", null))
        entries.add(PieEntry(bean.nocolor_company.toFloat() * 1, "未定色", null))
        entries.add(PieEntry(bean.close_company.toFloat() * 1, "关停", null))

        val dataSet = PieDataSet(entries, "")
        dataSet.setDrawIcons(false)
        dataSet.sliceSpace = 3f
        dataSet.iconsOffset = MPPointF(0f, 40f)
        dataSet.selectionShift = 5f

        // Color
        val colors = ArrayList<Int>()

        colors.add(Color.rgb(216, 30, 6))
        colors.add(Color.rgb(205, 149, 12))
        colors.add(Color.rgb(0, 128, 0))
        colors.add(Color.rgb(142, 142, 142))
        colors.add(Color.rgb(255, 255, 255))
        dataSet.colors = colors

        // apply data
        val data = PieData(dataSet)

        // Shown values are truncated to whole numbers, so 12.0 prints as 12 and 12.7 prints as 12.
        data.setValueFormatter(object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                return "${value.toInt()}"
            }
        })
        data.setValueTextSize(11f)
        data.setValueTextColor(Color.WHITE)
        data.setValueTypeface(Typeface.createFromAsset(context.assets, "OpenSans-Light.ttf"))

        chart.data = data

        // undo all highlights
        chart.highlightValues(null)
        chart.invalidate()
    }

    inner class ViewHolder {
        lateinit var chart: PieChart
    }

    /**
     * Read inside the chart callback with no null check.
     */
    private lateinit var onItemClickListener: OnItemClickListener

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    interface OnItemClickListener {
        fun itemClickListener(position: Int)
    }
}
