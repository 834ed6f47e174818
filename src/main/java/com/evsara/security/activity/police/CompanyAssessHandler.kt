package com.evsara.security.activity.police

import android.os.Handler
import android.os.Message

class CompanyAssessHandler(private val activity: CompanyAssessActivity) : Handler() {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        // Submits only when every checkList flag is true; an empty checkList submits at once.
        if (msg.what == 0) {
            for (b in activity.checkList) {
                if (!b) {
                    return
                }
            }
            if (!activity.new_) {
                activity.sendForSubmitAssessCompany()
            } else {
                activity.submitNewAssess()
            }
        }
    }
}
