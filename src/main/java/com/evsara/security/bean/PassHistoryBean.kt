/*
 * Holds one pass record with device, person, mobile, time, address, company and photo strings,
 * plus a Bitmap that may be null.
 */
package com.evsara.security.bean

import android.graphics.Bitmap
import java.io.Serializable

data class PassHistoryBean (
    var push_records_id: String,
    var device_name: String,
    var mobile: String,
    var name: String,
    var create_time: String,
    var address: String,
    var img: String,
    var health_code_photo: String,
    var travel_code_photo: String,
    var company_name: String,
    var bitmap: Bitmap?
) : Serializable
