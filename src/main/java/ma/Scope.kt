package ma

/**
 * A named scope; Disabled stands for one that is switched off.
 */
open class Scope(val name: String) {
  /**
   * Scope keeps identity equality, so two scopes with the same name are unequal.
   */
  object Disabled : Scope("disabled")
}
