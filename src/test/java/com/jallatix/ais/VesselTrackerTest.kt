/*
 * Exercises the VesselTracker singleton. AIS sentences go in through handleNmeaMessage, vessels
 * are kept only inside the bounds from updateBounds and near the device location, and throttled
 * updates reach a listener that queues them. Updates are converted through VesselMapper, so the
 * assertions compare the same field maps JS would get. Position, static and class-B part messages
 * for one MMSI merge into a single vessel entry.
 */
package com.jallatix.ais

import android.location.Location
import android.os.Looper
import app.ais.AisListener
import app.ais.AisVessel
import app.ais.VesselMapper
import com.jallatix.Ais
import com.jallatix.DeviceLocationTracker
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Keys are MMSIs; values are that vessel's mapped fields.
 */
private typealias Maps = Map<Int, Map<String, Any?>>

@RunWith(RobolectricTestRunner::class)
class VesselTrackerTest {
  private val app = RuntimeEnvironment.getApplication()
  private val updates = LinkedBlockingQueue<List<AisVessel>>()
  // The listener only queues each list, so the test can wait on updates with a timeout from any
  // thread.
  private val tracker = VesselTracker.getInstance(app).apply {
    listener = object : AisListener {
      override fun sendAisVesselsUpdate(vessels: List<AisVessel>) { updates.add(vessels) }
    }
  }

  private fun send(vararg messages: List<String>) = messages.forEach { it.forEach(tracker::handleNmeaMessage) }

  // Idles the main looper past the 2 s throttle until an update, mapped by VesselMapper, passes check
  private fun next(refresh: Boolean = false, check: (Maps) -> Boolean): Maps {
    // Each of up to 50 rounds advances 2 s of looper time and waits 100 ms. When refresh is set,
    // the wider east bound of 10.6 is re-sent every round.
    repeat(50) {
      if (refresh) tracker.updateBounds(58.5, 60.5, 9.5, 10.6)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
      // A round with no update, or with an update that fails check, falls through to the next
      // round.
      updates.poll(100, MILLISECONDS)?.associate { it.mmsi to VesselMapper.toWritableMap(it).toHashMap() }
        ?.let { if (check(it)) return it }
    }
    throw AssertionError("no matching update")
  }

  @Test
  fun sentencesBecomeVesselsInsideTheBounds() {
    // Sets the reference position used for the distance filter.
    DeviceLocationTracker.getInstance(app).onLocationChanged(Location("").apply { latitude = 59.0; longitude = 10.0 })
    tracker.updateBounds(58.5, 60.5, 9.5, 10.2)
    // Setting bounds with no vessels known still yields an empty update.
    assertEquals(emptyList<AisVessel>(), updates.poll(5, SECONDS))
    send(
      Ais.type1(1, 0, -10, 123, 6000000, 35460000, 2345, 233),
      Ais.type1(3, 0, 0, 0, 6300000, 35400000, 0, 0), // outside the bounds
      Ais.type1(4, 0, 0, 0, 6000000, 36000000, 0, 0), // 60 nm away
    )
    // Of the three vessels, only MMSI 1 passes both the bounds and the distance filter.
    assertEquals(listOf(1), updates.poll(5, SECONDS)?.map { it.mmsi })
    send(Ais.type5(1, 9000001, "LJRA", "NORDLYS", 60, listOf(100, 23, 10, 11), 57, "BERGEN"))
    // The static report yields no update within 300 ms; the name appears only on a later throttled
    // update.
    assertNull(updates.poll(300, MILLISECONDS))
    next { it[1]?.get("name") == "NORDLYS" }
    send(Ais.type18(2, 55, 5940000, 35400000, 900, 511))
    next { 2 in it }
    send(Ais.type24B(2, 37, "LK2", listOf(8, 2, 2, 1)))
    assertEquals(setOf(1, 2), next { it[2]?.get("callsign") == "LK2" }.keys)
    send(Ais.type24A(2, "SKARVEN"))
    // Positions are in 1/600000 degree, as the expected maps show (6000000 becomes 10.0). Vessel 3
    // at 6300000, which is 10.5, lies east of 10.2 but inside 10.6.
    val vessels = next(refresh = true) { it[2]?.get("shipname") == "SKARVEN" && 3 in it }
    assertEquals(setOf(1, 2, 3), vessels.keys)
    // sog 123 and cog 2345 become 12.3 and 234.5, and draught 57 becomes 5.7. Length 123 and width
    // 21 are the sums 100+23 and 10+11 from the dimension list.
    assertEquals(mapOf("mmsi" to 1, "diffSeconds" to 0, "latitude" to 59.1, "longitude" to 10.0, "shipname" to "NORDLYS",
      "name" to "NORDLYS", "imo" to "9000001", "callsign" to "LJRA", "vesselClass" to "A", "hdg" to 233, "sog" to 12.3,
      "cog" to 234.5, "rot" to -10, "status" to "Under way using engine", "destination" to "BERGEN", "draught" to 5.7,
      "shiptype" to 60, "length" to 123.0, "width" to 21.0, "lastTransmission" to 0.0), vessels[1])
    // Class B has no imo, name, destination or status keys. Heading 511 passes through unchanged,
    // and length 10 and width 3 come from 8+2 and 2+1.
    assertEquals(mapOf("mmsi" to 2, "diffSeconds" to 0, "latitude" to 59.0, "longitude" to 9.9, "shipname" to "SKARVEN",
      "callsign" to "LK2", "vesselClass" to "B", "hdg" to 511, "sog" to 5.5, "cog" to 90.0, "shiptype" to 37,
      "length" to 10.0, "width" to 3.0, "lastTransmission" to 0.0), vessels[2])
  }
}
