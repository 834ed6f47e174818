/*
 * Shows the detail rows of the assessment log passed in the intent extra assessLogBean, in a list
 * through AssessLogDetailAdapter. The back button finishes the screen.
 */
package com.evsara.security.activity

import android.view.View

import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.AssessLogDetailAdapter
import com.evsara.security.bean.AssessLogBean
import com.evsara.security.bean.AssessLogDetailBean
import com.zhy.autolayout.AutoLayoutActivity

import android.os.Bundle

import kotlinx.android.synthetic.main.activity_assess_log_detail.*

/**
 * Classname: com.evsara.security.activity.AssessLogDetailActivity
 */

class AssessLogDetailActivity : AutoLayoutActivity(), View.OnClickListener {

    private lateinit var myApplication: MyApplication
    private lateinit var list :  List<AssessLogDetailBean>
    private lateinit var assessLogBean: AssessLogBean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assess_log_detail)
        myApplication = application as MyApplication

        // The cast is non-null, so starting this screen without the extra throws.
        assessLogBean = intent.getSerializableExtra("assessLogBean") as AssessLogBean

        list = assessLogBean.detail_list
        initView()
        initListener()
    }

    private fun initListener() {
        back_imageView.setOnClickListener(this)
    }

    private fun initView() {
        // The cast requires detail_list to be an ArrayList at runtime, or it throws
        // ClassCastException.
        val adapter = AssessLogDetailAdapter(this, list as ArrayList<AssessLogDetailBean>)
        log_list.adapter = adapter
    }

    override fun onClick(v: View?) {
        // Only the back image is wired to this listener.
        if (v == back_imageView) {
            finish()
        }
    }
}
