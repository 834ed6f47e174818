package com.evsara.security

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.content.SharedPreferences
import android.content.Intent
import android.os.Looper
import java.time.Duration
import android.view.View
import android.view.MotionEvent
import android.widget.GridView
import android.widget.ListView
import backend.BackendStandIn
import com.evsara.security.activity.MainActivity
import com.evsara.security.global.Global
import com.evsara.security.utils.OkHttpUtils
import org.json.JSONObject
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Base of the Robolectric tests: the backend stand-in with the start command's data set (or a test's
 * own), the app's fixed addresses pointed at it, and the saved login that LoginActivity leaves.
 */
abstract class StandInTest {
    lateinit var backend: BackendStandIn

    val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication

    val prefs: SharedPreferences get() = app.getSharedPreferences("USERINFO", Context.MODE_PRIVATE)

    /** The start command's data set, which answers the service fee as expired. */
    fun startData() = JSONObject(File("stubs/data/backend.json").readText())

    /** The start command's data set with the service fee paid, for a test to change before [startBackend]. */
    fun dataSet() = startData().apply {
        getJSONObject("answers").put("appapi/get_company_fee", JSONObject().put("status", 1).put("annual_fee_status", "0").put("annual_fee", 300))
    }

    fun startBackend(data: JSONObject = dataSet()): BackendStandIn {
        backend = BackendStandIn(data).start()
        Global.SEARCH_SERVER = backend.url
        Global.DEVICE_SERVER = backend.url.removeSuffix("/")
        Global.BAIDU_CLOUD = backend.url
        return backend
    }

    /** FileProvider keeps the first test's file roots in a static cache; each test has dirs of its own. */
    @Before
    fun forgetFileRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopBackend() {
        if (::backend.isInitialized) backend.stop()
    }

    /** Saves what LoginActivity saves after [username] logs in on the stand-in ([rules]: other app_rules). */
    fun saveLogin(username: String, rules: String? = null) {
        val users = dataSet().getJSONArray("users")
        val user = (0 until users.length()).map { users.getJSONObject(it) }.first { it.getString("username") == username }
        prefs.edit().clear()
            .putString("website", backend.url)
            .putString("ROLE_TYPE", user.optString("role_type"))
            .putBoolean("firstUse", false)
            .putString("UID", user.optString("uid"))
            .putString("TOKEN", user.optString("token"))
            .putString("APP_RULES", rules ?: user.optString("app_rules"))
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

    /** Logs [username] in, opens MainActivity and taps the grid's [label]: the intent that MainActivity starts. */
    fun openFromMain(username: String, label: String, rules: String? = null): Intent =
        shadowOf(tapInMain(username, label, rules)).nextStartedActivity

    /** Logs [username] in, opens MainActivity and taps the grid's [label]. */
    fun tapInMain(username: String, label: String, rules: String? = null): MainActivity {
        saveLogin(username, rules)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { tapGrid(it, label) }
    }

    fun tapGrid(main: MainActivity, label: String) {
        val grid = main.findViewById<GridView>(R.id.gird_view)
        shadowOf(grid).performItemClick((0 until grid.adapter.count).first { (grid.adapter.getItem(it) as Map<*, *>)["TEXT"] == label })
    }

    /** An answer of the stand-in for a post whose fields hold [fields]. */
    fun case(fields: JSONObject, answer: JSONObject): JSONObject = JSONObject().put("when", fields).put("answer", answer)

    /** Waits for the list dialog that a search or pick shows and picks its first row. */
    fun pickFirst(what: String = "the pick list") {
        val list = { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).view } as? ListView }
        waitUntil(what) { list() != null }
        shadowOf(list()!!).performItemClick(0)
    }

    /** Waits for a start that [match]es among all the app's starts (they share one queue). */
    fun startedWhere(what: String, match: (Intent) -> Boolean): Intent {
        var intent: Intent? = null
        waitUntil(what) {
            intent = intent ?: generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull(match)
            intent != null
        }
        return intent!!
    }

    /** Runs the main looper until [condition] holds: OkHttp's callbacks only post to it. */
    fun waitUntil(message: String = "condition", seconds: Long = 10, condition: () -> Boolean) {
        // the wall clock: Robolectric fakes System.currentTimeMillis() in the app's package
        val clock = java.time.Clock.systemUTC()
        val deadline = clock.millis() + seconds * 1000
        while (!condition() && clock.millis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timed out waiting for $message", condition())
    }

    /** Every post of the app's shared client has been answered: a spinner's first pick can ask twice, and a late answer replaces the list. */
    fun noAskLeft() = OkHttpUtils.getInstance().dispatcher.runningCallsCount() == 0

    /**
     * Taps [submit], then waits without running the main looper until [uploads] more posts to [path]
     * have been answered: their callbacks all run before the main thread handles any of their messages.
     */
    fun submitAsUploadsFinishTogether(submit: View, path: String, uploads: Int) = answeredBeforeLooper(path, uploads) { submit.performClick() }

    /**
     * Runs [action], then waits without running the main looper until [count] more posts to [path]
     * have been answered and their callbacks have run: what they hand to the main thread waits.
     */
    fun answeredBeforeLooper(path: String, count: Int = 1, action: () -> Unit) {
        val answered = { synchronized(backend.posts) { backend.posts.count { it.path == path } } }
        val expected = answered() + count
        action()
        val clock = java.time.Clock.systemUTC()
        val deadline = clock.millis() + 10_000
        while (answered() < expected && clock.millis() < deadline) Thread.sleep(10)
        Thread.sleep(300) // the answers reach the callbacks
    }

    /** Stops the stand-in: every later request of the app fails to connect, as with no network. */
    fun cutNetwork() = backend.stop()

    /** The installed build's version, which the manifest here does not name (the update checks send it). */
    fun installVersion(name: String) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = name
    }

    /** Gives the phone a camera: without one the screens start no capture. */
    fun addCamera() = shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())

    /** Answers the camera that [activity] started last: a small JPEG (or [bytes]) in the file it named, then RESULT_OK. */
    fun takePhoto(activity: Activity, bytes: ByteArray? = null) {
        val started = shadowOf(activity).nextStartedActivityForResult
        val uri = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.lastPathSegment!!)
        if (bytes != null) file.writeBytes(bytes)
        else file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
    }

    /** Pulls [layout] (a TwinklingRefreshLayout) down (dy > 0: refresh) or up (dy < 0: load more) the way a finger does. */
    fun pullLayout(layout: View, dy: Float) {
        // a frame first: a list that was never laid out with its rows counts as scrollable
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // tall enough to show all its rows
        layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout.layout(0, 0, 480, 4000)
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dy, MotionEvent.ACTION_UP to dy)) {
            layout.onTouchEvent(MotionEvent.obtain(0, 0, action, 0f, y, 0))
        }
    }

    /**
     * Lays [view] out again as a new frame does, without a new measure (which would count the rows
     * again): a ListView whose adapter's rows changed without a notification throws here.
     */
    fun layOut(view: View) = view.layout(0, 0, view.width + 1, view.height + 1)

    /** Streams in memory for the next [count] pictures that the app saves to the gallery (MediaStore inserts), in turn. */
    fun galleryStreams(count: Int): List<ByteArrayOutputStream> {
        val resolver = shadowOf(app.contentResolver)
        resolver.setNextDatabaseIdForInserts(1)
        return (1..count).map { id ->
            ByteArrayOutputStream().also { resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/$id"), it) }
        }
    }
}
