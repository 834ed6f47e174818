/*
 * Shows the patrol points of one patrol group, received as a serialized bean in the launching
 * intent, in a paged list with pull-to-refresh and load-more. Each point can be added, renamed or
 * deleted through form POST requests, and each can show and save a QR code. The add, edit and
 * delete requests all end the same way on success: they set refresh and call sendForPatrolPoint,
 * which reloads page 1 into the shared list that the adapter displays. The activity fields page,
 * load, refresh, isAdd, pointId and codeText carry state between the click handlers, the network
 * callbacks and the dialogs.
 */
package com.evsara.security.activity.company

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.PatrolPointSettingAdapter
import com.evsara.security.bean.PatrolGroupBean
import com.evsara.security.bean.PatrolPointBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.ImageUtil
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.QRCodeUtil
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.LoadingDialog
import com.evsara.security.views.PatrolPointAddDialog
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout
import java.io.IOException
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * The activity registers itself with ActivityManager in onCreate and removes itself in onDestroy,
 * so the two calls always come as a pair.
 */
class PatrolPointActivity : AutoLayoutActivity() {

    private lateinit var myApplication: MyApplication
    private lateinit var bean: PatrolGroupBean
    /**
     * Holds the last page number merged into list. It only grows after a successful load-more and
     * is set back to 1 after any other successful list response.
     */
    private var page = 1
    /**
     * Set by the load-more gesture. It makes sendForPatrolPoint request page + 1 and append the
     * results instead of clearing the list. It is cleared on success or in refreshFinish.
     */
    private var load = false
    /**
     * Set before reloads that come from a pull or from a successful add, edit or delete. While
     * this flag or load is true, sendForPatrolPoint does not show the loading dialog.
     */
    private var refresh = false
    /**
     * Decides, inside the dialog's OK callback, whether the entered name creates a new point or
     * renames the point in pointId. The add button sets it to true and an edit click sets it to
     * false.
     */
    private var isAdd = false
    private lateinit var loadingDialog: LoadingDialog  //等待框
    private lateinit var settingAdapter: PatrolPointSettingAdapter
    private lateinit var pointDialog: PatrolPointAddDialog  //添加弹窗
    /**
     * Id of the point being renamed. It is captured when an edit is clicked and sent later by
     * sendForEditPatrolPoint.
     */
    private var pointId = ""
    private lateinit var codeDialog: AlertDialog
    /**
     * JSON text encoded in the QR code, built when a point name is clicked. saveCodeImage encodes
     * it again at a higher resolution, and the save button can only be reached through that click.
     */
    private var codeText = ""
    private lateinit var imageView: ImageView
    /**
     * Caption in the code dialog. saveCodeImage also uses its text as the caption on the saved
     * image and as the file name prefix.
     */
    private lateinit var textView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patrol_point)
        ActivityManager.addActivity(this)
        myApplication = application as MyApplication
        // The activity cannot start without a PatrolGroupBean stored under the key "bean"; its
        // group id and is_fixed value are sent with the list and add requests.
        bean = intent.getSerializableExtra("bean") as PatrolGroupBean
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())
        loadingDialog.setTitle("获取中")
        // The OK callback only sends a request. The add and edit handlers dismiss pointDialog only
        // when the status is 1, so after a failed request the dialog stays open with the entered
        // name.
        pointDialog = PatrolPointAddDialog(this, (object :
            PatrolPointAddDialog.OnPointOkClickListener {
            override fun onPointOkClick(name: String) {
                if (isAdd) {
                    sendForAddPatrolPoint(name)
                } else {
                    sendForEditPatrolPoint(name)
                }
            }
        }))
        // The code dialog view is inflated once and reused for every point; the name-click handler
        // only swaps the bitmap and the caption.
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_point_code, null)
        imageView = view.findViewById(R.id.iv_point_code)
        textView = view.findViewById(R.id.tv_point_name)
        view.findViewById<Button>(R.id.bt_save_code).setOnClickListener {
            saveCodeImage()
        }
        codeDialog = AlertDialog.Builder(this)
            .setView(view)
            .create()
        initView()
    }

    /**
     * Encodes codeText again at 2048 px, draws it on a white 2500×2500 canvas with the point name
     * as a caption, writes the result as a JPEG through MediaStore, and reports the outcome with a
     * toast.
     */
    private fun saveCodeImage() {
        //生成二维码
        val bitmap = QRCodeUtil.createQRCode(codeText, 2048)
        //生成整个图片
        val picture = Bitmap.createBitmap(2500, 2500, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(picture)
        canvas.drawColor(Color.WHITE)
        //画二维码
        canvas.drawBitmap(bitmap, 226f, 226f, null)
        canvas.save()
        canvas.restore()
        //添加文字
        val pics = ImageUtil.drawTextToTopCenter(
            this, picture,
            textView.text.toString(), 36, Color.BLACK, 150
        )
        // The current time in milliseconds keeps names unique, so saving point "Gate" twice
        // produces two files named "Gate" followed by two different millisecond values and ".jpg".
        val fileName = textView.text.toString() + System.currentTimeMillis() + ".jpg"

        val contentValues = ContentValues()
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        contentValues.put(MediaStore.Images.ImageColumns.DESCRIPTION, fileName)
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")

        // The insert creates the row for the new image, and the returned Uri is the target that
        // the JPEG is written into.
        val uri: Uri? =
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

        //写入媒体文件
        try {
            val outputStream = contentResolver.openOutputStream(uri!!)
            pics.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            //关闭文件写入
            outputStream?.close()
            //兼容安卓10
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))

            ToastUtil.showToast(this, "保存成功！")
        } catch (e: IOException) {
            ToastUtil.showToast(this, "保存失败！")
        }
    }

    private fun initView() {
        findViewById<AutoLinearLayout>(R.id.back_imageView)
            .setOnClickListener { finish() }
        val title = findViewById<TextView>(R.id.title_text)
        title.text = bean.work_group_name + "巡更点"
        // The add action is made visible here. Tapping it puts the shared dialog into add mode
        // through isAdd.
        findViewById<TextView>(R.id.add).visibility = View.VISIBLE
        findViewById<TextView>(R.id.add).setOnClickListener {
            isAdd = true
            pointDialog.create()
            pointDialog.show()
        }
        //适配器
        settingAdapter = PatrolPointSettingAdapter(this, list)
        settingAdapter.setOnPatrolPointDelClickListener((object :
            PatrolPointSettingAdapter.OnPatrolPointDelClickListener {
            override fun onPatrolPointDelClick(position: Int) {
                // Only the position is passed on; sendForDelPatrolPoint turns it into an id when
                // it builds the request.
                sendForDelPatrolPoint(position)
            }
        }))
        settingAdapter.setOnPatrolPointEditClickListener((object :
            PatrolPointSettingAdapter.OnPatrolPointEditClickListener {
            override fun onPatrolPointEditClick(position: Int) {
                isAdd = false
                // The position indexes list at click time; the id is stored so the later request
                // does not depend on the list.
                pointId = list[position].patrol_point_id
                pointDialog.edit(list[position].patrol_point_name)
                pointDialog.show()
            }
        }))
        settingAdapter.setOnPatrolNameClickListener((object :
            PatrolPointSettingAdapter.OnPatrolNameClickListener {
            override fun onPatrolNameClick(position: Int) {
                val bean = list[position]
                // For example, id "7" and name "Gate" give {"id":"7","name":"Gate","status":"1"}.
                codeText = "{\"id\":\"" + bean.patrol_point_id + "\",\"name\":\"" +
                        bean.patrol_point_name + "\",\"status\":\"1\"}"
                // The preview is encoded at 500 px; the saved image is encoded again at 2048 px
                // from the same codeText.
                imageView.setImageBitmap(QRCodeUtil.createQRCode(codeText, 500))
                textView.text = bean.patrol_point_name
                codeDialog.show()
            }
        }))
        //列表刷新
        val listView = findViewById<ListView>(R.id.patrol_point_list)
        listView.adapter = settingAdapter
        // A pull sets refresh and a load-more sets load, and both gestures go through the same
        // sendForPatrolPoint call.
        findViewById<TwinklingRefreshLayout>(R.id.patrol_point_refresh)
            .setOnRefreshListener(object : RefreshListenerAdapter() {
                override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                    refresh = true
                    sendForPatrolPoint()
                }

                override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                    load = true
                    sendForPatrolPoint()
                }
            })
        // On the first load both flags are false, so the loading dialog is shown.
        sendForPatrolPoint()
    }

    /**
     * Deletes the point at the given position, then reloads page 1 if the server answers with
     * status 1; every outcome shows a toast and dismisses the loading dialog.
     */
    private fun sendForDelPatrolPoint(position: Int) {
        loadingDialog.setTitle("删除中")
        loadingDialog.show()
        val url = Global.WEBSITE + "appapi/delete_patrol_point"
        val formBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("patrol_point_id", list[position].patrol_point_id)
            .build()
        OkHttpUtils.use(url, formBody, object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    ToastUtil.showToast(this@PatrolPointActivity, "网络出错，请稍后重试！")
                    loadingDialog.dismiss()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on OkHttp's callback thread, and any UI work afterwards is
                // posted with runOnUiThread.
                val result = response.body!!.string()
                try {
                    val jsonObject = JSONObject(result)
                    // checkIsLogin receives the parsed response before any toast is shown or any
                    // reload starts.
                    ActivityManager.checkIsLogin(this@PatrolPointActivity, jsonObject)
                    runOnUiThread {
                        ToastUtil.showToast(this@PatrolPointActivity, jsonObject.optString("msg"))
                        loadingDialog.dismiss()
                        // On success the reload runs with refresh set, so the loading dialog just
                        // dismissed is not shown again.
                        if (jsonObject.optInt("status") == 1) {
                            refresh = true
                            sendForPatrolPoint()
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        ToastUtil.showToast(this@PatrolPointActivity, "系统出错，请联系管理员！")
                        loadingDialog.dismiss()
                    }
                }
            }
        })
    }

    /**
     * Sends the new name together with pointId. On status 1 it closes the name dialog and reloads
     * page 1.
     */
    private fun sendForEditPatrolPoint(name: String) {
        loadingDialog.setTitle("修改中")
        loadingDialog.show()
        val url = Global.WEBSITE + "appapi/edit_patrol_point"
        val formBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("patrol_point_name", name)
            .add("patrol_point_id", pointId)
            .build()
        OkHttpUtils.use(url, formBody, object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    ToastUtil.showToast(this@PatrolPointActivity, "网络出错，请稍后重试！")
                    loadingDialog.dismiss()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val result = response.body!!.string()
                try {
                    val jsonObject = JSONObject(result)
                    ActivityManager.checkIsLogin(this@PatrolPointActivity, jsonObject)
                    // The status is read on the background thread, before the post, and it alone
                    // decides whether the dialog closes.
                    val status = jsonObject.optInt("status")
                    runOnUiThread {
                        ToastUtil.showToast(this@PatrolPointActivity, jsonObject.optString("msg"))
                        loadingDialog.dismiss()
                        if (status == 1) {
                            pointDialog.dismiss()
                            refresh = true
                            sendForPatrolPoint()
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        ToastUtil.showToast(this@PatrolPointActivity, "系统出错，请联系管理员！")
                        loadingDialog.dismiss()
                    }
                }
            }
        })
    }

    /**
     * Creates a point in this group under the entered name. On status 1 it closes the dialog and
     * reloads page 1.
     */
    private fun sendForAddPatrolPoint(name: String) {
        loadingDialog.setTitle("添加中")
        loadingDialog.show()
        val url = Global.WEBSITE + "appapi/add_patrol_point"
        val formBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("patrol_point_name", name)
            .add("work_group_id", bean.work_group_id)
            .add("is_fixed", bean.is_fixed)
            .build()
        OkHttpUtils.use(url, formBody, object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    ToastUtil.showToast(this@PatrolPointActivity, "网络出错，请稍后重试！")
                    loadingDialog.dismiss()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val result = response.body!!.string()
                try {
                    val jsonObject = JSONObject(result)
                    ActivityManager.checkIsLogin(this@PatrolPointActivity, jsonObject)
                    val status = jsonObject.optInt("status")
                    runOnUiThread {
                        ToastUtil.showToast(this@PatrolPointActivity, jsonObject.optString("msg"))
                        loadingDialog.dismiss()
                        if (status == 1) {
                            refresh = true
                            pointDialog.dismiss()
                            sendForPatrolPoint()
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        ToastUtil.showToast(this@PatrolPointActivity, "系统出错，请联系管理员！")
                        loadingDialog.dismiss()
                    }
                }
            }
        })
    }

    /**
     * Property initializers run when the activity is constructed, so list already exists when
     * onCreate calls initView, even though it is declared down here.
     */
    private val list = ArrayList<PatrolPointBean>()

    //巡更点列表
    private fun sendForPatrolPoint() {
        // The dialog is only shown for the first load, where neither gesture flag is set.
        if (!refresh && !load) {
            loadingDialog.show()
        }
        val url = Global.WEBSITE + "appapi/patrol_point_list"
        val formBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("work_group_id", bean.work_group_id)
            .add("is_fixed", bean.is_fixed)
            .add("page", if (load) (page + 1).toString() else "1")
            .build()
        OkHttpUtils.use(url, formBody, object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    ToastUtil.showToast(this@PatrolPointActivity, "网络出错，请稍后重试！")
                    refreshFinish()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val result = response.body!!.string()
                // the list that the adapter shows changes on the UI thread only
                runOnUiThread { try {
                    val jsonObject = JSONObject(result)
                    val status = jsonObject.optInt("status")
                    // A status other than 1 only shows the server's msg; list and page stay as
                    // they were.
                    if (status == 1) {
                        val jsonArray = jsonObject.optJSONArray("patrol_point_list")
                        // load is reset below, so remember whether this was a load-more request
                        val isLoadMore = load
                        // Refreshes, and the first load, drop the old items and restart counting
                        // from page 1.
                        if (!load) {
                            refresh = false
                            page = 1
                            list.clear()
                        } else {
                            page += 1
                            load = false
                        }
                        // A missing or empty array leaves a refreshed list empty. The toast text
                        // is chosen by isLoadMore because load has already been reset above.
                        if (jsonArray != null && jsonArray.length() != 0) {
                            for (i in 0 until jsonArray.length()) {
                                // Each element must be a JSON object; only its id and name are
                                // kept.
                                val point = jsonArray[i] as JSONObject
                                val id = point.optString("patrol_point_id")
                                val name = point.optString("patrol_point_name")
                                list.add(PatrolPointBean(id, name))
                            }
                        } else {
                            runOnUiThread {
                                ToastUtil.showToast(
                                    this@PatrolPointActivity,
                                    if (isLoadMore) "没有更多了" else "暂无巡更点"
                                )
                            }
                        }
                        runOnUiThread {
                            settingAdapter.notifyDataSetChanged()
                        }
                    } else {
                        runOnUiThread {
                            ToastUtil.showToast(this@PatrolPointActivity, jsonObject.optString("msg"))
                        }
                    }
                    // refreshFinish runs after both the success branch and the non-1 status
                    // branch.
                    runOnUiThread { refreshFinish() }
                } catch (e: JSONException) {
                    runOnUiThread {
                        ToastUtil.showToast(this@PatrolPointActivity, "系统出错，请联系管理员！")
                        refreshFinish()
                    }
                } }
            }
        })
    }

    /**
     * Both the header and the footer are finished because this method does not know which gesture
     * started the request. The flags are cleared too, so after a failed load-more the next refresh
     * asks for page 1 again.
     */
    private fun refreshFinish() {
        // The dismiss covers the first load, where sendForPatrolPoint showed the dialog; the
        // gesture-driven loads never showed it.
        loadingDialog.dismiss()
        findViewById<TwinklingRefreshLayout>(R.id.patrol_point_refresh).finishRefreshing()
        findViewById<TwinklingRefreshLayout>(R.id.patrol_point_refresh).finishLoadmore()
        load = false
        refresh = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the entry that onCreate added to ActivityManager.
        ActivityManager.removeActivity(this)
    }

}
