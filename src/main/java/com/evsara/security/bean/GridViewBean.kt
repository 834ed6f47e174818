/*
 * Serializable image entry holding a path, an upload name and a check flag that defaults to true.
 */
package com.evsara.security.bean

import java.io.Serializable

data class GridViewBean(
    var path: String = "",
    var uploadName: String = "",
    var check: Boolean = true
):Serializable
