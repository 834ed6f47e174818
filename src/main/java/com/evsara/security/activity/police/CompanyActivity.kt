/*
 * Lists the companies in one building, passed in through the intent, filtered by floor, name,
 * type, colour and level, with pull-to-refresh and load-more paging. onCreate builds the spinner
 * and list adapters, attaches listeners, then requests the type list and a first page of
 * companies. The spinners, the search button and the refresh layout all call
 * sendForGetBuildingCompany, and the load flag decides whether the page replaces or extends the
 * shared list behind CompanyAdapter. finishRefresh closes the indicators and clears the flags
 * after every company reply. Tapping a row stores its position and opens a bottom dialog whose
 * entries start other screens with that row's company_id.
 */
package com.evsara.security.activity.police

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.activity.ChangeInfoActivity
import com.evsara.security.activity.CheckLogActivity
import com.evsara.security.activity.CompanyEventActivity
import com.evsara.security.activity.StandingBookLogActivity
import com.evsara.security.adapter.CompanyAdapter
import com.evsara.security.bean.BuildingBean
import com.evsara.security.bean.CompanyBean
import com.evsara.security.global.Global
import com.evsara.security.utils.ActivityManager
import com.evsara.security.utils.OkHttpUtils
import com.evsara.security.utils.ToastUtil
import com.evsara.security.views.LoadingDialog
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Implements View.OnClickListener so that the back and search views both go through onClick.
 */
class CompanyActivity : AutoLayoutActivity(), View.OnClickListener {

    /**
     * Shown at the start of every company request and dismissed only by finishRefresh.
     */
    private lateinit var loadingDialog: LoadingDialog
    /**
     * Its building_id is sent with every company request, and its building_name becomes the title.
     */
    private lateinit var buildingBean: BuildingBean
    private lateinit var myApplication: MyApplication

