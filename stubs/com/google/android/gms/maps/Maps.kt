// Stand-in for the Google Maps SDK (com.google.android.gms.maps): the real one needs Google Play
// services and draws tiles. This map draws nothing; it keeps its camera, calls its listeners when
// the camera moves, and projects by Web Mercator (256 px tiles) from the camera and the view's
// size. The bearing and tilt do not enter the projection.
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sinh
import kotlin.math.tan

fun interface OnMapReadyCallback {
  fun onMapReady(googleMap: GoogleMap)
}

open class MapView(context: Context) : FrameLayout(context) {
  private val map = GoogleMap(this)

  /** The map is ready on the main looper's next turn. */
  fun getMapAsync(callback: OnMapReadyCallback) {
    Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
  }
}

object MapsInitializer {
  @JvmStatic
  fun initialize(context: Context): Int = 0
}

class CameraUpdate internal constructor(internal val position: CameraPosition)

object CameraUpdateFactory {
  @JvmStatic
  fun newCameraPosition(position: CameraPosition) = CameraUpdate(position)
}

class GoogleMap internal constructor(private val view: View) {
  fun interface OnCameraIdleListener {
    fun onCameraIdle()
  }

  fun interface OnCameraMoveListener {
    fun onCameraMove()
  }

  fun interface OnCameraMoveStartedListener {
    fun onCameraMoveStarted(reason: Int)

    companion object {
      const val REASON_GESTURE = 1
      const val REASON_DEVELOPER_ANIMATION = 3
    }
  }

  fun interface OnMarkerClickListener {
    fun onMarkerClick(marker: Marker): Boolean
  }

  interface CancelableCallback {
    fun onFinish()
    fun onCancel()
  }

  private val handler = Handler(Looper.getMainLooper())
  private var idleListener: OnCameraIdleListener? = null
  private var moveListener: OnCameraMoveListener? = null
  private var moveStartedListener: OnCameraMoveStartedListener? = null

  var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f, 0f, 0f)
    private set

  val projection: Projection
    get() = Projection(cameraPosition, view.width, view.height)

  fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
    idleListener = listener
  }

  fun setOnCameraMoveListener(listener: OnCameraMoveListener?) {
    moveListener = listener
  }

  fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) {
    moveStartedListener = listener
  }

  fun moveCamera(update: CameraUpdate) {
    moveStartedListener?.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)
    cameraPosition = update.position
    moveListener?.onCameraMove()
    idleListener?.onCameraIdle()
  }

  /** The camera arrives when the duration has passed on the main looper. */
  fun animateCamera(update: CameraUpdate, durationMs: Int, callback: CancelableCallback?) {
    // Unlike the Maps SDK, which moves the camera step by step and reports each move, this camera
    // stays put until the delay ends and then jumps. The callback never gets onCancel, even when a
    // later move overtakes the animation.
    handler.postDelayed({
      moveCamera(update)
      callback?.onFinish()
    }, durationMs.toLong())
  }
}

class Projection internal constructor(private val camera: CameraPosition, private val width: Int, private val height: Int) {
  private val worldSize = 256.0 * 2.0.pow(camera.zoom.toDouble())
  private val centerX = x(camera.target.longitude)
  private val centerY = y(camera.target.latitude)

  private fun x(longitude: Double) = (longitude + 180.0) / 360.0 * worldSize

  private fun y(latitude: Double): Double {
    val rad = Math.toRadians(latitude.coerceIn(-85.05112878, 85.05112878))
    return (1.0 - ln(tan(rad) + 1.0 / cos(rad)) / PI) / 2.0 * worldSize
  }

  private fun latLng(x: Double, y: Double) =
    LatLng(Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * y / worldSize)))), x / worldSize * 360.0 - 180.0)

  val visibleRegion: VisibleRegion
    get() = VisibleRegion(
      LatLngBounds(
        latLng(centerX - width / 2.0, centerY + height / 2.0),
        latLng(centerX + width / 2.0, centerY - height / 2.0),
      )
    )

  fun toScreenLocation(location: LatLng) = Point(
    (x(location.longitude) - centerX + width / 2.0).roundToInt(),
    (y(location.latitude) - centerY + height / 2.0).roundToInt(),
  )
}
