// Stands in for azhon appupdate (not served): small working replacement. download() fetches the apk with OkHttp
// into the app's files, reports the progress to the configuration's listener on the main thread, then opens
// Android's install page for it (through the app's FileProvider, authority <package>.provider).
package com.azhon.appupdate.manager

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import com.azhon.appupdate.config.UpdateConfiguration
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException

class DownloadManager private constructor(private val context: Context) {

    private var apkName = ""
    private var apkUrl = ""
    private var configuration = UpdateConfiguration()
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        @JvmStatic
        fun getInstance(context: Context): DownloadManager {
            // Gives a new manager with its own settings on each call, unlike azhon appupdate,
            // which hands back one shared instance.
            return DownloadManager(context.applicationContext)
        }
    }

    fun setApkName(apkName: String): DownloadManager {
        this.apkName = apkName
        return this
    }

    fun setApkUrl(apkUrl: String): DownloadManager {
        this.apkUrl = apkUrl
        return this
    }

    // the icon of the library's notification, which this replacement does not show
    fun setSmallIcon(smallIcon: Int): DownloadManager {
        return this
    }

    fun setConfiguration(configuration: UpdateConfiguration): DownloadManager {
        this.configuration = configuration
        return this
    }

    fun download() {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
        val apk = File(dir, apkName)
        OkHttpClient().newCall(Request.Builder().url(apkUrl).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                log("download of $apkUrl failed", e)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                        val body = it.body!!
                        val length = body.contentLength()
                        var count = 0L
                        var percent = -1L
                        body.byteStream().use { input ->
                            apk.outputStream().use { output ->
                                val buffer = ByteArray(8192)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    output.write(buffer, 0, read)
                                    count += read
                                    // reported whenever another percent has come, when the length is known
                                    if (length > 0 && count * 100 / length != percent && count < length) {
                                        percent = count * 100 / length
                                        progress(length, count)
                                    }
                                }
                            }
                        }
                        progress(count, count)
                        if (configuration.jumpInstallPage) handler.post { install(apk) }
                    }
                } catch (e: IOException) {
                    log("download of $apkUrl failed", e)
                }
            }
        })
    }

    private fun progress(max: Long, progress: Long) {
        handler.post { configuration.onDownloadListener?.downloading(max.toInt(), progress.toInt()) }
    }

    private fun install(apk: File) {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }

    private fun log(message: String, e: Exception) {
        if (configuration.enableLog) Log.e("AppUpdate", message, e)
    }
}
