package com.evsara.security.activity

import android.os.Handler
import android.os.Message

/**
 * Told by each finished upload of FaceCollectActivity. Sends the form once every upload has come
 * back.
 */
class FaceCollectHandler(private val activity: FaceCollectActivity) : Handler() {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        activity.check[msg.what] = true
        if (activity.checkUpload()) {
            activity.sendForSubmit()
        }
    }
}
