/*
 * Keeps the logged-in session values (uid, token, role, company and so on) that screens read
 * through the application object, and sets up shared services in init(). init() registers the
 * crash handler and starts the Baidu map SDK with BD09LL coordinates. It then sets a StrictMode VM
 * policy, starts JPush with debug output off, and makes the Ijk player the video player factory.
 */
package com.evsara.security

import android.app.Application
import android.graphics.Bitmap
import android.os.StrictMode

import cn.jpush.android.api.JPushInterface

import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.dueeeke.videoplayer.ijk.IjkPlayerFactory
import com.dueeeke.videoplayer.player.VideoViewConfig
import com.dueeeke.videoplayer.player.VideoViewManager
import com.evsara.security.bean.Point
import com.evsara.security.utils.CrashHandler

/**
 * 全局管理者类
 */

class MyApplication : Application() {
    var uid: String = ""
    var token: String = ""
    var roleType: String = ""
    var companyId: String = ""
    var unionid: String = ""
    var groupId: String = ""
    var username: String = ""
    var name: String = ""
    var collectTime: Int = 30
    var updateTime: Int = 60

    var point: Point? = null

    /**
     * This is lateinit, so reading it before anything assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var rules : List<String>

    var bitmap: Bitmap? = null


    fun init() {
        val crashHandler = CrashHandler.getInstance()
        //注册crashHandler
        crashHandler.init(this)
        // The SDK is initialised before its coordinate type is set.
        SDKInitializer.initialize(this)
        SDKInitializer.setCoordType(CoordType.BD09LL)
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()
        JPushInterface.setDebugMode(false)
        JPushInterface.init(this)

        // The config is global to VideoViewManager, so each video view created after this uses the
        // Ijk player.
        VideoViewManager.setConfig(VideoViewConfig.newBuilder()
                .setLogEnabled(true)
                .setPlayerFactory(IjkPlayerFactory.create())
                .build())


    }


}
