/*
 * Shows one message passed in the launching intent, with its text fields, up to three photo
 * thumbnails and up to three attached files, and offers to navigate to the message's location in
 * one of three external map apps. The message is read in onCreate, and initView fills the screen
 * from it on every onResume. Attached files are kept in three parallel lists indexed by row slot:
 * files, downloadFiles and download. operateFile either opens a slot's local copy or starts a
 * DownloadManager download, and DownLoadCompleteReceiver marks that slot done. The downloading
 * flag and position link one download request to its completion broadcast, so only one download
 * runs at a time.
 */
package com.evsara.security.activity

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.baidu.mapapi.model.LatLng
import com.bumptech.glide.Glide
import com.evsara.security.R
import com.evsara.security.bean.MessageBean
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OpenFileUtil
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout

import java.io.File
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class MessageDetailActivity:AutoLayoutActivity(), View.OnClickListener {

    /**
     * Row slot (0..2) of the download in progress; the completion receiver reads it to know which
     * button to relabel.
     */
    private var position: Int = 0
    /**
     * Photo URLs in the order they appear in the message; showBigImage picks one by slot.
     */
    private var images: ArrayList<String> = ArrayList()
    /**
     * Full URLs of the non-empty file entries; entry i belongs to row slot i, as do
     * downloadFiles[i] and download[i].
     */
    private val files:ArrayList<String> = ArrayList()
    private var fileCount: Int = 0
    private val downloadFiles:ArrayList<String> = ArrayList()
    /**
     * True when the file for that slot already exists under path; operateFile then opens it
     * instead of downloading it.
     */
    private val download:ArrayList<Boolean> = ArrayList()
    /**
     * App-specific Downloads directory with a trailing slash, so a bare file name can be appended
     * directly.
     */
    private var path: String = ""
    private lateinit var file: String
    /**
     * Set while a DownloadManager request is pending; operateFile refuses new work until the
     * receiver clears it on success or failure.
     */
    private var downloading = false
    private lateinit var messageBean:MessageBean
    /**
     * Assigned a new instance each time a download starts.
     */
    private lateinit var receiver:DownLoadCompleteReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_detail)
        ActivityManager.addActivity(this)

        // getExternalFilesDir returns null when shared storage is unavailable, and the !! then
        // throws here.
        path = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.path+"/"  //手机内存卡Download中

        // The cast throws if the "message" extra is missing or is not a MessageBean.
        messageBean = intent.getSerializableExtra("message") as MessageBean

        // The navigation button is made visible only when the message carries a location string.
        if(messageBean.send_lat != ""){
            findViewById<Button>(R.id.navigation).visibility = View.VISIBLE
        }

        // Every clickable view shares this activity as its listener, and onClick tells them apart
        // by identity.
        findViewById<Button>(R.id.navigation).setOnClickListener(this)
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener(this)
        findViewById<Button>(R.id.download_file1).setOnClickListener(this)
        findViewById<Button>(R.id.download_file2).setOnClickListener(this)
        findViewById<Button>(R.id.download_file3).setOnClickListener(this)
    }

    /**
     * Builds a dialog with one row per map app; each row checks that its app is installed and
     * launches it with the message's location as the destination.
     */
    private fun startNav(){
        val alertDialog = AlertDialog.Builder(this).create()
        val view = View.inflate(this, R.layout.navi_alert_dialog, null)
        alertDialog.setView(view)
        alertDialog.show()

        // The code reads send_lat as "longitude,latitude": index 1 is passed as latitude and index
        // 0 as longitude everywhere below.
        val coordinates = messageBean.send_lat.split(",")

        // This option passes the BD-09 coordinates unconverted, declaring them with
        // coord_type=bd09ll.
        alertDialog.findViewById<TextView>(R.id.baidu_map)!!.setOnClickListener {
            if (!isInstalled("com.baidu.BaiduMap")) {
                Toast.makeText(
                    this,
                    "请先安装百度地图客户端",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                val intent = Intent()
                // For send_lat "116.4,39.9" the URI ends with location=39.9,116.4, latitude first.
                intent.data =
                    Uri.parse("baidumap://map/navi?coord_type=bd09ll&src=" + packageName + "&location=" + coordinates[1]+","+coordinates[0])
                startActivity(intent)
            }
        }

        // This option needs GCJ-02, so the coordinates pass through bdToGaoDe first.
        view.findViewById<TextView>(R.id.gaode_map).setOnClickListener {
            if (!isInstalled("com.autonavi.minimap")) {
                Toast.makeText(this@MessageDetailActivity, "请先安装高德地图客户端", Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }
            val gd = bdToGaoDe(coordinates[1].toDouble(), coordinates[0].toDouble())
            val uri = Uri.parse("amapuri://route/plan?sourceApplication=maxuslife&dlat=${gd.latitude}&dlon=${gd.longitude}&dev=0&t=0")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Restricting the intent to that package keeps another app that handles the same
            // scheme from taking the request.
            intent.setPackage("com.autonavi.minimap")
            startActivity(intent)
        }

        // This option also receives the converted GCJ-02 values; with no package set, any app that
        // handles the scheme can answer.
        view.findViewById<TextView>(R.id.tencent_map).setOnClickListener {
            if (!isInstalled("com.tencent.map")) {
                Toast.makeText(this@MessageDetailActivity, "请先安装腾讯地图客户端", Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }
            val gd = bdToGaoDe(coordinates[1].toDouble(), coordinates[0].toDouble())
            val uri = Uri.parse("qqmap://map/routeplan?type=drive&tocoord=${gd.latitude},${gd.longitude}")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }

        view.findViewById<TextView>(R.id.nav_cancel).setOnClickListener { alertDialog.dismiss() }
    }

    // 百度坐标(BD-09)转高德坐标(GCJ-02)，52.35987755982988 = π * 3000 / 180
    fun bdToGaoDe(bd_lat: Double, bd_lon: Double): LatLng {
        // Removes the fixed offsets, converts to polar form with small sine and cosine corrections
        // to radius and angle, then converts back to Cartesian; for bd_lon 116.4065, x is 116.4
        // before correction.
        val gg_lat: Double
        val gg_lon: Double
        val x = bd_lon - 0.0065
        val y = bd_lat - 0.006
        val z = sqrt(x * x + y * y) - 0.00002 * sin(y * 52.35987755982988)
        val theta = atan2(y, x) - 0.000003 * cos(x * 52.35987755982988)
        gg_lon = z * cos(theta)
        gg_lat = z * sin(theta)
        return LatLng(gg_lat, gg_lon)
    }

    /**
     * Linear scan of the installed package list, comparing package names exactly.
     */
    private fun isInstalled(packageName: String): Boolean {
        val installedPackages: List<PackageInfo> = packageManager.getInstalledPackages(0)
        for (info in installedPackages) {
            if (info.packageName == packageName) {
                return true
            }
        }
        return false
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, not only on creation, so returning from a viewer or file app
        // refreshes the screen from messageBean.
        initView()
    }

    private fun initView(){
        findViewById<TextView>(R.id.message_type).text = messageBean.send_type
        findViewById<TextView>(R.id.message_name).text = messageBean.send_name
        findViewById<TextView>(R.id.message_time).text = messageBean.send_time
        findViewById<TextView>(R.id.message_theme).text = messageBean.send_theme
        findViewById<TextView>(R.id.message_content).text = messageBean.send_content

        val photo = messageBean.photo
        // An empty photo string leaves the shared extra area untouched; a file attachment can
        // still show it.
        if(photo != ""){
            findViewById<AutoLinearLayout>(R.id.extra).visibility = View.VISIBLE
            findViewById<AutoLinearLayout>(R.id.extra_image).visibility = View.VISIBLE
            // Photo is a comma-separated list of URLs. Every entry is added to images, but only the
            // first three get an image view; showBigImage indexes images with the same 0..2 slot.
            if(photo.contains(",")){
                val photos = photo.split(",")
                photos.forEachIndexed { index, s ->
                    images.add(s)
                    when(index){
                        0 -> {
                            findViewById<ImageView>(R.id.extra_image1).setOnClickListener(this)
                            Glide.with(this.applicationContext).load(photos[0]).into(findViewById<ImageView>(R.id.extra_image1))
                        }
                        1 -> {
                            findViewById<ImageView>(R.id.extra_image2).setOnClickListener(this)
                            Glide.with(this.applicationContext).load(photos[1]).into(findViewById<ImageView>(R.id.extra_image2))
                        }
                        2 -> {
                            findViewById<ImageView>(R.id.extra_image3).setOnClickListener(this)
                            Glide.with(this.applicationContext).load(photos[2]).into(findViewById<ImageView>(R.id.extra_image3))
                        }
                    }
                }
            }else{
                // A value without commas is a single URL, so only the first image view is used.
                images.add(photo)
                findViewById<ImageView>(R.id.extra_image1).setOnClickListener(this)
                Glide.with(this.applicationContext).load(photo).into(findViewById<ImageView>(R.id.extra_image1))
            }
        }

        // Files are handled after photos; both show the same extra container.
        initExtraFile(messageBean)
    }

    private fun initExtraFile(messageData: MessageBean){
        // Assigned here before use, which satisfies the lateinit declaration.
        file = messageData.file
        if(file != ""){
            findViewById<AutoLinearLayout>(R.id.extra).visibility = View.VISIBLE
            findViewById<AutoLinearLayout>(R.id.extra_file).visibility = View.VISIBLE

            // A value without commas is a single file and always takes slot 0.
            if(file.contains(",")){
                val entries = file.split(",")
                fileCount = entries.size
                // Empty entries, such as one after a trailing comma, get no row or list entry, so a
                // row is numbered by the non-empty entries before it.
                entries.forEachIndexed { i, s ->
                    if(s != ""){
                        // The name is the text after the last "/"; for "a/b/report.pdf" it is
                        // "report.pdf", and with no "/" lastIndexOf gives -1, so the whole entry
                        // is kept.
                        val fileName = s.substring(s.lastIndexOf("/")+1)
                        downloadFiles.add(fileName)
                        download.add(false)
                        files.add(s)
                        // The slot is the count of non-empty entries before i; for
                        // "a/x.pdf,,b/y.doc", y.doc sits at index 2 with one non-empty entry
                        // before it, so it takes slot 1, matching its list index.
                        when(entries.subList(0, i).count { it != "" }){
                            0 -> {
                                findViewById<TextView>(R.id.extra_file1).visibility = View.VISIBLE
                                findViewById<Button>(R.id.download_file1).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.extra_file1).text = fileName
                                // The download destination is this same directory under the same
                                // name, so a file fetched earlier is detected here and its button
                                // switches to the open-file label.
                                if(File(path+fileName).exists()){
                                    download[0] = true
                                    findViewById<Button>(R.id.download_file1).text = "打开文件"
                                }
                            }
                            1 -> {
                                findViewById<TextView>(R.id.extra_file2).visibility = View.VISIBLE
                                findViewById<Button>(R.id.download_file2).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.extra_file2).text = fileName
                                if(File(path+fileName).exists()){
                                    download[1] = true
                                    findViewById<Button>(R.id.download_file2).text = "打开文件"
                                }
                            }
                            2 -> {
                                findViewById<TextView>(R.id.extra_file3).visibility = View.VISIBLE
                                findViewById<Button>(R.id.download_file3).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.extra_file3).text = fileName
                                if(File(path+fileName).exists()){
                                    download[2] = true
                                    findViewById<Button>(R.id.download_file3).text = "打开文件"
                                }
                            }
                        }
                    }
                }
            }else{
                // Same layout as slot 0 in the multi-file branch, with the single URL used as is.
                fileCount = 1
                val fileName = file.substring(file.lastIndexOf("/")+1)

                files.add(file)
                downloadFiles.add(fileName)
                download.add(false)

                findViewById<TextView>(R.id.extra_file1).visibility = View.VISIBLE
                findViewById<Button>(R.id.download_file1).visibility = View.VISIBLE
                findViewById<TextView>(R.id.extra_file1).text = fileName
                if(File(path+fileName).exists()){
                    download[0] = true
                    findViewById<Button>(R.id.download_file1).text = "打开文件"
                }
            }
        }
    }

    /**
     * View does not override equals, so each branch matches only the exact instance found by id;
     * branches are tried in order and a null view matches none.
     */
    override fun onClick(v: View?) {
        when(v){
            findViewById<AutoLinearLayout>(R.id.back_imageView) -> {
                finish()
            }
            findViewById<Button>(R.id.navigation) -> {
                startNav()
            }
            findViewById<ImageView>(R.id.extra_image1) -> {
                showBigImage(0)
            }
            findViewById<ImageView>(R.id.extra_image2) -> {
                showBigImage(1)
            }
            findViewById<ImageView>(R.id.extra_image3) -> {
                showBigImage(2)
            }
            findViewById<Button>(R.id.download_file1) -> {
                operateFile(0)
            }
            findViewById<Button>(R.id.download_file2) -> {
                operateFile(1)
            }
            findViewById<Button>(R.id.download_file3) -> {
                operateFile(2)
            }
        }
    }

    /**
     * Rejects the call while any download is pending; otherwise opens the slot's local copy or
     * enqueues its URL for download.
     */
    private fun operateFile(i:Int){
        if(downloading){
            Toast.makeText(this, "正在下载其他文件，请稍后！", Toast.LENGTH_SHORT).show()
            return
        }
        if(download[i]){
            // Opens the local copy with the intent built by OpenFileUtil.openFile for path plus
            // the slot's file name.
            startActivity(OpenFileUtil.openFile(path+downloadFiles[i]))
        }else{
            // The flag and slot are set before enqueueing so that the receiver, and any further
            // click, sees the pending state.
            downloading = true
            position = i
            val request = DownloadManager.Request(Uri.parse(files[i]))
            //设置在什么网络情况下进行下载
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
            //设置通知栏可见性
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            //设置通知栏标题
            request.setTitle("下载")
            request.setDescription(downloadFiles[i] + "正在下载中...")
            // Downloads are not allowed while roaming, even over mobile data.
            request.setAllowedOverRoaming(false)
            //设置文件存放目录
            request.setDestinationInExternalFilesDir(this@MessageDetailActivity, Environment.DIRECTORY_DOWNLOADS, downloadFiles[i])
            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The returned download id is not kept; the receiver learns the id from the broadcast
            // and the slot from position.
            downloadManager.enqueue(request)
            Toast.makeText(this@MessageDetailActivity, "开始下载！", Toast.LENGTH_SHORT).show()
            val filter = IntentFilter()
            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED)
            // A fresh receiver is registered for each download and listens for both completion and
            // notification clicks.
            receiver = DownLoadCompleteReceiver()
            registerReceiver(receiver,filter)
        }
    }

    /**
     * Opens the full-size viewer with the URL at slot i; the slot matches the thumbnail tapped.
     */
    private fun showBigImage(i: Int) {
        val intent = Intent(this@MessageDetailActivity, ShowPICActivity::class.java)
        intent.putExtra("image", images[i])
        startActivity(intent)
    }

    /**
     * Turns the system's download broadcasts into UI state: on success it relabels the slot's
     * button and marks it downloaded, and it clears the downloading flag whether the download
     * succeeds or fails.
     */
    private inner class DownLoadCompleteReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The slot that completed comes from position, set when the download was enqueued; the
            // download id in the intent is read only for the download's status.
            if (intent.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                // a failed download completes too: it leaves its slot to download again
                val cursor = (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).query(
                    DownloadManager.Query().setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)))
                // Counts as done only if the id's row exists and its status is successful; a
                // missing id defaults to -1, which matches no row, so it is treated as a failure.
                val done = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
                cursor.close()
                if (!done) {
                    downloading = false
                    Toast.makeText(this@MessageDetailActivity, "下载失败！", Toast.LENGTH_SHORT).show()
                    return
                }
                // position still holds the slot because operateFile cannot start another download
                // until this flag is cleared.
                when(position){
                    0 -> {
                        findViewById<Button>(R.id.download_file1).text = "打开文件"
                        download[0] = true
                    }
                    1 -> {
                        findViewById<Button>(R.id.download_file2).text = "打开文件"
                        download[1] = true
                    }
                    2 -> {
                        findViewById<Button>(R.id.download_file3).text = "打开文件"
                        download[2] = true
                    }
                }
                // Cleared only after the slot is marked, so a click that follows opens the file
                // rather than downloading it again.
                downloading = false
                Toast.makeText(this@MessageDetailActivity, "下载完成...", Toast.LENGTH_SHORT).show()
            }else if(intent.action == DownloadManager.ACTION_NOTIFICATION_CLICKED){
                Toast.makeText(this@MessageDetailActivity, "下载中...", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Undoes the registration made with ActivityManager in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()

        ActivityManager.removeActivity(this)
    }
}
