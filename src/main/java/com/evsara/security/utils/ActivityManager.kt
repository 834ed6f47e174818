/*
 * Keeps a process-wide list of open activities so screens can be closed from anywhere, and returns
 * the user to login when a server reply shows the session is gone. Screens join through
 * addActivity and leave through removeActivity. The typed remove methods close one screen of a
 * given class, and checkIsLogin tears down every tracked screen.
 */
package com.evsara.security.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.evsara.security.activity.EducationVideoActivity
import com.evsara.security.activity.LearningActivity
import com.evsara.security.activity.start.LoginActivity
import org.json.JSONObject

class ActivityManager {
    companion object {

        private val activities = ArrayList<Activity>()

        fun removeEducationVideoActivity() {
            var activity: Activity? = null
            // Scans the whole list and keeps the last EducationVideoActivity found, so with two
            // entries only the later one is removed and finished; with none, nothing happens.
            activities.forEach {
                if (it is EducationVideoActivity) {
                    activity = it
                }
            }
            if (activity != null) {
                activities.remove(activity)
                activity?.finish()
            }
        }

        fun removeLearningActivity() {
            var activity: Activity? = null
            activities.forEach {
                if (it is LearningActivity) {
                    activity = it
                }
            }
            if (activity != null) {
                activities.remove(activity)
                activity?.finish()
            }
        }

        /**
         * 添加Activity
         *
         * @param activity 要添加的Activity
         */
        fun addActivity(activity: Activity) {
            activities.add(activity)
        }

        /**
         * 移除Activity
         *
         * @param activity 要移除的Activity
         */
        fun removeActivity(activity: Activity) {
            activities.remove(activity)
        }

        /**
         * 关闭所有Activity
         */
        fun finishAll() {
            // Finishes every tracked activity but leaves them in the list; removeAll clears it
            // afterwards.
            activities.forEach {
                it.finish()
            }
        }

        fun removeAll() {
            activities.clear()
        }

        /**
         * 检查是否需要登录
         *
         * @param activity 需要登录的Activity
         * @param jsonObject 登录失败的数据
         */
        @JvmStatic
        fun checkIsLogin(activity: Activity, jsonObject: JSONObject) {
            // Logs out only for status 0 together with one of the two messages (login required,
            // user not found); optInt yields 0 for a missing status, so the message test does the
            // narrowing.
            if (jsonObject.optInt("status") == 0 && (jsonObject.optString("msg") == "请先登录" || jsonObject.optString("msg") == "用户不存在")) {
                activity.runOnUiThread {
                    Toast.makeText(activity, jsonObject.optString("msg"), Toast.LENGTH_SHORT)
                        .show()
                    val editor = activity.getSharedPreferences("USERINFO", Context.MODE_PRIVATE).edit()
                    editor.clear()
                    editor.putBoolean("firstUse", false)
                    editor.apply()
                    activity.startActivity(Intent(activity, LoginActivity::class.java))
                    // The login screen starts first, the tracked screens finish while the list is
                    // still filled, and only then is the list emptied.
                    finishAll()
                    removeAll()
                }
            }
        }

    }
}
