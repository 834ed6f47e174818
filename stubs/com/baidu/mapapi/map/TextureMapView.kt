// Stands in for the Baidu map SDK (com.baidu.mapapi; it needs native code that cannot load here): plain stand-in,
// a map view without tiles. Its first child draws the markers and the own position (a blue dot) where a Web
// Mercator map at the map's zoom would put them, pans by dragging and reports taps; its second child takes the
// place of the map's logo, which the screens remove.
package com.baidu.mapapi.map

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.baidu.mapapi.model.LatLng
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

/**
 * A frame holding a drawing surface whose BaiduMap redraws it after every change; unlike Baidu's
 * view, which renders the map and frees that rendering in its lifecycle calls, onResume, onPause
 * and onDestroy here do nothing, and only markers and the own position are drawn on a plain
 * background.
 */
class TextureMapView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val surface = MapSurface(context)
    val map = BaiduMap { surface.invalidate() }

    init {
        addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(View(context), LayoutParams(0, 0))
    }

    // the map's scale bar and zoom buttons, which the stand-in does not have
    fun showScaleControl(show: Boolean) {}

    fun showZoomControls(show: Boolean) {}

    fun onResume() {}

    fun onPause() {}

    fun onDestroy() {}

    private inner class MapSurface(context: Context) : View(context) {

        private val density = resources.displayMetrics.density
        private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private var downX = 0f
        private var downY = 0f
        private var lastX = 0f
        private var lastY = 0f
        private var moved = false

        init {
            setBackgroundColor(Color.rgb(238, 240, 232))
        }

        // width of the whole world in pixels at the map's zoom
        private fun worldSize(): Double = 256.0 * density * 2.0.pow(map.mapStatus.zoom.toDouble())

        private fun worldX(point: LatLng): Double = (point.longitude + 180) / 360 * worldSize()

        private fun worldY(point: LatLng): Double {
            val s = sin(Math.toRadians(point.latitude)).coerceIn(-0.9999, 0.9999)
            return (0.5 - ln((1 + s) / (1 - s)) / (4 * PI)) * worldSize()
        }

        private fun screenX(point: LatLng): Float = (width / 2 + worldX(point) - worldX(map.mapStatus.target!!)).toFloat()

        private fun screenY(point: LatLng): Float = (height / 2 + worldY(point) - worldY(map.mapStatus.target!!)).toFloat()

        private fun pointAt(x: Float, y: Float): LatLng {
            val target = map.mapStatus.target!!
            val wx = worldX(target) + x - width / 2
            val wy = worldY(target) + y - height / 2
            val n = PI - 2 * PI * wy / worldSize()
            return LatLng(Math.toDegrees(atan(sinh(n))), wx / worldSize() * 360 - 180)
        }

        override fun onDraw(canvas: Canvas) {
            for (overlay in map.overlays) {
                val marker = overlay as? MarkerOptions ?: continue
                val icon = marker.icon ?: continue
                val x = screenX(marker.position)
                val y = screenY(marker.position)
                // icons stand on their point, centred above it
                if (icon.bitmap != null) {
                    canvas.drawBitmap(icon.bitmap, x - icon.bitmap.width / 2, y - icon.bitmap.height, null)
                } else {
                    val drawable = context.getDrawable(icon.resId) ?: continue
                    val w = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else (24 * density).toInt()
                    val h = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else (24 * density).toInt()
                    drawable.setBounds((x - w / 2).toInt(), (y - h).toInt(), (x + w / 2).toInt(), y.toInt())
                    drawable.draw(canvas)
                }
            }
            val own = map.myLocationData
            if (map.isMyLocationEnabled && own != null) {
                val point = LatLng(own.latitude, own.longitude)
                paint.color = Color.WHITE
                canvas.drawCircle(screenX(point), screenY(point), 8 * density, paint)
                paint.color = Color.rgb(33, 150, 243)
                canvas.drawCircle(screenX(point), screenY(point), 6 * density, paint)
            }
        }

        /**
         * Only a one-finger drag, which pans, and a tap are handled; pinching and double-tapping,
         * which zoom Baidu's map, do nothing here.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    moved = false
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!moved && hypot(event.x - downX, event.y - downY) > touchSlop) {
                        moved = true
                        parent?.requestDisallowInterceptTouchEvent(true)
                    }
                    if (moved) map.moveTo(pointAt(width / 2 + lastX - event.x, height / 2 + lastY - event.y))
                }
                MotionEvent.ACTION_UP -> if (!moved) {
                    performClick()
                    map.onMapClickListener?.onMapClick(pointAt(event.x, event.y))
                }
            }
            lastX = event.x
            lastY = event.y
            return true
        }

        override fun performClick(): Boolean {
            return super.performClick()
        }
    }
}
