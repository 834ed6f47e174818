/*
 * Lets the user pick a company, either from a keyword search list or by scanning a code whose text
 * is a number. It then loads that company's check titles into a spinner and, for the selected
 * title, its rule items into a list. Turning a rule's switch on opens a dialog to score that rule
 * with a count or a signed value, plus photos, a video and a note; the add button opens a second
 * dialog for a free-text item with its own score. Both dialogs share imageList, gridViewAdapter,
 * checkList and the video upload names, which is why each reset method clears them.
 * sendForAssessCompany either starts the media uploads or, when nothing is pending, posts the
 * assessment at once, with isNewItem choosing the endpoint; a location client keeps the first
 * usable address, and every upload sends it along.
 */
package com.evsara.security.activity.police

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.FileProvider

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.activity.ScanActivity
import com.evsara.security.adapter.AssessAdapter
import com.evsara.security.adapter.GridViewAdapter
import com.evsara.security.adapter.RemarkCompanyAdapter
import com.evsara.security.bean.CompanyInfoBean
import com.evsara.security.bean.GridViewBean
import com.evsara.security.global.Global.CAMERA_REQUEST
import com.evsara.security.global.Global.SCAN_RESULT
import com.evsara.security.global.Global.SCAN_REQUEST
import com.evsara.security.global.Global.VIDEO_REQUEST
import com.evsara.security.global.Global.WEBSITE
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.PictureCompress
import com.evsara.security.utils.ToastUtil
import com.evsara.security.video.VideoCompress
import com.zhy.autolayout.AutoLayoutActivity

