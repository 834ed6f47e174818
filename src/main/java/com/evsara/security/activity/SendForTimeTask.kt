/*
 * Advances MainActivity's shared time counter only during work hours, so off-duty ticks neither
 * count nor trigger anything.
 */
package com.evsara.security.activity

import java.util.TimerTask

/**
 * MainActivity 的定位计时（每秒一次）：值班时间内每 collectTime 秒采集一次位置，
 * 每 updateTime 秒上传采集到的位置
 */
class SendForTimeTask(private val activity: MainActivity) : TimerTask() {
    override fun run() {
        if (!activity.checkIsWork()) return
        activity.time++
        if (activity.time % activity.myApplication.collectTime == 0) {
            activity.runOnUiThread { activity.getLocation() }
        }
        // For example, with collectTime 5 and updateTime 30, tick 30 both collects and uploads.
        if (activity.time % activity.myApplication.updateTime == 0) {
            activity.upload = true
            activity.uploadLocation()
        }
    }
}
