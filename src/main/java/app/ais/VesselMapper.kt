/*
 * Builds a React Native WritableMap from an AisVessel, copying each field under a key named after
 * its property; nullable fields are copied only when set, so consumers must expect missing keys.
 */
package app.ais

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

object VesselMapper {
    /**
     * Convert AisVessel to a writable map for react-native interaction
     * @param vessel The vessel to be mapped.
     * @return A WritableMap for use in react-native
     */
    fun toWritableMap(vessel: AisVessel): WritableMap = Arguments.createMap().apply {
        // These two are non-null in AisVessel, so every map has them.
        putInt("mmsi", vessel.mmsi)
        putInt("diffSeconds", vessel.diffSeconds)

        // A null value adds no key at all; null latitude gives no "latitude" entry.
        vessel.latitude?.let { putDouble("latitude", it) }
        vessel.longitude?.let { putDouble("longitude", it) }
        vessel.shipname?.let { putString("shipname", it) }
        vessel.name?.let { putString("name", it) }
        vessel.imo?.let { putString("imo", it) }
        vessel.callsign?.let { putString("callsign", it) }
        // The class is sent as its toString() text.
        vessel.vesselClass?.let { putString("vesselClass", vessel.vesselClass.toString()) }
        vessel.hdg?.let { putInt("hdg", it) }
        vessel.sog?.let { putDouble("sog", it) }
        vessel.cog?.let { putDouble("cog", it) }
        vessel.rot?.let { putInt("rot", it) }
        vessel.status?.let { putString("status", it) }
        vessel.destination?.let { putString("destination", it) }
        vessel.draught?.let { putDouble("draught", it) }
        // Sent as the raw integer code.
        vessel.shiptype?.let { putInt("shiptype", it) }
        vessel.length?.let { putDouble("length", it) }
        vessel.width?.let { putDouble("width", it) }
        vessel.lastTransmission?.let { putDouble("lastTransmission", it) }
        vessel.cpa?.let { putDouble("cpa", it) }
        vessel.tcpa?.let { putDouble("tcpa", it) }
        vessel.maneuver?.let { putBoolean("maneuver", it) }
        vessel.aidType?.let { putString("aidType", it) }
    }
}
