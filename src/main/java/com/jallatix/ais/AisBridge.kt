/*
 * Binds Kotlin to the native "ais-bridge" library. The library loads when the companion object is
 * first initialized. initDecoder takes a Callback, decodeAisMessage takes an AIS message string
 * with an Int timestamp, and cleanup takes no arguments.
 */
package com.jallatix.ais

class AisBridge {
    companion object {
        init {
            // If loading fails, the companion initializer throws, and no external function of this
            // class can then be called.
            System.loadLibrary("ais-bridge")
        }
    }

    external fun initDecoder(callback: Callback)
    external fun decodeAisMessage(message: String, timestamp: Int)
    external fun cleanup()

    /**
     * Each method receives one AIS message type's fields as Ints, Booleans and Strings, with the
     * timestamp always last.
     */
    interface Callback {
        // Types 1, 2 and 3 share this one method, so msgType tells them apart.
        fun onType123(
            msgType: Int,
            mmsi: Int,
            navStatus: String,
            rot: Int,
            sog: Int,
            posAccuracy: Boolean,
            posLon: Int,
            posLat: Int,
            cog: Int,
            heading: Int,
            timestamp: Int,
        )

        fun onType18(
            mmsi: Int,
            sog: Int,
            posAccuracy: Boolean,
            posLon: Int,
            posLat: Int,
            cog: Int,
            heading: Int,
            timestamp: Int,
        )

        fun onType24A(
            mmsi: Int,
            name: String,
            timestamp: Int,
        )

        fun onType24B(
            mmsi: Int,
            callsign: String,
            type: Int,
            toBow: Int,
            toStern: Int,
            toPort: Int,
            toStarboard: Int,
            timestamp: Int,
        )

        fun onType5(
            mmsi: Int,
            imo: Int,
            type: Int,
            toBow: Int,
            toStern: Int,
            toPort: Int,
            toStarboard: Int,
            fixType: Int,
            etaMonth: Int,
            etaDay: Int,
            etaHour: Int,
            etaMinute: Int,
            draught: Int,
            callsign: String,
            name: String,
            destination: String,
            timestamp: Int,
        )
    }
}
