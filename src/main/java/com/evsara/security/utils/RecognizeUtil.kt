/*
 * Reads the text in an image file with Baidu OCR. The SDK first fetches an access token. A
 * background thread then posts the file, Base64 and URL-encoded, to the accurate_basic endpoint
 * under Global.BAIDU_CLOUD. It joins every words entry of words_result in order, with no
 * separator. The listener gets the text on the main thread. On a token error or any exception the
 * listener is never called and only a log line is written.
 */
package com.evsara.security.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.baidu.ocr.sdk.OCR
import com.baidu.ocr.sdk.OnResultListener
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.AccessToken
import com.evsara.security.global.Global
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Reads the text in a photo with Baidu's cloud OCR (accurate_basic) and hands it to the listener
 * on the main thread.
 */
class RecognizeUtil {
    companion object {

        fun recAccurateBasic(context: Context, filePath: String, listener: (String) -> Unit) {
            OCR.getInstance(context).initAccessToken(object : OnResultListener<AccessToken> {
                override fun onResult(result: AccessToken) {
                    // HttpUtil.post blocks, so the request runs on its own thread.
                    Thread {
                        try {
                            // Base64 text can hold +, / and =, which a form body needs
                            // URL-encoded.
                            val image = URLEncoder.encode(Base64Util.encode(FileUtil.readFileByBytes(filePath)), "UTF-8")
                            val json = HttpUtil.post(Global.BAIDU_CLOUD + "rest/2.0/ocr/v1/accurate_basic",
                                    result.accessToken, "image=$image")
                            Log.e("recAccurateBasic", json)
                            val words = JSONObject(json).optJSONArray("words_result")
                            val text = StringBuilder()
                            if (words != null) {
                                for (i in 0 until words.length()) {
                                    text.append(words.getJSONObject(i).optString("words"))
                                }
                            }
                            // A missing or empty words_result gives the listener an empty string.
                            Handler(Looper.getMainLooper()).post { listener(text.toString()) }
                        } catch (e: Exception) {
                            Log.e("recAccurateBasic", e.toString())
                        }
                    }.start()
                }

                override fun onError(error: OCRError?) {
                    Log.e("recAccurateBasic", error.toString())
                }
            }, context.applicationContext)
        }
    }
}
