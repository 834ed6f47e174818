// Stands in for JPush (cn.jpush.android.api; a push service with native code and an app key, not served): plain
// stand-in. Nothing registers, so the registration id is empty and no push arrives.
package cn.jpush.android.api

import android.content.Context

object JPushInterface {

    fun setDebugMode(debug: Boolean) {}

    fun init(context: Context) {}

    fun getRegistrationID(context: Context): String {
        return ""
    }
}
