/*
 * Places a marker view over a Google map at the device's position. Location fixes and compass
 * readings from the tracker set the user position and heading. applyTransform then translates the
 * view to the user's projected screen point and rotates it relative to the map bearing. Camera
 * listeners installed in onMapReady reproject that point and report bearing, drag start and region
 * changes to JavaScript through throttles and a debouncer. When focusOnUser is set, fixes animate
 * the camera onto the user, and course-up mode also turns the map to the heading.
 */
package com.jallatix

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Point
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

class UserMarkerView(context: Context) :
  RelativeLayout(context), OnMapReadyCallback, LocationListener2, UpdateCallback {
  private var beamColor: String? = null
  /**
   * This is set when a color arrives before the view has a size, because BeamView cannot build its
   * path at zero size.
   */
  private var beamColorPending = false
  private var mapTag: Int = 0
  private val handler = Handler(Looper.getMainLooper())
  private val locationTracker = DeviceLocationTracker.getInstance(context)
  private val beamView = BeamView(context)
  private var userLatLng: LatLng? = null
  /**
   * True while the last fix reported a speed above minSpeed; the heading then comes from the fix's
   * bearing instead of the compass.
   */
  private var moving = false
  /**
   * Location speed is in meters per second, so fixes faster than 1 m/s count as moving.
   */
  private val minSpeed = 1.0f
  /**
   * setUserLocation also sets this on every fix, so a GPS heading only goes stale after a gap with
   * no fix at all.
   */
  private var lastUpdateTime = 0L
  // Seconds after the last movement update before the compass heading is used again
  private val staleSeconds = 5
  /**
   * The constructor's context must be a ReactContext, or this cast throws.
   */
  private val eventDispatcher: EventDispatcher? = (context as ReactContext)
    .getNativeModule(UIManagerModule::class.java)
    ?.eventDispatcher
  private var mapView: MapView? = null
  private var googleMap: GoogleMap? = null
  /**
   * Heading in degrees, taken from the GPS bearing while moving or from the rotation-corrected
   * compass otherwise.
   */
  private var heading = 0f
  private var mapBearing = 0f
  private var visibleBounds: LatLngBounds? = null
  private var sendRegionChangeEvent: Boolean = false
  private var courseUpMode: Boolean = false
  /**
   * The bearing the next camera update applies; null keeps the camera's bearing. It is cleared
   * once an update completes.
   */
  private var targetBearing: Float? = null
  private var userScreenPoint: Point? = null
  /**
   * Set when any camera move starts and cleared on camera idle; while it is set, non-animated
   * camera updates are skipped.
   */
  private var dragging: Boolean = false
  private var moveReason: Int = 0
  /**
   * Region changes are sent one second after the last idle and about every 33 ms while moving.
   * Bearing and heading events are each sent at most every 200 ms.
   */
  private val cameraIdleDebouncer = Debouncer(1000)
  private val moveThrottle = ThrottledAction(33)
  private var focusOnUser = false
  private val bearingThrottle = ThrottledAction(200)
  private val headingThrottle = ThrottledAction(200)
  /**
   * A fixed key, so registering replaces any callback already stored under it in the shared
   * registry.
   */
  private val registryKey = "UserMarker"
  private var jsHidden: Boolean = false
  private var allowFocusAnimation = true

  init {
    addView(beamView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    beamView.isEnabled = false
    // Keeps this layout from clipping the beam, whose line extends above the bounds.
    clipChildren = false
    // The view stays hidden until a location fix lets updateVisibility show it.
    visibility = View.GONE
  }

  fun setBeamColor(color: String?) {
    beamColor = color
    // Both sizes are zero before the first layout, so the color waits for onLayout.
    if (width == 0 && height == 0) {
      beamColorPending = true
    } else {
      beamView.setColor(color)
    }
  }

  fun setMapTag(tag: Int) {
    mapTag = tag
    val ctx = context as ReactContext
    // The tag is resolved through the UI manager. Anything that is not a MapView gives null, and
    // the map stays unset.
    val mv = findMapView(ctx, tag)
    mapView = mv
    if (mv != null) {
      mv.getMapAsync(this)
    }
  }

  fun setCourseUpMode(value: Boolean) {
    courseUpMode = value
    // Turning the mode on aims the camera at the current heading; turning it off returns it to
    // bearing 0, north up.
    targetBearing = if (value) heading else 0f
    // Animated, so the update runs even while a camera move is in progress.
    updateCamera(true)
    applyTransform()
  }

  fun setIsFocusOnUser(value: Boolean) {
    focusOnUser = value
    applyTransform()
  }

  fun setIsJsHidden(value: Boolean) {
    jsHidden = value
    updateVisibility()
  }

  fun setSendRegionChangeEvent(value: Boolean) {
    sendRegionChangeEvent = value
  }

  fun setAllowFocusAnimation(value: Boolean) {
    allowFocusAnimation = value
  }

  /**
   * Sends through RCTEventEmitter with this view's React id as the target, unlike region changes,
   * which go through the event dispatcher.
   */
  private fun sendEvent(name: String, map: WritableMap) {
    (context as ReactContext).getJSModule(RCTEventEmitter::class.java).receiveEvent(id, name, map)
  }

  private fun emitRegionChange(animated: Boolean) {
    val map = googleMap ?: return
    val bounds = map.projection.visibleRegion.latLngBounds
    val event = RegionChangeEvent(
      id,
      bounds,
      animated,
      moveReason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE
    )
    eventDispatcher?.dispatchEvent(event)
  }

  private fun startTracking() {
    locationTracker.addListener(this)
    locationTracker.requestLocationUpdates(true)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Tracking, the heading sensor and the registry entry are undone in onDetachedFromWindow.
    startTracking()
    locationTracker.registerHeadingSensor()
    MapListenerRegistry.getInstance().addListener(registryKey, this)
  }

  /**
   * Location updates stop here and start again when the view is attached.
   */
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    locationTracker.removeListener(this)
    locationTracker.requestLocationUpdates(false)
    locationTracker.unregisterHeadingSensor()
    MapListenerRegistry.getInstance().removeListener(registryKey)
  }

  override fun onLocationUpdated(location: Location) {
    // Posted to the main looper, so view and map state change on the main thread.
    handler.post {
      moving = location.speed > minSpeed
      if (moving) {
        lastUpdateTime = System.currentTimeMillis()
        // While moving, the fix's bearing replaces the compass heading, and true is later sent as
        // isMoving.
        updateHeading(location.bearing, true)
      }
      setUserLocation(LatLng(location.latitude, location.longitude))
      // Visibility starts as GONE, so it is re-checked on each fix until the view is shown.
      if (visibility == View.GONE) {
        updateVisibility()
      }
    }
  }

  override fun onHeadingChanged(newHeading: Float) {
    // The check uses whole seconds. With the last update at 100.9 s and now at 106.2 s, 100 < 106
    // − 5 = 101, so movement is treated as ended and the compass takes over.
    if (moving && lastUpdateTime / 1000 < System.currentTimeMillis() / 1000 - staleSeconds) {
      moving = false
    }
    if (!moving) updateHeading(normalizeHeading(newHeading), false)
    // The transform is reapplied on every reading, even when the heading did not change.
    applyTransform()
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    // Applies a color deferred by setBeamColor now that the view has a size.
    if (beamColorPending) {
      beamView.setColor(beamColor)
      beamColorPending = false
    }
  }

  override fun onUpdate() {
    // Runs on camera idle through the registry. Ending the drag state lets heading-driven camera
    // moves run again.
    dragging = false
    // A burst of idles becomes one non-animated region event, sent a second after the last one.
    cameraIdleDebouncer.debounce {
      emitRegionChange(false)
    }
  }

  override fun onMapReady(googleMap: GoogleMap) {
    this.googleMap = googleMap
    googleMap.setOnCameraMoveStartedListener { reason ->
      dragging = true
      moveReason = reason
      onCameraChanged()
      if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
        val event = Arguments.createMap()
        sendEvent("onStartDraggingMap", event)
      }
    }
    googleMap.setOnCameraMoveListener {
      onCameraChanged()
      // Region events during movement go through the 33 ms throttle and are marked animated.
      if (sendRegionChangeEvent) {
        moveThrottle.submit {
          emitRegionChange(true)
        }
      }
    }
  }

  private fun updateVisibility() {
    // Without a fix, the view keeps its current visibility.
    if (userLatLng != null) {
      visibility = if (jsHidden) View.GONE else View.VISIBLE
    }
  }

  private fun updateHeading(newHeading: Float, animated: Boolean) {
    // An unchanged heading moves no camera and sends no event.
    if (heading == newHeading)
      return
    heading = newHeading
    // Course-up tracking turns the camera to each new heading without animation, which
    // updateCamera skips while dragging.
    if (courseUpMode && focusOnUser) {
      targetBearing = newHeading
      updateCamera(false)
    }
    // The animated flag reaches JavaScript as isMoving: true for GPS bearings, false for compass
    // readings.
    scheduleHeadingEvent(newHeading, animated)
  }

  // Adjusts the sensor heading for the current screen rotation
  private fun normalizeHeading(angle: Float): Float {
    val windowManager =
      context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // At ROTATION_90, 350 becomes (350 + 90 + 360) % 360 = 80; at ROTATION_270, 10 becomes 280.
    // Adding 360 keeps the result positive, since Kotlin's % keeps the dividend's sign. ROTATION_0
    // and ROTATION_180 get no offset.
    return when (windowManager.defaultDisplay.rotation) {
      Surface.ROTATION_90 -> (angle + 90f + 360f) % 360f
      Surface.ROTATION_270 -> (angle - 90f + 360f) % 360f
      else -> (angle + 360f) % 360f
    }
  }

  private fun applyTransform() {
    // Nothing is placed until a fix has been projected on a ready map.
    val point = userScreenPoint ?: return
    val animations = ArrayList<Animator>()
    // Zero-duration animators set the translation to the point's pixel coordinates at once.
    animations.add(ObjectAnimator.ofFloat(this, "translationX", point.x.toFloat())
      .setDuration(0))
    animations.add(ObjectAnimator.ofFloat(this, "translationY", point.y.toFloat())
      .setDuration(0))
    // In course-up focus mode the map itself turns to the heading, so the marker stays upright.
    // Otherwise it rotates by heading minus map bearing: heading 90 on a map at bearing 30 gives
    // 60 degrees.
    if (courseUpMode && focusOnUser) {
      animations.add(ObjectAnimator.ofFloat(this, "rotation", 0f)
        .setDuration(0))
    } else {
      animations.add(ObjectAnimator.ofFloat(this, "rotation", -(mapBearing - heading))
        .setDuration(0))
    }
    val set = AnimatorSet()
    set.playTogether(animations)
    set.start()
  }

  private fun onCameraChanged() {
    val map = googleMap ?: return
    val bounds = map.projection.visibleRegion.latLngBounds
    var changed = false
    val bearing = map.cameraPosition.bearing
    // A bearing change also goes to JavaScript through the 200 ms throttle.
    if (bearing != mapBearing) {
      mapBearing = bearing
      changed = true
      scheduleBearingEvent(bearing)
    }
    // With unchanged bounds the screen point is kept, and only the rotation is reapplied, when the
    // bearing changed.
    if (bounds == visibleBounds) {
      if (changed) applyTransform()
      return
    }
    visibleBounds = bounds
    // New bounds reproject the user's point, which also reapplies the transform.
    updateScreenPoint()
  }

  private fun findMapView(context: ReactContext, tag: Int): MapView? {
    return context.getNativeModule(UIManagerModule::class.java)
      ?.resolveView(tag) as? MapView
  }

  private fun scheduleHeadingEvent(newHeading: Float, animated: Boolean) {
    headingThrottle.submit {
      emitMapEvent("onHeadingUpdated", newHeading, animated)
    }
  }

  private fun scheduleBearingEvent(bearing: Float) {
    bearingThrottle.submit {
      emitMapEvent("onMapBearingUpdated", bearing, null)
    }
  }

  private fun setUserLocation(latLng: LatLng) {
    userLatLng = latLng
    lastUpdateTime = System.currentTimeMillis()
    updateScreenPoint()
    if (focusOnUser) {
      updateCamera(true)
    }
  }

  private fun updateCamera(animated: Boolean) {
    // Non-animated updates come only from heading changes and are dropped while the camera moves;
    // animated ones still run.
    if (dragging && !animated) return
    val map = googleMap ?: return
    val latLng = userLatLng ?: return
    // Starting from the current position keeps zoom and tilt. The bearing changes only when a
    // target is set.
    val camera = CameraPosition.Builder(map.cameraPosition)
    targetBearing?.let { camera.bearing(it) }
    camera.target(latLng)
    val position = camera.build()
    val update = CameraUpdateFactory.newCameraPosition(position)
    if (animated) {
      // A cancelled animation keeps targetBearing, so the next update applies it again.
      map.animateCamera(update, 250, object : GoogleMap.CancelableCallback {
        override fun onFinish() {
          targetBearing = null
        }

        override fun onCancel() {}
      })
    } else {
      map.moveCamera(update)
      targetBearing = null
    }
  }

  private fun updateScreenPoint() {
    val map = googleMap ?: return
    val latLng = userLatLng ?: return
    // Converts the fix to pixel coordinates on the map as it is currently shown.
    userScreenPoint = map.projection.toScreenLocation(latLng)
    applyTransform()
  }

  private fun emitMapEvent(name: String, angle: Float, isMoving: Boolean?) {
    val event = Arguments.createMap()
    event.putDouble("angle", angle.toDouble())
    // Bearing events pass null and carry no isMoving field.
    if (isMoving != null) event.putBoolean("isMoving", isMoving)
    sendEvent(name, event)
  }
}
