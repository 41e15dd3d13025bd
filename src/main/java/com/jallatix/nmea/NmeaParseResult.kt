/*
 * Defines the typed results the native NMEA parser returns, one case per supported sentence type,
 * each holding the fields that sentence supplies.
 */
package com.jallatix.nmea

sealed class NmeaParseResult {
  /**
   * None and Unknown carry no data and match no branch in NmeaLocationProvider, so such sentences
   * change no state.
   */
  object None : NmeaParseResult()
  object Unknown : NmeaParseResult()

  data class GLL(
    val latitude: Double,
    val longitude: Double,
  ) : NmeaParseResult()

  data class GGA(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
  ) : NmeaParseResult()

  data class RMC(
    val latitude: Double,
    val longitude: Double,
    val course: Double,
    val speed: Double,
  ) : NmeaParseResult()

  data class HDT(
    val trueHeading: Double,
  ) : NmeaParseResult()

  data class HDG(
    val trueHeading: Double,
    val magneticHeading: Double,
  ) : NmeaParseResult()

  data class VTG(
    val speed: Double,
  ) : NmeaParseResult()

  data class DPT(
    val depth: Double,
  ) : NmeaParseResult()
}
