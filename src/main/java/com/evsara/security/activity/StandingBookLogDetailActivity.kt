/*
 * Lists the detail entries of one BookLogBean, passed in as a Serializable extra, in a ListView
 * through BookLogDetailAdapter. onCreate reads the bean and its account_list before initView
 * builds the adapter, so both click callbacks index that same list by row position. Tapping a
 * row's image opens ShowPICActivity on its account_content. The image button splits that content
 * into several files and shows them in a ShowImageDialog.
 */
package com.evsara.security.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ListView
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.BookLogDetailAdapter
import com.evsara.security.bean.BookLogBean
import com.evsara.security.bean.BookLogDetailBean
import com.evsara.security.bean.GridViewBean
import com.evsara.security.views.ShowImageDialog
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout

class StandingBookLogDetailActivity : AutoLayoutActivity() {
    private lateinit var myApplication: MyApplication
    private lateinit var bookLogBean: BookLogBean
    private lateinit var list: List<BookLogDetailBean>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_standing_book_log_detail)
        myApplication=application as MyApplication
        // The caller must put a BookLogBean under "bookLogBean", because the cast has no fallback.
        bookLogBean = intent.getSerializableExtra("bookLogBean") as BookLogBean
        list=bookLogBean.account_list
        Log.e("account_list",bookLogBean.account_list.toString())
        initView()
        initListener()
    }

    private fun initListener() {
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener {
            finish()
        }
    }

    private fun initView() {
        val detailAdapter = BookLogDetailAdapter(this, list as ArrayList<BookLogDetailBean>)
        detailAdapter.setOnImageClickListener(object : BookLogDetailAdapter.OnImageClickListener {
            override fun onImageClick(position: Int) {
                val intent = Intent(this@StandingBookLogDetailActivity, ShowPICActivity::class.java)
                // No "base64" extra is set, so ShowPICActivity passes the whole account_content
                // string to Glide.
                intent.putExtra("image",list[position].account_content)
                startActivity(intent)
            }
        })
        detailAdapter.setOnImageButtonClickListener(object : BookLogDetailAdapter.OnImageButtonClickListener {
            override fun onImageButtonClick(position: Int) {
                val gList = ArrayList<GridViewBean>()
                val bean = list[position]
                Log.e("1111111111111",bean.account_content)
                // account_content holds comma-separated files; for example "a.jpg,b.jpg" gives two
                // GridViewBean entries, each built with the file string for both arguments.
                for (file in bean.account_content.split(",")) {
                    gList.add(GridViewBean(file, file))
                }
                ShowImageDialog(this@StandingBookLogDetailActivity, gList).show()
            }
        })
        findViewById<ListView>(R.id.log_list).adapter = detailAdapter
    }
}
