package com.evsara.security.utils

import android.util.Base64

/**
 * Base64 text of binary data, on one line, as Baidu's cloud takes images.
 */
class Base64Util {
    companion object {
        fun encode(from: ByteArray): String {
            return Base64.encodeToString(from, Base64.NO_WRAP)
        }
    }
}
