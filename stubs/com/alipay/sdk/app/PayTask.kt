// Stands in for the Alipay SDK (com.alipay.sdk.app; a payment service, not served): plain stand-in. No payment
// can be made here, so every order answers "6001", not paid.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity) {

    fun payV2(orderInfo: String, showPayLoading: Boolean): Map<String, String> {
        return mapOf("resultStatus" to "6001", "memo" to "Alipay is not available in this build", "result" to "")
    }
}
