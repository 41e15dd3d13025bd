/*
 * Fills a SynchronizedPool of capacity 4 and checks that a fifth release is refused. Four threads,
 * started together by a latch, then each take and return an item 1000 times. Afterwards the same
 * four instances must come back and the pool must be empty.
 */
package app.pool

import java.util.Collections
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class SynchronizedPoolTest {
  @Test
  fun acquireAndReleaseAcrossThreadsNeverShareAnInstance() {
    val pool = SynchronizedPool<Any>(4)
    val items = List(4) { Any() }
    items.forEach { pool.release(it) }
    assertFalse(pool.release(Any()))
    val taken = Collections.synchronizedList(mutableListOf<Any>())
    val start = CountDownLatch(1)
    val threads = List(4) {
      Thread {
        start.await()
        repeat(1000) {
          // Four items and at most four holders mean none ever finds the pool empty; a thread that
          // fails ends early and shows as fewer than 4000 entries.
          val item = pool.acquire()!!
          taken.add(item)
          pool.release(item)
        }
      }.apply { start() }
    }
    start.countDown()
    threads.forEach { it.join() }
    assertEquals(4000, taken.size)
    assertEquals(items.toSet(), List(4) { pool.acquire() }.toSet())
    assertNull(pool.acquire())
  }
}
