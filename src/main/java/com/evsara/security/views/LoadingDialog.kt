/*
 * Shows a non-cancelable spinner dialog with a settable title; its cancel button closes the dialog
 * and, when a client was given, cancels that client's calls.
 */
package com.evsara.security.views

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import com.github.ybq.android.spinkit.SpinKitView
import com.evsara.security.R
import okhttp3.OkHttpClient

class LoadingDialog(context: Context, private val okHttpClient: OkHttpClient?) {

    private val spinKitView: SpinKitView
    private val textView: TextView
    private val dialog: AlertDialog

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null)
        spinKitView = view.findViewById(R.id.spin_kit)
        textView = view.findViewById(R.id.loading_title)
        dialog = AlertDialog.Builder(context).create().apply {
            setView(view)
            setCancelable(false)
        }
        view.findViewById<TextView>(R.id.loading_cancel).setOnClickListener {
            dialog.dismiss()
            // cancelAll stops every queued and running call on this client, not only the one the
            // dialog waits for; with a null client only the dialog closes.
            okHttpClient?.dispatcher?.cancelAll()
        }
    }

    fun setTitle(titleText: String) {
        textView.text = titleText
    }

    fun show() {
        dialog.show()
        dialog.window?.setBackgroundDrawable(null)
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
