package com.evsara.security.database

import android.content.ContentValues
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {

    /** MainActivity fills the region tables from get_area_list; InfoUploadActivity looks up ids by name under the parent id. */
    @Test
    fun regionIdsResolveUnderTheirParent() {
        val db = DatabaseHelper(RuntimeEnvironment.getApplication(), "province.db", null, 1).writableDatabase
        db.insert("province", null, ContentValues().apply { put("id", "32"); put("name", "江苏省") })
        db.insert("city", null, ContentValues().apply { put("id", "3201"); put("name", "南京市"); put("provinceId", "32") })
        db.insert("city", null, ContentValues().apply { put("id", "9901"); put("name", "南京市"); put("provinceId", "99") })
        db.insert("district", null, ContentValues().apply { put("id", "320102"); put("name", "玄武区"); put("cityId", "3201") })

        fun id(table: String, where: String, args: Array<String>): String =
            db.query(table, arrayOf("id"), where, args, null, null, null).use { if (it.moveToNext()) it.getString(0) else "0" }

        val proId = id("province", "name=?", arrayOf("江苏省"))
        val cityId = id("city", "name=? and provinceId=?", arrayOf("南京市", proId))
        assertEquals("3201", cityId)
        assertEquals("320102", id("district", "name=? and cityId=?", arrayOf("玄武区", cityId)))
        assertEquals("0", id("district", "name=? and cityId=?", arrayOf("玄武区", "9901")))
    }
}
