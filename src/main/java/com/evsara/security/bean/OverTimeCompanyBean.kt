/*
 * Holds a company's id, name and count as strings, and is Serializable.
 */
package com.evsara.security.bean

import java.io.Serializable

data class OverTimeCompanyBean (
    var company_id: String,
    var company_name: String,
    var count: String
) : Serializable
