/*
 * Tests the learning video screens against scripted answers for appapi/get_vedio_list and
 * appapi/get_vedio_info. Each list answer is a sequence of case entries matched on post fields
 * such as vedio_type, page and vedio_name. LearningActivity holds one fragment per tab, and each
 * fragment loads its category page by page through a pull-to-refresh layout: pulling up asks for
 * the next page, and an empty page ends paging with 没有更多了. VideoSearchActivity pages by name the
 * same way, and tapping an item starts EducationVideoActivity with the video's id.
 */
package com.evsara.security.activity

import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.bean.EducationVideoBean
import com.google.android.material.tabs.TabLayout
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LearningActivityTest : StandInTest() {

    /**
     * Builds one list item in the server's shape; vedio_name is read back as video_name of
     * EducationVideoBean.
     */
    private fun video(id: String, name: String) = JSONObject().put("id", id).put("vedio_name", name)
        .put("brief_introduct", "简介$id").put("introduce_img", "").put("play_count", "3").put("create_time", "2026-12-01").put("group_name", "一组")

    /**
     * With no items, vedio_list is an empty array, which is the answer that ends paging.
     */
    private fun videos(vararg items: JSONObject) = JSONObject().put("status", 1).put("vedio_list", JSONArray(items.toList()))

    /**
     * Reads the adapter's items back as their names, in order.
     */
    private fun names(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as EducationVideoBean).video_name }

    @Test
    fun tabsListTheirVideosAndOpenTheChosenOne() {
        startBackend(dataSet().apply {
            // Tab 全部 sends vedio_type 0 and the third tab sends 2; page 2 of type 0 is empty.
            getJSONObject("answers").put("appapi/get_vedio_list", JSONArray()
                .put(case(JSONObject().put("vedio_type", "0").put("page", "1"), videos(video("11", "消防演练"), video("12", "防盗须知"))))
                .put(case(JSONObject().put("vedio_type", "0").put("page", "2"), videos()))
                .put(case(JSONObject().put("vedio_type", "2"), videos(video("21", "法规教育")))))
        })
        val intent = openFromMain("guard", "宣讲学习")
        assertEquals(LearningActivity::class.java.name, intent.component!!.className)
        val learning = Robolectric.buildActivity(LearningActivity::class.java, intent).setup().get()
        val tabs = learning.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("全部", "防范类", "教育类", "警示类"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        // fragments[0] belongs to the 全部 tab, and its view holds both the list and the refresh
        // layout.
        val all = learning.supportFragmentManager.fragments[0].requireView()
        val list = all.findViewById<ListView>(R.id.listView)
        waitUntil("the videos") { list.adapter.count == 2 }
        assertEquals(listOf("消防演练", "防盗须知"), names(list))
        assertEquals("10", backend.lastPost("appapi/get_vedio_list")!!.fields["company_id"])
        // Item 1 is 防盗须知, so the started EducationVideoActivity gets id 12.
        shadowOf(list).performItemClick(1)
        val play = shadowOf(learning).nextStartedActivity
        assertEquals(EducationVideoActivity::class.java.name, play.component!!.className)
        assertEquals("12", play.getStringExtra("id"))

        // A negative offset pulls up to load more; the empty page 2 gives the toast, and the page
        // field shows that paging counts on from 1.
        pullLayout(all.findViewById(R.id.refreshLayout), -400f)
        waitUntil("没有更多了") { ShadowToast.getTextOfLatestToast() == "没有更多了" }
        assertEquals("2", backend.lastPost("appapi/get_vedio_list")!!.fields["page"])

        // Selecting tab 2 creates fragments[2], which loads vedio_type 2.
        tabs.getTabAt(2)!!.select()
        val education = learning.supportFragmentManager.fragments[2].requireView().findViewById<ListView>(R.id.listView)
        waitUntil("the education videos") { names(education) == listOf("法规教育") }
        assertEquals("2", backend.lastPost("appapi/get_vedio_list")!!.fields["vedio_type"])

        learning.findViewById<android.view.View>(R.id.video_search).performClick()
        assertEquals(VideoSearchActivity::class.java.name, shadowOf(learning).nextStartedActivity.component!!.className)
    }

    @Test
    fun aRecreatedScreenKeepsItsCategoryAndRefreshes() {
        startBackend(dataSet().apply {
            getJSONObject("answers").put("appapi/get_vedio_list", JSONArray().put(case(JSONObject().put("vedio_type", "0"), videos(video("11", "消防演练")))))
        })
        val controller = Robolectric.buildActivity(LearningActivity::class.java, openFromMain("guard", "宣讲学习")).setup()
        waitUntil("the videos") { backend.lastPost("appapi/get_vedio_list") != null }
        // recreate destroys and rebuilds the activity; the restored first fragment must still show
        // the type 0 videos.
        val all = controller.recreate().get().supportFragmentManager.fragments[0].requireView()
        waitUntil("the recreated screen's videos") { names(all.findViewById(R.id.listView)) == listOf("消防演练") }
        val asked = backend.posts.count { it.path == "appapi/get_vedio_list" }
        // A positive offset pulls down to refresh, which must post exactly one more list request,
        // again for type 0.
        pullLayout(all.findViewById(R.id.refreshLayout), 400f)
        waitUntil("the refresh") { backend.posts.count { it.path == "appapi/get_vedio_list" } == asked + 1 }
        waitUntil("the videos") { names(all.findViewById(R.id.listView)) == listOf("消防演练") }
        assertEquals("0", backend.lastPost("appapi/get_vedio_list")!!.fields["vedio_type"])
    }

    @Test
    fun searchFindsByNameAndLoadsMore() {
        startBackend(dataSet().apply {
            // Pages 1 and 2 of the name search have one video each, page 3 has no vedio_list at
            // all, and an empty when catches any other post.
            getJSONObject("answers").put("appapi/get_vedio_list", JSONArray()
                .put(case(JSONObject().put("vedio_name", "消防").put("page", "1"), videos(video("11", "消防演练"))))
                .put(case(JSONObject().put("vedio_name", "消防").put("page", "2"), videos(video("13", "消防器材"))))
                .put(case(JSONObject().put("vedio_name", "消防").put("page", "3"), JSONObject().put("status", 1)))
                .put(case(JSONObject(), JSONObject().put("status", 1))))
        })
        openFromMain("guard", "宣讲学习")
        val search = Robolectric.buildActivity(VideoSearchActivity::class.java).setup().get()
        val list = search.findViewById<ListView>(R.id.search_video_list)
        search.findViewById<ImageView>(R.id.video_search).performClick()
        // A search with no name reaches the catch-all answer, which has no list, and this gives
        // 暂无点播视频.
        waitUntil("暂无点播视频") { ShadowToast.getTextOfLatestToast() == "暂无点播视频" }

        search.findViewById<EditText>(R.id.video_name).setText("消防")
        search.findViewById<ImageView>(R.id.video_search).performClick()
        waitUntil("the result") { names(list) == listOf("消防演练") }
        // The search sends vedio_type 0 along with the name.
        assertEquals("0", backend.lastPost("appapi/get_vedio_list")!!.fields["vedio_type"])
        val refresh = search.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)
        pullLayout(refresh, -400f)
        waitUntil("page 2") { names(list) == listOf("消防演练", "消防器材") }
        pullLayout(refresh, -400f)
        waitUntil("没有更多了") { ShadowToast.getTextOfLatestToast() == "没有更多了" }
        // Page 3 had no list, so paging stopped there with 没有更多了.
        assertEquals("3", backend.lastPost("appapi/get_vedio_list")!!.fields["page"])
        pullLayout(refresh, 400f)
        // Pulling down goes back to page 1, which replaces the two loaded items with one.
        waitUntil("page 1 again") { names(list) == listOf("消防演练") }

        shadowOf(list).performItemClick(0)
        assertEquals("11", shadowOf(search).nextStartedActivity.getStringExtra("id"))
    }

    @Test
    fun theVideoScreenPlaysWhatTheServerNamesForTheId() {
        startBackend(dataSet().apply {
            // Only id 12 has a video; any other id gets status 0 with msg 视频不存在.
            getJSONObject("answers").put("appapi/get_vedio_info", JSONArray()
                .put(case(JSONObject().put("id", "12"), JSONObject().put("status", 1).put("vedio_name", "防盗须知")
                    .put("brief_introduct", "防盗要点").put("vedio_url", "http://files.test/v12.mp4")))
                .put(case(JSONObject(), JSONObject().put("status", 0).put("msg", "视频不存在"))))
        })
        openFromMain("guard", "宣讲学习")
        val play = Robolectric.buildActivity(EducationVideoActivity::class.java,
            Intent(app, EducationVideoActivity::class.java).putExtra("id", "12")).setup().get()
        waitUntil("the video") { play.findViewById<TextView>(R.id.title_text).text.toString() == "防盗须知" }
        assertEquals("防盗要点", play.findViewById<TextView>(R.id.video_introduce).text.toString())
        // The video view gets the URL from the answer as it is.
        assertEquals("http://files.test/v12.mp4", shadowOf(play.findViewById<VideoView>(R.id.video_view)).videoURIString)
        // token-guard is the guard login's token, sent with the request.
        assertEquals("token-guard", backend.lastPost("appapi/get_vedio_info")!!.fields["token"])

        val missing = Robolectric.buildActivity(EducationVideoActivity::class.java,
            Intent(app, EducationVideoActivity::class.java).putExtra("id", "99")).setup().get()
        waitUntil("视频不存在") { ShadowToast.getTextOfLatestToast() == "视频不存在" }
        // A refused id leaves the introduction empty.
        assertEquals("", missing.findViewById<TextView>(R.id.video_introduce).text.toString())
    }
}
