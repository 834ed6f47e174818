package com.evsara.security.bean

import java.io.Serializable
import java.util.ArrayList

/**
 * Describe:检查项实体类
 */
data class StandingBook(
    var id: Int = 0,

    var reply_type: Int = 1,
    var reply_value: ArrayList<String> = arrayListOf(), //回复值

    var ordinance_content: String = "",// 标题
    var image: String = "",
    var reply: String = "",
    var position: Int = 0,
    var has: Boolean = false,
    var imageList: ArrayList<GridViewBean> = arrayListOf()
) : Serializable
