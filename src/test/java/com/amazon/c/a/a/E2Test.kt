/*
 * Builds e_2 values through chained calls with string arguments and asserts what their other calls
 * return. The second test asserts that two values giving the same e() result are still unequal,
 * while values built by the same calls are equal and hash alike.
 */
package com.amazon.c.a.a

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class E2Test {
  @Test
  fun validityNeedsAnIdAndANameWithFallbacks() {
    val onlyCertificate = e_2().a("cert")
    assertTrue(onlyCertificate.d())
    assertFalse(onlyCertificate.c())
    assertEquals("cert", onlyCertificate.e())
    val full = e_2().a("cert").e(" ").c("common")
    assertEquals("cert", full.e())
    assertEquals("common", full.f())
    assertTrue(full.c())
    assertEquals("dev", full.e("dev").g("name").e())
    assertEquals("name", full.f())
    assertFalse(e_2().g("name").d())
  }

  @Test
  fun equalityUsesTheRawFields() {
    val a = e_2().a("id").c("name")
    val b = e_2().e("id").g("name")
    assertEquals(a.e(), b.e())
    assertNotEquals(a, b)
    assertEquals(a, e_2().a("id").c("name"))
    assertEquals(a.hashCode(), e_2().a("id").c("name").hashCode())
  }
}
