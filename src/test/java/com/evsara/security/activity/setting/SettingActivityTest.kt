/*
 * Checks the company's settings screen, which is reached from 我的 once the profile has loaded. It
 * covers the version check with a newer version and with the latest one, and the four link rows
 * that each open their own screen. startWithVersionAnswer installs version 1.0 and starts the
 * backend. It then adds the version and profile answers to the same data object, because the
 * download address is built from backend.url, which is known only after the backend starts.
 * MainActivity runs its own version check too, so the settings dialog is told apart from that one
 * by identity.
 */
package com.evsara.security.activity.setting

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.activity.HelpActivity
import com.evsara.security.activity.UserInfoActivity
import com.evsara.security.activity.company.FeePayActivity
import com.evsara.security.activity.start.PrivacyPolicyActivity
import com.evsara.security.activity.start.UserAgreementActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest : StandInTest() {

    /** The stand-in with the version check's [answer] (made from the stand-in's address). */
    private fun startWithVersionAnswer(answer: (String) -> JSONObject) {
        installVersion("1.0")
        val data = dataSet()
        startBackend(data)
        // The answers are put after startBackend and into the data object already passed to it, so
        // the test relies on the backend reading its answers from that object.
        data.getJSONObject("answers").put("applogin/app_version_check", answer(backend.url))
            .put("appapi/get_security_info", JSONObject().put("status", 1).put("user_detail", JSONObject().put("username", "13800000003")))
    }

    /** The company's 我的 -> 设置 (the profile has to load first). */
    private fun openSetting(): SettingActivity {
        val info = Robolectric.buildActivity(UserInfoActivity::class.java, openFromMain("company", "我的")).setup().get()
        waitUntil("the profile") { backend.lastPost("appapi/get_security_info") != null }
        // The tap is repeated until a start is queued, because the setting row only starts its
        // screen once the profile has arrived.
        waitUntil("设置") {
            info.findViewById<View>(R.id.company_setting).performClick()
            shadowOf(info).peekNextStartedActivity() != null
        }
        val started = shadowOf(info).nextStartedActivity
        // The tel extra carries the profile's username, "13800000003".
        assertEquals("13800000003", started.getStringExtra("tel"))
        return Robolectric.buildActivity(SettingActivity::class.java, started).setup().get()
    }

    @Test
    fun aNewerVersionShowsTheDialogAndItsDownloadOpensTheInstaller() {
        startWithVersionAnswer { JSONObject().put("status", 1).put("app_version", "9.9").put("apk_download_url", it + "download/e.apk") }
        val setting = openSetting()
        // MainActivity's own check shows a dialog first; it is kept so the next wait can look for
        // a different dialog object.
        waitUntil("MainActivity's own check") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val mains = ShadowAlertDialog.getLatestAlertDialog()

        setting.findViewById<View>(R.id.update).performClick()
        waitUntil("the update dialog") { ShadowAlertDialog.getLatestAlertDialog() !== mains }
        val update: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        // With version "9.9" answered, the dialog reads "最新版本为：9.9".
        assertEquals("最新版本为：9.9", update.findViewById<TextView>(R.id.tv_latest_version).text.toString())
        update.findViewById<View>(R.id.bt_ok).performClick()
        // other screens' starts share the queue: take the first view intent
        val install = startedWhere("the installer") { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        // The download is requested from the backend, so the last post's path is the relative part
        // of apk_download_url.
        assertEquals("download/e.apk", backend.posts.last().path)
    }

    @Test
    fun theLatestVersionIsSaidAndEachLinkOpensItsScreen() {
        // Status 2 means no newer version, so the update row only shows the latest-version toast.
        startWithVersionAnswer { JSONObject().put("status", 2).put("msg", "") }
        val setting = openSetting()
        setting.findViewById<View>(R.id.update).performClick()
        waitUntil("当前是最新版本！") { ShadowToast.getTextOfLatestToast() == "当前是最新版本！" }

        val links = mapOf(R.id.user_agreement to UserAgreementActivity::class.java, R.id.privacy_policy to PrivacyPolicyActivity::class.java,
            R.id.help to HelpActivity::class.java, R.id.ll_company_fee to FeePayActivity::class.java)
        // The fee row is visible for the company role, so it can be clicked in the loop.
        assertEquals(View.VISIBLE, setting.findViewById<View>(R.id.ll_company_fee).visibility)
        // Each click's intent is taken off the queue with nextStartedActivity, so every pass sees
        // only its own start. Each opened screen must finish from its back button.
        for ((id, screen) in links) {
            setting.findViewById<View>(id).performClick()
            val started = shadowOf(setting).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            val opened = Robolectric.buildActivity(screen, started).setup().get()
            opened.findViewById<View>(R.id.back_imageView).performClick()
            assertEquals(true, opened.isFinishing)
        }
    }
}
