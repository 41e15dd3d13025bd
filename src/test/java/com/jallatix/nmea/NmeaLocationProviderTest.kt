/*
 * Pushes NMEA sentences into the NmeaLocationProvider singleton and records what
 * DeviceLocationTracker listeners receive. The sequence checks that fixes are forwarded at most
 * once per 2 s throttle window and that depth is readable. It also checks that a GGA-based
 * position lapses after 3 s without a fresh fix, and that a later RMC fix is delivered on its own.
 * Both real sleep and looper time are used.
 */
package com.jallatix.nmea

import android.location.Location
import android.os.Looper
import com.jallatix.DeviceLocationTracker
import com.jallatix.LocationListener2
import com.jallatix.withChecksum
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NmeaLocationProviderTest {
  @Test
  fun sentencesReachTheLocationListeners() {
    val app = RuntimeEnvironment.getApplication()
    val got = mutableListOf<String>()
    DeviceLocationTracker.getInstance(app).addListener(object : LocationListener2 {
      override fun onLocationUpdated(loc: Location) {
        // Fixed decimals make each fix an exact string to compare.
        got += "%.6f %.6f %.1f %.3f %.1f".format(loc.latitude, loc.longitude, loc.altitude, loc.speed, loc.bearing)
      }
      override fun onHeadingChanged(heading: Float) { got += "heading $heading" }
    })
    val nmea = NmeaLocationProvider.getInstance(app)
    val looper = shadowOf(Looper.getMainLooper())
    fun send(vararg sentences: String) = sentences.forEach { nmea.onSentence(withChecksum(it)) }

    // The GGA fix goes out at once with altitude 12.5, depth 4.2 is stored, and heading 123.4 is
    // forwarded.
    send("\$GPGGA,123519,5900.000,N,01000.000,E,1,08,0.9,12.5,M,,,,", "\$SDDPT,4.2,0.5", "\$HEHDT,123.4,T")
    // 18.5 m north: the throttle holds it back for 2 s, the depth stays
    send("\$GPRMC,123519,A,5900.010,N,01000.000,E,10.0,84.4,230394,,,A")
    looper.idle()
    // The RMC fix is still held back here.
    assertEquals(listOf("59.000000 10.000000 12.5 0.000 0.0", "heading 123.4"), got)
    assertEquals(4.2, nmea.getDepth()!!, 0.0)
    looper.idleFor(Duration.ofSeconds(2))
    // 0.010 minutes north is 0.000167 degrees, 10 knots is 5.144 m/s, and the altitude 12.5
    // carries over from GGA.
    assertEquals("59.000167 10.000000 12.5 5.144 84.4", got.last())
    send("\$GPRMC,123519,A,5900.020,N,01000.000,E,10.0,84.4,230394,,,A")
    // Depth reads null by this point.
    assertNull(nmea.getDepth())
    // The GGA fix is now older than 3 s: the position is dropped, nothing more is sent
    Thread.sleep(3100)
    looper.idleFor(Duration.ofSeconds(4))
    send("\$GPVTG,84.4,T,,M,20.0,N,37.0,K")
    looper.idleFor(Duration.ofSeconds(4))
    assertFalse(nmea.hasPosition())
    // No entry was added after the first RMC fix.
    assertEquals(4, got.size)
    // An RMC fix is fresh on its own
    send("\$GPRMC,123519,A,5900.030,N,01000.000,E,10.0,84.4,230394,,,A")
    looper.idle()
    // 0.030 minutes is 0.0005 degrees; this is the fifth entry.
    assertEquals(listOf(5, "59.000500 10.000000 12.5 5.144 84.4"), listOf(got.size, got.last()))
  }
}
