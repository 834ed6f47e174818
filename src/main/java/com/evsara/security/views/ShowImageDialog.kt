/*
 * Shows a list of image entries in a grid inside a dialog that is built once in the constructor.
 * Tapping a cell opens ShowPICActivity with that entry's path. The layout's single button only
 * closes the dialog. Callers then use show() and dismiss() on that same instance.
 */
package com.evsara.security.views

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.widget.Button
import android.widget.GridView
import com.evsara.security.R
import com.evsara.security.activity.ShowPICActivity
import com.evsara.security.adapter.GridViewAdapter
import com.evsara.security.bean.GridViewBean

class ShowImageDialog(context: Context, list: ArrayList<GridViewBean>) {

    private val gridView: GridView
    private val dialog: AlertDialog

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_show_image, null)
        gridView = view.findViewById(R.id.gView_show_image)
        val adapter = GridViewAdapter(context, list, false)
        adapter.setOnImageClickListener(object : GridViewAdapter.OnImageClickListener {
            override fun onImageClick(position: Int) {
                var intent = Intent(context, ShowPICActivity::class.java)
                // The position indexes the same list given to the adapter, so the path matches the
                // tapped cell and is passed under the "image" extra.
                intent.putExtra("image",list.get(position).path)
                context.startActivity(intent)
            }
        })
        gridView.adapter = adapter

        // Because it is not cancelable, back presses and outside taps leave it open, and only the
        // button or dismiss() closes it.
        dialog = AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(false)
                .create()
        view.findViewById<Button>(R.id.bt_show_image_save).setOnClickListener({
            dialog.dismiss()
        })
    }

    fun show() {
        dialog.show()
        // Removing the window background leaves the inflated layout as the only visible frame.
        dialog.window?.setBackgroundDrawable(null)
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
