// Stands in for Acp (com.mylhyl.acp, not served): small working replacement, asks Android for the permissions
// not yet granted (through AcpFragment) and reports granted or denied to the listener.
package com.mylhyl.acp

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

class Acp private constructor(private val context: Context) {

    companion object {
        @JvmStatic
        fun getInstance(context: Context): Acp {
            return Acp(context)
        }
    }

    // context must be a FragmentActivity when a permission is still to be asked for
    fun request(options: AcpOptions, listener: AcpListener) {
        val denied = options.permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (denied.isEmpty()) {
            listener.onGranted()
            return
        }
        val fragment = AcpFragment()
        fragment.permissions = denied.toTypedArray()
        fragment.listener = listener
        (context as FragmentActivity).supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
    }
}
