/*
 * Decodes AIS NMEA sentences and keeps a live map of vessels keyed by MMSI, reporting the vessels
 * inside a watched latitude/longitude box to a listener. Each sentence goes to the decoder bridge,
 * which calls back once per decoded message type; each callback merges its fields into the stored
 * vessel on a single-threaded coroutine scope. Position reports farther than 30 nautical miles
 * from the device's last fix are dropped before they reach the map. Until updateBounds has run,
 * changes are only stored; afterwards, changes to vessels inside the box or in the last reported
 * set start a throttled refresh that sends a fresh list.
 */
package com.jallatix.ais

import android.content.Context
import android.location.Location
import app.ais.AisListener
import app.ais.AisVessel
import app.ais.VesselClass
import com.jallatix.DeviceLocationTracker
import com.jallatix.SingletonHolder
import com.jallatix.ThrottledAction
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Listens for incoming AIS messages, stores resulting vessels and notifies the listener about vessels inside the watched bounds.
 */
class VesselTracker private constructor(private val context: Context) {
    /**
     * The constructor is private, so instances come only through the companion holder, which takes
     * a Context.
     */
    companion object : SingletonHolder<VesselTracker, Context>(::VesselTracker)

    /**
     * Receives the filtered vessel list from updateBounds; when null, the refresh still runs but
     * nothing is sent.
     */
    var listener: AisListener? = null

    /**
     * All four bounds are set together by updateBounds and cleared together by clearBounds; if any
     * one is null, checkVessel and scheduleAlert do nothing.
     */
    private var minLatitude: Double? = null
    private var maxLatitude: Double? = null
    private var minLongitude: Double? = null
    private var maxLongitude: Double? = null

