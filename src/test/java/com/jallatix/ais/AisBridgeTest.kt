/*
 * Feeds AIS sentences built by the Ais helper into AisBridge and records every callback through a
 * dynamic proxy. The test checks that each message type reaches its own callback with decoded
 * fields and that the value 42 passed with each sentence is carried through. Malformed input
 * produces no call at all.
 */
package com.jallatix.ais

import com.jallatix.Ais
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test

class AisBridgeTest {
  @Test
  fun decodesEachTypeAndDropsBadSentences() {
    val calls = mutableListOf<String>()
    // The proxy turns each interface call into one "name args" string, so the whole call sequence
    // can be compared as a single list.
    val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AisBridge.Callback::class.java)) { _, m, args ->
      calls += "${m.name} ${args.joinToString(" ")}"
      null
    } as AisBridge.Callback
    val bridge = AisBridge().apply { initDecoder(callback) }
    val type1 = Ais.type1(257000001, 8, -10, 123, -2700000, 35460000, 2345, 233)[0]
    val type5 = Ais.type5(257000002, 9000001, "LJRA", "NORDLYS  ", 60, listOf(100, 23, 10, 11), 57, "BERGEN")
    (listOf("$type1\r\n") + Ais.type18(257000003, 55, 6000000, -600000, 900, 511) + type5 + Ais.type24A(257000004, "SKARVEN") +
      Ais.type24B(257000004, 37, "LK2 ", listOf(8, 2, 2, 1)) + (type1.dropLast(1) + if (type1.last() == '0') '1' else '0') + type5[1])
      .forEach { bridge.decodeAisMessage(it, 42) }
    // The last two inputs produce no entries: the first is a type-1 sentence with its final
    // character changed, the second is the second part of the type-5 pair sent alone.
    assertEquals(listOf(
      "onType123 1 257000001 Under way sailing -10 123 true -2700000 35460000 2345 233 42",
      "onType18 257000003 55 false 6000000 -600000 900 511 42",
      "onType5 257000002 9000001 60 100 23 10 11 1 6 24 13 45 57 LJRA NORDLYS BERGEN 42",
      "onType24A 257000004 SKARVEN 42",
      "onType24B 257000004 LK2 37 8 2 2 1 42",
    ), calls)
  }
}
