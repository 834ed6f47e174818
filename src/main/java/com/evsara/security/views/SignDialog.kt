/*
 * Wraps a SignatureView in a non-cancelable dialog whose three buttons submit, cancel or clear the
 * drawing. Confirm hands the view to the caller's listener and leaves the dialog open, so the
 * caller must call dismiss() when done. Cancel closes the dialog without notifying the listener.
 */
package com.evsara.security.views

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import com.evsara.security.R

class SignDialog(context: Context, onSignSubmitClickListener: OnSignSubmitClickListener) {

    private val signatureView: SignatureView
    private val dialog: AlertDialog

    init {
        val signView = LayoutInflater.from(context).inflate(R.layout.dialog_sign, null)
        signatureView = signView.findViewById(R.id.signature_view)

        dialog = AlertDialog.Builder(context)
                .setView(signView)
                .setCancelable(false)
                .create()

        signView.findViewById<Button>(R.id.confirm)
                .setOnClickListener({
                    onSignSubmitClickListener.onSignSubmitClick(signatureView)
                })
        signView.findViewById<Button>(R.id.cancel)
                .setOnClickListener({
                    dialog.dismiss()
                })

        signView.findViewById<Button>(R.id.clear)
                .setOnClickListener({
                    signatureView.clear()
                })
    }

    fun show() {
        dialog.show()
        dialog.window?.setBackgroundDrawable(null)
    }

    fun dismiss() {
        dialog.dismiss()
    }

    /**
     * The caller implements this to receive the signature view each time confirm is pressed, which
     * may happen more than once while the dialog stays open.
     */
    interface OnSignSubmitClickListener {

        fun onSignSubmitClick(signatureView: SignatureView)
    }
}