    /**
     * MMSIs of the vessels in the last list sent to the listener, replaced on every updateBounds.
     */
    private var watchedIds: List<Int> = emptyList()
    private val vessels = ConcurrentHashMap<Int, AisVessel>()
    /**
     * Every write to the bounds, watchedIds and vessels happens inside this scope, whose
     * parallelism of one serializes them; the SupervisorJob keeps one failed coroutine from
     * cancelling the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default.limitedParallelism(1) + SupervisorJob())
    private val throttle = ThrottledAction(2000L)
    private val bridge = AisBridge()
    /**
     * Callbacks arrive on the decoder's thread; each hands its map update to the scope instead of
     * writing the map directly.
     */
    private val decoderCallback = object : AisBridge.Callback {
        // Handles static and voyage data: values of zero become null, so a later report with zeros
        // clears earlier length, width, draught or IMO.
        override fun onType5(mmsi: Int, imo: Int, shipType: Int, toBow: Int, toStern: Int, toPort: Int, toStarboard: Int, epfd: Int, etaMonth: Int, etaDay: Int, etaHour: Int, etaMinute: Int, draught: Int, callsign: String, name: String, destination: String, timestamp: Int) {
            scope.launch {
                // Read and write are separate steps on the map; the scope runs one coroutine at a
                // time, so no other update of the same MMSI comes between them.
                val vessel = vessels[mmsi] ?: AisVessel(mmsi = mmsi, diffSeconds = 0)
                // Draught arrives in tenths of a metre, so a raw 55 is stored as 5.5.
                vessels[mmsi] = vessel.copy(
                    shipname = name,
                    callsign = callsign,
                    length = when {
                        // Length is the sum of the distances to bow and stern, for example 40 + 10
                        // = 50.0; only when both are 0 does it become null.
                        toBow > 0 || toStern > 0 -> (toBow + toStern).toDouble()
                        else -> null
                    },
                    width = when {
                        toPort > 0 || toStarboard > 0 -> (toPort + toStarboard).toDouble()
                        else -> null
                    },
                    vesselClass = VesselClass.A,
                    name = name,
                    destination = destination,
                    shiptype = shipType,
                    draught = if (draught > 0) draught / 10.0 else null,
                    imo = if (imo != 0) imo.toString() else null,
                    lastTransmission = timestamp.toDouble()
                )

                // Called without a position, so only a vessel already in the last reported list
                // starts a refresh.
                checkVessel(mmsi)
            }
        }

        override fun onType123(messageType: Int, mmsi: Int, navStatus: String, rot: Int, sog: Int, accuracy: Boolean, lon: Int, lat: Int, cog: Int, hdg: Int, timestamp: Int) {
            // Positions come in 1/10000 of a minute, so 600000 units make one degree; a raw
            // 32400000 becomes 54.0.
            val latitude = lat / 600000.0
            val longitude = lon / 600000.0

            // Discard all messages coming from a range greater than 30 nautical miles
            fetchLastLocation()?.let { lastLocation ->
                if (lastLocation.distanceTo(
                        Location("").apply {
                            // distanceTo returns metres, so the limit is 30 * 1852 = 55560 m; with
                            // no device fix the check is skipped and every position is accepted.
                            this.latitude = latitude
                            this.longitude = longitude
                        }
                    ) > 30 * 1852.0) return
            }

            // This launch is reached only when the distance check did not return from onType123,
            // so dropped reports never touch the map.
            scope.launch {
                val vessel = vessels[mmsi] ?: AisVessel(mmsi = mmsi, diffSeconds = 0)
                vessels[mmsi] = vessel.copy(
                    hdg = hdg,
                    lastTransmission = timestamp.toDouble(),
                    cog = cog / 10.0,
                    sog = sog / 10.0,
                    rot = rot,
                    status = navStatus,
                    latitude = latitude,
                    longitude = longitude,
                    vesselClass = VesselClass.A
                )

                checkVessel(mmsi, latitude, longitude)
            }
        }

        // Same flow as onType123 for class B position reports, which carry speed but no rate of
        // turn or navigation status.
        override fun onType18(mmsi: Int, speed: Int, accuracy: Boolean, lon: Int, lat: Int, cog: Int, hdg: Int, timestamp: Int) {
            val latitude = lat / 600000.0
            val longitude = lon / 600000.0

            // Discard all messages coming from a range greater than 30 nautical miles
            fetchLastLocation()?.let { lastLocation ->
                if (lastLocation.distanceTo(
                        Location("").apply {
                            this.latitude = latitude
                            this.longitude = longitude
                        }
                    ) > 30 * 1852.0) return
            }

            scope.launch {
                val vessel = vessels[mmsi] ?: AisVessel(mmsi = mmsi, diffSeconds = 0)
                vessels[mmsi] = vessel.copy(
                    hdg = hdg,
                    lastTransmission = timestamp.toDouble(),
                    cog = cog / 10.0,
                    sog = speed / 10.0,
                    latitude = latitude,
                    longitude = longitude,
                    vesselClass = VesselClass.B
                )

                checkVessel(mmsi, latitude, longitude)
            }
        }

        // Stores only the name and class.
        override fun onType24A(mmsi: Int, name: String, timestamp: Int) {
            scope.launch {
                val vessel = vessels[mmsi] ?: AisVessel(mmsi = mmsi, diffSeconds = 0)
                vessels[mmsi] = vessel.copy(
                    shipname = name,
                    vesselClass = VesselClass.B
                )
            }
        }

        // Unlike onType5, zero dimensions keep the length and width already stored instead of
        // clearing them.
        override fun onType24B(mmsi: Int, callsign: String, shiptype: Int, toBow: Int, toStern: Int, toPort: Int, toStarboard: Int, timestamp: Int) {
            scope.launch {
                val vessel = vessels[mmsi] ?: AisVessel(mmsi = mmsi, diffSeconds = 0)
                vessels[mmsi] = vessel.copy(
                    callsign = callsign,
                    length = when {
                        toBow > 0 || toStern > 0 -> (toBow + toStern).toDouble()
                        else -> vessel.length
                    },
                    width = when {
                        toPort > 0 || toStarboard > 0 -> (toPort + toStarboard).toDouble()
                        else -> vessel.width
                    },
                    shiptype = shiptype,
                    vesselClass = VesselClass.B,
                    lastTransmission = timestamp.toDouble()
                )

                checkVessel(mmsi)
            }
        }
    }

