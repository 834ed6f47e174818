// Stands in for Acp (com.mylhyl.acp, not served): part of the small working replacement, a fragment without a
// view that shows Android's permission request and hands the answer to the AcpListener, then removes itself.
package com.mylhyl.acp

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.fragment.app.Fragment

class AcpFragment : Fragment() {

    internal var permissions: Array<String> = emptyArray()
    internal var listener: AcpListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // recreated by the system after the request's listener is gone
        if (listener == null) {
            parentFragmentManager.beginTransaction().remove(this).commit()
            return
        }
        requestPermissions(permissions, 1)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // an interrupted request answers with no permissions: all are still denied
        val denied = if (grantResults.isEmpty()) this.permissions.toList() else permissions.filterIndexed { i, _ ->
            grantResults[i] != PackageManager.PERMISSION_GRANTED
        }
        if (denied.isEmpty()) listener?.onGranted() else listener?.onDenied(denied)
        parentFragmentManager.beginTransaction().remove(this).commit()
    }
}
