/*
 * Two conversions, each returning a new Point of latitude and longitude in degrees.
 * wgs_gcj_encrypts adds offsets that come from polynomial and sine series and are scaled by the
 * constants A and EE. google_bd_encrypt turns the point by a small angle and radius change, then
 * shifts it by fixed amounts. Neither keeps state, and the result of the first can be given to the
 * second.
 */
package com.evsara.security.utils

import com.evsara.security.bean.Point
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 坐标转换：GPS 的 WGS-84 坐标转为国测局 GCJ-02 坐标，GCJ-02 坐标再转为百度 BD-09 坐标
 */
class CoordinateConversion {
    companion object {
        private const val PI = Math.PI
        private const val X_PI = Math.PI * 3000.0 / 180.0
        private const val A = 6378245.0
        private const val EE = 0.00669342162296594323

        /**
         * WGS-84 转 GCJ-02
         */
        fun wgs_gcj_encrypts(lat: Double, lng: Double): Point {
            // The offsets start from the distance to lat 35, lng 105: at that point x and y are 0,
            // so transformLat gives -100 and transformLng gives 300 before scaling.
            var dLat = transformLat(lng - 105.0, lat - 35.0)
            var dLng = transformLng(lng - 105.0, lat - 35.0)
            val radLat = lat / 180.0 * PI
            var magic = sin(radLat)
            magic = 1 - EE * magic * magic
            val sqrtMagic = sqrt(magic)
            dLat = dLat * 180.0 / (A * (1 - EE) / (magic * sqrtMagic) * PI)
            // These two lines turn the offsets into degrees; dLng also divides by cos(radLat), so
            // the same offset gives a larger longitude change farther from the equator.
            dLng = dLng * 180.0 / (A / sqrtMagic * cos(radLat) * PI)
            return Point(lat + dLat, lng + dLng)
        }

        /**
         * GCJ-02 转 BD-09
         */
        fun google_bd_encrypt(lat: Double, lng: Double): Point {
            val z = sqrt(lng * lng + lat * lat) + 0.00002 * sin(lat * X_PI)
            val theta = atan2(lat, lng) + 0.000003 * cos(lng * X_PI)
            // At (0, 0), z is 0 and theta is 0.000003, so the result is exactly (0.006, 0.0065).
            return Point(z * sin(theta) + 0.006, z * cos(theta) + 0.0065)
        }

        private fun transformLat(x: Double, y: Double): Double {
            var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
            ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
            ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
            ret += (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
            return ret
        }

        private fun transformLng(x: Double, y: Double): Double {
            var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
            ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
            ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
            ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
            return ret
        }
    }
}
