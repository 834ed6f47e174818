/*
 * Shows one check log passed in through the launching Intent. Its detail rows fill a list and its
 * image URLs fill a grid. Tapping a grid cell opens that image full screen. Tapping a detail row
 * stores that row in checkLogDetailBean and fills the text fields and the photo and video
 * thumbnails. Taps on those thumbnails, and on the multi-photo button, read that same stored row
 * in onClick to open an image viewer, a video player or an image dialog.
 */
package com.evsara.security.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import com.bumptech.glide.Glide
import com.evsara.security.MyApplication
import com.evsara.security.R
import com.evsara.security.adapter.CheckLogDetailAdapter
import com.evsara.security.adapter.ImageAdapter
import com.evsara.security.bean.CheckLogBean
import com.evsara.security.bean.CheckLogDetailBean
import com.evsara.security.bean.GridViewBean
import com.evsara.security.views.ShowImageDialog
import com.zhy.autolayout.AutoLayoutActivity
import kotlinx.android.synthetic.main.activity_check_log_detail.*

class CheckLogDetailActivity : AutoLayoutActivity(),View.OnClickListener {
    private var myApplication: MyApplication?=null
    // Set only by a row tap in log_list; onClick reads it for every thumbnail and button target,
    // so those taps need a row picked first.
    private lateinit var checkLogDetailBean:CheckLogDetailBean
    private lateinit var checkLogBean: CheckLogBean
    private lateinit var list:List<CheckLogDetailBean>
    private lateinit var listImages:List<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_log_detail)
        myApplication = application as MyApplication
        // The extra must hold a CheckLogBean; a missing or differently typed extra makes this cast
        // throw.
        checkLogBean = intent
            .getSerializableExtra("checkLogBean") as CheckLogBean
        list = checkLogBean.detail_list
        listImages = checkLogBean.dd_integral_imgs
        // initView reads list and listImages, so both must be assigned above before it runs.
        initView()
        initListener()
    }

    private fun initListener() {
        back_imageView.setOnClickListener(this)
        iv_photo.setOnClickListener(this)
        iv_reply_photo.setOnClickListener(this)
        iv_video.setOnClickListener(this)
        iv_reply_video.setOnClickListener(this)
        bt_photo.setOnClickListener(this)
        // The grid position indexes listImages directly, which works because initView built the
        // grid adapter over that same list.
        gv_images.setOnItemClickListener { parent, view, position, l ->

            val intent =Intent(this@CheckLogDetailActivity,ShowPICActivity::class.java)
            intent.putExtra("image",listImages[position])
            startActivity(intent)

        }
        log_list.setOnItemClickListener { parent, view, position, l ->
            checkLogDetailBean=list[position]
            Log.e("22222222222222",checkLogDetailBean.toString())
            // Each empty field is replaced by the same placeholder text rather than left blank;
            // for example, a reply_text of "" shows the placeholder.
            tv_content.setText(if (checkLogDetailBean.examine_text=="") "无" else checkLogDetailBean.examine_text)
            tv_reply.setText(if (checkLogDetailBean.reply_text=="") "无" else checkLogDetailBean.reply_text)
            tv_time.setText(if (checkLogDetailBean.examine_time=="") "无" else checkLogDetailBean.examine_time)
            tv_reply_time.setText(if (checkLogDetailBean.reply_time=="") "无" else checkLogDetailBean.reply_time)

            // With a photo, all three photo views are hidden first, then exactly one of iv_photo or
            // bt_photo is shown; without one, only tv_photo. A row picked earlier leaves nothing
            // stale behind.
            if (checkLogDetailBean.examine_photo != "") {
                tv_photo.visibility = View.GONE
                iv_photo.visibility = View.GONE
                bt_photo.visibility = View.GONE
                // A comma-separated value holds several photos, shown through the button dialog
                if (!checkLogDetailBean.examine_photo.contains(",")) {
                    iv_photo.visibility = View.VISIBLE
                    Glide.with(this)
                        .load(checkLogDetailBean.examine_photo)
                        .into(iv_photo)
                } else {
                    bt_photo.visibility = View.VISIBLE
                }
            } else {
                tv_photo.visibility = View.VISIBLE
                iv_photo.visibility = View.GONE
                bt_photo.visibility = View.GONE
            }
            // The reply photo and both videos follow one pattern: an empty URL shows the
            // placeholder text view, otherwise the thumbnail is shown and loaded with Glide.
            if (checkLogDetailBean.reply_photo != "") {
                tv_reply_photo.visibility = View.GONE
                iv_reply_photo.visibility = View.VISIBLE
                Glide.with(this)
                    .load(checkLogDetailBean.reply_photo)
                    .into(iv_reply_photo)
            } else {
                tv_reply_photo.visibility = View.VISIBLE
                iv_reply_photo.visibility = View.GONE
            }
            // The thumbnail loads the examine_vedio_img still, while the playable examine_vedio
            // URL is used only when the thumbnail is tapped in onClick.
            if (checkLogDetailBean.examine_vedio_img != "") {
                tv_video.visibility = View.GONE
                iv_video.visibility = View.VISIBLE
                Glide.with(this)
                    .load(checkLogDetailBean.examine_vedio_img)
                    .into(iv_video)
            } else {
                tv_video.visibility = View.VISIBLE
                iv_video.visibility = View.GONE
            }
            if (checkLogDetailBean.reply_vedio_img != "") {
                tv_reply_video.visibility = View.GONE
                iv_reply_video.visibility = View.VISIBLE
                Glide.with(this)
                    .load(checkLogDetailBean.reply_vedio_img)
                    .into(iv_reply_video)
            } else {
                tv_reply_video.visibility = View.VISIBLE
                iv_reply_video.visibility = View.GONE
            }
        }


    }

    private fun initView() {
        // The casts need the bean's lists to be ArrayList instances at runtime. The adapters get
        // those same lists, so adapter positions match the indexes used in initListener.
        val adapter = CheckLogDetailAdapter(this,list as ArrayList<CheckLogDetailBean>)
        log_list.adapter = adapter
        val imgAdapter = ImageAdapter(this,listImages as ArrayList<String>)
        gv_images.adapter = imgAdapter

    }

    override fun onClick(v: View?) {
        // The tapped view is compared against each field to pick the action; a view with no match
        // does nothing.
        if (v==back_imageView){
            finish()
        }else if (v== iv_photo){
            val intent =Intent(this@CheckLogDetailActivity,ShowPICActivity::class.java)
            // Passes the whole examine_photo string, which is a single URL because iv_photo is
            // only made visible when it has no comma.
            intent.putExtra("image",checkLogDetailBean.examine_photo)
            startActivity(intent)
        }else if (v==iv_reply_photo){
            val intent =Intent(this,ShowPICActivity::class.java)
            intent.putExtra("image",checkLogDetailBean.reply_photo)
            startActivity(intent)
        }else if (v==iv_video){
            // The examine and reply videos differ only in their title and url extras; both pass
            // stream as false.
            val intent = Intent(this, VideoViewActivity::class.java)
            intent.putExtra("title", "检查视频")
            intent.putExtra("url", checkLogDetailBean.examine_vedio)
            intent.putExtra("stream", false)
            startActivity(intent)
        }else if (v == iv_reply_video){
            val intent = Intent(this, VideoViewActivity::class.java)
            intent.putExtra("title", "整改回复视频")
            intent.putExtra("url", checkLogDetailBean.reply_vedio)
            intent.putExtra("stream", false)
            startActivity(intent)
        }else if (v == bt_photo){
            val list = ArrayList<GridViewBean>()
            Log.e("1111111111111", checkLogDetailBean.examine_photo)
            // Splitting "a,b" gives "a" and "b", and each becomes a GridViewBean with the same
            // string as both constructor arguments. A trailing comma adds an empty-string entry.
            val strings = checkLogDetailBean.examine_photo.split(",")
            for (s in strings) {
                list.add(GridViewBean(s, s))
            }
            val dialog = ShowImageDialog(this, list)
            dialog.show()
        }
    }
}
