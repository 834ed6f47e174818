/*
 * Holds one detail entry of the kind listed in AssessLogBean.detail_list, with all five fields as
 * mutable Strings.
 */
package com.evsara.security.bean

import java.io.Serializable

data class AssessLogDetailBean(
        var id: String,
        var security_integral_id: String,
        var security_examine_id: String,
        var security_examine_content: String,
        var security_examine_mark: String
)  : Serializable
