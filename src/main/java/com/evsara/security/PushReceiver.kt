package com.evsara.security

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.JPushInterface
import com.evsara.security.activity.MainActivity
import org.json.JSONObject

/**
 * Receives the push service's messages and notifications and marks their tile on MainActivity's grid
 * while it is open: 任务 when the push's extras name an order (order_id), 消息 for any other push.
 */
class PushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.ACTION_NOTIFICATION_RECEIVED -> {
                val main = try {
                    MainActivity.instance
                } catch (e: UninitializedPropertyAccessException) {
                    return
                }
                if (main.isFinishing || main.isDestroyed) return
                val extras = JSONObject(intent.getStringExtra(JPushInterface.EXTRA_EXTRA) ?: "{}")
                MainActivity.updateGridView(!extras.has("order_id"))
            }
        }
    }
}
