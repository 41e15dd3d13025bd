/*
 * Exposes an Expo module that reports connectivity to JavaScript through "onChange" events.
 * initializeDetection sets the interval, timeout and URL, then starts detection. Starting
 * detection schedules a repeating probe that opens the URL on a background thread and reports
 * CONNECTED or BAD_CONNECTION. It also registers a network callback that probes when a network
 * becomes available and reports OFFLINE after a loss. The module observes the process lifecycle:
 * pausing stops both mechanisms, and resuming restarts them and probes at once.
 */
package app.selroza

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.net.HttpURLConnection
import java.net.URL

class SelroZaModule : Module(), DefaultLifecycleObserver {

  private var connectivityManager: ConnectivityManager? = null
  private var networkCallback: ConnectivityManager.NetworkCallback? = null
  private var detectionStarted = false
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Defaults are a probe every 10 000 ms with a 2 000 ms connect timeout, and initializeDetection
   * overwrites both.
   */
  private var checkIntervalMs = 10 * 1000L
  private var timeoutMs = 2 * 1000
  private var checkUrl = "https://api.connection.example/check_connection"

  /**
   * Reschedules itself after each run, so it repeats every checkIntervalMs until stopDetection
   * removes it.
   */
  private val checkRunnable = object : Runnable {
    override fun run() {
      checkConnection()
      handler.postDelayed(this, checkIntervalMs)
    }
  }

  private fun checkConnection() {
    val url = URL(checkUrl)
    Thread {
      try {
        val urlConnect = url.openConnection() as HttpURLConnection
        urlConnect.connectTimeout = timeoutMs
        urlConnect.connect()
        urlConnect.disconnect()
        // The result is posted back to the main looper. Any exception, including a connect
        // timeout, counts as BAD_CONNECTION.
        handler.post { sendNetworkEvent(NetworkEventType.CONNECTED) }
      } catch (e: Exception) {
        handler.post { sendNetworkEvent(NetworkEventType.BAD_CONNECTION) }
      }
    }.start()
  }

  private fun hasInternetCapability(): Boolean {
    val cm = appContext.context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val capabilities: NetworkCapabilities? = cm.getNetworkCapabilities(cm.activeNetwork)
    // Returns false when there is no active network or when its capabilities are null.
    return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
  }

  private fun sendNetworkEvent(eventType: NetworkEventType) {
    Log.d("SelroZaModule", "sendNetworkEvent $eventType")
    try {
      sendEvent("onChange", mapOf("value" to eventType.value))
    } catch (error: Exception) {
      Log.e("SelroZaModule", error.message ?: error.toString())
    }
  }

  override fun onResume(owner: LifecycleOwner) {
    startDetection()
    checkConnection()
  }

  override fun onPause(owner: LifecycleOwner) {
    stopDetection()
  }

  private fun startDetection() {
      Log.d("SelroZaModule", "Will initialize detection: ${!detectionStarted}")
    if (detectionStarted) return
    detectionStarted = true

    // The first scheduled probe waits a full interval. onResume probes right away to cover that
    // gap.
    handler.postDelayed(checkRunnable, checkIntervalMs)
    registerNetworkCallback()

    // Removing the observer before adding it keeps the module registered only once across repeated
    // starts.
    ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
    ProcessLifecycleOwner.get().lifecycle.addObserver(this)
  }

  private fun registerNetworkCallback() {
    if(appContext.context == null) {
      return
    }
    connectivityManager = appContext.context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        Log.d("SelroZaModule", "onAvailable $network")
        checkConnection()
      }

      override fun onLost(network: Network) {
        Log.d("SelroZaModule", "onLost $network")
        // Re-check shortly after, since another network may have taken over.
        handler.postDelayed({
          // After one second, OFFLINE is sent only if no active network remains or that network
          // lacks internet capability. Otherwise nothing is sent.
          connectivityManager?.activeNetwork?.let { activeNetwork ->
            val activeNetworkCapabilities = connectivityManager?.getNetworkCapabilities(activeNetwork)
            if (activeNetworkCapabilities == null || !activeNetworkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
              sendNetworkEvent(NetworkEventType.OFFLINE)
            }
          } ?: sendNetworkEvent(NetworkEventType.OFFLINE)
        }, 1000)
      }
    }

    val request = NetworkRequest.Builder()
      .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      .build()
    connectivityManager?.registerNetworkCallback(request, callback)
    networkCallback = callback
  }

  private fun stopDetection() {
    handler.removeCallbacks(checkRunnable)
    networkCallback?.let {
      connectivityManager?.unregisterNetworkCallback(it)
      networkCallback = null
      connectivityManager = null
    }
    // Cleared last so that a later onResume or initializeDetection can start detection again.
    detectionStarted = false
  }

  override fun definition() = ModuleDefinition {
    Name("SelroZa")
    Events("onChange")
    Function("isConnected") { hasInternetCapability() }
    Function("initializeDetection") { interval: Long, timeout: Int, url: String ->
      checkIntervalMs = interval
      timeoutMs = timeout
      checkUrl = url
      // Posted to the main looper so that startDetection changes state on the handler's thread.
      handler.post {
          startDetection()
      }
    }
  }
}
