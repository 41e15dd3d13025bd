package com.jallatix.nmea

class NmeaBridge {
    companion object {
        // Load the native library
        init {
            // Loading happens once per process, on the first use of the companion.
            System.loadLibrary("nmea-bridge")
        }
    }

    // Declare the native method
    external fun parse(sentence: String): NmeaParseResult
}
