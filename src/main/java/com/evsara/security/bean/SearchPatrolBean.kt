package com.evsara.security.bean

import java.io.Serializable

/**
 * 巡逻记录搜索结果
 */
data class SearchPatrolBean(
    var name: String = "",
    var sign_time: String = "",
    var sign_img: String = "",
    var patrol_point_name:String ="",
    var is_out_people:Boolean = false
):Serializable
