/*
 * Shows the privacy policy layout. The AutoLinearLayout with id back_imageView only finishes the
 * activity, and no other state is kept.
 */
package com.evsara.security.activity.start

import android.os.Bundle
import com.evsara.security.R
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout

/**
 * 隐私政策（登录页的链接与协议弹框、设置页打开）
 */
class PrivacyPolicyActivity : AutoLayoutActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener { finish() }
    }
}
