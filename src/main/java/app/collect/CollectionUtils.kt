/*
 * Merges collections while keeping insertion order, and folds scopes into a ScopeSet, leaving out
 * nulls and Scope.Disabled.
 */
package app.collect

import Da.ScopeSet
import ma.Scope

object CollectionUtils {
  // Returns target untouched (possibly null) when source is empty; otherwise the union, keeping order.
  fun <T> merge(target: Collection<T>?, source: Collection<T>): Collection<T>? {
    if (source.isEmpty()) {
      return target
    } else if (target == null) {
      return source
    } else if (target is LinkedHashSet) {
      target.addAll(source)
      return target
    } else {
      val result = LinkedHashSet(target)
      result.addAll(source)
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
