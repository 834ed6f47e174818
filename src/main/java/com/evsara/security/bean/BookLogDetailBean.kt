package com.evsara.security.bean

import java.io.Serializable

/**
 * 日志明细
 */
data class BookLogDetailBean(
    var id: String,
    var company_account_id: String,
    var account_ord_id: String,
    var account_content_type: String,
    var ordinance_content: String,
    var account_content: String
): Serializable
