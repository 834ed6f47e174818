/*
 * Creates the local SQLite schema for a region hierarchy: provinces, cities that point to a
 * province through provinceId, and districts that point to a city through cityId, all keyed by
 * short text ids.
 */
package com.evsara.security.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHelper(context:Context, name:String, factory: SQLiteDatabase.CursorFactory?, version:Int):SQLiteOpenHelper(context,name,factory,version) {
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL("create table province(id varchar(10),name varchar(30))")
        db?.execSQL("create table city(id varchar(10),name varchar(30),provinceId varchar(10))")
        db?.execSQL("create table district(id varchar(10),name varchar(30),cityId varchar(10))")
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }
}
