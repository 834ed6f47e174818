package com.evsara.security.bean

import java.io.Serializable

/**
 * 日志
 */
data class BookLogBean(
    var id: String,
    var security_id: String,
    var role_type: String,
    var company_id: String,
    var account_type_id: String,
    var account_strot_time: String,
    var account_date_time: String,
    var account_type_name: String,
    var security_name: String,
    var account_list: List<BookLogDetailBean> = ArrayList()
): Serializable
