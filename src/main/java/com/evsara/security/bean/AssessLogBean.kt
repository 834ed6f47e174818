/*
 * Bundles a set of identifying String fields with a mutable list of AssessLogDetailBean rows, so
 * one serializable object carries the header and its detail entries together.
 */
package com.evsara.security.bean

import java.io.Serializable

/**
 * copy() is shallow, so a copied bean shares the same detail_list instance and edits to that list
 * show in both.
 */
data class AssessLogBean(
        var id: String,
        var user_id: String,
        var username: String,
        var telphone: String,
        var security_id: String,
        var security_name: String,
        var security_phone: String,
        var company_id: String,
        var company_name: String,
        var security_mark: String,
        var mark_strot_time: String,
        var  mark_date_time: String,
        var detail_list: MutableList<AssessLogDetailBean>
)  : Serializable
