/*
 * Holds one inspection check-in log record, including its detail entries and image lists, and is
 * Serializable so Java serialization can write it out.
 */
package com.evsara.security.bean

import java.io.Serializable
import java.util.ArrayList

/**
 * Equality and hashCode cover every field, including both lists, so editing a record kept in a
 * hash set breaks lookups; omitted lists default to empty.
 */
data class CheckLogBean(
    var id:String,
    var user_id:String,
    var username:String,
    var telphone:String,
    var company_id:String,
    var company_name:String,
    var company_mark:String,
    var mark_strot_time: Long,// 巡检开始拍照时间
    var mark_date_time:String, // 打卡日期
    var is_files: String,
    var files_reason:String,
    var integral_imgs:String, // 巡检拍照提交的整张图片地址
    var is_dding:String, // 是否钉钉：1-是
    var detail_list: MutableList<CheckLogDetailBean> = ArrayList(),
    var dd_integral_imgs: MutableList<String> = ArrayList(),
    // 在否已经签到
    var is_sign: Int,
    var sign_img: String,
): Serializable
