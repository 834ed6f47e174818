/*
 * Groups four String fields and one Int field in a mutable, Serializable data class.
 */
package com.evsara.security.bean

import java.io.Serializable

data class AssessFeedBackBean(
        var id: String,
        var company_mark: String,
        var mark_date_time: String,
        var is_sign: Int,
        var examine_title: String

)  : Serializable
