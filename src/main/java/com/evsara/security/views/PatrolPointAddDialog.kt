/*
 * One dialog instance serves both creating and renaming a patrol point: create or edit sets the
 * heading and the name field, show opens it, and the OK button passes the entered name to the
 * listener given at construction.
 */
package com.evsara.security.views

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.utils.ToastUtil

class PatrolPointAddDialog(context: Context, private val onPointOkClickListener: OnPointOkClickListener) {

    private val dialog: AlertDialog
    private val pointTitle: TextView
    private val pointName: EditText

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_patrol_point, null)
        pointTitle = view.findViewById(R.id.patrol_point_title)
        pointName = view.findViewById(R.id.patrol_point_name)
        dialog = AlertDialog.Builder(context).setView(view).setCancelable(false).create()
        view.findViewById<Button>(R.id.patrol_point_ok).setOnClickListener {
            // Only an exactly empty field is rejected, with a toast, and the dialog stays open; a
            // name made only of spaces passes.
            if (pointName.text.toString() == "") {
                ToastUtil.showToast(context, "请输入巡更点名称！")
                return@setOnClickListener
            }
            // OK does not dismiss, so the dialog stays open until dismiss is called.
            onPointOkClickListener.onPointOkClick(pointName.text.toString())
        }
        view.findViewById<Button>(R.id.patrol_point_cancel).setOnClickListener {
            dialog.dismiss()
        }
    }

    fun create() {
        pointTitle.setText("新建巡更点")
        pointName.setText("")
    }

    fun edit(name: String) {
        pointTitle.setText("编辑巡更点")
        pointName.setText(name)
    }

    fun show() {
        dialog.show()
        dialog.window?.setBackgroundDrawable(null)
    }

    fun dismiss() {
        dialog.dismiss()
    }

    interface OnPointOkClickListener {
        fun onPointOkClick(name: String)
    }
}
