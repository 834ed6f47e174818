// Stands in for JPush (cn.jpush.android.api; a push service with native code and an app key, not served): plain
// stand-in. Nothing registers, so the registration id is empty and no push arrives.
package cn.jpush.android.api

import android.content.Context

object JPushInterface {

    const val ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED"

    const val ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED"

    /** The push's extras, a JSON object as text. */
    const val EXTRA_EXTRA = "cn.jpush.android.EXTRA"

    fun setDebugMode(debug: Boolean) {}

    fun init(context: Context) {}

    fun getRegistrationID(context: Context): String {
        return ""
    }
}
