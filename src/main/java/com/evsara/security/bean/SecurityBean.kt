package com.evsara.security.bean

import java.io.Serializable

/**
 * 安保人员信息
 */
data class SecurityBean(
    var id: String,
    var name: String,
    var tel: String,
    var securityPhoto: String,
    var securityNum:String,
    var idCard:String,
    var idCarFront:String,
    var idCarBehind:String,
    var headImg:String,
    var face:String
): Serializable
