/*
 * Shares a video link to WeChat: it checks that the WeChat app is installed, percent-encodes
 * Chinese characters in the URL, wraps the link in a video message with title and description, and
 * sends it to the chosen scene.
 */
package com.evsara.security.utils

import android.content.Context
import android.util.Log
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.net.URLEncoder

class WxShareUtils {
    companion object {
        fun shareUrl(context: Context, url: String, title: String, content: String, scene: Int) {
            val wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID")
            if (!wxApi.isWXAppInstalled) {
                ToastUtil.showToast(context, "您还没有安装微信")
                return
            }
            val video = WXVideoObject()
            val chars = url.toCharArray()
            val encodedUrl = StringBuffer()
            for (c in chars) {
                // Only characters in the CJK range 0x4E00 to 0x9FA5 are encoded, one at a time as
                // UTF-8; for example 中 becomes %E4%B8%AD, while letters, slashes and existing %
                // signs pass through unchanged.
                if (c.toInt() >= 0x4e00 && c.toInt() <= 0x9fa5) {
                    // 是中文
                    encodedUrl.append(URLEncoder.encode("" + c, "UTF-8"))
                } else {
                    encodedUrl.append(c)
                }
            }
            video.videoUrl = encodedUrl.toString()
            Log.e("11111111111111", encodedUrl.toString())
            val msg = WXMediaMessage(video).apply {
                this.title = title
                this.description = content
                setThumbImage(null)
            }
            val req = SendMessageToWX.Req().apply {
                transaction = buildTransaction("video")
                message = msg
                this.scene = scene
            }
            wxApi.sendReq(req)
        }

        private fun buildTransaction(type: String?): String {
            // The transaction id is the type followed by the current epoch milliseconds, so
            // "video" plus the millis.
            return if (type == null) System.currentTimeMillis().toString() else "$type${System.currentTimeMillis()}"
        }
    }
}
