/*
 * Bridges the NMEA connection and AIS tracking to JavaScript. React methods pass connect,
 * disconnect and bounds calls to the NmeaConnection and VesselTracker singletons. The module
 * registers itself as their listener on construction and turns their callbacks into device events
 * named onNmeaStateChange, onNmeaGotLocation, onNmeaLocationGotOld and onAisVesselsUpdate. The
 * singletons are process-wide, so every instance drives the same connection.
 */
package unnamed

import app.ais.AisListener
import app.ais.AisVessel
import app.ais.VesselMapper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.jallatix.ais.VesselTracker

/**
 * The NMEA connection and the AIS vessels for JavaScript: its methods drive NmeaConnection and
 * VesselTracker, and their listener calls go out as device events.
 */
class ArgoNmeaManager(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), NmeaListener, AisListener {

    /**
     * Runs on every construction, and VesselTracker's listener is overwritten, so the newest
     * module is the one whose context emits vessel updates.
     */
    init {
        NmeaConnection.getInstance(reactContext).setListener(this)
        VesselTracker.getInstance(reactContext).listener = this
    }

    override fun getName(): String = "ArgoNmeaManager"

    // type is "TCP" or "UDP"
    @ReactMethod
    fun connect(type: String, port: Int, host: String?) {
        // valueOf is case-sensitive and throws IllegalArgumentException for anything other than
        // TCP or UDP; host may be null, as the example host passes for UDP.
        NmeaConnection.getInstance(reactContext).connect(ConnectionType.valueOf(type), port, host)
    }

    @ReactMethod
    fun disconnect() {
        NmeaConnection.getInstance(reactContext).disconnect()
    }

    @ReactMethod
    fun updateBounds(minLat: Double, maxLat: Double, minLon: Double, maxLon: Double) {
        // Argument order is minimum then maximum latitude, then minimum then maximum longitude.
        VesselTracker.getInstance(reactContext).updateBounds(minLat, maxLat, minLon, maxLon)
    }

    @ReactMethod
    fun clearBounds() {
        VesselTracker.getInstance(reactContext).clearBounds()
    }

    private fun emit(name: String, data: Any?) {
        // Goes through the context's RCTDeviceEventEmitter to JavaScript listeners registered
        // under that name.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(name, data)
    }

    override fun updateNmeaState(state: ConnectionState) {
        // The payload carries the enum name, for example {state: "WAITING"}.
        emit("onNmeaStateChange", Arguments.createMap().apply { putString("state", state.name) })
    }

    override fun nmeaGotLocation() {
        emit("onNmeaGotLocation", null)
    }

    override fun nmeaLocationGotOld() {
        emit("onNmeaLocationGotOld", null)
    }

    override fun sendAisVesselsUpdate(vessels: List<AisVessel>) {
        val array = Arguments.createArray()
        // An empty list still emits, as an empty array.
        vessels.forEach { array.pushMap(VesselMapper.toWritableMap(it)) }
        emit("onAisVesselsUpdate", array)
    }
}
