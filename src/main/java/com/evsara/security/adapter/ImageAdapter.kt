/*
 * Fills grid cells with images from a list of url strings. Each cell's only view, the ImageView,
 * is stored directly as the tag in place of a holder class.
 */
package com.evsara.security.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.evsara.security.R
import com.evsara.security.utils.AutoUtils

import java.util.ArrayList

/**
 * Grid cells that each load one image url.
 */
class ImageAdapter(private val context: Context, private val list: ArrayList<String>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val image: ImageView
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_image, parent, false)
            AutoUtils.auto(view)
            image = view.findViewById(R.id.iv_image)
            // The ImageView itself is the tag, so a recycled cell gets it back with one cast.
            view.tag = image
        } else {
            view = convertView
            image = view.tag as ImageView
        }
        // Runs on every bind, including for recycled cells. Glide replaces any earlier request on
        // the same ImageView, so the cell ends up with the image for its current position.
        Glide.with(context).load(list[position]).into(image)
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
}
