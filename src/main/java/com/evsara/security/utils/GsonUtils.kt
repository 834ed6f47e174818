package com.evsara.security.utils

import com.google.gson.Gson

/**
 * JSON text of an object, by Gson.
 */
class GsonUtils {
    companion object {
        private val gson = Gson()

        fun toJson(src: Any?): String {
            return gson.toJson(src)
        }
    }
}
