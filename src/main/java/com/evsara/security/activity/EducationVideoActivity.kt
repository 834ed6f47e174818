/*
 * Fetches one video's details and then plays the video. onCreate shows a loading dialog and posts
 * the id to appapi/get_vedio_info. The reply is parsed on OkHttp's thread, and the UI thread then
 * closes the dialog and either fills the title, introduction and VideoView through play or shows
 * the server's msg. onPause and onDestroy pause and then stop the same VideoView, which is looked
 * up by id each time rather than kept in a field.
 */
package com.evsara.security.activity

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.LoadingDialog
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Plays one education video. The lists (EducationFragment, VideoSearchActivity) hand over its
 * "id"; the screen asks the server for the video's address, name and introduction and plays it.
 */
class EducationVideoActivity : AutoLayoutActivity() {

    /**
     * Supplies uid, token and roleType for the request form; it is cast from the Application in
     * onCreate, so it is set before sendForGetVideoInfo runs.
     */
    private lateinit var myApplication: MyApplication
    private lateinit var loadingDialog: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_education_video)
        ActivityManager.addActivity(this)
        myApplication = application as MyApplication
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener { finish() }
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())
        sendForGetVideoInfo()
    }

    private fun sendForGetVideoInfo() {
        loadingDialog.setTitle("获取中")
        loadingDialog.show()
        // The id extra is required: without it the !! throws while the form is built, after the
        // dialog is already showing.
        val body = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("id", intent.getStringExtra("id")!!)
            .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/get_vedio_info", body, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(this@EducationVideoActivity, this@EducationVideoActivity, loadingDialog)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseText = response.body!!.string()
                try {
                    val json = JSONObject(responseText)
                    // The login check sees the reply before any UI change, whatever its status.
                    ActivityManager.checkIsLogin(this@EducationVideoActivity, json)
                    runOnUiThread {
                        loadingDialog.dismiss()
                        // optInt gives 0 when status is missing or not a number, so such replies
                        // take the msg branch.
                        if (json.optInt("status") == 1) {
                            play(json.optString("vedio_name"), json.optString("brief_introduct"), json.optString("vedio_url"))
                        } else {
                            ToastUtil.showToast(this@EducationVideoActivity, json.optString("msg"))
                        }
                    }
                } catch (e: JSONException) {
                    ToastUtil.showJsonErrorToast(this@EducationVideoActivity, this@EducationVideoActivity, loadingDialog)
                }
            }
        })
    }

    private fun play(name: String, introduce: String, url: String) {
        findViewById<TextView>(R.id.title_text).text = name
        findViewById<TextView>(R.id.video_introduce).text = introduce
        val videoView = findViewById<VideoView>(R.id.video_view)
        // The controller is anchored to the VideoView so its play and seek bar appear over the
        // video.
        val controller = MediaController(this)
        controller.setAnchorView(videoView)
        videoView.setMediaController(controller)
        // start is called right after setting the URI, and playback begins once the stream is
        // ready.
        videoView.setVideoURI(Uri.parse(url))
        videoView.start()
    }

    override fun onPause() {
        super.onPause()
        findViewById<VideoView>(R.id.video_view).pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<VideoView>(R.id.video_view).stopPlayback()
        ActivityManager.removeActivity(this)
    }
}
