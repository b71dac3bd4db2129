// Stand-in for expo-modules-core's Promise, with the JavaScript side that records how it settles.
package expo.modules.kotlin

/**
 * Only resolve and a coded reject; expo-modules-core's Promise also rejects with a CodedException.
 */
interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}

/** The promise JavaScript holds: the first answer settles it, later ones are counted and ignored. */
class JsPromise : Promise {
  private var value: Any? = null
  private var code: String? = null
  private var message: String? = null
  var answers = 0
    private set

  override fun resolve(value: Any?) {
    if (answers++ == 0) this.value = value
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    if (answers++ == 0) { this.code = code; this.message = message }
  }

  override fun toString() =
    if (answers == 0) "pending" else if (code == null) "resolved $value" else "rejected $code: $message"
}
