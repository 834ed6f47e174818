package com.evsara.security

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.evsara.security.activity.MainActivity
import com.evsara.security.activity.start.LoginActivity
import com.evsara.security.global.Global
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/**
 * The start command (README): the app as its users start it, against the backend stand-in with the
 * data set of stubs/data/backend.json. Writes what the screens show to target/start/: the visible texts
 * and a PNG of the window, for the login screen and, after a login (-Duser=guard|police|company), the
 * main grid with the dialog that shows over it (the fee dialog: the data set answers the service fee
 * as expired). Left out of the test run; `mvn -B test -Dtest=StartApp -Dgraphics.mode=NATIVE` runs it
 * (NATIVE graphics draw the PNGs, on x86_64 only).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : StandInTest() {

    @Test
    fun start() {
        startBackend(startData())
        val out = File("target/start").apply { mkdirs() }
        shadowOf(app).grantPermissions(*Global.permissions)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(R.id.bt_agree).performClick()
        show(File(out, "login"), login.window.decorView)

        val user = System.getProperty("user", "guard")
        login.userName.setText(user)
        login.pwd.setText("123456")
        login.login.performClick()
        waitUntil("the login") { shadowOf(login).peekNextStartedActivity() != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        // the answers that the grid asks for at start (the update check, the fee, the messages) come back
        val clock = java.time.Clock.systemUTC()
        val settled = clock.millis() + 2000
        waitUntil("the start's answers") { clock.millis() >= settled }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
        show(File(out, "main"), main.window.decorView, *listOfNotNull(dialog?.window?.decorView).toTypedArray())
        println("start: wrote ${out.absolutePath}/login.txt, login.png, main.txt, main.png")
    }

    /** Writes the texts and a PNG of the window [root], with the dialogs [over] it in its middle. */
    private fun show(file: File, root: View, vararg over: View) {
        val texts = ArrayList<String>()
        fun collect(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(root)
        over.forEach { collect(it) }
        File(file.path + ".txt").writeText(texts.joinToString("\n") + "\n")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        for (view in over) {
            canvas.drawColor(0x99000000.toInt()) // a dialog dims the window behind it
            canvas.save()
            canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        File(file.path + ".png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
