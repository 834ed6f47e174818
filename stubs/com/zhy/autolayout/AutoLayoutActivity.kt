// Stands in for com.zhy.autolayout (not served): small working replacement, a plain AppCompatActivity
// (the layouts are not rescaled to a design size).
package com.zhy.autolayout

import androidx.appcompat.app.AppCompatActivity

open class AutoLayoutActivity : AppCompatActivity()
