/*
 * Starts and stops the device vibrator. The pattern alternates off and on durations in
 * milliseconds, beginning with a wait.
 */
package com.evsara.security.utils

import android.app.Activity
import android.content.Context
import android.os.Vibrator

/**
 * Vibrates the phone in a pattern (repeating or once) and stops it.
 */
class TipHelper {
    companion object {

        fun Vibrate(activity: Activity, pattern: LongArray, isRepeat: Boolean) {
            val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Repeat index 0 loops the whole pattern until closeVibrate cancels it; -1 plays it
            // once.
            vibrator.vibrate(pattern, if (isRepeat) 0 else -1)
        }

        fun closeVibrate(activity: Activity) {
            val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.cancel()
        }
    }
}
