/*
 * Runs TileDownloaderModule against a local HTTP server that answers each tile with its own
 * "z/x/y" text, so every saved file can be checked against the tile it names. Two modes are
 * covered: multi-tile requests that list x,y pairs for one zoom, and high-concurrency requests
 * that name each tile by a bbox. A download starts through the module definition. The test then
 * idles the main looper while requests run on the server's threads and checks files, events and
 * request counts. The hits counter, the status and the hold latch let tests count requests, force
 * errors and keep requests in flight.
 */
package tiledownloader

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.jni.JavaScriptValue
import expo.modules.kotlin.modules.AppContext
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * At zoom z one tile spans 2*HALF / 2^z in the bbox math below.
 */
private const val HALF = 20037508.342789244

@RunWith(RobolectricTestRunner::class)
class TileDownloaderModuleTest {
  @get:Rule val tmp = TemporaryFolder()
  /**
   * Counts every request the server receives, including rejected ones.
   */
  private val hits = AtomicInteger()
  /**
   * Sent only to requests whose query contains key=k; all others get 403.
   */
  @Volatile private var status = 200
  /**
   * Open by default; a test that replaces it with a closed latch makes every handler block until
   * countDown.
   */
  @Volatile private var hold = CountDownLatch(0)

  // Answers each tile with its own "z/x/y": multixy as the length table then the tiles; a bbox
  // request by the tile whose box it names.
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { ex ->
      hits.incrementAndGet()
      // Waiting here first is what keeps requests in flight in the cancel test.
      hold.await()
      val q = ex.requestURI.query
      val body = if (ex.requestURI.path == "/tile") {
        val z = q.substringAfter("z=").substringBefore("&")
        // Pairs the multixy list: at z=1, "0,0,1,0" yields bodies "1/0/0" and "1/1/0".
        val tiles = q.substringAfter("multixy=").substringBefore("&").split(",").chunked(2)
          .map { (x, y) -> "$z/$x/$y".toByteArray() }
        // The response starts with one little-endian 4-byte length per tile, in request order,
        // followed by the tile bodies concatenated.
        val table = ByteBuffer.allocate(4 * tiles.size).order(ByteOrder.LITTLE_ENDIAN)
        tiles.forEach { table.putInt(it.size) }
        table.array() + tiles.reduce(ByteArray::plus)
      } else {
        // Worked: bbox HALF/2,-HALF,HALF,-HALF/2 has size HALF/2. 2*HALF/size is 4, so z = 2. x =
        // (HALF/2 + HALF)/(HALF/2) = 3 and y = (HALF + HALF/2)/(HALF/2) = 3, giving "2/3/3".
        val (minX, _, maxX, maxY) = q.substringAfter("bbox=").split(",").map { it.toDouble() }
        val size = maxX - minX
        val z = Integer.numberOfTrailingZeros((2 * HALF / size).roundToInt())
        "$z/${((minX + HALF) / size).roundToInt()}/${((HALF - maxY) / size).roundToInt()}".toByteArray()
      }
      ex.sendResponseHeaders(if ("key=k" in q) status else 403, body.size.toLong())
      ex.responseBody.use { it.write(body) }
    }
    // A cached pool lets many handlers block on hold at once without stopping new requests from
    // being counted.
    executor = Executors.newCachedThreadPool()
    start()
  }
  /**
   * Events are recorded as pairs of event name and payload map.
   */
  private val module = TileDownloaderModule().apply { appContext = AppContext(RuntimeEnvironment.getApplication()) }
  private val events get() = module.appContext.sentEvents
  private val region = GeoRegion(0.0, 0.0, 20.0, 20.0)
  /**
   * The eight tiles the region covers at zooms 1 and 2, as the saved files are expected to show.
   */
  private val covered = listOf("1/0/0", "1/0/1", "1/1/0", "1/1/1", "2/1/1", "2/1/2", "2/2/1", "2/2/2")

  @After fun stop() = server.stop(0)

  /**
   * In high mode the tile template is the bbox URL; otherwise it is only the key query, and the
   * server URL comes from downloadURL.
   */
  private fun start(high: Boolean, maxZoom: Int = 2) {
    val url = "http://127.0.0.1:${server.address.port}"
    module.definition().call(
      "startDownloading",
      JavaScriptValue(mapOf("latitude" to 0.0, "longitude" to 0.0, "latitudeDelta" to 20.0, "longitudeDelta" to 20.0)),
      "file://${tmp.root}",
      if (high) "$url/wms?key=k&bbox={minX},{minY},{maxX},{maxY}" else "key=k",
      JavaScriptValue(mapOf("downloadURL" to url, "argoTilesFormat" to "png", "minimumZoomLevel" to 1, "maximumZoomLevel" to maxZoom)),
      high,
    )
  }

  /**
   * Polls for up to 20 s, idling the main looper every 5 ms so callbacks and events posted there
   * run.
   */
  private fun idleUntil(done: () -> Boolean) {
    val deadline = System.nanoTime() + 20_000_000_000
    while (!done() && System.nanoTime() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    assertTrue(done())
  }

  private fun finishedCount() = events.count { it.second["finished"] == true }

  /**
   * Maps each saved path, minus .png, to its contents. Because the server writes the tile name as
   * the body, a complete download maps each name to itself.
   */
  private fun saved() = tmp.root.walk().filter { it.isFile }
    .associate { it.relativeTo(tmp.root).path.removeSuffix(".png") to it.readText() }

  private fun downloadsTheRegion(high: Boolean) {
    start(high)
    idleUntil { finishedCount() == 1 && saved() == covered.associateWith { it } }
    assertEquals("onProgress", events.first().first)
    // The first event is onProgress with a completion between 0 and 1; the last has finished true
    // and completion 1.
    assertTrue(events.first().second["completion"] as Double in 0.0..1.0)
    assertEquals(mapOf("finished" to true, "completion" to 1), events.last().second)
  }

  @Test fun multiTileDownloadSavesEveryTileOfTheRegion() = downloadsTheRegion(high = false)

  @Test fun highConcurrencyDownloadSavesEveryTileByItsBounds() = downloadsTheRegion(high = true)

  @Test fun secondStartFetchesOnlyWhatIsMissingOnDisk() {
    downloadsTheRegion(high = true)
    File(tmp.root, "2/2/1.png").delete()
    val before = hits.get()
    start(high = true)
    idleUntil { finishedCount() == 2 && saved() == covered.associateWith { it } }
    // Only the deleted tile is fetched again: exactly one more request.
    assertEquals(before + 1, hits.get())
  }

  @Test fun serverErrorsEndInFailedTilesAfterRetries() {
    status = 500
    start(high = false, maxZoom = 3)
    idleUntil { events.any { it.first == "onError" } }
    assertEquals("onError" to mapOf("reason" to FailureReason.FAILED_TILES.value), events.last())
    // 15 requests in all are expected before the module reports FAILED_TILES, and no finished
    // event is sent.
    assertEquals(3 * 5, hits.get())
    assertEquals(0, finishedCount())
  }

  @Test fun cancelStopsTheRequestsInFlight() {
    hold = CountDownLatch(1)
    start(high = false, maxZoom = 3)
    // With every handler held, the test waits for two requests, cancels, and then releases the
    // latch; no further requests arrive.
    idleUntil { hits.get() == 2 }
    module.definition().call("cancelDownload")
    repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    hold.countDown()
    assertEquals(2, hits.get())
  }

  @Test fun resumingSkipsAnyNumberOfTilesOnDisk() {
    val blocks = SingleTileBlocks.forRegion(region, DownloadConfig("", "png", 11, 1))
    // Directories are created before files, then every file the single-tile blocks would write is
    // pre-created, so the resumed download makes no request.
    blocks.forEach { File(tmp.root, "${it.zoom}/${it.coordinates[0].x}").mkdirs() }
    blocks.forEach { File(tmp.root, "${it.zoom}/${it.coordinates[0].x}/${it.coordinates[0].y}.png").createNewFile() }
    start(high = true, maxZoom = 11)
    idleUntil { finishedCount() == 1 }
    assertEquals(0, hits.get())
  }

  @Test fun tileMath() {
    val ranges = (30..33).flatMap { y -> (30..33).map { x -> TileCoordinate(x, y) } }
    // At zoom 6 the region covers x and y 30 through 33, sixteen tiles in row order.
    assertEquals(ranges, tilesAt(region, 6))
    val blocks = MultiTileBlocks.forRegion(region, DownloadConfig("", "png", 7, 6))
    // The multi-tile blocks are one zoom-6 block and four zoom-7 blocks. The second block holds
    // rows 60 and 61 across columns 60 through 67, and no multi-tile block carries bounds.
    assertEquals(listOf(6, 7, 7, 7, 7), blocks.map { it.zoom })
    assertEquals(ranges, blocks[0].coordinates)
    assertEquals((60..61).flatMap { y -> (60..67).map { x -> TileCoordinate(x, y) } }, blocks[1].coordinates)
    assertTrue(blocks.all { it.bounds == null })
    val single = SingleTileBlocks.forRegion(GeoRegion(-80.0, 170.0, 1.0, 1.0), DownloadConfig("", "png", 2, 2)).single()
    assertEquals(listOf(TileCoordinate(3, 3)), single.coordinates)
    val bounds = single.bounds!!.split(",").map { it.toDouble() }.toDoubleArray()
    // A 1-degree region at -80, 170 at zoom 2 is tile 3,3, whose box spans HALF/2 to HALF in x and
    // -HALF to -HALF/2 in y.
    assertArrayEquals(doubleArrayOf(HALF / 2, -HALF, HALF, -HALF / 2), bounds, 1e-6)
  }
}
