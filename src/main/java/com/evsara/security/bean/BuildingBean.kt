package com.evsara.security.bean

import java.io.Serializable

/**
 * 楼宇
 */
data class BuildingBean(
    var building_id: String = "",
    var building_name: String = "",
    var company_count: Int = 0,
    var security_count: Int = 0,
    var green_company: Int = 0,
    var yellow_company: Int = 0,
    var red_company: Int = 0,
    var nocolor_company: Int = 0,
    var close_company: Int = 0
): Serializable
