/*
 * Shows patrol teams on two pages: PatrolGroupFragment built with 1 and with 2, in a ViewPager
 * linked to a TabLayout. After linking, the tabs created from the adapter are replaced with two
 * fixed labels. The activity registers with ActivityManager in onCreate and unregisters in
 * onDestroy.
 */
package com.evsara.security.activity.company

import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.evsara.security.R
import com.evsara.security.adapter.MyPagerAdapter
import com.evsara.security.fragments.PatrolGroupFragment
import com.evsara.security.utils.ActivityManager
import com.zhy.autolayout.AutoLayoutActivity
import com.zhy.autolayout.AutoLinearLayout

// 巡检-班组
class PatrolGroupActivity : AutoLayoutActivity() {
    private val fragments = arrayListOf<Fragment>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patrol_group)
        ActivityManager.addActivity(this)
        findViewById<AutoLinearLayout>(R.id.back_imageView).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.title_text).text = "班组"
        fragments.add(PatrolGroupFragment(1))
        fragments.add(PatrolGroupFragment(2))
        // A limit of 4 is more than the two pages, so both fragments stay alive when switching
        // tabs.
        findViewById<ViewPager>(R.id.patrol_group_pager).offscreenPageLimit = 4
        findViewById<ViewPager>(R.id.patrol_group_pager).adapter =
            MyPagerAdapter(fragments, supportFragmentManager)
        findViewById<TabLayout>(R.id.patrol_group_tab).setupWithViewPager(
            findViewById<ViewPager>(
                R.id.patrol_group_pager
            )
        )
        // setupWithViewPager builds tabs from the adapter. These are cleared and re-added with
        // labels in fragment order: the first tab for the page built with 1, the second for 2.
        findViewById<TabLayout>(R.id.patrol_group_tab).removeAllTabs()
        findViewById<TabLayout>(R.id.patrol_group_tab).addTab(
            findViewById<TabLayout>(R.id.patrol_group_tab).newTab().setText("固定班组")
        )
        findViewById<TabLayout>(R.id.patrol_group_tab).addTab(
            findViewById<TabLayout>(R.id.patrol_group_tab).newTab().setText("临时班组")
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
    }
}
