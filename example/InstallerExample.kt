// The start: plays the Expo host and the device under Robolectric. It finds the module through
// expo-module.config.json, makes the calls of -Dcalls by name, and prints what JavaScript and the user see.
// -Dallowed=false: this app may not install unknown apps; -Danswer=confirm|cancel|fail[:message].
package example

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import device.DeviceInstaller
import expo.modules.kotlin.JsPromise
import expo.modules.kotlin.ModuleRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InstallerExample {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun run() {
    // This must be set before any call. Only "true", in any case, allows installs, so
    // -Dallowed=false or any other value turns it off.
    shadowOf(app.packageManager).setCanRequestPackageInstalls(System.getProperty("allowed", "true").toBoolean())
    val host = ModuleRegistry(File("expo-module.config.json"), app)
    println("modules: ${host.names}")
    // Entries are split on ';' and blank ones are dropped, so "isInstalled org.example.a;
    // installApk /x.apk" makes two calls.
    for (call in System.getProperty("calls", "canInstall").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
      val words = call.split(Regex("\\s+"))
      val result =
        try {
          // The first word names the function and the rest are passed as string arguments.
          js(host.call("Installer", words[0], *words.drop(1).toTypedArray()))
        } catch (e: Exception) {
          "throws ${e.javaClass.simpleName}: ${e.message}"
        }
      // The text is captured now because a JsPromise's toString changes once it settles, so the
      // later check shows whether the user's answer settled it.
      val first = "$result"
      println("$call -> $first")
      // Each prompt is answered in turn, and answering idles again so the status broadcast reaches
      // the module.
      shownScreens().forEach { userAnswers(it) }
      if (result is JsPromise && "$result" != first) println("  promise: $result")
    }
  }

  /** The screens started since the last look, as the user sees them. */
  private fun shownScreens(): List<Intent> {
    // Idling first lets posted work, such as the module's broadcast handling, start its activities
    // before they are collected.
    shadowOf(Looper.getMainLooper()).idle()
    // nextStartedActivity removes each intent it returns and gives null when none are left, which
    // ends the sequence.
    return generateSequence { shadowOf(app).nextStartedActivity }.toList().onEach {
      println("  screen: ${it.action ?: ""} ${it.data ?: it.component?.flattenToShortString() ?: ""}")
    }
  }

  /** The user's answer at an install prompt, as -Danswer says. */
  private fun userAnswers(screen: Intent) {
    if (screen.action != PackageInstaller.ACTION_CONFIRM_INSTALL) return
    val answer = System.getProperty("answer", "confirm")
    println("  user: $answer")
    // Only the part before ':' picks the status, so fail:Espace gives STATUS_FAILURE with the
    // message Espace; any unknown word fails too.
    val status = when (answer.substringBefore(':')) {
      "confirm" -> PackageInstaller.STATUS_SUCCESS
      "cancel" -> PackageInstaller.STATUS_FAILURE_ABORTED
      else -> PackageInstaller.STATUS_FAILURE
    }
    // With no ':' the message is empty and becomes null; a missing session id of -1 makes answer
    // throw, since no session waits.
    Shadow.extract<DeviceInstaller>(app.packageManager.packageInstaller)
      .answer(screen.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1), status, answer.substringAfter(':', "").ifEmpty { null })
    // Screens opened by the answer are printed but not answered.
    shownScreens()
  }

  /**
   * Renders values as JavaScript would print them: strings quoted, maps as { key: value } with
   * each value rendered the same way, and anything else by its toString.
   */
  private fun js(value: Any?): Any? = when (value) {
    is String -> "\"$value\""
    is Map<*, *> -> value.entries.joinToString(", ", "{ ", " }") { "${it.key}: ${js(it.value)}" }
    else -> value
  }
}
