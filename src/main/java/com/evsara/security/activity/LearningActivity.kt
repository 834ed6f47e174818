/*
 * Hosts four EducationFragment pages, built with indices 0 to 3, in a ViewPager tied to a
 * TabLayout, plus back and video-search buttons; the activity registers with ActivityManager on
 * create and removes itself on destroy.
 */
package com.evsara.security.activity

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.evsara.security.R
import com.evsara.security.adapter.MyPagerAdapter
import com.evsara.security.fragments.EducationFragment
import com.evsara.security.utils.ActivityManager
import com.zhy.autolayout.AutoLayoutActivity

import kotlinx.android.synthetic.main.activity_learning.*

class LearningActivity : AutoLayoutActivity() {

    private val fragments = ArrayList<Fragment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_learning)
        ActivityManager.addActivity(this)
        back_imageView.setOnClickListener {
            finish()
        }

        title_text.text = "宣讲学习"
        video_search.setOnClickListener {
            startActivity(Intent(this, VideoSearchActivity::class.java))
        }

        fragments.add(EducationFragment(0))
        fragments.add(EducationFragment(1))
        fragments.add(EducationFragment(2))
        fragments.add(EducationFragment(3))

        // With only four pages, a limit of 4 keeps every fragment alive while switching tabs.
        view_pager.offscreenPageLimit = 4
        view_pager.adapter = MyPagerAdapter(fragments, supportFragmentManager)
        tab_layout.setupWithViewPager(view_pager)
        // setupWithViewPager builds tabs from the adapter; they are cleared and replaced with
        // fixed labels, whose order must match the fragment indices 0 to 3.
        tab_layout.removeAllTabs()
        tab_layout.addTab(tab_layout.newTab().setText("全部"))
        tab_layout.addTab(tab_layout.newTab().setText("防范类"))
        tab_layout.addTab(tab_layout.newTab().setText("教育类"))
        tab_layout.addTab(tab_layout.newTab().setText("警示类"))
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
    }
}
