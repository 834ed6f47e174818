/*
 * Runs the device tree screen and the device detail screen in Robolectric against server replies
 * that each test scripts. Clicking a group or a room expands it in the tree. A camera leaf starts
 * the video activity with its rtsp URL, and any other device starts the detail activity with the
 * device's id. The intent that the tree starts is then reused to build the detail screen, which
 * builds one row per devicepic entry of dc_json. Input rows are filled from the status poll, and
 * an output row sends its spinner choice to the operate endpoint. Further tests cover an empty
 * device list, a failed status reply, groups and rooms with no children, and a poll that recovers
 * after a malformed reply and after a network cut.
 */
package com.evsara.security.activity

import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsara.security.R
import com.evsara.security.StandInTest
import com.evsara.security.global.Global
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyDeviceActivityTest : StandInTest() {

    /**
     * Holds three inspection points: 11 is an input that the status poll fills, and 12 and 13 are
     * outputs whose value array carries one label-to-code map plus a "type" key. Picking position
     * 1 on 12's spinner is expected to send "0", the code of its second label 关.
     */
    private val dcJson = JSONObject().put("devicepic", JSONArray()
        .put(JSONObject().put("inspectname", "温度").put("io", "input").put("inspectid", "11"))
        .put(JSONObject().put("inspectname", "开关").put("io", "output").put("inspectid", "12")
            .put("value", JSONArray().put(JSONObject().put("开", "1").put("关", "0").put("type", "S"))))
        .put(JSONObject().put("inspectname", "照明").put("io", "output").put("inspectid", "13")
            .put("value", JSONArray().put(JSONObject().put("亮", "5").put("暗", "6").put("type", "S")))))

    /**
     * Builds a tree of one group 一楼, holding one room 机房, holding two devices: 配电柜 (id 3, with
     * dc_json as a string) and the camera 大门 (id 4). The status reply only has a value for
     * inspectid 11. statusValue 0 makes that reply report failure.
     */
    private fun answers(statusValue: Int = 1) = dataSet().apply {
        getJSONObject("answers")
            .put("appapi/get_app_devices", JSONObject().put("status", 1).put("all_app_devices", JSONArray()
                .put(JSONObject().put("id", "1").put("tag", "一楼").put("room_list", JSONArray()
                    .put(JSONObject().put("id", "2").put("room_name", "机房").put("device_list", JSONArray()
                        .put(JSONObject().put("id", "3").put("device_id", "D3").put("device_name", "配电柜").put("device_type", "电气")
                            .put("dc_json", dcJson.toString()))
                        .put(JSONObject().put("id", "4").put("device_name", "大门").put("device_type", "摄像头").put("preview_rtsp_url", "rtsp://cam/4"))))))))
            .put("appapi/get_dcstatus_value", JSONObject().put("status", statusValue)
                .put("devices_dcstatus", JSONArray().put(JSONObject().put("inspectid", "11").put("now_value", "26℃"))))
            .put("operate/index.php", JSONObject().put("status", 1).put("msg", "遥控成功"))
    }

    /**
     * A RecyclerView binds no view holders until it is measured and laid out, so
     * findViewHolderForAdapterPosition would return null and the !! would fail. A 1080x1920 layout
     * leaves room for every row these trees reach.
     */
    private fun click(tree: RecyclerView, position: Int) {
        tree.measure(0, 0)
        tree.layout(0, 0, 1080, 1920)
        tree.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun theTreeOpensACameraAndADeviceThatShowsAndOperates() {
        startBackend(answers())
        val devices = Robolectric.buildActivity(MyDeviceActivity::class.java, openFromMain("police", "我的设备", "17")).setup().get()
        val tree = devices.findViewById<RecyclerView>(R.id.recycler_view)
        // Before anything is expanded, the tree shows only the single group row.
        waitUntil("the tree") { tree.adapter?.itemCount == 1 }
        // Row 0 expands the group, which puts the room at row 1. Expanding the room then adds its
        // two devices, giving 1 + 1 + 2 = 4 rows.
        click(tree, 0)
        click(tree, 1)
        assertEquals(4, tree.adapter!!.itemCount)
        // Devices keep the order of device_list, so row 3 is the camera 大门 and row 2 is 配电柜.
        click(tree, 3)
        val camera = shadowOf(devices).nextStartedActivity
        assertEquals(VideoViewActivity::class.java.name, camera.component!!.className)
        assertEquals("rtsp://cam/4", camera.getStringExtra("url"))
        click(tree, 2)
        val intent = shadowOf(devices).nextStartedActivity
        assertEquals("3", intent.getStringExtra("id"))

        // The detail screen is built from the exact intent the tree started, so the extras it
        // reads are the ones the tree put in.
        val controller = Robolectric.buildActivity(DeviceDetailActivity::class.java, intent).setup()
        val detail = controller.get()
        assertEquals("配电柜", detail.findViewById<TextView>(R.id.title_text).text.toString())
        val items = detail.findViewById<ViewGroup>(R.id.layout)
        // Row 0 of the detail layout is inspection 11. The first child of its content group is the
        // text that the status poll writes.
        val input = items.getChildAt(0).findViewById<ViewGroup>(R.id.content).getChildAt(0) as TextView
        waitUntil("the status values") { input.text.toString() == "26℃" }
        // The poll identifies the device by the tree's id "3", not by its device_id "D3".
        assertEquals("3", backend.lastPost("appapi/get_dcstatus_value")!!.fields["deviceid"])

        // Row 1 is output 12: child 0 is its spinner of labels and child 1 is the button that
        // sends the choice.
        val output = items.getChildAt(1).findViewById<ViewGroup>(R.id.content)
        (output.getChildAt(0) as Spinner).setSelection(1)
        (output.getChildAt(1) as Button).performClick()
        waitUntil("the operation") { ShadowToast.getTextOfLatestToast() == "遥控成功" }
        val operate = backend.lastPost("operate/index.php")!!.fields
        assertEquals("12", operate["inspectid"])
        assertEquals("0", operate["operate_arr"])
        // device_type travels from the tree's entry through the intent into the operate request.
        assertEquals("电气", operate["device_type"])
        // The detail screen keeps polling, as the retry test shows, so it is destroyed before the
        // test ends.
        controller.destroy()
    }

    @Test
    fun noDevicesAndAFailedStatus() {
        // The device reply has status 1 but no all_app_devices key, which the screen treats as
        // 暂无设备. statusValue 0 makes the detail screen's poll end in 获取失败！.
        startBackend(answers(statusValue = 0).apply { getJSONObject("answers").put("appapi/get_app_devices", JSONObject().put("status", 1)) })
        Robolectric.buildActivity(MyDeviceActivity::class.java, openFromMain("police", "我的设备", "17")).setup()
        waitUntil("no devices") { ShadowToast.getTextOfLatestToast() == "暂无设备" }

        // Carries by hand the same four extras that the tree puts on the detail intent.
        val intent = android.content.Intent(app, DeviceDetailActivity::class.java).putExtra("id", "3").putExtra("name", "配电柜")
            .putExtra("values", dcJson.toString()).putExtra("deviceType", "电气")
        val controller = Robolectric.buildActivity(DeviceDetailActivity::class.java, intent).setup()
        waitUntil("the failure") { ShadowToast.getTextOfLatestToast() == "获取失败！" }
        controller.destroy()
    }

    @Test
    fun aGroupOrRoomWithoutChildrenOpensNothing() {
        // Group 1 has no room_list, and group 5 has a room 6 with no device_list.
        startBackend(dataSet().apply { getJSONObject("answers").put("appapi/get_app_devices", JSONObject().put("status", 1).put("all_app_devices", JSONArray()
            .put(JSONObject().put("id", "1").put("tag", "一楼"))
            .put(JSONObject().put("id", "5").put("tag", "二楼").put("room_list", JSONArray().put(JSONObject().put("id", "6").put("room_name", "空房")))))) })
        val devices = Robolectric.buildActivity(MyDeviceActivity::class.java, openFromMain("police", "我的设备", "17")).setup().get()
        val tree = devices.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil("the tree") { tree.adapter?.itemCount == 2 }
        click(tree, 0)
        click(tree, 1)
        // Clicking 一楼 adds nothing, so 二楼 stays at row 1. Expanding it adds 空房 at row 2, for 3
        // rows.
        assertEquals(3, tree.adapter!!.itemCount)
        click(tree, 2)
        // An empty room is a dead end: clicking it starts neither the detail nor the video
        // activity.
        assertNull(shadowOf(devices).nextStartedActivity)
    }

    @Test
    fun aFailedStatusPollIsTriedAgain() {
        val data = answers()
        val status = data.getJSONObject("answers").get("appapi/get_dcstatus_value")
        // The saved good reply is swapped for one whose devices_dcstatus entry is the number 1
        // rather than an object, so the first poll gets a malformed reply.
        data.getJSONObject("answers").put("appapi/get_dcstatus_value", JSONObject().put("status", 1).put("devices_dcstatus", JSONArray().put(1)))
        startBackend(data)
        // The returned intent is not used; the call only runs the main-screen setup.
        openFromMain("police", "我的设备", "17")
        val intent = android.content.Intent(app, DeviceDetailActivity::class.java).putExtra("id", "3").putExtra("name", "配电柜")
            .putExtra("values", dcJson.toString()).putExtra("deviceType", "电气")
        val controller = Robolectric.buildActivity(DeviceDetailActivity::class.java, intent).setup()
        val input = controller.get().findViewById<ViewGroup>(R.id.layout).getChildAt(0).findViewById<ViewGroup>(R.id.content).getChildAt(0) as TextView
        waitUntil("the malformed reply") { backend.lastPost("appapi/get_dcstatus_value") != null }
        // This pause lets the malformed reply be served before the good one is put back.
        Thread.sleep(300) // the malformed reply is answered
        // The backend was started with this same data object, so putting the saved reply back
        // changes what later polls receive.
        data.getJSONObject("answers").put("appapi/get_dcstatus_value", status)
        waitUntil("the status values") { input.text.toString() == "26℃" }

        cutNetwork()
        // During this pause, at least one poll should hit the cut network and fail.
        Thread.sleep(1500) // a poll fails
        startBackend(answers().apply { getJSONObject("answers").getJSONObject("appapi/get_dcstatus_value").getJSONArray("devices_dcstatus").getJSONObject(0).put("now_value", "27℃") })
        // The new backend listens at a different url, so the website base is pointed at it.
        // Without this, later polls would still go to the old address.
        Global.WEBSITE = backend.url + "xfire/home/"
        waitUntil("the values after the failure") { input.text.toString() == "27℃" }
        controller.destroy()
    }
}
