// Stands in for Huawei Scan Kit (com.huawei.hms; not served): small working replacement, told the codes RemoteView has found.
package com.huawei.hms.hmsscankit

import com.huawei.hms.ml.scan.HmsScan

fun interface OnResultCallback {

    fun onResult(result: Array<HmsScan>?)
}
