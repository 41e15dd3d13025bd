/*
 * Tests SelroZaModule's connection detection under Robolectric, using a shadowed
 * ConnectivityManager and a local HttpServer on a free port. Events are read from the module's
 * AppContext sentEvents through their value field. While the server answers, checks are expected
 * to report connected, and after it stops, bad_connection. Offline is expected only from the
 * network state, never from a failed check.
 */
package app.selroza

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.os.Looper
import androidx.startup.InitializationProvider
import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.modules.AppContext
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SelroZaModuleTest {
  /**
   * No contexts are created, so every request gets the server's own 404 reply, yet the tests
   * expect connected while it runs.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
  private val app = RuntimeEnvironment.getApplication()
  private val manager = app.getSystemService(ConnectivityManager::class.java)!!
  private val cm = shadowOf(manager)
  private val module = SelroZaModule().apply { appContext = AppContext(app) }
  private val looper = shadowOf(Looper.getMainLooper())

  @After fun stop() = server.stop(0)

  private fun values() = module.appContext.sentEvents.map { it.second["value"] }

  /**
   * Interval in milliseconds, then 500, then the check URL on this server.
   */
  private fun initialize(intervalMs: Long) =
    module.definition().call("initializeDetection", intervalMs, 500, "http://127.0.0.1:${server.address.port}/check")

  /**
   * Idles until there are more than after events and the last one is type, for at most 10 seconds,
   * then asserts the last event past after. Example: with after = 3 and three connected events, it
   * keeps polling until a fourth arrives.
   */
  private fun idleUntilLast(type: NetworkEventType, after: Int = 0) {
    val deadline = System.nanoTime() + 10_000_000_000
    while ((values().size <= after || values().last() != type.value) && System.nanoTime() < deadline) {
      looper.idle()
      Thread.sleep(5)
    }
    assertEquals(type.value, values().drop(after).lastOrNull())
  }

  // The only test that sets up the startup provider: ProcessLifecycleOwner and its initializer are
  // process singletons that keep the first test's application.
  @Test fun checksRightAwayAndEachIntervalOnlyWhileTheAppIsResumed() {
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    // setup() resumes the activity, which is the state in which timed checks are expected to run.
    val activity = Robolectric.buildActivity(Activity::class.java).setup()
    initialize(1000)
    idleUntilLast(NetworkEventType.CONNECTED)
    val beforePause = values().size
    activity.pause()
    // Ten virtual seconds span ten 1000 ms intervals; the real sleep and the idle then let any
    // request already under way report. No event may arrive while paused.
    looper.idleFor(Duration.ofSeconds(10))
    Thread.sleep(300)
    looper.idle()
    assertEquals(beforePause, values().size)
    activity.resume()
    // Needs a connected event past beforePause, which shows a check after resume.
    idleUntilLast(NetworkEventType.CONNECTED, after = beforePause)
    server.stop(0)
    // Reaches the next interval, so a check hits the stopped server.
    looper.idleFor(Duration.ofSeconds(1))
    idleUntilLast(NetworkEventType.BAD_CONNECTION)
  }

  @Test fun offlineOnlyWhenNoNetworkWithInternetIsLeft() {
    val internet = ShadowNetworkCapabilities.newInstance()
    shadowOf(internet).addCapability(NET_CAPABILITY_INTERNET)
    cm.setNetworkCapabilities(manager.activeNetwork, internet)
    // A 60 000 ms interval keeps timed checks out of the 2-second windows below, so any offline
    // event must come from the network state.
    initialize(60_000)
    looper.idle()
    // Reports a network the manager never had as lost; the active network still has internet, so
    // offline must not follow.
    cm.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(7)) }
    looper.idleFor(Duration.ofSeconds(2))
    assertEquals(false, NetworkEventType.OFFLINE.value in values())
    // Marking the default network inactive is what must bring offline.
    cm.setDefaultNetworkActive(false)
    looper.idleFor(Duration.ofSeconds(2))
    assertEquals(true, NetworkEventType.OFFLINE.value in values())
  }

  @Test fun isConnectedByTheActiveNetworksInternetCapability() {
    val network = manager.activeNetwork
    val capabilities = ShadowNetworkCapabilities.newInstance()
    cm.setNetworkCapabilities(network, capabilities)
    // Capabilities without internet must give false.
    assertEquals(false, module.definition().call("isConnected"))
    cm.setNetworkCapabilities(network, shadowOf(capabilities).addCapability(NET_CAPABILITY_INTERNET))
    assertEquals(true, module.definition().call("isConnected"))
  }
}
