/*
 * Draws one anti-aliased stroke from the view's center straight up, in a color given as a string.
 * setColor parses the color and builds or clears the path. onDraw paints only when both a color
 * and a path exist.
 */
package com.jallatix

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class BeamView(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {
  private val paint = Paint()
  private var beamColor: Int? = null
  private var path: Path? = null

  init {
    paint.style = Paint.Style.STROKE
    // The stroke is 3 density-independent pixels wide, scaled by the system display density.
    paint.strokeWidth = 3 * Resources.getSystem().displayMetrics.density
    paint.isAntiAlias = true
  }

  override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
    // Every touch event is reported as handled and never reaches onTouchEvent.
    return true
  }

  private fun clearPath() {
    path = null
    invalidate()
  }

  private fun buildPath() {
    // The center is unknown at zero size, so the path is left as it was.
    if (width == 0 || height == 0) return
    val p = Path()
    val cx = width / 2f
    val cy = height / 2f
    p.moveTo(cx, cy)
    // The end point has a negative y, so the line runs from the center up past the view's top
    // edge.
    p.lineTo(cx, -1500f)
    path = p
    invalidate()
  }

  fun setColor(color: String?) {
    if (color == null) {
      clearPath()
      return
    }
    try {
      beamColor = Color.parseColor(color)
      buildPath()
    } catch (ignored: IllegalArgumentException) {
      clearPath()
    }
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val color = beamColor ?: return
    val p = path ?: return
    paint.color = color
    canvas.drawPath(p, paint)
  }
}
