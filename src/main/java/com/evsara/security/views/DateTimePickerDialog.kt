/*
 * Wraps a date picker and a 24-hour time picker in a non-cancelable dialog and hands the chosen
 * moment to a listener as epoch milliseconds in the default time zone. Callers build it, set the
 * listener, may preset a time with setDateTime or hide the time part with goneTime, then call
 * show. OK computes the time, notifies the listener and dismisses; Cancel only dismisses.
 */
package com.evsara.security.views

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.TimePicker
import com.evsara.security.R
import java.util.Calendar

class DateTimePickerDialog(context: Context) {

    private val dialog: AlertDialog

    private lateinit var datePicker: DatePicker
    private lateinit var timePicker: TimePicker

    /**
     * Must be set through setOkListener before OK is tapped, since the click handler reads it
     * directly.
     */
    private lateinit var okListener: OnDateTimeOkListener

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_time_picker, null)
        datePicker = view.findViewById(R.id.date_picker)
        timePicker = view.findViewById(R.id.time_picker)
        timePicker.setIs24HourView(true)
        dialog = AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(false)
            .create()
        view.findViewById<Button>(R.id.time_ok).setOnClickListener {
            val instance = Calendar.getInstance()
            // The hour and minute getters exist from API 23; older devices use currentHour and
            // currentMinute. Month is 0-based in both DatePicker and Calendar, so it passes
            // through unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                instance.set(
                    datePicker.year,
                    datePicker.month,
                    datePicker.dayOfMonth,
                    timePicker.hour,
                    timePicker.minute,
                    0
                )
            } else {
                instance.set(
                    datePicker.year,
                    datePicker.month,
                    datePicker.dayOfMonth,
                    timePicker.currentHour,
                    timePicker.currentMinute,
                    0
                )
            }
            okListener.onDateTimeOk(instance.timeInMillis)
            dialog.dismiss()
        }
        view.findViewById<Button>(R.id.time_cancel).setOnClickListener {
            dialog.dismiss()
        }
    }

    fun setOkListener(okListener: OnDateTimeOkListener) {
        this.okListener = okListener
    }

    fun goneTime() {
        // The hidden picker still feeds the OK handler, so the result keeps whatever hour and
        // minute it holds.
        timePicker.visibility = View.GONE
    }

    fun show() {
        dialog.show()
        dialog.window?.setBackgroundDrawable(null)
    }

    fun setDateTime(time: Long) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        datePicker.updateDate(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        timePicker.currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        timePicker.currentMinute = calendar.get(Calendar.MINUTE)
    }

    fun interface OnDateTimeOkListener {
        fun onDateTimeOk(time: Long)
    }
}
