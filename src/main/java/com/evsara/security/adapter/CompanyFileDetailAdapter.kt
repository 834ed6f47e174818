/*
 * Binds InfoBean entries to detail rows that show a title plus either a text value or an image
 * result. Entries with type 2 render showImg: a single URL is loaded inline with Glide, while a
 * comma-separated list only reveals a button. Every other type shows value as text. Taps on the
 * image or button are passed, with the row position, to listeners that must be registered through
 * the two setters before such a tap can happen, since those fields are lateinit.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.evsara.security.R
import com.evsara.security.bean.InfoBean
import com.evsara.security.utils.AutoUtils
import java.util.ArrayList

class CompanyFileDetailAdapter(private val context: Context, private var list: ArrayList<InfoBean>) : BaseAdapter() {

    private lateinit var imageClickListener: OnImageClickListener
    private lateinit var imageButtonClickListener: OnImageButtonClickListener

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        var viewHolder: ViewHolder
        var view = convertView
        if (view == null) {

            view = LayoutInflater.from(context).inflate(R.layout.item_book_log_detail, parent, false)

            AutoUtils.auto(view)

            viewHolder = ViewHolder()
            viewHolder.title = view.findViewById(R.id.tv_title)
            viewHolder.tvResult = view.findViewById(R.id.tv_result)
            viewHolder.ivResult = view.findViewById(R.id.iv_result)
            viewHolder.btImage = view.findViewById(R.id.bt_photo)
            view.tag = viewHolder
        } else {
            viewHolder = view.tag as ViewHolder
        }
        viewHolder.title.text = list[position].name
        // All three result views are hidden first because a recycled row may still show the image,
        // button or text of the item it displayed before; each branch then reveals only what its
        // item needs.
        viewHolder.ivResult.visibility = View.GONE
        viewHolder.btImage.visibility = View.GONE
        viewHolder.tvResult.visibility = View.GONE
        if (list[position].type == 2) {
            // An empty showImg leaves a type-2 row showing only its title.
            if (list[position].showImg != "") {
                // A single image is shown inline; several comma-separated images open via the button
                if (!list[position].showImg.contains(",")) {
                    viewHolder.ivResult.visibility = View.VISIBLE
                    Glide.with(context).load(list[position].showImg).into(viewHolder.ivResult)

                    // The click listener is reassigned on every bind so the captured position
                    // always matches the item this row currently shows.
                    viewHolder.ivResult.setOnClickListener {
                        imageClickListener.onImageClick(position)
                    }
                } else {
                    viewHolder.btImage.visibility = View.VISIBLE
                    viewHolder.btImage.setOnClickListener {
                        imageButtonClickListener.onImageButtonClick(position)
                    }
                }
            }

        } else {
            // Every type other than 2 takes this branch.
            viewHolder.tvResult.text = list[position].value
            viewHolder.tvResult.visibility = View.VISIBLE
        }

        return view!!
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return list.size
    }


    fun setOnImageClickListener(imageClickListener: OnImageClickListener) {
        this.imageClickListener = imageClickListener
    }

    fun setOnImageButtonClickListener(imageButtonClickListener: OnImageButtonClickListener) {
        this.imageButtonClickListener = imageButtonClickListener
    }

    inner class ViewHolder {
        lateinit var title: TextView
        lateinit var tvResult: TextView
        lateinit var ivResult: ImageView
        lateinit var btImage: Button
    }

    interface OnImageClickListener {
        fun onImageClick(position: Int)
    }

    interface OnImageButtonClickListener {
        fun onImageButtonClick(position: Int)
    }
}
