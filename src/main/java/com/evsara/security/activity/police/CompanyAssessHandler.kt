package com.evsara.security.activity.police

import android.os.Handler
import android.os.Message

class CompanyAssessHandler(private val activity: CompanyAssessActivity) : Handler() {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        // msg.what is the slot of the upload that came back; set here on the main thread, so only the
        // last upload's message finds every checkList flag true and submits.
        activity.checkList[msg.what] = true
        for (b in activity.checkList) {
            if (!b) {
                return
            }
        }
        if (!activity.isNewItem) {
            activity.sendForSubmitAssessCompany()
        } else {
            activity.submitNewAssess()
        }
    }
}