    /**
     * typeList and typeIdList are parallel: spinner position i shows typeList[i] and sends
     * typeIdList[i]. Index 0 is always "所有类型" with id "0".
     */
    private val typeList = ArrayList<String>()
    private val typeIdList = ArrayList<String>()
    /**
     * The spinner's position, not its text, is sent as company_color, so the first entry sends
     * "0". Reordering or inserting entries changes the numbers the server receives.
     */
    private val colorList = arrayListOf<String>(
        "全部",
        "绿色",
        "黄色",
        "红色",
        "未定色",
        "关停"
    )
    /**
     * Sent by position as company_level, the same way as colorList, so the order of entries is
     * part of the request format.
     */
    private val levelList = arrayListOf<String>(
        "全部",
        "安全",
        "合格",
        "警告"
    )
    private lateinit var typeAdapter: ArrayAdapter<String>
    private lateinit var colorAdapter: ArrayAdapter<String>
    private lateinit var levelAdapter: ArrayAdapter<String>
    private lateinit var companyAdapter: CompanyAdapter
    /**
     * Last page merged into list. A load-more asks for page + 1 and advances page only on a
     * successful reply; any other successful request resets it to 1.
     */
    private var page = 1
    /**
     * The same ArrayList is held by CompanyAdapter, and row positions from the ListView index into
     * it in the dialog handlers.
     */
    private val list = ArrayList<CompanyBean>()
    /**
     * Built once on the first row tap and reused afterwards.
     */
    private var selectDialog: Dialog? = null
    /**
     * Written on every row click and read by each dialog entry to pick the company_id.
     */
    private var clickPosition = 0
    private var refresh = false
    /**
     * True only while a load-more is in flight. It chooses the page parameter and whether the
     * reply appends, and finishRefresh sets it back to false.
     */
    private var load = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company)
        ActivityManager.addActivity(this)
        myApplication = application as MyApplication

        // The cast requires the caller to put a BuildingBean under "building"; a missing or
        // different extra fails here.
        buildingBean = intent.getSerializableExtra("building") as BuildingBean

        // initView must run first: the later calls use the lateinit loadingDialog, spinner
        // adapters and companyAdapter, and touching them earlier throws
        // UninitializedPropertyAccessException.
        initView()
        initListener()
        // The two requests run concurrently. When the company request is built before types
        // arrive, typeList is empty and company_type goes out as "0".
        sendForGetCompanyType()
        sendForGetBuildingCompany()
    }

    /**
     * Fetches the company types for the type spinner. The callback runs on an OkHttp thread, so
     * only the adapter refresh is posted to the UI thread.
     */
    private fun sendForGetCompanyType() {
        val requestBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/get_company_type", requestBody, object :
            Callback {
            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showNetErrorToast(applicationContext)
            }

            override fun onResponse(call: Call, response: Response) {
                val string = response.body!!.string()
                Log.e("sendForGetCompanyType", string)
                try {
                    // Parsing happens before the clears, so a body that is not JSON leaves the
                    // previous type lists untouched.
                    val json = JSONObject(string)
                    ActivityManager.checkIsLogin(this@CompanyActivity, json)
                    typeList.clear()
                    typeIdList.clear()
                    // The all-types entry is re-added whatever the status, so the spinner keeps at
                    // least one entry even when the server reports a failure.
                    typeList.add("所有类型")
                    typeIdList.add("0")
                    if (json.optInt("status") == 1) {
                        json.optJSONArray("list")?.let {
                            for (i in 0 until it.length()) {
                                val optJSONObject = it.getJSONObject(i)
                                typeIdList.add(optJSONObject.optString("id"))
                                typeList.add(optJSONObject.optString("company_type"))
                            }
                        }
                    }
                    runOnUiThread {
                        typeAdapter.notifyDataSetChanged()
                        if (typeIdList.size != 0) {
                            // Selecting position 0 resets the type filter to all types after the
                            // list is rebuilt.
                            findViewById<Spinner>(R.id.sp_company_type).setSelection(0)
                        }
                    }
                } catch (jsonException: JSONException) {
                    ToastUtil.showJsonErrorToast(applicationContext)
                }
            }
        })
    }

    /**
     * Builds the request from the current state of the views at call time, so the floor and name
     * fields apply only when some trigger calls this method.
     */
    private fun sendForGetBuildingCompany() {
        Log.e("1111111111", this.findViewById<EditText>(R.id.et_floor).text.toString())
        loadingDialog.setTitle("获取中")
        loadingDialog.show()
        val requestBody = FormBody.Builder()
            .add("uid", myApplication.uid)
            .add("token", myApplication.token)
            .add("role_type", myApplication.roleType)
            .add("building_id", buildingBean.building_id)
            .add("floor", this.findViewById<EditText>(R.id.et_floor).text.toString())
            .add(
                "company_type",
                if (typeList.size == 0) {
                    "0"
                } else {
                    // -1 is the Spinner's value for no selection, which also maps to the all-types
                    // id "0".
                    if (this.findViewById<Spinner>(R.id.sp_company_type).selectedItemPosition == -1) {
                        "0"
                    } else {
                        // Relies on typeIdList matching typeList index for index; the spinner's
                        // position selects the id, not the label.
                        typeIdList[this.findViewById<Spinner>(R.id.sp_company_type).selectedItemPosition]
                    }
                }
            )
            .add(
                "company_color",
                this.findViewById<Spinner>(R.id.sp_company_color).selectedItemPosition.toString()
            )
            .add(
                "company_level",
                this.findViewById<Spinner>(R.id.sp_company_level).selectedItemPosition.toString()
            )
            .add("company_name", this.findViewById<EditText>(R.id.et_company_name).text.toString())
            .add(
                "page",
                if (load) {
                    (page + 1).toString()
                } else {
                    "1"
                }
            )
            .build()
        OkHttpUtils.use(Global.WEBSITE + "appapi/get_building_company", requestBody, object :
            Callback {
            // A network failure only closes the indicators; no toast is shown and the rows already
            // on screen stay.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    finishRefresh()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here, on the callback thread, because reading it can block on
                // network I/O, which must not happen on the main thread.
                val string = response.body!!.string()

                // the list that the adapter shows changes on the UI thread only
                runOnUiThread { try {
                    val json = JSONObject(string)
                    Log.e("222222222222", json.toString())
                    ActivityManager.checkIsLogin(this@CompanyActivity, json)
                    // A status other than 1 changes neither list nor page, but the code below
                    // still runs finishRefresh and the empty check.
                    if (json.optInt("status") == 1) {
                        // The list is cleared and page is reset once any request but a load-more
                        // succeeds (the spinners' start-up selections overlap the first load), so a
                        // failed refresh keeps the rows already shown.
                        if (!load) {
                            page = 1
                            list.clear()
                        }
                        if (load) {
                            // Advances only after a successful load-more, so page always matches
                            // the last page merged: a request for "3" ends with page 3.
                            page += 1
                        }
                        json.optJSONArray("list")?.let {
                            for (i in 0 until it.length()) {
                                // optJSONObject gives null for entries that are not objects, and
                                // those entries are skipped.
                                val optJSONObject = it.optJSONObject(i)
                                optJSONObject?.let {
                                    // optString returns "" for a missing key, so each CompanyBean
                                    // field is a non-null string.
                                    val address = it.optString("address")
                                    val companyId = it.optString("company_id")
                                    val companyName = it.optString("company_name")
                                    val lat = it.optString("lat")
                                    val lon = it.optString("lon")
                                    val personLiable = it.optString("person_liable")
                                    val householderTel = it.optString("householder_tel")
                                    val createTime = it.optString("create_time")
                                    val companyTypeText = it.optString("company_type_text")
                                    val childCompanyType = it.optString("child_company_type")
                                    val companyNatureText = it.optString("company_nature_text")
                                    val companyLevelText = it.optString("company_level_text")
                                    val companyColorText = it.optString("company_color_text")
                                    val companyBean = CompanyBean(
                                        address,
                                        companyId,
                                        companyName,
                                        lat,
                                        lon,
                                        personLiable,
                                        householderTel,
                                        createTime,
                                        companyTypeText,
                                        childCompanyType,
                                        companyNatureText,
                                        companyLevelText,
                                        companyColorText
                                    )
                                    list.add(companyBean)
                                }
                            }
                        }
                    }
                    // This block is already on the UI thread, where runOnUiThread runs the action
                    // immediately instead of queueing it.
                    runOnUiThread {
                        finishRefresh()
                        // The "暂无数据" toast appears when page 1 ends up empty, including after a
                        // reply whose status is not 1 while the list was already empty.
                        if (list.size == 0 && page == 1) {
                            ToastUtil.showToast(this@CompanyActivity, "暂无数据")
                        }
                        companyAdapter.notifyDataSetChanged()
                    }
                } catch (jsonException: JSONException) {
                    // A body that fails to parse leaves list and page unchanged; only the
                    // indicators close and an error toast is shown.
                    runOnUiThread {
                        finishRefresh()
                        ToastUtil.showJsonErrorToast(this@CompanyActivity)
                    }
                } }
            }
        })
    }

    /**
     * Every spinner selection, search tap and pull-down goes through the same request with load
     * false, so each one restarts at page 1.
     */
    private fun initListener() {
        this.findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener(this)
        this.findViewById<Spinner>(R.id.sp_company_type)
            .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The spinner also calls this once after its adapter is set and laid out, so
                // opening the screen issues extra page-1 requests.
                refresh = true
                sendForGetBuildingCompany()
            }
        }
        this.findViewById<Spinner>(R.id.sp_company_color)
            .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                refresh = true
                sendForGetBuildingCompany()
            }
        }
        this.findViewById<Spinner>(R.id.sp_company_level)
            .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                refresh = true
                sendForGetBuildingCompany()
            }
        }
        this.findViewById<TextView>(R.id.tv_search).setOnClickListener(this)
        this.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)
            .setOnRefreshListener(object : RefreshListenerAdapter() {
                override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                    refresh = true
                    sendForGetBuildingCompany()
                }

                override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                    // Setting load before the call makes the request ask for page + 1 and append
                    // the reply instead of replacing the list.
                    load = true
                    sendForGetBuildingCompany()
                }
            })
        this.findViewById<ListView>(R.id.company_list)
            .setOnItemClickListener { parent, view, position, id ->
                clickPosition = position
                showSelectDialog()
            }
    }

    /**
     * Builds the dialog on first use; later taps only show it again.
     */
    private fun showSelectDialog() {
        if (selectDialog == null) {
            initSelectDialog()
        }
        selectDialog?.show()
    }

    /**
     * A full-width dialog anchored to the bottom. Each entry opens its screen with the company_id
     * of list[clickPosition] as "companyID", then dismisses the dialog. The cancel entry only
     * dismisses it.
     */
    private fun initSelectDialog() {
        selectDialog = Dialog(this, R.style.dialog_bottom_full)
        selectDialog!!.setCancelable(true)
        selectDialog!!.setCanceledOnTouchOutside(true)
        val selectWindow = selectDialog!!.window
        selectWindow!!.setGravity(Gravity.BOTTOM)
        selectWindow.setWindowAnimations(R.style.dialog_animation)
        val selectView = View.inflate(
            this,
            R.layout.dialog_company,
            null
        )
        selectView.findViewById<AutoLinearLayout>(R.id.ll_company_info).setOnClickListener {
            val intent = Intent(this, ChangeInfoActivity::class.java)
            // The index is read when the entry is tapped, not when the row was clicked, so it uses
            // whatever list holds at that moment.
            intent.putExtra("companyID", list[clickPosition].company_id)
            startActivity(intent)
            selectDialog?.dismiss()
        }
        selectView.findViewById<AutoLinearLayout>(R.id.ll_check_log)
            .setOnClickListener {
            val intent = Intent(this, CheckLogActivity::class.java)
            intent.putExtra("companyID", list[clickPosition].company_id)
            startActivity(intent)
            selectDialog?.dismiss()
        }

        selectView.findViewById<AutoLinearLayout>(R.id.ll_company_file)
            .setOnClickListener {
            val intent = Intent(this, CompanyFileActivity::class.java)
            intent.putExtra("companyID", list[clickPosition].company_id)
            startActivity(intent)
            selectDialog?.dismiss()
        }

        selectView.findViewById<AutoLinearLayout>(R.id.ll_standing_book_log)
            .setOnClickListener {
            val intent = Intent(this, StandingBookLogActivity::class.java)
            intent.putExtra("companyID", list[clickPosition].company_id)
            startActivity(intent)
            selectDialog?.dismiss()
        }

        selectView.findViewById<AutoLinearLayout>(R.id.ll_event)
            .setOnClickListener {
            val intent = Intent(this, CompanyEventActivity::class.java)
            intent.putExtra("companyID", list[clickPosition].company_id)
            startActivity(intent)
            selectDialog?.dismiss()
        }

        selectView.findViewById<AutoLinearLayout>(R.id.ll_company_employee)
            .setOnClickListener {
            val intent = Intent(this, CompanyEmployeeActivity::class.java)
            intent.putExtra("companyID", list[clickPosition].company_id)
            startActivity(intent)
            selectDialog?.dismiss()
        }

        selectView.findViewById<TextView>(R.id.cancel)
            .setOnClickListener {
            selectDialog?.dismiss()
        }

        // setLayout comes after the content is set, so the bottom sheet spans the full screen
        // width and wraps its height.
        selectWindow.setContentView(selectView)
        selectWindow.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Each adapter wraps the same ArrayList the request code mutates, so notifyDataSetChanged is
     * enough to refresh a view without creating a new adapter.
     */
    private fun initView() {
        loadingDialog = LoadingDialog(this, OkHttpUtils.getInstance())
        this.findViewById<TextView>(R.id.title_text).text = buildingBean.building_name

        typeAdapter =
            ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typeList)
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        this.findViewById<Spinner>(R.id.sp_company_type).adapter = typeAdapter

        colorAdapter =
            ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, colorList)
        colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        this.findViewById<Spinner>(R.id.sp_company_color).adapter = colorAdapter

        levelAdapter =
            ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, levelList)
        levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        this.findViewById<Spinner>(R.id.sp_company_level).adapter = levelAdapter

        companyAdapter = CompanyAdapter(this, list)
        this.findViewById<ListView>(R.id.company_list).adapter = companyAdapter
    }

    override fun onClick(v: View?) {
        // Compares against the views looked up by id, because both views share this activity as
        // their listener.
        if (v == this.findViewById<AutoLinearLayout>(R.id.back_imageView)) {
            finish()
        } else if (v == this.findViewById<TextView>(R.id.tv_search)) {
            // The search button reuses the page-1 request, picking up whatever is in the floor and
            // name fields.
            refresh = true
            sendForGetBuildingCompany()
        }
    }

    /**
     * Ends both the refresh and the load-more animation whichever one started, so one cleanup fits
     * every trigger. Clearing load here means the next request defaults to page 1.
     */
    private fun finishRefresh() {
        loadingDialog.dismiss()
        this.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
        this.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
        load = false
        refresh = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the addActivity call in onCreate.
        ActivityManager.removeActivity(this)
    }


}