    init {
        // Without this registration the decoder has no callback, so no decoded message reaches the
        // map.
        bridge.initDecoder(callback = decoderCallback)
    }

    // Only acts while bounds are set: watched vessels or vessels inside the bounds trigger a refresh
    private fun checkVessel(mmsi: Int, lat: Double? = null, lon: Double? = null) {
        // Copied into locals so the null checks and range tests below use one consistent set of
        // bounds.
        val minLat = minLatitude
        val maxLat = maxLatitude
        val minLon = minLongitude
        val maxLon = maxLongitude
        if (minLat == null || maxLat == null || minLon == null || maxLon == null) return
        if (lat != null && lon != null) {
            // A watched vessel triggers a refresh even after it leaves the box, so the next list
            // can drop it; ranges are inclusive, so a latitude equal to maxLat counts as inside.
            if (mmsi in watchedIds ||
                ((minLat..maxLat).contains(lat) && (minLon..maxLon).contains(lon))) {
                scheduleAlert()
            }
        } else {
            if (mmsi in watchedIds) {
                scheduleAlert()
            }
        }
    }

    /**
     * Captures the current bounds and replays them through updateBounds via the throttle, so a
     * burst of updates is bundled into fewer refreshes.
     */
    private fun scheduleAlert() {
        val minLat = minLatitude
        val maxLat = maxLatitude
        val minLon = minLongitude
        val maxLon = maxLongitude
        if (minLat != null && maxLat != null && minLon != null && maxLon != null) {
            throttle.submit {
                updateBounds(minLat, maxLat, minLon, maxLon)
            }
        }
    }

    /**
     * Messages containing "t:INTERNET" take an origin number from their first comma-separated
     * field: a field such as "x:42" gives 42, and anything missing or not numeric gives 0.
     */
    fun handleNmeaMessage(message: String) {
        val originNumber = if (message.contains("t:INTERNET")) {
            val values = message.split(",")[0].split(":")
            if (values.size > 1) {
                values[1].toIntOrNull() ?: 0
            } else 0
        } else 0

        // Keeps only the text after the last backslash, dropping any tag block before the
        // sentence.
        val bridgeString = if (message.contains("\\")) message.split("\\").last() else message
        bridge.decodeAisMessage("$bridgeString\n\r", originNumber)
    }

    /**
     * Sets the bounds and immediately sends the vessels whose stored position lies inside them;
     * vessels without a position are left out.
     */
    fun updateBounds(minLat: Double, maxLat: Double, minLon: Double, maxLon: Double) {
        scope.launch {
            minLatitude = minLat
            maxLatitude = maxLat
            minLongitude = minLon
            maxLongitude = maxLon

            val matchedVessels = vessels.values.filter {
                it.latitude != null && it.longitude != null &&
                        (minLat..maxLat).contains(it.latitude!!) &&
                        (minLon..maxLon).contains(it.longitude!!)
            }

            // Becomes the watched set checkVessel uses until the next refresh.
            watchedIds = matchedVessels.map { it.mmsi }

            listener?.sendAisVesselsUpdate(vessels = matchedVessels)
        }
    }

    fun clearBounds() {
        // Clearing runs on the same scope as updates, after any updateBounds launched before it.
        scope.launch {
            // Clears only the bounds; stored vessels and watchedIds stay, but no refresh runs
            // until updateBounds is called again.
            minLatitude = null
            minLongitude = null
            maxLatitude = null
            maxLongitude = null
        }
    }

    /**
     * Returns null when the location tracker has no fix, which turns off the range filter.
     */
    private fun fetchLastLocation(): Location? = DeviceLocationTracker.getInstance(context).getLocation()
}
