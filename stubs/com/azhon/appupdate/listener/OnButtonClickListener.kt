// Stands in for azhon appupdate (not served): part of the small working replacement. It would hear the buttons of
// the library's own update dialog; the screens show their own dialog, so nothing calls it here.
package com.azhon.appupdate.listener

interface OnButtonClickListener {

    fun onButtonClick(id: Int)
}
