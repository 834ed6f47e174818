package com.evsara.security.utils

import android.view.View

/**
 * Screen scaling for inflated list rows. The layouts are sized in dp, which Android already
 * scales to the screen's density, so there is nothing left to scale here.
 */
class AutoUtils {
    companion object {
        fun auto(view: View) {
        }
    }
}
