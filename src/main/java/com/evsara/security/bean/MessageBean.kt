/*
 * Holds one message as ten non-null, mutable string properties and is Serializable for Java object
 * serialization.
 */
package com.evsara.security.bean

import java.io.Serializable

/**
 * The generated equals, hashCode and copy use all ten properties, so reassigning any of them
 * changes the hash.
 */
data class MessageBean(
    var news_id: String,
    var send_type: String,
    var send_name: String,
    var send_content: String,
    var send_time: String,
    var send_theme: String,
    var is_reading: String,
    var file: String,
    var photo: String,
    var send_lat: String
) : Serializable{

    override fun toString(): String {
        return "MessageBean(news_id=$news_id, send_type=$send_type, send_name=$send_name, send_content=$send_content, send_time=$send_time, send_theme=$send_theme, is_reading=$is_reading, file=$file, photo=$photo, send_lat=$send_lat)"
    }
}
