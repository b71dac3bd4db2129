// Stand-in for the Expo host: it finds the modules named in expo-module.config.json, creates them with
// the app's context, and calls their functions by name with JavaScript's arguments.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONObject
import java.io.File

class ModuleRegistry(config: File, context: Context?) {
  /** Shared by every module, as in the host: its reactContext is null once the app is lost. */
  val appContext = AppContext(context)
  private val modules = HashMap<String, ModuleDefinitionData>()

  init {
    val classes = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
    for (i in 0 until classes.length()) {
      val module = Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = appContext
      val definition = module.definition()
      modules[definition.name] = definition
    }
  }

  val names: Set<String> get() = modules.keys

  /** A function's value, or its throw; an async function's JsPromise, rejected when its body throws. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val definition = modules.getValue(module)
    val body = definition.functions.getValue(function)
    if (function !in definition.asyncFunctions) return body(args.toList(), null)
    val promise = JsPromise()
    try {
      body(args.toList(), promise)
    } catch (e: Exception) {
      // The code is the exception's simple class name, whereas expo-modules-core rejects with a
      // CodedException's code.
      promise.reject(e.javaClass.simpleName, e.message, e)
    }
    return promise
  }
}
