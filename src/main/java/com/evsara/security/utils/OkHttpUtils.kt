/*
 * Holds one shared OkHttp client; use builds a POST and enqueues it, so the callback runs off the
 * UI thread.
 */
package com.evsara.security.utils

import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.util.concurrent.TimeUnit

class OkHttpUtils {
    companion object {

        /**
         * The pool keeps at most 5 idle connections, each for up to 30 seconds.
         */
        private val okHttpClient = OkHttpClient.Builder()
            .connectionPool(ConnectionPool(5, 30L, TimeUnit.SECONDS))
            .build()

        fun getInstance(): OkHttpClient = okHttpClient

        /**
         * Each call builds a separate client with its own pool, whose idle connections expire
         * after 1 second.
         */
        fun newOkHttpClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .connectionPool(ConnectionPool(5, 1L, TimeUnit.SECONDS))
                .build()
        }

        /**
         * 发送网络请求
         *
         * @param url 地址
         * @param requestBody 数据
         * @param callback 回调
         */
        fun use(url: String, requestBody: RequestBody, callback: Callback) {
            val request = Request.Builder().post(requestBody).url(url).build()
            okHttpClient.newCall(request).enqueue(callback)
        }

    }
}
