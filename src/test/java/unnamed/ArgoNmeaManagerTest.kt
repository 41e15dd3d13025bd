/*
 * Gets ArgoNmeaManager from ArgoPackage's native modules, connects it over UDP to a local port,
 * and sends a GLL sentence and an AIS sentence in one datagram. Assertions read the events emitted
 * to JS from the context's recorded calls: the connection states, a location, and a vessel update
 * once the bounds cover the vessel.
 */
package unnamed

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.jallatix.ArgoPackage
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ArgoNmeaManagerTest {
  private val reactContext = ReactApplicationContext(RuntimeEnvironment.getApplication())

  /**
   * Keeps, in order, the payload of each emit call with this event name.
   */
  private fun events(name: String) = reactContext.jsCalls.filter { it[0] == "emit" && it[1] == name }.map { it[2] }

  /**
   * Repeats action, a main-looper idle and a 50 ms sleep until done holds, failing the test after
   * 10 s.
   */
  private fun waitFor(action: () -> Unit = {}, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
      assertTrue(System.currentTimeMillis() < deadline)
      action()
      ShadowLooper.idleMainLooper()
      Thread.sleep(50)
    }
  }

  @Test
  fun turnsConnectionStatesAndVesselsIntoEvents() {
    val manager = ArgoPackage().createNativeModules(reactContext).filterIsInstance<ArgoNmeaManager>().single()
    // Binding port 0 and closing the socket picks a port that the manager then binds.
    val port = DatagramSocket(0).use { it.localPort }
    manager.connect("UDP", port, null)
    // Before any data arrives, connecting reports CONNECTING and then WAITING.
    waitFor { events("onNmeaStateChange").size == 2 }
    assertEquals(listOf("CONNECTING", "WAITING"), events("onNmeaStateChange").map { (it as ReadableMap).getString("state") })

    // Both sentences end in CRLF; GLL 5215.000 N is 52 + 15/60 = 52.25.
    val text = "\$GPGLL,5215.000,N,00430.000,E,120000,A*2D\r\n!AIVDM,1,1,,A,13aDo8001sPDVG0MqLt3Q2op0000,0*6A\r\n"
    DatagramSocket().use { it.send(DatagramPacket(text.toByteArray(), text.length, InetAddress.getLoopbackAddress(), port)) }
    waitFor { events("onNmeaGotLocation").isNotEmpty() }
    // updateBounds is called again every round until an update listing exactly one vessel arrives.
    waitFor({ manager.updateBounds(52.0, 53.0, 4.0, 5.0) }) {
      (events("onAisVesselsUpdate").lastOrNull() as ReadableArray?)?.size() == 1
    }
    val vessel = (events("onAisVesselsUpdate").last() as ReadableArray).getMap(0)!!
    assertEquals(244660000, vessel.getInt("mmsi"))
    assertEquals(52.25, vessel.getDouble("latitude"), 1e-6)
    assertEquals(12.3, vessel.getDouble("sog"), 1e-6)
    assertEquals("A", vessel.getString("vesselClass"))

    manager.disconnect()
  }
}
