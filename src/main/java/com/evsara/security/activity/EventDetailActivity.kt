/*
 * Shows one company event passed in through the launching Intent: its text fields, up to three
 * pictures, a video thumbnail and a voice clip, each media section revealed only when its field is
 * non-empty. onCreate must read the bean before initListener wires the clicks, because onClick
 * reads the same companyEventBean field to choose which picture or video URL to hand to
 * ShowPICActivity or VideoViewActivity.
 */
package com.evsara.security.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.bumptech.glide.Glide
import com.evsara.security.R
import com.evsara.security.bean.CompanyEventBean
import com.evsara.security.utils.ActivityManager
import com.zhy.autolayout.AutoLayoutActivity
import kotlinx.android.synthetic.main.activity_event_detail.*

class EventDetailActivity:AutoLayoutActivity(),View.OnClickListener{
    // Set once in onCreate from the "companyEventBean" extra; onClick relies on it being
    // initialised before any listener can fire.
    private lateinit var companyEventBean: CompanyEventBean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_detail)
        // The cast throws if the extra is missing or holds another type, so callers must put a
        // CompanyEventBean under exactly this key.
        companyEventBean = intent.getSerializableExtra("companyEventBean") as CompanyEventBean
        info_text.text = companyEventBean.event_content
        info_address.text = companyEventBean.event_address
        // The second and third pictures are checked only inside this branch, so they stay hidden
        // whenever the first picture field is empty, even if they have values.
        if (companyEventBean.event_img1 != "") {
            image_layout.visibility = View.VISIBLE
            Glide.with(this).load(companyEventBean.event_img1).into(this.add_image1)
            if (companyEventBean.event_img2 != "") {
                add_image2.visibility = View.VISIBLE
                Glide.with(this).load(companyEventBean.event_img2).into(this.add_image2)
            }
            if (companyEventBean.event_img3 != "") {
                add_image3.visibility = View.VISIBLE
                Glide.with(this).load(companyEventBean.event_img3).into(this.add_image3)
            }
        }

        if (companyEventBean.event_vedio_img != "") {
            video_layout.visibility = View.VISIBLE
            // Only the thumbnail is loaded here; tapping it opens the video from event_vedio,
            // which is a different field.
            Glide.with(this).load(companyEventBean.event_vedio_img).into(add_video)
        }
        if (companyEventBean.event_voice != "") {
            extra_voice_layout.visibility = View.VISIBLE
            // The voice path is handed to the player view only in this case; otherwise its layout
            // keeps its layout-defined visibility.
            mission_voice.playPath = companyEventBean.event_voice
        }
        event_type_text.text = companyEventBean.event_type_text
        initListener()
    }

    override fun onClick(v: View?) {
        when (v) {
            add_image1 -> {
                val intent = Intent(this, ShowPICActivity::class.java)
                intent.putExtra("image", companyEventBean.event_img1)
                this.startActivity(intent)
            }
            add_image2 -> {
                val intent = Intent(this, ShowPICActivity::class.java)
                intent.putExtra("image", companyEventBean.event_img2)

                this.startActivity(intent)
            }
            add_image3 -> {
                val intent = Intent(this, ShowPICActivity::class.java)
                intent.putExtra("image", companyEventBean.event_img3)

                this.startActivity(intent)
            }
            add_video -> {
                val intent = Intent(this, VideoViewActivity::class.java)
                intent.putExtra("url", companyEventBean.event_vedio)
                intent.putExtra("title", "事件视频")
                startActivity(intent)
            }
            back_imageView->{
                finish()
            }
        }
    }

    // All five views share this activity's onClick, which tells them apart by comparing the
    // clicked view against each one.
    private fun initListener() {
        add_image1.setOnClickListener(this)
        add_image2.setOnClickListener(this)
        add_image3.setOnClickListener(this)
        add_video.setOnClickListener(this)
        back_imageView.setOnClickListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
    }
}
