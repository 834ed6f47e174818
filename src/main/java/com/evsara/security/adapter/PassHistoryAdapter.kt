/*
 * Binds a list of PassHistoryBean records into list rows that show text fields, up to three images
 * and an optional submit button. getView inflates a row only when no recycled view is passed in,
 * caches its child views in a ViewHolder kept in the row's tag, then rebinds every field for the
 * current position. Image taps open ShowPICActivity with that image's value. Submit taps are
 * forwarded by position to the listener given to setOnSubmitPhotoClickListener, which must be set
 * before any submit button is tapped.
 */
package com.evsara.security.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.evsara.security.R
import com.evsara.security.activity.ShowPICActivity
import com.evsara.security.bean.PassHistoryBean
import com.evsara.security.utils.AutoUtils

import java.util.ArrayList

/**
 * showSubmit gives the submit button the same visibility on every row for the adapter's whole
 * life.
 */
class PassHistoryAdapter(private val context: Context, private var list: ArrayList<PassHistoryBean>, private val showSubmit: Boolean) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        var holder: ViewHolder
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_pass_history, parent, false)
            // AutoUtils.auto runs only on newly inflated rows, never on recycled ones.
            AutoUtils.auto(view)
            holder = ViewHolder()
            holder.deviceName = view.findViewById(R.id.tv_device_name)
            holder.name = view.findViewById(R.id.tv_name)
            holder.address = view.findViewById(R.id.tv_address)
            holder.company = view.findViewById(R.id.tv_company)
            holder.createTime = view.findViewById(R.id.tv_create_time)
            holder.submitPhoto = view.findViewById(R.id.submit_photo)
            holder.ivImg = view.findViewById(R.id.iv_img)
            holder.ivHealth = view.findViewById(R.id.iv_health)
            holder.ivTravel = view.findViewById(R.id.iv_travel)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }
        // Visibility is set on every bind, not just at inflation, because a recycled row keeps
        // whatever state the previous item left on it.
        holder.submitPhoto.visibility = if (showSubmit) View.VISIBLE else View.GONE
        val bean = list[position]
        holder.deviceName.text = bean.device_name
        holder.name.text = bean.name
        // The listener is replaced on each bind so the captured position matches the row's current
        // item. A tap before setOnSubmitPhotoClickListener throws, because the listener field is
        // lateinit.
        holder.submitPhoto.setOnClickListener {
            onSubmitPhotoClickListener.onSubmitPhotoClick(position)
        }
        // An empty image field hides its view; any other value shows it, and the content is then
        // loaded below.
        holder.ivImg.visibility = if (bean.img == "") View.GONE else View.VISIBLE
        holder.ivHealth.visibility = if (bean.health_code_photo == "") View.GONE else View.VISIBLE
        holder.ivTravel.visibility = if (bean.travel_code_photo == "") View.GONE else View.VISIBLE
        if (bean.img != "") {
            // The main picture comes from the bean's ready-made bitmap, while Glide fetches the
            // health and travel photos from their stored values.
            holder.ivImg.setImageBitmap(bean.bitmap)
        }
        if (bean.health_code_photo != "") {
            Glide.with(context).load(bean.health_code_photo).into(holder.ivHealth)
        }
        if (bean.travel_code_photo != "") {
            Glide.with(context).load(bean.travel_code_photo).into(holder.ivTravel)
        }

        holder.ivImg.setOnClickListener {
            val intent = Intent(context, ShowPICActivity::class.java)
            // Only the main-picture tap sets the base64 extra; the health and travel taps send
            // just the image value.
            intent.putExtra("base64", true)
            intent.putExtra("image", bean.img)
            context.startActivity(intent)
        }
        holder.ivHealth.setOnClickListener {
            val intent = Intent(context, ShowPICActivity::class.java)
            intent.putExtra("image", bean.health_code_photo)
            context.startActivity(intent)
        }
        holder.ivTravel.setOnClickListener {
            val intent = Intent(context, ShowPICActivity::class.java)
            intent.putExtra("image", bean.travel_code_photo)
            context.startActivity(intent)
        }
        holder.address.text = bean.address
        holder.company.text = bean.company_name
        holder.createTime.text = bean.create_time
        // view is non-null here because it is either the recycled convertView or a freshly
        // inflated row.
        return view!!
    }

    override fun getItem(position: Int) = list[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getCount() = list.size

    /**
     * Holds the row's child views so findViewById runs only at inflation. The holder is stored in
     * the row's tag and read back when the row is reused.
     */
    inner class ViewHolder {
        lateinit var deviceName: TextView
        lateinit var name: TextView
        lateinit var address: TextView
        lateinit var company: TextView
        lateinit var createTime: TextView
        lateinit var submitPhoto: Button
        lateinit var ivImg: ImageView
        lateinit var ivHealth: ImageView
        lateinit var ivTravel: ImageView
    }

    private lateinit var onSubmitPhotoClickListener: OnSubmitPhotoClickListener

    fun setOnSubmitPhotoClickListener(onSubmitPhotoClickListener: OnSubmitPhotoClickListener) {
        this.onSubmitPhotoClickListener = onSubmitPhotoClickListener
    }

    interface OnSubmitPhotoClickListener {
        fun onSubmitPhotoClick(position: Int)
    }
}
