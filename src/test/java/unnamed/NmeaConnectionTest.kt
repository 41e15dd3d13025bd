/*
 * Runs one NMEA connection end to end, once over TCP and once over UDP. The shared test feeds a
 * GLL position sentence and an AIS type 1 sentence through the transport a subclass opens. It
 * waits until the vessel tracker reports MMSI 7, the device location tracker has a fix and
 * nmea.log holds the text, then checks the order of listener events. Each subclass supplies
 * stream, which connects and writes, and end, which breaks the link.
 */
package unnamed

import android.os.Looper
import app.ais.AisListener
import app.ais.AisVessel
import com.jallatix.Ais
import com.jallatix.DeviceLocationTracker
import com.jallatix.ais.VesselTracker
import com.jallatix.nmea.NmeaLocationProvider
import com.jallatix.withChecksum
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// One subclass per transport, each in its own JVM with fresh singletons
@RunWith(RobolectricTestRunner::class)
abstract class NmeaConnectionTest {
  val app = RuntimeEnvironment.getApplication()
  val connection = NmeaConnection.getInstance(app)
  /**
   * The listener appends each state name, and "got" or "old", here; the assertions compare this
   * order exactly.
   */
  val events = CopyOnWriteArrayList<String>()
  private val looper = shadowOf(Looper.getMainLooper())

  abstract fun stream(text: String)

  abstract fun end()

  /**
   * Runs queued main-looper tasks between polls so that work posted there can finish, and fails
   * the test once 10 s of wall time pass without the condition holding.
   */
  fun until(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
      assertTrue(System.currentTimeMillis() < deadline)
      looper.idle()
      Thread.sleep(10)
    }
  }

  @Test
  fun sentencesAreRoutedLoggedAndGetOld() {
    connection.setListener(object : NmeaListener {
      override fun updateNmeaState(state: ConnectionState) { events += state.name }
      override fun nmeaGotLocation() { events += "got" }
      override fun nmeaLocationGotOld() { events += "old" }
    })
    val seen = CopyOnWriteArrayList<Int>()
    VesselTracker.getInstance(app).apply {
      listener = object : AisListener {
        override fun sendAisVesselsUpdate(vessels: List<AisVessel>) { vessels.mapTo(seen) { it.mmsi } }
      }
      updateBounds(58.0, 60.0, 9.0, 11.0)
    }
    // 5907.200,N is 59 degrees 7.2 minutes, so 59.12; 01030.000,E is 10 degrees 30 minutes, so
    // 10.5, which the location assertion below expects.
    val text = withChecksum("\$GPGLL,5907.200,N,01030.000,E,123519,A,A") + "\r\n" + Ais.type1(7, 0, 0, 0, 6300000, 35472000, 0, 0)[0]
    stream(text)
    val log = File(app.filesDir, "nmea.log")
    val tracker = DeviceLocationTracker.getInstance(app)
    // Waiting for the log to grow past the text's length makes sure the trailing line break has
    // been written before its content is compared.
    until { 7 in seen && tracker.getLocation() != null && log.exists() && log.readText().length > text.length }
    assertEquals("$text\r\n", log.readText())
    assertEquals("59.12 10.5", tracker.getLocation()!!.run { "$latitude $longitude" })
    looper.idleFor(Duration.ofSeconds(9))
    // After 9 s of looper time no "old" may have arrived yet.
    assertEquals(listOf("CONNECTING", "WAITING", "got"), events)
    // Advances looper time one second per poll until the fix is reported old.
    until { looper.idleFor(Duration.ofSeconds(1)); "old" in events }
    end()
    until { !NmeaLocationProvider.getInstance(app).hasPosition() }
  }
}

class TcpNmeaConnectionTest : NmeaConnectionTest() {
  /**
   * Port 0 takes a free port; accept gives up after 10 s.
   */
  private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 10_000 }
  private lateinit var client: Socket

  override fun stream(text: String) {
    connection.connect(ConnectionType.TCP, server.localPort, "127.0.0.1")
    client = server.accept()
    // The first read ends mid-sentence
    client.getOutputStream().apply { write(text.take(20).toByteArray()); flush() }
    // Gives the connection time to read the first 20 bytes on their own before the rest arrives.
    Thread.sleep(200)
    // The appended CRLF ends the AIS sentence, which the text itself leaves unterminated.
    client.getOutputStream().write("${text.drop(20)}\r\n".toByteArray())
  }

  // A reset stream is a read error
  override fun end() {
    // A zero linger time makes close send a TCP reset instead of a normal close.
    client.setSoLinger(true, 0)
    client.close()
    until { events.last() == "ERROR" }
  }
}

class UdpNmeaConnectionTest : NmeaConnectionTest() {
  /**
   * Binds and releases a free port so that the connection can bind it.
   */
  private val port = DatagramSocket(0, InetAddress.getLoopbackAddress()).use { it.localPort }

  override fun stream(text: String) {
    connection.connect(ConnectionType.UDP, port, null)
    // The datagram is sent only after WAITING, since one that reaches a port nobody has bound yet
    // is lost.
    until { "WAITING" in events }
    DatagramSocket().use { it.send(DatagramPacket(text.toByteArray(), text.length, InetAddress.getLoopbackAddress(), port)) }
  }

  /**
   * Ends with an orderly disconnect rather than an error.
   */
  override fun end() = connection.disconnect()
}
