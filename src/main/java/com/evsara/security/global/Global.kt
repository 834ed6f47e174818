package com.evsara.security.global

import android.Manifest

object Global {
    const val COMPANY_ID = "COMPANY_ID"
    const val TOKEN = "TOKEN"
    const val UID = "UID"
    const val ROLE_TYPE = "ROLE_TYPE"
    const val SECURITY_TYPE = "SECURITY_TYPE"
    const val SCAN_DATA = "SCAN_DATA"

    /**
     * 官网; after the server search, the chosen server's base (LoginActivity, MainActivity)
     */
    @JvmField
    public var WEBSITE = "https://vendor.example/home/"

    /**
     * The chosen server's address without "xfire/home/" (MainActivity)
     */
    var DOMAIN = ""

    /**
     * Settings for the other fixed addresses: the server search, the device server and
     * Baidu's cloud. A run points them at another host.
     */
    var SEARCH_SERVER = "https://server.example/"
    var DEVICE_SERVER = "http://203.0.113.10:3303"
    var BAIDU_CLOUD = "https://aip.baidubce.com/"

    var uid = ""
    var token = ""
    var roleType = ""
    var companyID = ""

    /**
     * Option letters of exam questions, by option row
     */
    val numberToLetter = ('A'..'Z').map { it.toString() }

    /**
     * Codes 1, 2, 3, 5, 6 and 110 are all distinct, so a result callback can tell requests
     * apart. A new code must not reuse any of them.
     */
    const val SCAN_REQUEST = 1
    const val SCAN_RESULT = 2

    /**
     * 权限请求代码
     */
    const val PERMISSIONS_CODE = 110

    const val CAMERA_REQUEST = 3
    const val VIDEO_REQUEST = 5
    const val QR_LOGIN = 6
    /**
     *  存储权限
     */
    public const val WRITE_PERMISSION_TIP = "为了正常使用，请允许读写权限!"

    public const val SP_NAME = "USERINFO"

    /**
     * Every entry is an Android dangerous permission, which the user must grant at run time.
     */
    public val permissions = arrayOf(Manifest.permission.RECORD_AUDIO,//录音权限
            Manifest.permission.READ_PHONE_STATE,//电话状态权限
            Manifest.permission.WRITE_EXTERNAL_STORAGE,//存储状态
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA
    )

}
