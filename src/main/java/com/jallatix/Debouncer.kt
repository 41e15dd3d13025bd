/*
 * Runs only the last action of a burst: each debounce call cancels the still-pending runnable and
 * posts the new one on the main looper after delayMs.
 */
package com.jallatix

import android.os.Handler
import android.os.Looper

class Debouncer(private val delayMs: Long) {
  private val handler = Handler(Looper.getMainLooper())
  private var pendingRunnable: Runnable? = null

  private fun runAction(action: () -> Unit) {
    action.invoke()
  }

  fun debounce(action: () -> Unit) {
    pendingRunnable?.let { handler.removeCallbacks(it) }
    pendingRunnable = Runnable { runAction(action) }
    handler.postDelayed(pendingRunnable!!, delayMs)
  }
}
