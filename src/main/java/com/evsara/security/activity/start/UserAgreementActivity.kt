/*
 * Shows the user agreement layout. The AutoLinearLayout with id back_imageView only finishes the
 * activity, and no other state is kept.
 */
package com.evsara.security.activity.start

import android.os.Bundle
import com.evsara.security.R
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout

/**
 * 用户协议（登录页的链接与协议弹框、设置页打开）
 */
class UserAgreementActivity : AutoLayoutActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_agreement)
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener { finish() }
    }
}
