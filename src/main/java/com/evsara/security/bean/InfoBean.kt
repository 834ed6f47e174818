/*
 * Serializable name/value entry with an int type code, an image string, a flag and a GridViewBean
 * list.
 */
package com.evsara.security.bean

import java.io.Serializable

/**
 * Every field has a default, and each instance gets its own new empty image list.
 */
data class InfoBean(
    var name: String = "",
    var value: String = "",
    var type: Int = 0,
    val showImg: String = "",
    var has: Boolean = false,
    var imageList: ArrayList<GridViewBean> = arrayListOf()// 上传图片列表
) : Serializable
