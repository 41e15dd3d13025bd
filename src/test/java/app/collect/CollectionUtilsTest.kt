/*
 * Checks that CollectionUtils.merge appends new items after existing ones in order and skips
 * duplicates, and that filterScopes keeps first occurrences while dropping nulls and
 * Scope.Disabled.
 */
package app.collect

import ma.Scope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CollectionUtilsTest {
  @Test
  fun mergeKeepsOrderAndHandlesNullAndEmpty() {
    val target = linkedSetOf(3, 1)
    // Given a target set, merge returns that same set.
    assertSame(target, CollectionUtils.merge(target, listOf(1, 2)))
    assertEquals(listOf(3, 1, 2), target.toList())
    assertEquals(listOf(5, 4, 6), CollectionUtils.merge(listOf(5, 4), listOf(4, 6))!!.toList())
    // A null target with an empty source gives null, but with items it gives a new collection.
    assertNull(CollectionUtils.merge(null, emptyList<Int>()))
    assertEquals(listOf(7), CollectionUtils.merge(null, listOf(7)))
  }

  @Test
  fun filterScopesDropsNullAndDisabled() {
    val a = Scope("a")
    val b = Scope("b")
    assertEquals(listOf(a, b), CollectionUtils.filterScopes(listOf(a, null, Scope.Disabled, b, a)).toList())
  }
}
