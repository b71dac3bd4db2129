// Stand-in for expo-modules-core's Module and its definition DSL, from the module's calls.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

/** What a definition declares: its name and its functions, each called with JavaScript's arguments. */
class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, (List<Any?>, Promise?) -> Any?>,
  val asyncFunctions: Set<String>
)

class ModuleDefinitionBuilder {
  var name: String? = null
  val functions = mutableMapOf<String, (List<Any?>, Promise?) -> Any?>()
  val asyncFunctions = mutableSetOf<String>()

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { _, _ -> body() }
  }

  inline fun <reified P0> Function(name: String, crossinline body: (P0) -> Any?) {
    // The raw argument is cast and extra ones are ignored; expo-modules-core converts each
    // JavaScript value to the declared type and throws when the argument count differs.
    functions[name] = { args, _ -> body(args[0] as P0) }
  }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0, Promise) -> Unit) {
    asyncFunctions += name
    functions[name] = { args, promise -> body(args[0] as P0, promise!!) }
  }
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData {
  val builder = ModuleDefinitionBuilder().apply(block)
  return ModuleDefinitionData(builder.name ?: javaClass.simpleName, builder.functions, builder.asyncFunctions)
}
