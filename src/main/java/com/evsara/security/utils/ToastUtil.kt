package com.evsara.security.utils

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.evsara.security.views.LoadingDialog

/**
 * Short toasts shared by the screens. Many callers are OkHttp callbacks on a background thread,
 * so every toast is posted to the main thread.
 */
class ToastUtil {
    companion object {

        private val handler = Handler(Looper.getMainLooper())

        fun showToast(context: Context, msg: String) {
            handler.post { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
        }

        /**
         * 网络请求失败
         */
        fun showNetErrorToast(context: Context) {
            showToast(context, "网络出错，请稍后重试！")
        }

        /**
         * Closes the loading dialog on the activity's UI thread, then shows the network error.
         */
        fun showNetErrorToast(context: Context, activity: Activity, loadingDialog: LoadingDialog) {
            activity.runOnUiThread { loadingDialog.dismiss() }
            showNetErrorToast(context)
        }

        /**
         * 返回数据解析失败
         */
        fun showJsonErrorToast(context: Context) {
            showToast(context, "系统出错，请联系管理员！")
        }

        fun showJsonErrorToast(context: Context, activity: Activity, loadingDialog: LoadingDialog) {
            activity.runOnUiThread { loadingDialog.dismiss() }
            showJsonErrorToast(context)
        }
    }
}
