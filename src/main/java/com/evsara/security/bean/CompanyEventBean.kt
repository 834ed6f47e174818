/*
 * Carries one company event as a data class of non-null strings: content, time, place, media,
 * status and team details. It implements Serializable so the whole record can be serialized.
 */
package com.evsara.security.bean

import java.io.Serializable

/**
 * None of the fields has a default, so every value must be passed.
 */
data class CompanyEventBean (var id:String ,

var security_name:String,

var event_content:String,
			  var event_time:String,

var event_address:String,

var event_voice:String,

var event_vedio:String,
			  var event_vedio_img:String,
			  var is_reading:String,
			  var status_text:String,
			  var event_type_text:String,
var event_img1:String,
			  var event_img2:String,

			  var event_img3:String,

			  var team_group_name:String,
			  var company_name:String
):Serializable
