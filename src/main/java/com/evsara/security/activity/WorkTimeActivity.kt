/*
 * Shows the user's weekly duty schedule. It reads a JSON array of "start,end" strings stored under
 * work_time in the USERINFO preferences. It then fills one of seven TextViews per array index,
 * with index 0 as Sunday and 1 to 6 as Monday to Saturday. Each entry is shown as a same-day
 * range, an overnight range ending on the next weekday, or a rest day.
 */
package com.evsara.security.activity

import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import com.evsara.security.R
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout
import org.json.JSONArray

class WorkTimeActivity : AutoLayoutActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_time)
        val sp = getSharedPreferences("USERINFO", MODE_PRIVATE)
        // A missing or empty stored value becomes "[]", so parsing gives an empty array and the
        // toast branch runs. A non-empty value that is not a JSON array still throws here.
        val workTime = JSONArray(sp.getString("work_time","").let { if (it.isNullOrEmpty()) "[]" else it })
        val time1 = findViewById<TextView>(R.id.time1)
        val time2 = findViewById<TextView>(R.id.time2)
        val time3 = findViewById<TextView>(R.id.time3)
        val time4 = findViewById<TextView>(R.id.time4)
        val time5 = findViewById<TextView>(R.id.time5)
        val time6 = findViewById<TextView>(R.id.time6)
        val time7 = findViewById<TextView>(R.id.time7)
        findViewById<TextView>(R.id.title_text).text = "值班时间"
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener{ finish() }

        // An empty array means no schedule is stored. The user is told to reopen the app, and all
        // seven TextViews keep their layout text.
        if (workTime.length() == 0){
            Toast.makeText(applicationContext,"未获取值班时间，请重新打开APP！", Toast.LENGTH_SHORT).show()
        }else{
            // Indices above 6 match no branch of the when below and have no effect. A shorter
            // array leaves the remaining days' views unchanged.
            for (i in 0..workTime.length()-1){
                // Each entry must be "start,end". With no comma, times[1] throws.
                val times = workTime.get(i).toString().split(",")

                // Pad the shorter time with a leading zero so the string comparison orders them correctly
                val start = if (times[0].length < times[1].length){
                    "0"+times[0]
                } else {
                    times[0]
                }
                // Only one side is ever padded, and only by a single zero. So "22:00,6:00" gives
                // start "22:00" and end "06:00", and the end being before the start marks an
                // overnight shift.
                val end = if (times[0].length > times[1].length){
                    "0"+times[1]
                } else {
                    times[1]
                }
                // Index 0 writes to time7, so time1 to time7 run Monday to Sunday while the array
                // starts at Sunday.
                when(i){
                    0 ->
                        if (start > end){
                            // Start after end, e.g. "22:00" > "06:00", labels the range as ending
                            // on the following weekday. The display uses the unpadded times.
                            time7.text = "周日  "+times[0]+" -  周一  "+times[1]
                        } else if (start < end){
                            time7.text = "周日  "+times[0]+" - "+times[1]
                        } else{
                            // Equal start and end, such as "0:00,0:00", is treated as a day off.
                            time7.text = "周日休息"
                        }
                    1 ->
                        if (start > end){
                            time1.text = "周一  "+times[0]+" -  周二  "+times[1]
                        } else if (start < end){
                            time1.text = "周一  "+times[0]+" - "+times[1]
                        } else{
                            time1.text = "周一休息"
                        }
                    2 ->
                        if (start > end){
                            time2.text = "周二  "+times[0]+" -  周三  "+times[1]
                        } else if (start < end){
                            time2.text = "周二  "+times[0]+" - "+times[1]
                        } else{
                            time2.text = "周二休息"
                        }
                    3 ->
                        if (start > end){
                            time3.text = "周三  "+times[0]+" -  周四  "+times[1]
                        } else if (start < end){
                            time3.text = "周三  "+times[0]+" - "+times[1]
                        } else{
                            time3.text = "周三休息"
                        }
                    4 ->
                        if (start > end){
                            time4.text = "周四  "+times[0]+" -  周五  "+times[1]
                        } else if (start < end){
                            time4.text = "周四  "+times[0]+" - "+times[1]
                        } else{
                            time4.text = "周四休息"
                        }
                    5 ->
                        if (start > end){
                            time5.text = "周五  "+times[0]+" -  周六  "+times[1]
                        } else if (start < end){
                            time5.text = "周五  "+times[0]+" - "+times[1]
                        } else{
                            time5.text = "周五休息"
                        }
                    6 ->
                        if (start > end){
                            // Saturday's overnight range wraps to Sunday, just as index 0 wraps to
                            // Monday.
                            time6.text = "周六  "+times[0]+" -  周日  "+times[1]
                        } else if (start < end){
                            time6.text = "周六  "+times[0]+" - "+times[1]
                        } else{
                            time6.text = "周六休息"
                        }
                }


            }
        }
    }
}
