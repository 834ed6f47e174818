/*
 * Holds one record as a serializable data class whose sixteen text fields pair an examine side
 * with a matching reply side.
 */
package com.evsara.security.bean

import java.io.Serializable

/**
 * Every property is a mutable, non-null String, so each must be supplied at construction, and
 * equals, hashCode and copy cover all sixteen.
 */
data class CheckLogDetailBean(
    var id: String,
    var company_integral_id: String,
    var company_examine_id: String,
    var company_examine_content: String,
    var company_examine_mark: String,
    var examine_text: String,
    var examine_photo: String,
    var examine_vedio: String,
    var examine_vedio_img: String,
    var reply_text: String,
    var reply_photo: String,
    var reply_vedio: String,
    var reply_vedio_img: String,
    var is_dding: String,
    var examine_time: String,
    var reply_time: String
) : Serializable
