// Stand-in for React Native's view events (com.facebook.react.uimanager.events): the real ones
// travel to JavaScript through the React Native runtime. Here the dispatcher keeps each event for
// the host to read.
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CopyOnWriteArrayList

abstract class Event<T : Event<T>>(val viewTag: Int) {
  abstract fun getEventName(): String

  abstract fun getEventData(): WritableMap?
}

class EventDispatcher {
  val events = CopyOnWriteArrayList<Event<*>>()

  fun dispatchEvent(event: Event<*>) {
    events.add(event)
  }
}

interface RCTEventEmitter : JavaScriptModule {
  fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?)
}
