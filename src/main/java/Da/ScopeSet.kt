package Da

import ma.Scope

/**
 * The scopes in force, each once, in the order they were added.
 */
class ScopeSet : LinkedHashSet<Scope>()
