/*
 * Runs at most one action per intervalMs on the main looper. The first submit runs at once and
 * starts a timer. While busy, later submits overwrite one pending slot. Each tick runs the latest
 * action and restarts the timer, or clears busy if nothing is waiting.
 */
package com.jallatix

import android.os.Handler
import android.os.Looper

class ThrottledAction(private val intervalMs: Long) {
  private val handler = Handler(Looper.getMainLooper())
  private var busy = false
  private var pendingAction: (() -> Unit)? = null

  private fun runPending() {
    pendingAction?.let {
      pendingAction = null
      it.invoke()
      handler.postDelayed({ runPending() }, intervalMs)
    } ?: run { busy = false }
  }

  fun submit(code: () -> Unit) {
    if (!busy) {
      busy = true
      code.invoke()
      handler.postDelayed({ runPending() }, intervalMs)
    } else {
      // With a 200 ms interval, submits at 0, 50 and 120 ms run the first at 0 and the third at
      // 200, and the second is dropped.
      pendingAction = code
    }
  }
}
