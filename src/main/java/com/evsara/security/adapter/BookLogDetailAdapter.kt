/*
 * Binds each log detail record to a row that shows its ordinance text and a result, which is
 * either plain text or images. getView reuses recycled rows through a ViewHolder kept in the
 * view's tag. It hides every result widget, then reveals only the one that matches the record's
 * content type. Image taps are not handled here but are passed, with the row position, to two
 * listeners; both are lateinit, so the owner must set them through their setters before any image
 * row can be tapped.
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
import com.evsara.security.bean.BookLogDetailBean
import com.evsara.security.utils.AutoUtils

class BookLogDetailAdapter(private val context: Context, private var list: ArrayList<BookLogDetailBean>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val holder: ViewHolder
        val view: View?

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_book_log_detail, parent, false)
            AutoUtils.auto(view)
            holder = ViewHolder()

            holder.title = view!!.findViewById(R.id.tv_title)
            holder.tvResult = view.findViewById(R.id.tv_result)
            holder.ivResult = view.findViewById(R.id.iv_result)
            holder.btImage = view.findViewById(R.id.bt_photo)

            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        holder.title.text = list[position].ordinance_content

        // Recycled rows keep the visibility left by their previous record, so all three result
        // widgets are hidden first; otherwise a text row could still show an old image or button.
        holder.ivResult.visibility = View.GONE
        holder.btImage.visibility = View.GONE

        holder.tvResult.visibility = View.GONE
        // type "3" holds image urls: a single url is shown inline, several are opened via the button
        if (list[position].account_content_type == "3") {
            if (list[position].account_content != "") {
                // For example, "a.jpg" loads inline, while "a.jpg,b.jpg" shows only the button; an
                // empty string leaves every result widget hidden.
                if (!list[position].account_content.contains(",")) {
                    holder.ivResult.visibility = View.VISIBLE
                    Glide.with(context).load(list[position].account_content).into(holder.ivResult)
                    holder.ivResult.setOnClickListener {
                        imageClickListener.onImageClick(position)
                    }
                } else {
                    holder.btImage.visibility = View.VISIBLE
                    holder.btImage.setOnClickListener {
                        imageButtonClickListener.onImageButtonClick(position)
                    }
                }
            }
        } else {
            holder.tvResult.text = list[position].account_content
            holder.tvResult.visibility = View.VISIBLE
        }

        return view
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

    /**
     * Read on tap with no null check, so an unset listener throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var imageClickListener: OnImageClickListener

    fun setOnImageClickListener(imageClickListener: OnImageClickListener) {
        this.imageClickListener = imageClickListener
    }

    interface OnImageClickListener {
        fun onImageClick(position: Int)
    }

    private lateinit var imageButtonClickListener: OnImageButtonClickListener

    fun setOnImageButtonClickListener(imageButtonClickListener: OnImageButtonClickListener) {
        this.imageButtonClickListener = imageButtonClickListener
    }

    interface OnImageButtonClickListener {
        fun onImageButtonClick(position: Int)
    }

    /**
     * Holds the cached child views of one row, filled once at inflation.
     */
    inner class ViewHolder {
        lateinit var title: TextView
        lateinit var tvResult: TextView
        lateinit var ivResult: ImageView
        lateinit var btImage: Button
    }
}
