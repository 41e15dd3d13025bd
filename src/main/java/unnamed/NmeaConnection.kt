package unnamed

import android.content.Context
import android.util.Log
import com.jallatix.SingletonHolder
import com.jallatix.ais.VesselTracker
import com.jallatix.nmea.NmeaLocationProvider
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import logging.NmeaLogger

class NmeaConnection private constructor(private val context: Context) {
    companion object: SingletonHolder<NmeaConnection, Context>(::NmeaConnection)
    private var running = false
    private var tcpSocket: Socket? = null
    private var connectionType: ConnectionType? = null
    private var host: String? = null
    private var port: Int? = null

    private var udpSocket: DatagramSocket? = null
    private val ioScope = CoroutineScope(Dispatchers.IO)
    private val defaultScope = CoroutineScope(Dispatchers.Default.limitedParallelism(1))
    private val aisScope = CoroutineScope(newSingleThreadContext("AisProcessing"))
    private val logScope = CoroutineScope(newSingleThreadContext("LogThread"))
    private var job: Job? = null
    private var session = 0
    private val lock = Any()
    private var hasFix = false
    private var listener: NmeaListener? = null


    fun getListener(): NmeaListener? = listener

    fun setListener(listener: NmeaListener?) {
        this.listener = listener
    }

    /**
     * Processes AIS (Automatic Identification System) NMEA sentences.
     *
     * @param sentence The NMEA AIS sentence to be processed.
     *
     * This function passes the provided AIS sentence to the `VesselTracker` singleton
     * instance tied to the current context for handling and tracking vessels.
     */
    private fun processAisSentence(sentence: String) {
        val vesselTracker = VesselTracker.getInstance(context)
        vesselTracker.handleNmeaMessage(sentence)
    }

    /**
     * Processes a byte array by decoding it into sentences, routing them for handling
     * and writing each of them to the log.
     *
     * @param bytes The byte array to be processed.
     */
    private fun handleBytes(bytes: ByteArray) {
        // A trailing "\r\n" yields an empty string that is still routed and logged.
        val sentences = String(bytes, Charsets.UTF_8).split("\r\n")
        for (sentence in sentences) {
            routeSentence(sentence)
            // Logging runs on its own single thread so log writes keep arrival order and do not
            // slow the read loop.
            logScope.launch {
                NmeaLogger.getInstance(context).write("$sentence\r\n")
            }
        }
    }

    /**
     * Processes an NMEA sentence, updates the NmeaLocationProvider with the sentence,
     * and checks if a valid position has been received.
     * If a valid position exists, notifies the listener and manages timeout for position updates.
     *
     * @param sentence The NMEA sentence to be processed.
     */
    private fun handleNmeaSentence(sentence: String) {
        val locationProvider = NmeaLocationProvider.getInstance(context)
        locationProvider.onSentence(sentence)
        if (locationProvider.hasPosition()) {
            // nmeaGotLocation fires only on the change from no fix to fix, not on every position
            // sentence.
            if (!hasFix) {
                listener?.nmeaGotLocation()
            }
            hasFix = true
            synchronized(lock) {
                job?.cancel()
                // Each position-bearing sentence cancels and restarts this timer, so
                // nmeaLocationGotOld fires only after 10 seconds with no position; the callback
                // runs on the main dispatcher.
                job = ioScope.launch(Dispatchers.Main) {
                    delay(10000)
                    listener?.nmeaLocationGotOld()
                    hasFix = false
                }
            }
        }
    }

    /**
     * Routes an NMEA sentence to the appropriate handler based on its content.
     *
     * @param sentence The NMEA sentence to be processed.
     */
    private fun routeSentence(sentence: String) {
        // Sentences carrying a "\c:" tag block or "!AIVDM" go to AIS; every other string,
        // including empty ones, goes to the position handler, one at a time in arrival order.
        if (!sentence.contains("\\c:") && !sentence.contains("!AIVDM")) {
            defaultScope.launch {
                handleNmeaSentence(sentence)
            }
        } else {
            // The single-thread AIS scope keeps sentences in arrival order, which multi-part AIS
            // messages depend on.
            aisScope.launch {
                processAisSentence(sentence)
            }
        }
    }

