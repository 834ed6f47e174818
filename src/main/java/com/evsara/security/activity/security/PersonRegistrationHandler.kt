package com.evsara.security.activity.security

import android.os.Handler
import android.os.Message

/**
 * Marks the photo upload of slot msg.what done, on the main thread, so that only the last upload's
 * message finds every slot done and submits the registration.
 */
class PersonRegistrationHandler(private val activity: PersonRegistrationActivity) : Handler() {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        activity.check[msg.what] = true
        if (activity.checkUpload()) {
            activity.sendForSubmit()
        }
    }
}
