package app.collect

import Da.ScopeSet
import ma.Scope

object CollectionUtils {
  // Returns target untouched (possibly null) when source is empty; otherwise the union, keeping order.
  fun <T> merge(target: Collection<T>?, source: Collection<T>): Collection<T>? {
    val first = target
    val second = source

    if (second.isEmpty()) {
      return first
    } else if (first == null) {
      return second
    } else if (first is LinkedHashSet) {
      first.addAll(second)
      return first
    } else {
      val result = LinkedHashSet(first)
      result.addAll(second)
      return result
    }
  }

  fun filterScopes(scopes: Iterable<Scope?>): ScopeSet {
    return scopes.fold(ScopeSet()) { acc, it ->
      if (it == null || it === Scope.Disabled) {
        return@fold acc
      }
      acc.add(it)
      return@fold acc
    }
  }
}
