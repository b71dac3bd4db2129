// Stand-in for expo-modules-core's exceptions that the module throws.
package expo.modules.kotlin.exception

class Exceptions {
  /**
   * This is a plain Exception, unlike expo-modules-core's CodedException.
   */
  class ReactContextLost : Exception("The react context has been lost.")
}
