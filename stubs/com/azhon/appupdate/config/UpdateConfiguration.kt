// Stands in for azhon appupdate (not served): part of the small working replacement, the download's settings.
// Only the log, install-page and download-listener settings act; the rest shape the library's own dialog and
// notification, which this replacement does not show (the screens show their own dialog).
package com.azhon.appupdate.config

import com.azhon.appupdate.listener.OnButtonClickListener
import com.azhon.appupdate.listener.OnDownloadListenerAdapter

class UpdateConfiguration {

    internal var enableLog = false
    internal var jumpInstallPage = true
    internal var onDownloadListener: OnDownloadListenerAdapter? = null

    fun setEnableLog(enableLog: Boolean): UpdateConfiguration {
        this.enableLog = enableLog
        return this
    }

    fun setJumpInstallPage(jumpInstallPage: Boolean): UpdateConfiguration {
        this.jumpInstallPage = jumpInstallPage
        return this
    }

    fun setDialogButtonTextColor(color: Int): UpdateConfiguration {
        return this
    }

    fun setShowNotification(showNotification: Boolean): UpdateConfiguration {
        return this
    }

    fun setShowBgdToast(showBgdToast: Boolean): UpdateConfiguration {
        return this
    }

    fun setForcedUpgrade(forcedUpgrade: Boolean): UpdateConfiguration {
        return this
    }

    fun setButtonClickListener(onButtonClickListener: OnButtonClickListener): UpdateConfiguration {
        return this
    }

    fun setOnDownloadListener(onDownloadListener: OnDownloadListenerAdapter): UpdateConfiguration {
        this.onDownloadListener = onDownloadListener
        return this
    }
}
