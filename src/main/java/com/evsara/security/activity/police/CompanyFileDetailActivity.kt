/*
 * Shows the details of one company file: the bean passed in the intent holds a JSON array in
 * file_json. That array is parsed once into a list of InfoBean rows, which is handed to a list
 * adapter. Both adapter callbacks read that same list by position. One opens a single-picture
 * screen with the row's showImg, and the other splits showImg into a gallery dialog. The list is
 * filled before the adapter is built and is not changed later, so callback positions follow the
 * array order.
 */
package com.evsara.security.activity.police

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ListView
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.activity.ShowPICActivity
import com.evsara.security.adapter.CompanyFileDetailAdapter
import com.evsara.security.bean.CompanyFileBean
import com.evsara.security.bean.GridViewBean
import com.evsara.security.bean.InfoBean
import com.evsara.security.views.ShowImageDialog
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout
import org.json.JSONArray

class CompanyFileDetailActivity : AutoLayoutActivity() {
    private val list = ArrayList<InfoBean>()
    private lateinit var companyFileBean: CompanyFileBean
    private lateinit var myApplication: MyApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_file_detail)
        myApplication = application as MyApplication
        // The extra must be present and of this type, or the cast fails. initView reads this
        // field, so it must be set first.
        companyFileBean = intent.getSerializableExtra("companyFileBean") as CompanyFileBean
        initView()
        initListener()
    }

    private fun initListener() {
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener { finish() }
    }

    private fun initView() {
        // getJSONObject, getInt and getString throw JSONException on a malformed array or a
        // missing key, and nothing here catches it. A non-type-1 entry without showImg therefore
        // stops onCreate.
        val jsonArray = JSONArray(companyFileBean.file_json)
        for (i in 0 until jsonArray.length()) {
            val json = jsonArray.getJSONObject(i)
            Log.e("json", json.toString())
            val infoBean: InfoBean
            // Type 1 entries are plain text; the others also carry images
            if (json.getInt("type") == 1) {
                infoBean = InfoBean(
                    json.getString("name"),
                    json.getString("value"),
                    json.getInt("type")
                )
            } else {
                infoBean = InfoBean(
                    json.getString("name"),
                    json.getString("value"),
                    json.getInt("type"),
                    json.getString("showImg")
                )
            }
            list.add(infoBean)
        }

        val companyFileDetailAdapter = CompanyFileDetailAdapter(this, list)
        companyFileDetailAdapter.setOnImageClickListener(object : CompanyFileDetailAdapter.OnImageClickListener {
            override fun onImageClick(position: Int) {
                val intent = Intent(this@CompanyFileDetailActivity, ShowPICActivity::class.java)
                // Passes the whole showImg string as it is, unlike the button callback below,
                // which splits it.
                intent.putExtra("image", list[position].showImg)
                startActivity(intent)
            }
        })
        companyFileDetailAdapter.setOnImageButtonClickListener(object : CompanyFileDetailAdapter.OnImageButtonClickListener {
            override fun onImageButtonClick(position: Int) {
                val imageList = ArrayList<GridViewBean>()
                val infoBean = list[position]
                // showImg holds a comma-separated list of image addresses
                val imageArray = infoBean.showImg.split(",")
                for (s in imageArray) {
                    // Each address fills both fields of a GridViewBean, so "a.jpg,b.jpg" gives the
                    // dialog two entries.
                    imageList.add(GridViewBean(s, s))
                }
                val showImageDialog =
                    ShowImageDialog(this@CompanyFileDetailActivity, imageList)
                showImageDialog.show()
            }
        })
        val file_list = findViewById<ListView>(R.id.file_list)
        file_list.adapter = companyFileDetailAdapter
    }
}
