package com.evsara.security

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import backend.BackendStandIn
import com.evsara.security.global.Global
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Base of the Robolectric tests: the backend stand-in with the start command's data set (or a test's
 * own), the app's fixed addresses pointed at it, and the saved login that LoginActivity leaves.
 */
abstract class StandInTest {
    lateinit var backend: BackendStandIn

    val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication

    val prefs: SharedPreferences get() = app.getSharedPreferences("USERINFO", Context.MODE_PRIVATE)

    /** The start command's data set, for a test to change before [startBackend]. */
    fun dataSet() = JSONObject(File("stubs/data/backend.json").readText())

    fun startBackend(data: JSONObject = dataSet()): BackendStandIn {
        backend = BackendStandIn(data).start()
        Global.SEARCH_SERVER = backend.url
        Global.DEVICE_SERVER = backend.url.removeSuffix("/")
        Global.BAIDU_CLOUD = backend.url
        return backend
    }

    @After
    fun stopBackend() {
        if (::backend.isInitialized) backend.stop()
    }

    /** Saves what LoginActivity saves after [username] logs in on the stand-in. */
    fun saveLogin(username: String) {
        val users = dataSet().getJSONArray("users")
        val user = (0 until users.length()).map { users.getJSONObject(it) }.first { it.getString("username") == username }
        prefs.edit().clear()
            .putString("website", backend.url)
            .putString("ROLE_TYPE", user.optString("role_type"))
            .putBoolean("firstUse", false)
            .putString("UID", user.optString("uid"))
            .putString("TOKEN", user.optString("token"))
            .putString("APP_RULES", user.optString("app_rules"))
            .putString("NAME", user.optString("name"))
            .putString("USERNAME", user.optString("username"))
            .putString("group_name", user.optString("group_name"))
            .putString("group_id", user.optString("group_id"))
            .putString("annual_fee_status", user.optString("annual_fee_status"))
            .putString("SECURITY_TYPE", user.optString("security_type_name"))
            .putString("COMPANY_ID", user.optString("company_id"))
            .putString("SUPPORT_PHONE", user.optString("support_phone"))
            .apply()
        Global.WEBSITE = backend.url + "xfire/home/"
    }

    /** Runs the main looper until [condition] holds: OkHttp's callbacks only post to it. */
    fun waitUntil(message: String = "condition", seconds: Long = 10, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timed out waiting for $message", condition())
    }
}
