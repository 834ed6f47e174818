/*
 * Shows one image full screen in a zoomable PhotoView, taking it from the "image" intent extra.
 * When the "base64" extra is false or absent, the string goes to Glide to load. When it is true,
 * the string is read as a data URI, and only the part after the first comma is decoded into a
 * Bitmap on the main thread.
 */
package com.evsara.security.activity

import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.evsara.security.R
import com.zhy.autolayout.AutoLinearLayout

class ShowPICActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_pic)

        findViewById<TextView>(R.id.title_text).text="图片"
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener {
            finish()
        }
        // The flag defaults to false, so callers that pass only "image" get the Glide path.
        var isBase64 = intent.getBooleanExtra("base64",false)
        if(!isBase64){
            Glide.with(this)
                .load(intent.getStringExtra("image"))
                .into(findViewById<PhotoView>(R.id.image_view))
        }else{
            var base64 = intent.getStringExtra("image")!!
            // Skip the data URI prefix before the comma
            val data = base64.split(",")[1]
            val bytes = Base64.decode(data, Base64.DEFAULT)
            val resultBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            findViewById<PhotoView>(R.id.image_view).setImageBitmap(resultBitmap)
        }

    }
}
