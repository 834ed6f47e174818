/*
 * Serializable record of an id, a name and a company name.
 */
package com.evsara.security.bean

import java.io.Serializable

/**
 * All three fields are required strings.
 */
data class SecurityInfoBean(
    var id: String,
    var name: String,
    var company_name: String
) : Serializable
