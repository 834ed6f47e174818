/*
 * Holds one company's record (location, contact, creation time and classification texts) as plain
 * strings, each defaulting to empty so a no-argument construction works, and is Serializable for
 * Java serialization.
 */
package com.evsara.security.bean

import java.io.Serializable

/**
 * As a data class, equality, hashing and copy use all thirteen properties. The lat and lon fields
 * are stored as text, so callers must parse them before doing any numeric work.
 */
data class CompanyBean(
        var address: String = "",
        var company_id: String = "",
        var company_name: String = "",
        var lat: String = "",
        var lon: String = "",
        var person_liable: String = "",
        var householder_tel: String = "",
        var create_time: String = "",
        var company_type_text: String = "",//单位类型：类型文本
        var child_company_type: String = "",//行业类型：类型文本 *
        var company_nature_text: String = "",//单位性质
        var company_level_text: String = "",//分级管理级别
        var company_color_text: String = ""//分级管理颜色
) : Serializable
