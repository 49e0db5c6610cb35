/*
 * Draws a looping load animation, either a turning 270-degree arc or a sliding short line; each
 * frame takes its phase from the uptime clock and, while the view is visible, requests the next
 * frame.
 */
package com.ma.loader

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

/**
 * The loading indicator shown while a page loads, drawn in the type that the host app chose.
 */
class Loader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    enum class Type { CIRCLE, LINE }

    var type = Type.CIRCLE
        private set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0x21, 0x96, 0xF3)
        strokeCap = Paint.Cap.ROUND
        style = Paint.Style.STROKE
    }

    fun setLoaderType(type: Type) {
        this.type = type
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The phase runs from 0 to just below 1 each second; at an uptime of 1250 ms it is 0.25,
        // which turns the arc's start to 90 degrees.
        val phase = SystemClock.uptimeMillis() % PERIOD_MS / PERIOD_MS.toFloat()
        val w = width.toFloat()
        val h = height.toFloat()
        paint.strokeWidth = minOf(w, h) / 10
        val inset = paint.strokeWidth
        when (type) {
            Type.CIRCLE -> canvas.drawArc(inset, inset, w - inset, h - inset, phase * 360, 270f, false, paint)
            Type.LINE -> {
                // The line spans a quarter of the inner width and its start sweeps three quarters
                // of it, so near phase 1 the line ends at the right inset.
                val start = inset + (w - 2 * inset) * phase * 0.75f
                canvas.drawLine(start, h / 2, start + (w - 2 * inset) / 4, h / 2, paint)
            }
        }
        if (visibility == VISIBLE) postInvalidateOnAnimation()
    }

    private companion object {
        const val PERIOD_MS = 1000L
    }
}