import kotlinx.android.synthetic.main.activity_company_assess.*
import kotlinx.android.synthetic.main.dialog_add_assess.view.*
import kotlinx.android.synthetic.main.dialog_company_assess.view.assess_content
import kotlinx.android.synthetic.main.dialog_company_assess.view.score_radio
import kotlinx.android.synthetic.main.dialog_company_assess.view.suggestion

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class CompanyAssessActivity : AutoLayoutActivity(), View.OnClickListener {

    /**
     * Built once for each activity instance and given a reference to it. It is internal, so other
     * code in the same module can reach it.
     */
    internal val handler = CompanyAssessHandler(this)

    /**
     * Layout of the rule-scoring dialog. onCreate inflates it once and it is reused for every
     * rule. sendForSubmitAssessCompany reads add_score and suggestion from it, so it must be
     * inflated before any submit.
     */
    internal lateinit var view: View

    /**
     * tv_count and tv_score inside view. setTimes is shown only for type "2" rules and setScore
     * only for type "3" rules; resetDialog hides both again.
     */
    private lateinit var setTimes: EditText
    private lateinit var setScore: EditText

    /**
     * The rule-scoring dialog. It cannot be cancelled, so it closes only through the cancel button
     * or a successful submit.
     */
    private lateinit var dialog: AlertDialog

    /**
     * Index into list of the rule whose switch was last turned on. The cancel button, the submit
     * check and sendForSubmitAssessCompany all read list[position], so list must not be replaced
     * while the dialog is open.
     */
    private var position = 0

    /**
     * Wraps titleList itself, not a copy, so edits to titleList appear after notifyDataSetChanged.
     */
    private lateinit var titleAdapter: ArrayAdapter<String>

    private lateinit var myApplication: MyApplication

    /**
     * Stays empty until a company is picked from the search list or a numeric code is scanned. The
     * add button refuses to open the custom-item dialog while it is empty.
     */
    private var companyID = ""

    /**
     * One map per rule, with the keys check, id, content, score, show_score, type and
     * examine_title_id. sendForCompanyRules fills every key, so the !! lookups elsewhere find
     * them.
     */
    private val list = ArrayList<HashMap<String, String>>()
    private var currentItemId = ""                 // 列表中当前项的id

    /**
     * sendForAssessCompany shows it before any upload or submit starts. The submit callbacks in
     * this class dismiss it on success, network failure and bad JSON.
     */
    internal lateinit var waitDialog: AlertDialog

    /**
     * Progress dialog shared by the company search and the rule loading.
     */
    private lateinit var searchDialog: AlertDialog

    internal var filePath = ""                   // 本地拍照图片保存路径
    /**
     * Local file under filePath that sendForAssessCompany uploads under videoFirstUpName, together
     * with the compressed video.
     */
    internal var videoFirstName = "video.jpg"

    /**
     * Eight flags, one for each upload slot, matching the eight entries of clientList. upload sets
     * its slot to false before sending; resetNewView and resetDialog set every slot back to true.
     */
    internal val checkList = arrayListOf(true, true, true, true, true, true, true, true)

    private var imageFilePath = ""         // 本地保存拍照图片全名称
    /**
     * Full path of the last recording. video() sets it before launching the recorder, so
     * VIDEO_REQUEST can check the file size.
     */
    internal var videoName = ""
    internal var upVideoFileName = ""         // 视频上传到服务器名称
    /**
     * Sent as examine_vedio_img by both submit methods. resetDialog empties it.
     */
    internal var videoFirstUpName = ""
    private var upImageFileName = ""          // 图片上传到服务器名称

    private var titleList = ArrayList<String>()           // 检查项目
    private var titleIdList = ArrayList<String>()         // 检查项目ID

    /**
     * Shows list. The switch callback that onCreate sets on it drives the rule dialog.
     */
    private lateinit var adapter: AssessAdapter

    /**
     * Set on the location client in initLocation. It writes first and uploadAddress.
     */
    private val myLocationListener = MyLocationListener()
    private var first = true
    /**
     * Stays empty until the first usable fix arrives. Each upload sends it as "address".
     */
    private var uploadAddress = ""

    private var status = 1                                      // 加减分状态(0加分,1扣分)

    /**
     * Grid data shared by both dialogs. Entries with an empty uploadName are empty "add" slots,
     * and a photo fills the slot that was tapped. The grid holds at most five entries: after four
     * photos the list is four photos plus one empty slot, and a fifth photo fills that slot
     * without adding a new one.
     */
    private val imageList = ArrayList<GridViewBean>()
    /**
     * Grid slot tapped last. CAMERA_REQUEST writes the new photo into this slot.
     */
    private var imagePosition = 0

    /**
     * One adapter instance serves the grids of both dialogs, so a photo taken in either dialog
     * shows in both.
     */
    private lateinit var gridViewAdapter: GridViewAdapter

    private var score = ""                             // 新增项分值
    private var content = ""                           // 新增项内容

    internal var isNewItem = false                              // 是否是新增项目
    /**
     * Custom-item dialog and its layout. Both are built once in initNewDialog and reused.
     */
    private lateinit var newDialog: AlertDialog
    internal lateinit var newView : View

    private var mClient: LocationClient? = null                     // 获取地理位置相关属性


    /**
     * Indexed by upload position, with eight slots like checkList. upload puts a newly built
     * client into its slot for each call.
     */
    private val clientList = arrayListOf<OkHttpClient?>(null, null, null, null, null, null, null, null)

    /**
     * Asks for a fix every 1000 ms in bd09ll coordinates, with the street address included. Only
     * the first usable address is kept, and onDestroy stops the client.
     */
    private fun initLocation() {
        mClient = LocationClient(this)
        val option = LocationClientOption()
        option.scanSpan = 1000
        option.setCoorType("bd09ll")
        option.setIsNeedAddress(true)
        option.locationMode = LocationClientOption.LocationMode.Hight_Accuracy
        option.isOpenGps = true
        mClient!!.locOption = option
        mClient!!.startIndoorMode()
        mClient!!.registerLocationListener(myLocationListener)
        mClient!!.start()
    }

    /**
     * Starts image capture into a new local file. Whether capture starts depends on the
     * resolveActivity check or on isHasCamera, and it is skipped when saveFileName returns no
     * file.
     */
    private fun camera() {
        var isHasCamera = false
        try {
            val cameraService: CameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameraIds = cameraService.cameraIdList
            if (cameraIds.isEmpty()||cameraIds[0]!==null||cameraIds[1]!==null) {
                isHasCamera = true
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
        // The photo is written to the EXTRA_OUTPUT file, so CAMERA_REQUEST reads imageFilePath and
        // ignores the returned Intent.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // 检查否可用的捕获设备存在
        if (intent.resolveActivity(
                packageManager
            ) != null || isHasCamera
        ) {
            val file = saveFileName()
            if (file != null) {
                // The authority string must match a FileProvider declared for this app; otherwise
                // getUriForFile throws.
                val uri: Uri = FileProvider.getUriForFile(
                    applicationContext,
                    "com.evsara.security.provider",
                    file
                )
                // Lets the camera app write into this app's private file through the content URI.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                startActivityForResult(intent, CAMERA_REQUEST)
            }
        }
    }

    /**
     * Sets imageFilePath to filePath, then a twelve-digit yyMMddHHmmss stamp, then ".jpg", and
     * creates that file. Two captures in the same second get the same name. createNewFile then
     * leaves the existing file in place and returns false, which is not checked.
     */
    private fun saveFileName(): File? {
        val df = SimpleDateFormat("yyMMddHHmmss")
        val date = Date(System.currentTimeMillis())
        imageFilePath = filePath + df.format(date) + ".jpg"
        var file: File? = null
        try {
            file = File(imageFilePath)
            file.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return file
    }

    /**
     * Same naming scheme as saveFileName, with ".mp4". videoName is set before the recorder
     * starts, so onActivityResult can size the result.
     */
    private fun video() {
        //录制视频并保存本地路径
        val df = SimpleDateFormat("yyMMddHHmmss")
        val date = Date(System.currentTimeMillis())
        videoName = filePath + df.format(date) + ".mp4"
        var file: File? = null
        try {
            file = File(videoName)
            file.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The recorder writes into this file through a FileProvider URI, so it needs the same
        // authority and the same write grant as camera().
        if (file != null) {
            val intent = Intent()
            intent.action = MediaStore.ACTION_VIDEO_CAPTURE
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            val uri: Uri = FileProvider.getUriForFile(
                applicationContext,
                "com.evsara.security.provider",
                file
            )
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            startActivityForResult(intent, VIDEO_REQUEST)
        }
    }

    /**
     * back closes the activity, add opens the custom-item dialog, qr_scan starts ScanActivity for
     * SCAN_REQUEST, and search_image searches with the current text.
     */
    override fun onClick(v: View) {
        if (v == back_imageView) {
            finish()
        } else if (v == add) {

            if (companyID == "") {
                showShortToast("请先选择企业！")
                return
            }

            // isNewItem routes sendForAssessCompany to submitNewAssess instead of the rule submission.
            isNewItem = true

            newDialog.show()
        } else if (v == qr_scan) {
            startActivityForResult(Intent(this@CompanyAssessActivity, ScanActivity::class.java), SCAN_REQUEST)
        } else if (v == search_image) {
            sendForSearchCompany(search_text.text.toString())
        }
    }

    /**
     * Clears the custom-item dialog together with the shared media state. The score goes back to
     * "0", add_score is unchecked, and the grid returns to a single empty slot, so the next item
     * starts with no photos or video.
     */
    private fun resetNewView() {
        newView.content.setText("")
        newView.score.setText("0")
        newView.add_score.isChecked = false

        imageList.clear()
        imageList.add(GridViewBean())
        gridViewAdapter.notifyDataSetChanged()

        newView.img_video.setImageResource(R.drawable.report_img_video)

        upImageFileName = ""
        upVideoFileName = ""
        for (i in checkList.indices) {
            checkList[i] = true
        }
    }

    /**
     * Must run after initView, because the grid in this dialog uses gridViewAdapter, which
     * initView creates.
     */
    private fun initNewDialog() {

        newDialog = AlertDialog.Builder(this@CompanyAssessActivity).setCancelable(false).create()

        newView = LayoutInflater.from(this@CompanyAssessActivity).inflate(R.layout.dialog_add_assess, null, false)

        val newContent = newView.content
        val newScore = newView.score
        val newCancel = newView.cancel
        newCancel.setOnClickListener {
            resetNewView()
            newDialog.dismiss()
        }
        val newGrid = newView.report
        newGrid.adapter = gridViewAdapter
        newView.img_video.setOnClickListener { video() }
        val newSubmit = newView.submit
        newSubmit.setOnClickListener {
            if (newContent.text.toString() == "") {
                showShortToast("请输入内容！")
                return@setOnClickListener
            }

            if (newScore.text.toString() == "") {
                showShortToast("请输入分值！")
                return@setOnClickListener
            }

            // A checked add_score sends the score as typed with status 0. Otherwise the score is
            // sent negated with status 1; for example, an input of 5 becomes "-5" with status 1.
            if (newView.add_score.isChecked) {
                score = newScore.text.toString()
                status = 0
            } else {
                score = "-" + newScore.text
                status = 1
            }

            content = newContent.text.toString()

            // Goes through sendForAssessCompany, so pending photos and video upload before the
            // item itself is posted.
            sendForAssessCompany()
        }
        newDialog.setView(newView)
    }

    /**
     * Joins the upload names of the filled photo slots with commas, for example "a.jpg,b.jpg", and
     * posts them to custom_company_integral. Any reply that parses as JSON closes both dialogs,
     * resets the shared state and shows msg, whatever its status.
     */
    internal fun submitNewAssess() {
        // 获取图片ID集合
        val sb = StringBuilder()
        // Empty slots are skipped, so the joined list never has empty parts.
        for (element in imageList) {
            if (element.uploadName != "") {
                if (sb.toString() == "") {
                    sb.append(element.uploadName)
                } else {
                    sb.append(",")
                    sb.append(element.uploadName)
                }
            }
        }

        val client = OkHttpClient()
        val formBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("company_id", companyID)
            .add("examine_content", content)
            .add("examine_mark", score)
            .add("examine_photo", sb.toString())
            .add("examine_vedio", upVideoFileName)
            .add("examine_vedio_img", videoFirstUpName)
            .add("status", status.toString())
            .build()
        val request = Request.Builder().post(formBody)
            .url(WEBSITE + "appapi/custom_company_integral").build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    waitDialog.dismiss()
                    ToastUtil.showNetErrorToast(this@CompanyAssessActivity)
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val string = response.body!!.string()
                try {
                    val jsonObject = JSONObject(string)
                    Log.e("12312312", jsonObject.toString())
                    runOnUiThread {
                        waitDialog.dismiss()
                        newDialog.dismiss()
                        resetNewView()
                        showShortToast(jsonObject.optString("msg"))
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        waitDialog.dismiss()
                        ToastUtil.showJsonErrorToast(this@CompanyAssessActivity)
                    }
                }
            }
        })


    }

    /**
     * CAMERA_REQUEST and VIDEO_REQUEST act only on RESULT_OK. A scan is told apart by its own
     * result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val df = SimpleDateFormat("yyMMddHHmmss")
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                CAMERA_REQUEST -> {
                    // The stamp, then a number from 0 to 9998 with no zero padding, then ".jpg".
                    // The name length therefore varies between 17 and 20 characters.
                    upImageFileName = df.format(Date(System.currentTimeMillis())) + Random().nextInt(9999) + ".jpg"

                    // Size in MiB, with integer division truncating it. A 4.9 MiB photo gives 4,
                    // which is not greater than 4, so it passes 1; a 5 MiB photo gives 5, so it
                    // passes 8 instead.
                    if (File(imageFilePath).length() / 1024 / 1024 > 4) {
                        PictureCompress.compress(8, imageFilePath, filePath + upImageFileName)
                    } else {
                        PictureCompress.compress(1, imageFilePath, filePath + upImageFileName)
                    }

                    // The compressed copy at filePath plus upImageFileName fills the tapped slot;
                    // the original at imageFilePath stays on disk.
                    val info = GridViewBean(filePath + upImageFileName, upImageFileName, false)
                    imageList[imagePosition] = info
                    // Adds a new empty slot after each photo until the list holds five entries.
                    if (imageList.size != 5) {
                        imageList.add(GridViewBean())
                    }
                    gridViewAdapter.notifyDataSetChanged()
                }
                VIDEO_REQUEST -> {
                    // Anything over 100 MiB is refused and gets no upload name. Above 5 MiB the
                    // low-quality path runs and otherwise the high one, so 30 MiB goes low and 3
                    // MiB goes high. Both write to filePath plus "video0.mp4".
                    if (File(videoName).length() > 100 * 1024 * 1024) {
                        Toast.makeText(this, "视频太大，请重新选择，小于100MB！", Toast.LENGTH_SHORT).show()
                        return
                    }

                    if (File(videoName).length() > 5 * 1024 * 1024) {
                        videoLowCompress(df)
                    } else {
                        videoHighCompress(df)
                    }
                }
            }
        }
        // Only SCAN_RESULT together with SCAN_REQUEST is treated as a scan, and its text comes from
        // SCAN_DATA.
        if (resultCode == SCAN_RESULT) {
            if (requestCode == SCAN_REQUEST) {
                if (resultCode == SCAN_RESULT) {
                    var result: String? = null
                    if (data != null) {
                        result = data.getStringExtra("SCAN_DATA")
                    }
                    // companyID takes the scanned text only when it is a number; else the last
                    // company stays.
                    try {
                        // parseInt throws NumberFormatException for text that is not a number.
                        // That case leaves companyID as it was and shows a toast.
                        Integer.parseInt(result!!)
                        companyID = result
                        sendForExamineTitle()
                    } catch (e: NumberFormatException) {
                        showShortToast("请扫描正确的二维码！")
                    }

                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Posts company_id and, on status 1, rebuilds titleList and titleIdList in step, so
     * titleIdList[i] is the id of titleList[i]. sendForCompanyRules relies on this when it indexes
     * titleIdList by the spinner position. Any other status leaves both lists and the spinner
     * untouched.
     */
    private fun sendForExamineTitle() {
        val formBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("company_id", companyID)
            .build()

        OkHttpUtils.use(WEBSITE + "appapi/get_examine_title", formBody, object :
            Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    ToastUtil.showNetErrorToast(this@CompanyAssessActivity)
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val string = response.body!!.string()
                // the list that the spinner shows changes on the UI thread only
                runOnUiThread { try {
                    val jsonObject = JSONObject(string)
                    Log.e("sendForExamineTitle", jsonObject.toString())
                    if (jsonObject.optInt("status") == 1) {
                        titleList.clear()
                        titleIdList.clear()
                        val jsonArray = jsonObject.optJSONArray("examine_title_list")
                        if (jsonArray != null) {
                            val size = jsonArray.length()
                            for (i in 0 until size) {
                                val json = jsonArray.getJSONObject(i)
                                titleIdList.add(json.optString("id"))
                                titleList.add(json.optString("examine_title"))
                            }
                        }

                        runOnUiThread {
                            titleAdapter.notifyDataSetChanged()
                            sp_examine_title.visibility = View.VISIBLE
                            // Selecting 0 only when titles exist keeps setSelection off an empty
                            // spinner.
                            if (titleList.size != 0) {
                                sp_examine_title.setSelection(0)
                            }
                        }
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        ToastUtil.showJsonErrorToast(this@CompanyAssessActivity)
                    }
                } }
            }
        })
    }

    /**
     * Shows a progress dialog that cannot be cancelled. It then compresses videoName into filePath
     * plus "video0.mp4", which is the path sendForAssessCompany uploads from, and passes the
     * dialog, this activity, df and a fresh retriever to the listener.
     */
    private fun videoHighCompress(df: SimpleDateFormat) {

        val retriever = MediaMetadataRetriever()
        val dialog = AlertDialog.Builder(this@CompanyAssessActivity).create()
        val dialogView = View.inflate(this@CompanyAssessActivity, R.layout.alert_progress, null)
        dialog.setView(dialogView)
        dialog.setTitle("视频压缩中...")
        dialog.setCancelable(false)
        dialog.show()
        VideoCompress.compressVideoHigh(videoName, filePath + "video0.mp4", VideoHighCompressListener(dialog, this@CompanyAssessActivity, df, retriever))
    }

    /**
     * Same as videoHighCompress but uses compressVideoLow, which the VIDEO_REQUEST branch picks
     * for files over 5 MiB.
     */
    private fun videoLowCompress(df: SimpleDateFormat) {
        val retriever = MediaMetadataRetriever()
        val dialog = AlertDialog.Builder(this@CompanyAssessActivity).create()
        val dialogView = View.inflate(this@CompanyAssessActivity, R.layout.alert_progress, null)
        dialog.setView(dialogView)
        dialog.setTitle("视频压缩中...")
        dialog.setCancelable(false)
        dialog.show()
        VideoCompress.compressVideoLow(videoName, filePath + "video0.mp4", VideoLowCompressListener(dialog, this@CompanyAssessActivity, df, retriever))
    }

    /**
     * Photo uploads get positions 0, 1 and so on, in grid order. With a video, the video goes to
     * count + 1 and the image to count + 2. For example, two photos use 0 and 1, the video 3 and
     * the image 4; five photos use 0 to 4, then 6 and 7, which fit the eight slots. When anything
     * is uploaded, this method makes no submit call itself.
     */
    private fun sendForAssessCompany() {
        waitDialog.show()

        var count = 0

        // count ends as the number of filled photo slots. That number decides both whether to
        // submit at once and where the video positions start.
        if (imageList.size != 0) {
            for (element in imageList) {
                if (element.uploadName != "") {
                    upload(element.path, element.uploadName, count)
                    count++
                }
            }
        }

        // isNewItem picks the custom-item submit over the rule submit.
        if (count == 0 && upVideoFileName == "") {
            if (!isNewItem) {
                sendForSubmitAssessCompany()
            } else {
                submitNewAssess()
            }
        } else {
            // The video and its image are uploaded only once upVideoFileName is set.
            if (upVideoFileName != "") {
                upload(filePath + "video0.mp4", upVideoFileName, count + 1)
                upload(filePath + videoFirstName, videoFirstUpName, count + 2)
            }
        }

    }

    /**
     * Clears this position's checkList flag before sending. The multipart form carries the file as
     * uploaded_examine, type "1" for position 0 and "0" for all others, the user name and
     * uploadAddress. The callback gets the local path and position; the position parameter shadows
     * the field of the same name.
     */
    private fun upload(filePath: String, fileName: String, position: Int) {
        checkList[position] = false

        val fileBody = RequestBody.create("image/*".toMediaTypeOrNull(), File(filePath))

        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("uploaded_examine", fileName, fileBody)
            .addFormDataPart("type", if (position == 0) "1" else "0")
            .addFormDataPart("name", myApplication.name)
            .addFormDataPart("address", uploadAddress)
            .build()

        val request = Request.Builder()
            .url(WEBSITE + "applogin/upload_examine")
            .post(requestBody)
            .build()
        // Timeouts in milliseconds: 10 s to connect, 15 s to write. Each slot gets its own client.
        clientList[position] = OkHttpClient.Builder().connectTimeout(10000, TimeUnit.MILLISECONDS).writeTimeout(15000, TimeUnit.MILLISECONDS).build()
        clientList[position]!!.newCall(request).enqueue(CompanyAssessUploadCallback(filePath, this@CompanyAssessActivity, position))
    }

    /**
     * Posts the rule at list[position] to company_integral, with the photo names joined the same
     * way as in submitNewAssess.
     */
    internal fun sendForSubmitAssessCompany() {

        val sb = StringBuilder()
        for (element in imageList) {
            if (element.uploadName != "") {
                if (sb.toString() == "") {
                    sb.append(element.uploadName)
                } else {
                    sb.append(",")
                    sb.append(element.uploadName)
                }
            }
        }

        val client = OkHttpClient()
        // Score by rule type. Type "2" multiplies the stored score by the typed count, so "2.5"
        // times 3 gives "7.5", while "2" times 3 gives "6.0" because a Double is turned into text.
        // Type "3" uses setScore, negated unless add_score is checked. Any other type sends the
        // stored score. status is "0" only for type "3" with add_score checked.
        val formBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("examine_id", list[position]["id"]!!)
            .add("examine_title_id", list[position]["examine_title_id"]!!)
            .add("score", when (list[position]["type"]) {
                "2" -> (list[position]["score"]!!.toDouble() * setTimes.text.toString().toInt()).toString()
                "3" -> if (view.add_score.isChecked) {
                    setScore.text.toString()
                } else {
                    "-" + setScore.text
                }
                else -> list[position]["score"]!!
            })
            .add("company_id", companyID)
            .add("examine_text", view.suggestion.text.toString())
            .add("examine_photo", sb.toString())
            .add("examine_vedio", upVideoFileName)
            .add("examine_vedio_img", videoFirstUpName)
            .add("status", if (list[position]["type"] == "3") { // 是否是自定义分值
                if (view.add_score.isChecked) {
                    "0"
                } else {
                    "1"
                }
            } else {
                "1"
            })
            .build()
        val request =
            Request.Builder().url(WEBSITE + "appapi/company_integral").post(formBody).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    waitDialog.dismiss()
                    ToastUtil.showNetErrorToast(this@CompanyAssessActivity)
                }
            }
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val string = response.body!!.string()
                Log.e("1111111111111", string)
                try {
                    val jsonObject = JSONObject(string)
                    ActivityManager.checkIsLogin(this@CompanyAssessActivity, jsonObject)
                    // On status 1, show_score is computed with the same formula used in the
                    // request, so the row shows the submitted value. Then the dialog closes and
                    // resets. msg is shown for every status.
                    if (jsonObject.optInt("status") == 1) {
                        runOnUiThread {
                            when (list[position]["type"]) {
                                    "3" -> list[position]["show_score"] = if (view.add_score.isChecked) {
                                        setScore.text.toString()
                                    } else {
                                        "-" + setScore.text
                                    }
                                    "2" -> list[position]["show_score"] = (list[position]["score"]!!.toDouble() * setTimes.text.toString().toInt()).toString()
                                    else -> list[position]["show_score"] = list[position]["score"]!!
                            }
                            adapter.notifyDataSetChanged()
                            waitDialog.dismiss()
                            dialog.dismiss()
                            resetDialog()
                        }
                    }
                    runOnUiThread {
                        showShortToast(jsonObject.optString("msg"))
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        waitDialog.dismiss()
                        ToastUtil.showJsonErrorToast(this@CompanyAssessActivity)
                    }
                }

            }
        })
    }

    /**
     * Loads the rules for companyID and the selected title. list is cleared before company_detail
     * is checked, so a reply without company details leaves the list empty. Every rule starts with
     * check "0" and with show_score equal to examine_mark.
     */
    private fun sendForCompanyRules() {
        searchDialog.show()
        val client = OkHttpClient()
        val formBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("company_id", companyID)
            .add("examine_title_id", titleIdList[sp_examine_title.selectedItemPosition])
            .build()
        val request = Request.Builder().post(formBody).url(WEBSITE + "appapi/company_remark_rules").build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    searchDialog.dismiss()
                    ToastUtil.showNetErrorToast(this@CompanyAssessActivity)
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val json = response.body!!.string()
                // the list that the adapter shows changes on the UI thread only
                runOnUiThread { try {
                    val jsonObject = JSONObject(json)
                    Log.e("sendForCompanyRules", jsonObject.toString())
                    ActivityManager.checkIsLogin(this@CompanyAssessActivity, jsonObject)
                    if (jsonObject.optInt("status") == 1) {
                        list.clear()
                        // With no company_detail the lambda returns early. The header keeps the
                        // previous company and a toast is shown.
                        val companyDetail = jsonObject.optJSONObject("company_detail") ?: run {
                            searchDialog.dismiss()
                            runOnUiThread {
                                adapter.notifyDataSetChanged()
                                showShortToast("未获取到企业信息！")
                            }
                            return@runOnUiThread
                        }
                        val array = jsonObject.optJSONArray("company_examine")

                        // With no rules, the company header is still filled from company_detail
                        // and the list stays empty.
                        if (array == null || array.length() == 0) {
                            runOnUiThread {
                                searchDialog.dismiss()
                                showShortToast("未获取到整改条例！")
                                adapter.notifyDataSetChanged()

                                company_name.text = companyDetail.optString("company_name")
                                // company_color "1", "2" and "3" map to green, origin and red; any
                                // other value maps to black.
                                company_name.setTextColor(resources.getColor(when (companyDetail.optString("company_color")) {
                                    "1" -> R.color.color_green
                                    "2" -> R.color.color_origin
                                    "3" -> R.color.color_red
                                    else -> R.color.color_black
                                }))

                                company_address.text = companyDetail.optString("address")
                                name.text = companyDetail.optString("person_liable")
                                tel.text = companyDetail.optString("householder_tel")
                                tv_last_time.text = jsonObject.optString("last_examine_time")
                                tv_last_person.text = jsonObject.optString("last_examine_name")
                            }
                            return@runOnUiThread
                        }

                        for (i in 0 until array.length()) {
                            // Each array entry is turned back into text and parsed again as its
                            // own JSONObject.
                            val jsonItem = JSONObject(array.get(i).toString())
                            Log.e("jsonItem", jsonItem.toString())
                            val item = HashMap<String, String>()
                            item["check"] = "0"
                            item["id"] = jsonItem.optString("id")
                            item["content"] = jsonItem.optString("examine_content")
                            item["score"] = jsonItem.optString("examine_mark")
                            item["show_score"] = jsonItem.optString("examine_mark")
                            item["type"] = jsonItem.optString("score_type")
                            item["examine_title_id"] = jsonItem.optString("examine_title_id")
                            list.add(item)
                        }

                        runOnUiThread {
                            searchDialog.dismiss()

                            company_name.text = companyDetail.optString("company_name")
                            Log.e("11111111111", companyDetail.optString("company_color"))
                            company_name.setTextColor(resources.getColor(
                                when (companyDetail.optString("company_color")) {
                                "1" -> R.color.color_green
                                "2" -> R.color.color_origin
                                    "3" -> R.color.color_red
                                else -> R.color.color_black
                            }))

                            company_address.text = companyDetail.optString("address")
                            name.text = companyDetail.optString("person_liable")
                            tel.text = companyDetail.optString("householder_tel")
                            tv_last_time.text = jsonObject.optString("last_examine_time")
                            tv_last_person.text = jsonObject.optString("last_examine_name")
                            adapter.notifyDataSetChanged()
                        }
                    } else {
                        // A status other than 1 just closes the progress dialog and leaves list
                        // empty.
                        searchDialog.dismiss()
                    }
                } catch (e: JSONException) {
                    searchDialog.dismiss()
                    ToastUtil.showJsonErrorToast(this@CompanyAssessActivity)
                } }
            }
        })
    }

    /**
     * Posts the keyword and, when companies come back, shows them in a list dialog built for each
     * search. Picking an entry sets companyID and fetches its titles.
     */
    private fun sendForSearchCompany(keyword: String) {
        searchDialog.show()
        val client = OkHttpClient()
            val formBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("keyword", keyword)
            .build()
        val request = Request.Builder().post(formBody).url(WEBSITE + "appapi/search_remark_company").build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    searchDialog.dismiss()
                    ToastUtil.showNetErrorToast(this@CompanyAssessActivity)
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val responseString = response.body!!.string()
                try {
                    val jsonObject = JSONObject(responseString)
                    ActivityManager.checkIsLogin(this@CompanyAssessActivity, jsonObject)

                    if (jsonObject.optInt("status") == 1) {
                        val jsonArray = jsonObject.optJSONArray("company_list")
                        if (jsonArray == null || jsonArray.length() == 0) {
                            runOnUiThread {
                                showShortToast("未查询到有关的企业！")
                                searchDialog.dismiss()
                            }
                            // Leaves onResponse, so the msg toast further down does not also show.
                            return
                        }

                        val companyList = ArrayList<CompanyInfoBean>()
                        for (i in 0 until jsonArray.length()) {
                            val jsonString = jsonArray.get(i).toString()
                            val jsonItem = JSONObject(jsonString)
                            val id = jsonItem.optString("company_id")
                            val personLiable = jsonItem.optString("person_liable")
                            val tel = jsonItem.optString("householder_tel")
                            val companyName = jsonItem.optString("company_name")
                            val address = jsonItem.optString("address")
                            val item = CompanyInfoBean(id, personLiable, tel, companyName, address)
                            companyList.add(item)
                        }

                        runOnUiThread {
                            searchDialog.dismiss()
                            val listView = ListView(this@CompanyAssessActivity)
                            val companyListAdapter = RemarkCompanyAdapter(this@CompanyAssessActivity, companyList)
                            listView.adapter = companyListAdapter
                            val selectDialog = AlertDialog.Builder(this@CompanyAssessActivity)
                                .setView(listView)
                                .create()
                            selectDialog.show()
                            // position here is the tapped row of companyList; it shadows the field
                            // of the same name.
                            listView.setOnItemClickListener { _, _, position, _ ->
                                companyID = companyList[position].id
                                sendForExamineTitle()
                                selectDialog.dismiss()
                            }
                        }
                    }
                    runOnUiThread {
                        showShortToast(jsonObject.optString("msg"))
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        searchDialog.dismiss()
                        ToastUtil.showJsonErrorToast(this@CompanyAssessActivity)
                    }
                }
            }
        })
    }

    private fun initView() {

        back_imageView.setOnClickListener(this)
        qr_scan.setOnClickListener(this)
        add.setOnClickListener(this)
        search_image.setOnClickListener(this)
        // Only IME_ACTION_DONE hides the keyboard and searches, and it returns true to consume the
        // action. Any other action returns false, so its default handling goes ahead.
        search_text.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                sendForSearchCompany(v.text.toString())
                true
            } else {
                false
            }
        }

        titleAdapter = ArrayAdapter(this@CompanyAssessActivity, R.layout.spinner_white_item, titleList)
        titleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sp_examine_title.adapter = titleAdapter
        // Each change of title reloads the rule list for that title.
        sp_examine_title.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                sendForCompanyRules()
            }
            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        // The grid starts with a single empty slot.
        imageList.add(GridViewBean("", "", true))
        gridViewAdapter = GridViewAdapter(this@CompanyAssessActivity, imageList, true)
        gridViewAdapter.setOnDeleteClickListener(object : GridViewAdapter.OnDeleteClickListener{
            // A removed photo leaves an empty slot in place, unless none remains. For example,
            // five photos with one deleted leave four photos and no empty slot, so one is added
            // and the list has five entries again. Three photos plus a slot, minus one photo, need
            // no new slot.
            override fun onDeleteClick(position: Int) {
                imageList.removeAt(position)
                // five photos have no empty slot: the deleted photo makes room for one
                if (imageList.none { it.uploadName == "" }) imageList.add(GridViewBean())
                gridViewAdapter.notifyDataSetChanged()
            }
        })
        gridViewAdapter.setOnImageClickListener(object : GridViewAdapter.OnImageClickListener {
            override fun onImageClick(position: Int) {
                imagePosition = position
                // Only slots with an empty uploadName open the camera. imagePosition tells
                // CAMERA_REQUEST which slot to fill.
                if (imageList[position].uploadName == "") {
                    camera()
                }
            }
        })
    }

    /**
     * Order matters. initView creates gridViewAdapter before initNewDialog and the rule dialog use
     * it, and view is inflated before the switch callback can read it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutID())

        // App-specific external Pictures directory with a trailing slash, so file names can be
        // appended to it directly.
        filePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path + "/"
        val dir = File(filePath)
        // mkdir creates only the last directory of the path.
        if (!dir.exists()) {
            dir.mkdir()
        }

        // Wait dialog shown during submits, titled in the same manner as searchDialog.
        waitDialog = AlertDialog.Builder(this@CompanyAssessActivity).setView(ProgressBar(this@CompanyAssessActivity)).setTitle("提交中").create()
        initView()
        initNewDialog()
        searchDialog = AlertDialog.Builder(this@CompanyAssessActivity).setView(ProgressBar(this@CompanyAssessActivity)).setTitle("查询中").create()

        view = LayoutInflater.from(this@CompanyAssessActivity).inflate(R.layout.dialog_company_assess, null)
        setTimes = view.findViewById(R.id.tv_count)
        setScore = view.findViewById(R.id.tv_score)
        // Cancel resets the dialog and turns the row's switch back off, so the list matches the
        // closed dialog.
        view.cancel.setOnClickListener {
            resetDialog()

            list[position]["check"] = "0"
            adapter.notifyDataSetChanged()

            dialog.dismiss()
        }// 取消
        view.submit.setOnClickListener {
            // a count rule's score multiplies the count, which must be a number
            if (list[position]["type"] == "2" && setTimes.text.toString().toIntOrNull() == null) {
                showShortToast("请输入次数！")
                return@setOnClickListener
            }
            //提交
            sendForAssessCompany()
        }
        // Same adapter as the custom-item grid, so both dialogs show the same photos.
        view.report.apply {
            adapter = gridViewAdapter
        }
        // 上传视频
        view.img_video.setOnClickListener { video() }

        // Cannot be cancelled; its content view is set again each time a switch is turned on.
        dialog = AlertDialog.Builder(this@CompanyAssessActivity).setCancelable(false).create()

        myApplication = application as MyApplication

        adapter = AssessAdapter(this@CompanyAssessActivity, list)
        adapter.setOnSwitchClickListener(object : AssessAdapter.OnSwitchClickListener {
            // Switching off only updates the row. Switching on also stores position, fills the
            // rule text and shows the count input for type "2" or the sign and value inputs for
            // type "3"; other types show neither.
            override fun onSwitchClick(position: Int, check: Boolean) {
                // Switch taps clear isNewItem and reset status to 1, so a later submit from this dialog
                // goes to sendForSubmitAssessCompany.
                isNewItem = false

                status = 1
                // check is stored as "1" or "0", the same form that sendForCompanyRules and the
                // cancel button write.
                list[position]["check"] = if (check) { "1" } else { "0" }
                adapter.notifyDataSetChanged()

                currentItemId = list[position]["id"]!!

                if (check) {  // 只有打开时才显示提示框
                    this@CompanyAssessActivity.position = position

                    view.assess_content.text = list[position]["content"]

                    if (list[position]["type"] == "2") {  // 根据计分类型显示输入框
                        setTimes.visibility = View.VISIBLE
                    } else if (list[position]["type"] == "3") {
                        view.score_radio.visibility = View.VISIBLE
                        setScore.visibility = View.VISIBLE
                    }

                    // The same view is attached again before each show, since the dialog is
                    // created once without content.
                    dialog.setView(view)
                    dialog.show()
                }
            }
        })
        assess_list.adapter = adapter

        initLocation()
    }

    /**
     * Empties the rule dialog and the shared media state: text, grid, score inputs, upload flags
     * and every local or upload file name. A later submit therefore does not carry over photos or
     * video from before.
     */
    private fun resetDialog() {
        view.assess_content.text = ""
        view.suggestion.setText("")
        imageList.clear()
        imageList.add(GridViewBean())
        gridViewAdapter.notifyDataSetChanged()
        view.img_video.setImageResource(R.drawable.report_img_video)
        setScore.setText("")
        setTimes.setText("")
        setScore.visibility = View.GONE
        setTimes.visibility = View.GONE
        view.score_radio.visibility = View.GONE
        for (i in checkList.indices) {
            checkList[i] = true
        }
        imageFilePath = ""
        videoName = ""
        upVideoFileName = ""
        videoFirstUpName = ""
        upImageFileName = ""
        for (i in checkList.indices) {
            checkList[i] = true
        }
    }

    /**
     * Stops the location updates that initLocation started.
     */
    override fun onDestroy() {
        super.onDestroy()
        mClient?.stop()
    }

    /**
     * Layout passed to setContentView in onCreate.
     */
    fun getLayoutID(): Int {
        return R.layout.activity_company_assess
    }


    /**
     * Uses the application context, so the toast does not hold a reference to this activity.
     */
    private fun showShortToast(msg: String) {
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Ignores null fixes, locType 62, 63 and 67, and the range 162 to 167, where until excludes
     * 168. The address of the first other fix is stored in uploadAddress and first is cleared, so
     * later fixes do not change the address.
     */
    inner class MyLocationListener : BDAbstractLocationListener() {
        override fun onReceiveLocation(bdLocation: BDLocation?) {

            if (bdLocation == null) {
                return
            }
            if (62 != bdLocation.locType && 63 != bdLocation.locType && 67 != bdLocation.locType) {
                // 定位未失败时只记录第一次获取到的地址
                if (bdLocation.locType !in 162 until 168 && first) {
                    first = false
                    uploadAddress = bdLocation.addrStr
                }
            }
        }
    }
}
