package com.evsara.security.bean

import java.io.Serializable
import java.util.ArrayList

/**
 * Describe:用户信息实体类
 */
data class UserInfoBean(

    var name: String = "",
    var value: String = "",
    var type: Int = 0,
    var photo: String = "",
    var local: Boolean = false,
    var path: String = "",
    var edit: Int = 1,
    var uploadType: Int = 0,
    var spTitles: ArrayList<String> = arrayListOf(),
    var spIds: ArrayList<Int> = arrayListOf()
) : Serializable
