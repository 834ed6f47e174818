/*
 * Shows a fixed help layout and loads nothing; the only control is the back bar, which finishes
 * the activity.
 */
package com.evsara.security.activity

import android.os.Bundle
import com.evsara.security.R
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout

/**
 * 帮助（设置页打开）
 */
class HelpActivity : AutoLayoutActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener { finish() }
    }
}