    /**
     * Establishes a connection for receiving NMEA data over the specified connection type and port.
     *
     * @param connectionType The type of connection (TCP or UDP) to be used for receiving data.
     * @param port The port number on which to establish the connection.
     * @param host The hostname or IP address for the connection. Used only for TCP.
     */
    fun connect(connectionType: ConnectionType, port: Int, host: String?) {
        // A second connect while a receive loop is active is ignored; callers must disconnect
        // first to change type, host or port.
        if (running) return
        listener?.updateNmeaState(ConnectionState.CONNECTING)
        // Ensure previous connection is cleared before establishing a new one
        disconnect()

        this.host = host
        this.port = port
        this.connectionType = connectionType
        running = true
        val session = ++this.session

        when (connectionType) {
            ConnectionType.TCP -> {
                // With a null host the TCP branch starts nothing and the connection fails.
                host?.let {
                    ioScope.launch {
                        try {
                            tcpSocket = Socket(it, port).apply {
                                // A 4-second read timeout makes a silent stream throw, which ends
                                // the loop through the error path and disconnects.
                                soTimeout = 4000
                            }
                            listener?.updateNmeaState(ConnectionState.WAITING)
                            val inputStream = tcpSocket?.getInputStream()
                            val buffer = ByteArray(4096)
                            var bytesRead: Int
                            var rest = ""

                            // The loop ends only on end of stream (-1) or an exception; both paths
                            // reach finally.
                            while (inputStream != null) {
                                bytesRead = inputStream.read(buffer)
                                if (bytesRead == -1) break
                                // Only the bytes actually read are used, since the buffer is
                                // reused and may hold stale data past bytesRead. A read can end
                                // mid-sentence, so what follows the last "\r\n" waits for the next.
                                val text = rest + String(buffer, 0, bytesRead, Charsets.UTF_8)
                                rest = text.substringAfterLast("\r\n")
                                if (text.contains("\r\n")) handleBytes(text.substringBeforeLast("\r\n").toByteArray())
                            }
                        } catch (e: Exception) {
                            Log.e("ArgoNmeaManager", "Error setting up TCP socket or during reading: ", e)
                            if (running && session == this@NmeaConnection.session) listener?.updateNmeaState(ConnectionState.ERROR)
                        } finally {
                            // A later connect owns the connection now, so it is left open.
                            if (session == this@NmeaConnection.session) disconnect()
                        }
                    }
                } ?: run {
                    listener?.updateNmeaState(ConnectionState.ERROR)
                    disconnect()
                }
            }

            ConnectionType.UDP -> {
                ioScope.launch {
                    try {
                        udpSocket = DatagramSocket(port).apply {
                            broadcast = true
                            reuseAddress = true
                        }
                        listener?.updateNmeaState(ConnectionState.WAITING)
                        // 1500 bytes matches a typical Ethernet MTU; longer datagrams are cut to
                        // the buffer size by receive.
                        val buffer = ByteArray(1500)

                        // Closing the socket in disconnect makes a blocked receive throw, so the
                        // loop exits even while waiting for data.
                        while (running) {
                            val packet = DatagramPacket(buffer, buffer.size)
                            udpSocket?.receive(packet)
                            handleBytes(packet.data.copyOf(packet.length))
                        }
                    } catch (e: Exception) {
                        Log.e("ArgoNmeaManager", "Error setting up UDP socket: ", e)
                        if (running && session == this@NmeaConnection.session) listener?.updateNmeaState(ConnectionState.ERROR)
                    } finally {
                        if (session == this@NmeaConnection.session) disconnect()
                    }
                }
            }
        }
    }

    /**
     * Disconnects the current active connections for TCP and UDP, and clears associated resources.
     *
     * This function ensures proper cleanup by stopping the receive loops, closing open sockets,
     * resetting flags, and canceling the pending location timeout.
     */
    fun disconnect() {
        // Clearing running first stops the UDP loop before its socket is closed.
        running = false
        try {
            tcpSocket?.close()
        } catch (e: Exception) {
        }
        try {
            udpSocket?.close()
        } catch (e: Exception) {
        }
        hasFix = false
        // Dropping stored fixes means a later connection cannot report a position left over from
        // the previous one.
        NmeaLocationProvider.getInstance(context).clearFixes()
        job?.cancel()
        job = null
    }
}
