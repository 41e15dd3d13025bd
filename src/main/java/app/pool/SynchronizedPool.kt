/*
 * Wraps a Pools.SimplePool so that acquire and release each run under one private lock, letting
 * several threads share the pool.
 */
package app.pool

import androidx.core.util.Pools

internal open class SynchronizedPool<T : Any>(maxPoolSize: Int) : Pools.SimplePool<T>(maxPoolSize) {
  private val lock = Object()

  override fun release(instance: T): Boolean {
    synchronized(lock) { return super.release(instance) }
  }

  override fun acquire(): T? {
    synchronized(lock) { return super.acquire() }
  }
}
