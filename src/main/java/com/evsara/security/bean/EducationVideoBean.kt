/*
 * Plain serializable holder of a video entry's text fields.
 */
package com.evsara.security.bean

import java.io.Serializable

/**
 * All defaults are empty strings, so it can be built without arguments.
 */
data class EducationVideoBean(
     var id:String = "",
     var video_name:String = "",
     var brief_introduce:String = "",
     var image:String = "",
     var play_count:String = "",
     var create_time:String = "",
     var group_name:String = ""
):Serializable
