/*
 * Holds one pass record as strings: device, person, time, address, room, company and a count.
 */
package com.evsara.security.bean

import java.io.Serializable

data class PassFootBean (
    var push_records_id: String,
    var device_name: String,
    var name: String,
    var create_time: String,
    var address: String,
    var room_id: String,
    var company_name: String,
    var count: String
) : Serializable
