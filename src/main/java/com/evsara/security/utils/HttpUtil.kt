package com.evsara.security.utils

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Blocking POST to Baidu's cloud API: the access token goes in the access_token query parameter,
 * and the answer's text is returned. Call it off the main thread.
 */
class HttpUtil {
    companion object {

        private val client = OkHttpClient()

        /**
         * The body is form data, e.g. "image=..." with its value URL-encoded.
         */
        fun post(url: String, token: String, params: String): String {
            return post(url, token, "application/x-www-form-urlencoded", params)
        }

        fun post(url: String, token: String, contentType: String, params: String): String {
            val request = Request.Builder()
                .url("$url?access_token=$token")
                .post(params.toRequestBody(contentType.toMediaType()))
                .build()
            client.newCall(request).execute().use { return it.body!!.string() }
        }
    }
}
