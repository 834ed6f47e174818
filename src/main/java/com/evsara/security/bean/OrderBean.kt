/*
 * Holds one order's event data as fourteen non-null, mutable string properties and is Serializable
 * for Java object serialization.
 */
package com.evsara.security.bean

import java.io.Serializable

/**
 * Every property is typed String, including status, times and event_lon/event_lat, so callers
 * parse values themselves; generated equality and hashing cover all fourteen.
 */
data class OrderBean(
    var order_id: String,
    var event_type: String,
    var security_name: String,
    var create_time: String,
    var event_time: String,
    var event_content: String,
    var event_address: String,
    var event_lon: String,
    var event_lat: String,
    var status: String,
    var event_img: String,
    var event_video: String,
    var event_voice: String,
    var event_vedio_img: String
) : Serializable{

    /**
     * Prints every property in declaration order.
     */
    override fun toString(): String {
        return "OrderBean(order_id=$order_id, event_type=$event_type, security_name=$security_name, create_time=$create_time, event_time=$event_time, event_content=$event_content, event_address=$event_address, event_lon=$event_lon, event_lat=$event_lat, status=$status, event_img=$event_img, event_video=$event_video, event_voice=$event_voice, event_vedio_img=$event_vedio_img)"
    }
}
