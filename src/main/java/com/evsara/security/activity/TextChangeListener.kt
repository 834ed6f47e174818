package com.evsara.security.activity

import android.text.Editable
import android.text.TextWatcher

/**
 * InfoUploadActivity's watcher on the description box. The description is read when the report is
 * sent, so nothing is done on each change.
 */
class TextChangeListener : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
    }
}
