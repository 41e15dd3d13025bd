/*
 * Downloads map tiles for a geographic region into files laid out as basePath/zoom/x/y.extension,
 * and exposes start and cancel calls plus progress and error events to JavaScript through an Expo
 * module. startDownloading builds a queue of tile blocks on the main thread, then startDownload
 * resets the counters and calls downloadNext, which keeps up to 2 or 100 OkHttp requests in
 * flight. OkHttp callbacks run on worker threads and post counter updates, retries and the next
 * dispatch back to the main handler. Multi-tile responses are split into per-tile files using a
 * length header, progress events are throttled to one per 750 ms, and finish or cancel stop the
 * client and drop the queue.
 */
package tiledownloader

import android.os.Handler
import android.os.Looper
import android.util.Log
import expo.modules.kotlin.jni.JavaScriptObject
import expo.modules.kotlin.jni.JavaScriptValue
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class TileDownloaderModule : Module() {
    /// Configuration
    private lateinit var config: DownloadConfig
    /**
     * Either appended as a query string or, when a block has bounds, used as a URL template whose
     * bounds placeholder is replaced.
     */
    private lateinit var params: String
    private lateinit var basePath: String

    /// Download state
    private var pendingRequests = 0
    /**
     * Counts blocks, not single tiles, because totalTiles is the queue size; a block counts once
     * whether it was saved, skipped, returned 404 or gave up.
     */
    private var completedTiles = 0
    private var totalTiles = 0
    private var failedTiles = 0
    /**
     * Stays zero until a download starts, so cancelDownload logs elapsed time only after a start.
     */
    private var startTimeNanos = 0L
    /**
     * Keeps finish from running twice and sending a second finished event.
     */
    private var finished = false
    /**
     * Selects single-tile blocks, the 100-request cap and writing the response body directly as
     * the tile file.
     */
    private var highConcurrency = false

    /// OkHttp client
    private var httpClient: OkHttpClient? = null

    /// Queue of tile blocks to download
    private var tileQueue: ArrayDeque<TileBlock>? = null

    private var lastProgressTime = 0L
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Keyed by URL, so blocks that produce the same URL share one retry count.
     */
    private var retryCounts = HashMap<String, Int>()

    private fun cancelDownload() {
        // cancelAll() runs on a separate thread, away from the main thread that calls this, on the
        // client taken before httpClient is cleared below.
        val client = httpClient
        Thread {
            client?.dispatcher?.cancelAll()
        }.start()

        // With the queue empty and the client cleared, any downloadNext already posted finds
        // nothing to start.
        tileQueue?.clear()
        httpClient = null

        if (startTimeNanos > 0) {
            logElapsed("Download cancelled after ")
        }
    }

    /**
     * Each call starts at most one request and then calls itself again until the cap or the end of
     * the queue, so one call fills every free slot; complete() calls it again to refill a freed
     * slot.
     */
    private fun downloadNext(client: OkHttpClient) {
        if (pendingRequests >= maxConcurrentRequests()) return

        val queue = this@TileDownloaderModule.tileQueue
        val queueIsEmpty = queue?.isEmpty() ?: true

        // Queue empty and all blocks counted means the download is done; if blocks are still in
        // flight, the later return waits for their complete() to call back in.
        if (queueIsEmpty && completedTiles >= totalTiles && !finished) {
            finish()
            return
        }

        if (queueIsEmpty) return

        val tile: TileBlock = tileQueue?.removeFirst() ?: return
        // Only the block's first coordinate is checked, so a multi-tile block is skipped whenever
        // its first tile file exists.
        if (isTileDownloaded(tile)) {
            Log.d("TileDownloader", "Tile ${tile.id} already downloaded")
            completedTiles += 1
            // Posted, not called, so a long run of skipped blocks does not deepen the stack.
            mainHandler.post { downloadNext(client) }
            return
        }

        val url = buildTileUrl(tile)
        if (!url.startsWith("http")) return

        val request = Request.Builder().apply {
            url(url)
        }.build()

        // Incremented before the request is enqueued so the recursive call at the end already sees
        // this slot as taken.
        pendingRequests += 1

        client.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { pendingRequests -= 1 }
                Log.w("TileDownloader", "${e.message}: $url")
                // A cancelled call is not retried, so cancelling stops the download.
                if (!call.isCanceled()) mainHandler.post { retry() }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // This callback runs on an OkHttp worker thread, so the counters are changed
                    // inside mainHandler.post, on the main thread.
                    mainHandler.post { pendingRequests -= 1 }
                    // The whole body is read into memory before any file is written.
                    val bytes = response.body?.byteStream()?.readBytes()
                    if (response.isSuccessful && bytes != null) {
                        // The block is counted as complete before its files are written, so a
                        // failed write still advances progress.
                        complete()
                        if (highConcurrency && tile.coordinates.isNotEmpty()) {
                            val coord: TileCoordinate = tile.coordinates.first()
                            val dir = File("$basePath/${tile.zoom}/${coord.x}")
                            val newFile = File("$basePath/${tile.zoom}/${coord.x}/${coord.y}.${config.extension}")
                            try {
                                if (!dir.exists()) dir.mkdirs();
                                FileOutputStream(newFile).use { it.write(bytes) }
                            } catch (e: IOException) {
                                // A full disk is recognised only by the exception message, and it
                                // ends the whole download rather than only this tile.
                                if (e.message?.contains("No space left on device", ignoreCase = true) == true) {
                                    emitError(FailureReason.DISK_SPACE)
                                    cancelDownload()
                                } else {
                                    android.util.Log.d("TileDownloader", "Failed saving file: ${newFile.path}")
                                }
                            }
                            // Returning here still runs the finally block, so the response is
                            // closed.
                            return
                        }
                        // The body starts with one little-endian 4-byte length per tile, followed by the tile data
                        var pos = tile.coordinates.size * 4
                        for ((i, coord) in tile.coordinates.withIndex()) {
                            if ((i+1)*4 > bytes.size) break;
                            val byteRange = bytes.copyOfRange(i * 4, (i + 1) * 4)
                            val tileBytesLength = ByteBuffer.wrap(byteRange).order(ByteOrder.LITTLE_ENDIAN).getInt()

                            // A zero length means no data for this coordinate, so no file is
                            // written and pos does not move.
                            if (tileBytesLength == 0) continue;
                            // A length running past the end of the body stops parsing, and the
                            // remaining coordinates of the block get no file.
                            if (pos + tileBytesLength <= bytes.size) {
                                val data = bytes.copyOfRange(pos, pos + tileBytesLength)
                                pos += tileBytesLength

                                val dir = File("$basePath/${tile.zoom}/${coord.x}")
                                val newFile = File("$basePath/${tile.zoom}/${coord.x}/${coord.y}.${config.extension}")

                                try {
                                    if (!dir.exists()) dir.mkdirs();
                                    FileOutputStream(newFile).use { it.write(data) }
                                } catch (e: IOException) {
                                    if (e.message?.contains("No space left on device", ignoreCase = true) == true) {
                                        emitError(FailureReason.DISK_SPACE)
                                        cancelDownload()
                                        return
                                    } else {
                                        android.util.Log.d("TileDownloader", "Failed saving file: ${newFile.path}")
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                    } else if (response.code == 404) {
                        // A missing tile is counted as done without writing a file or retrying.
                        complete()
                    } else {
                        Log.w("TileDownloader", "${response.code}: $url")
                        // Any other status is retried through the same path as network failures.
                        mainHandler.post { retry() }
                    }
                } catch (e: Exception) {
                    Log.w("TileDownloader", "${e.message}: $url")
                    // Parse or read errors are retried unless the call was cancelled.
                    if (!call.isCanceled()) mainHandler.post { retry() }
                } finally {
                    response.close()
                }
            }

            // Runs on the main thread: it counts the block, refills a request slot and sends
            // progress if 750 ms have passed.
            private fun complete() {
                mainHandler.post {
                    completedTiles += 1
                    downloadNext(client)
                    throttle(750) {
                        // The ratio is capped at 1.0; with 3 of 8 blocks done it sends 0.375.
                        sendEvent("onProgress", mapOf("completion" to minOf(completedTiles.toDouble() / totalTiles.toDouble(), 1.0)))
                    }
                }
            }

            // Each failure below the limit raises the count, so a URL gets its first attempt plus
            // four retries; the failure that finds a count of 4 gives up.
            private fun retry() {
                val retries: Int = retryCounts[url] ?: 0
                if (retries > 3) {
                    failedTiles += 1
                    Log.e("TileDownloader", "Max retries for tile ${tile.toString()}")
                    // The first two blocks that give up are counted as complete so the download
                    // can still finish, and the third ends the download with a FAILED_TILES error.
                    if (failedTiles >= 3) {
                        emitError(FailureReason.FAILED_TILES)
                        cancelDownload()
                    } else {
                        complete()
                    }
                } else {
                    retryCounts[url] = retries + 1
                    mainHandler.post {
                        // The failed block goes to the back of the queue, so the blocks already
                        // waiting are tried first.
                        tileQueue?.addLast(tile)
                        downloadNext(client)
                    }
                }
            }
        })

        if (pendingRequests < maxConcurrentRequests()) downloadNext(client)
    }

    private fun maxConcurrentRequests(): Int {
        // 100 in-flight requests for single-tile blocks, otherwise 2.
        return if (this.highConcurrency) 100 else 2
    }

    /**
     * Cancels any calls still queued in OkHttp, on a separate thread, and sends a final event with
     * completion 1.
     */
    private fun finish() {
        val client = httpClient
        Thread {
            client?.dispatcher?.cancelAll()
        }.start()
        finished = true
        httpClient = null
        retryCounts.clear()
        logElapsed("Finished download. Failed $failedTiles of $totalTiles. Time: ")
        sendEvent("onProgress", mapOf("finished" to true, "completion" to 1))
    }

    private fun isTileDownloaded(tileBlock: TileBlock): Boolean {
        val coord: TileCoordinate = tileBlock.coordinates.firstOrNull() ?: return false
        val path = "$basePath/${tileBlock.zoom}/${coord.x}/${coord.y}.${config.extension}"
        return File(path).exists()
    }

    private fun logElapsed(prefixMessage: String) {
        // Nanoseconds are divided by 1e9, so the log shows seconds.
        Log.d("TileDownloader", "$prefixMessage ${((System.nanoTime() - startTimeNanos) / 1_000_000_000.0)} s")
    }

    private fun emitError(reason: FailureReason) {
        sendEvent("onError", mapOf("reason" to reason.value))
    }

    /**
     * Needs tileQueue, basePath and config set first; it resets every counter and the retry map so
     * a new run starts clean.
     */
    private fun startDownload() {
        Log.d("TileDownloader", "Downloading ${tileQueue?.size} tile blocks")
        startTimeNanos = System.nanoTime()
        totalTiles = tileQueue?.size ?: 0
        completedTiles = 0
        failedTiles = 0
        pendingRequests = 0
        retryCounts = HashMap()
        finished = false

        val dir = File(basePath)
        if (!dir.exists()) {
            dir.mkdirs()
        }

        httpClient = OkHttpClient.Builder().build()
        // The client was just built, so the non-null assertion holds.
        downloadNext(httpClient!!)
    }

    /**
     * For coordinates (3,5) and (4,5) at zoom 4 without bounds, this gives
     * downloadURL/tile?multixy=3,5,4,5&z=4& followed by params.
     */
    private fun buildTileUrl(tileBlock: TileBlock): String {
        tileBlock.bounds?.let { bounds ->
            return params.replace("{minX},{minY},{maxX},{maxY}", bounds)
        }

        val xys = tileBlock.coordinates.joinToString(",", transform = this::formatTileCoords)
        return "${config.downloadURL}/tile?multixy=${xys}&z=${tileBlock.zoom}&$params"
    }

    private fun formatTileCoords(coords: TileCoordinate): String {
        return "${coords.x},${coords.y}"
    }

    /**
     * The first call always runs because lastProgressTime starts at zero.
     */
    fun throttle(intervalMillis: Long, action: () -> Unit) {
        val now = System.currentTimeMillis()
        if (now - lastProgressTime >= intervalMillis) {
            lastProgressTime = now
            action()
        }
    }

    // Module name, events and functions exposed to JavaScript
    override fun definition() = ModuleDefinition {
        Name("TileDownloader")
        Events("onProgress", "onError")

        // The JavaScript values are read on the calling thread, and the module state is assigned
        // later on the main thread.
        AsyncFunction("startDownloading") { regionObj: JavaScriptValue, path: String, params: String, configObj: JavaScriptValue, useHigherConcurrency: Boolean ->
            val regionValues: JavaScriptObject = regionObj.getObject()
            val region = GeoRegion(
                latitude = regionValues.getProperty("latitude").getDouble(),
                longitude = regionValues.getProperty("longitude").getDouble(),
                latitudeDelta = regionValues.getProperty("latitudeDelta").getDouble(),
                longitudeDelta = regionValues.getProperty("longitudeDelta").getDouble()
            )
            val obj: JavaScriptObject = configObj.getObject()
            val config = DownloadConfig(
                downloadURL = obj.getProperty("downloadURL").getString(),
                extension = obj.getProperty("argoTilesFormat").getString(),
                maximumZoomLevel = obj.getProperty("maximumZoomLevel").getInt(),
                minimumZoomLevel = obj.getProperty("minimumZoomLevel").getInt()
            )
            // Posted so that config, the queue and the counters are set on the same thread that
            // callbacks use to update them.
            mainHandler.post {
                this@TileDownloaderModule.config = config
                this@TileDownloaderModule.params = params
                this@TileDownloaderModule.basePath = path.replace("file://", "")
                this@TileDownloaderModule.highConcurrency = useHigherConcurrency

                val queue = if (useHigherConcurrency) {
                    ArrayDeque(SingleTileBlocks.forRegion(region, config))
                } else {
                    ArrayDeque(MultiTileBlocks.forRegion(region, config))
                }

                this@TileDownloaderModule.tileQueue = queue
                startDownload()
            }
        }

        AsyncFunction("cancelDownload") {
            // Posted so cancelling happens on the main thread, in order with the posted callbacks.
            mainHandler.post({
                cancelDownload()
            })
        }
    }
}
