package com.evsara.security.activity

import android.os.Handler
import android.os.Message

/**
 * Told by each finished photo upload of PeopleActivity. Sends the form once every upload has come
 * back.
 */
class PeopleHandler(private val activity: PeopleActivity) : Handler() {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        activity.check[msg.what] = true
        if (activity.checkUpload()) {
            activity.sendForSubmit()
        }
    }
}
