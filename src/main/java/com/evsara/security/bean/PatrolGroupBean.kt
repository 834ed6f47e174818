/*
 * Holds a work group's id, name and is_fixed flag as strings; every field has a default.
 */
package com.evsara.security.bean

import java.io.Serializable

data class PatrolGroupBean(
    var work_group_id:String="",
    var work_group_name: String="",
    var is_fixed: String=""
): Serializable
