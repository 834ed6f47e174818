/*
 * Holds a patrol point's id and name with a mutable check flag.
 */
package com.evsara.security.bean

import java.io.Serializable

/**
 * Every field has a default, so it can be built without arguments.
 */
data class PatrolPointBean(
    var patrol_point_id: String = "",
    var patrol_point_name: String = "",
    var check: Boolean = false
) : Serializable
