// Stand-in for Expo's module core (expo.modules.kotlin.modules): the real one needs React Native
// and Expo's JSI runtime. A module's definition holds its name, events and functions; the host
// gives the module an app context, calls functions by name, and reads the events it was sent.
package expo.modules.kotlin.modules

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

class AppContext(val context: Context?) {
  val sentEvents = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
}

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) {
    appContext.sentEvents.add(name to body)
  }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  private val functions: Map<String, (List<Any?>) -> Any?>,
) {
  /** Runs the function with arguments already of its parameters' types. */
  fun call(function: String, vararg args: Any?): Any? = functions.getValue(function)(args.toList())
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private val functions = HashMap<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  fun <P0, P1, P2, R> Function(name: String, body: (P0, P1, P2) -> R) {
    functions[name] = { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }
  }

  /**
   * Runs at once on the caller's thread and returns the result, unlike Expo, where an async
   * function settles a JavaScript promise.
   */
  fun <R> AsyncFunction(name: String, body: () -> R) = Function(name, body)

  /**
   * Runs at once on the caller's thread and returns the result, unlike Expo, where an async
   * function settles a JavaScript promise.
   */
  fun <P0, P1, P2, P3, P4, R> AsyncFunction(name: String, body: (P0, P1, P2, P3, P4) -> R) {
    functions[name] = { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4) }
  }

  internal fun build() = ModuleDefinitionData(name, events, functions)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
