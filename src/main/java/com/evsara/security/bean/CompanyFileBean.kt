/*
 * Holds a file's name, JSON text and creation time as serializable strings.
 */
package com.evsara.security.bean

import java.io.Serializable

data class CompanyFileBean( var file_name:String,
							var file_json:String,
							var create_time:String):Serializable
