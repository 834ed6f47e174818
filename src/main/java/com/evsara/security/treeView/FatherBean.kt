package com.evsara.security.treeView

/**
 * Content of one node of the device tree: a tag group, a room or a device. Groups and rooms fill
 * only id and name; the other fields are those of a device.
 */
data class FatherBean(
    var id: String,
    var deviceId: String,
    var name: String,
    var deviceStatus: String,
    var deviceType: String,
    var preview_rtsp_url: String,
    var playback_rtsp_url: String,
    var rtmp_url: String,
    var http_vedio_url: String,
    var values: String,
    var icon: String
)
