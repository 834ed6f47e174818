package com.evsara.security.activity.security

import android.os.Handler
import android.os.Message

/**
 * Submits the registration once every photo upload has reported success (message 0).
 */
class PersonRegistrationHandler(private val activity: PersonRegistrationActivity) : Handler() {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        if (msg.what == 0 && activity.checkUpload()) {
            activity.sendForSubmit()
        }
    }
}
