package com.evsara.security.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Catches uncaught exceptions: writes the stack trace to files/crash/ of the app, then hands the
 * exception on to the system's handler, which ends the app as usual.
 */
class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {

    private lateinit var context: Context
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null

    companion object {
        private val instance = CrashHandler()

        fun getInstance(): CrashHandler {
            return instance
        }
    }

    fun init(context: Context) {
        this.context = context.applicationContext
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            val dir = File(context.filesDir, "crash")
            dir.mkdirs()
            val time = SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(Date())
            PrintWriter(File(dir, "crash-$time.log")).use { e.printStackTrace(it) }
        } catch (ex: Exception) {
            Log.e("CrashHandler", "crash log not written", ex)
        }
        defaultHandler?.uncaughtException(t, e)
    }
}
