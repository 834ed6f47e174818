/*
 * Holds one integral record as eight mutable properties and is Serializable, so a whole instance
 * can go through Java object serialization.
 */
package com.evsara.security.bean

import java.io.Serializable

data class IntegralBean(
    var id: String,
    var content: String,
    var score: String,
    var reason: String,
    var photo: String,
    var video: String,
    var firstImage: String,
    var status: Boolean
) : Serializable{

    /**
     * Prints all eight properties in declaration order.
     */
    override fun toString(): String {
        return "IntegralBean(id=$id, content=$content, score=$score, reason=$reason, photo=$photo, video=$video, firstImage=$firstImage, status=$status)"
    }
}
