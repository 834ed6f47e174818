// Stands in for azhon appupdate (not served): part of the small working replacement, told on the main thread how
// many bytes of the apk have come (progress) out of how many (max).
package com.azhon.appupdate.listener

abstract class OnDownloadListenerAdapter {

    open fun downloading(max: Int, progress: Int) {}
}
