/*
 * Drives the Installer module through the Expo host the way JavaScript would, on a Robolectric
 * device whose DeviceInstaller shadow plays the user's answer to each install. Every call goes
 * through call(), which idles the main looper so posted work and broadcasts finish before any
 * assertion. Install tests chain install(), prompt() to read the session id off the confirmation
 * screen, and answer() to settle that session. assertSettledOnce then checks the promise text,
 * that the promise got exactly one answer, and that no InstallerModuleReceiver is still
 * registered. Fields are built fresh for each test, with unknown-app installs allowed by default.
 */
package expo.modules.apkinstaller

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.Settings
import device.DeviceInstaller
import expo.modules.kotlin.JsPromise
import expo.modules.kotlin.ModuleRegistry
import expo.modules.kotlin.exception.Exceptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InstallerModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val packages = shadowOf(app.packageManager)
  /**
   * The shadow of the app's package installer; its answer() finishes a session the module
   * committed and sends the status back.
   */
  private val device = Shadow.extract<DeviceInstaller>(app.packageManager.packageInstaller)
  private val host = ModuleRegistry(File("expo-module.config.json"), app)
  /**
   * The tests rely on this archive declaring org.example.a, labelled Example A, with an icon and a
   * Main launch activity.
   */
  private val apk = File("src/test/resources/a.apk").absolutePath

  init {
    packages.setCanRequestPackageInstalls(true)
  }

  /**
   * Idling after each call lets handlers posted to the main thread run, so a prompt or a settled
   * promise is visible before assertions.
   */
  private fun call(function: String, vararg args: Any?): Any? =
    host.call("Installer", function, *args).also { shadowOf(Looper.getMainLooper()).idle() }

  private fun install(path: String = apk) = call("installApk", path) as JsPromise

  /** The session id of the confirmation screen shown, or null when none is. */
  private fun prompt(): Int? =
    shadowOf(app).nextStartedActivity?.takeIf { it.action == PackageInstaller.ACTION_CONFIRM_INSTALL }
      ?.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)

  private fun answer(session: Int?, status: Int, message: String? = null) {
    // session!! fails the test when no prompt was shown; idling then delivers the status broadcast
    // to the module.
    device.answer(session!!, status, message)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * The last check requires every settled path, including early rejections, to leave no
   * InstallerModuleReceiver registered.
   */
  private fun assertSettledOnce(promise: JsPromise, expected: String) {
    assertEquals(expected, "$promise")
    assertEquals(1, promise.answers)
    assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver is InstallerModuleReceiver })
  }

  /**
   * Registers a launcher activity for pkg with the given ApplicationInfo flags, so ACTION_MAIN
   * with CATEGORY_LAUNCHER queries return it.
   */
  private fun launcher(pkg: String, flags: Int) {
    val info = ActivityInfo().apply {
      packageName = pkg
      name = "$pkg.Main"
      applicationInfo = ApplicationInfo().apply { packageName = pkg; this.flags = flags }
    }
    packages.addResolveInfoForIntent(
      Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply { activityInfo = info })
  }

  @Test
  fun registeredAsInstallerAndCanInstallFollowsTheDevice() {
    assertEquals(setOf("Installer"), host.names)
    assertEquals(mapOf("granted" to true), call("canInstall"))
    packages.setCanRequestPackageInstalls(false)
    assertEquals(mapOf("granted" to false), call("canInstall"))
  }

  @Test
  fun getApkPackageNameReadsTheArchive() {
    assertEquals("org.example.a", call("getApkPackageName", apk))
    assertNull(call("getApkPackageName", File("pom.xml").absolutePath))
  }

  @Test
  fun isInstalledCountsOnlyOtherAppsLaunchers() {
    // This app, a system app and an updated system app are all skipped, so nothing is left to
    // judge by and the answer is unknown; one other app's launcher makes absent possible.
    launcher(app.packageName, 0)
    launcher("android.system", ApplicationInfo.FLAG_SYSTEM)
    launcher("android.updated", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
    assertEquals("unknown", call("isInstalled", "org.example.a"))
    launcher("org.example.other", 0)
    assertEquals("absent", call("isInstalled", "org.example.a"))
    // On STATUS_SUCCESS, DeviceInstaller adds the package with its Main activity, which
    // isInstalled and openApp then find.
    install().also { answer(prompt(), PackageInstaller.STATUS_SUCCESS) }
    assertEquals("installed", call("isInstalled", "org.example.a"))
  }

  @Test
  fun openAppStartsTheLaunchActivity() {
    assertEquals(false, call("openApp", "org.example.a"))
    install().also { answer(prompt(), PackageInstaller.STATUS_SUCCESS) }
    assertEquals(true, call("openApp", "org.example.a"))
    // The short form is .Main because the class is org.example.a.Main.
    assertEquals("org.example.a/.Main", shadowOf(app).nextStartedActivity.component!!.flattenToShortString())
  }

  @Test
  fun installApkWaitsForTheUserThenResolves() {
    val promise = install()
    val session = prompt()
    // Still pending here: only the user's answer settles it.
    assertEquals("pending", "$promise")
    // The session carries the APK's package name, label and icon for the confirmation screen.
    val info = app.packageManager.packageInstaller.getSessionInfo(session!!)!!
    assertEquals("org.example.a", info.appPackageName)
    assertEquals("Example A", "${info.appLabel}")
    assertNotNull(info.appIcon)
    answer(session, PackageInstaller.STATUS_SUCCESS)
    assertSettledOnce(promise, "resolved null")
    assertEquals("installed", call("isInstalled", "org.example.a"))
  }

  @Test
  fun installApkRejectsBeforeCommit() {
    packages.setCanRequestPackageInstalls(false)
    // Without the permission, the promise rejects at once and the unknown-sources settings for
    // this package open.
    assertSettledOnce(install(), "rejected PERMISSION_REQUIRED: Autorisez l'installation d'applications inconnues, puis reessayez.")
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:${app.packageName}", "${settings.data}")
    packages.setCanRequestPackageInstalls(true)
    assertSettledOnce(install("/missing.apk"), "rejected FILE_NOT_FOUND: Le fichier APK est introuvable.")
    val directory = File("src").absolutePath
    // A directory passes the missing-file check but fails when opened, and the rejection carries
    // the IO error's message.
    assertSettledOnce(install(directory), "rejected INSTALL_FAILED: $directory (Is a directory)")
    // None of these three rejections leaves a session open.
    assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
  }

  @Test
  fun updateAsksNoUserActionOnlyWhenThisAppInstalledThePackage() {
    // The package was first installed by another store, so this install still prompts;
    // DeviceInstaller then records this app as installer, so the next update commits with no
    // prompt and resolves at once.
    packages.installPackage(PackageInfo().apply { packageName = "org.example.a" })
    packages.setInstallSourceInfo("org.example.a", "other.store", "other.store")
    val fromOther = install()
    answer(prompt(), PackageInstaller.STATUS_SUCCESS)
    assertSettledOnce(fromOther, "resolved null")
    val update = install()
    assertNull(prompt())
    assertSettledOnce(update, "resolved null")
  }

  @Test
  fun eachInstallSettlesWithItsOwnAnswer() {
    // Three sessions are open at once and answered out of order, so each promise must be matched
    // by its session id, not by call order.
    val promises = List(3) { install() to prompt() }
    answer(promises[2].second, PackageInstaller.STATUS_FAILURE, "Espace insuffisant")
    answer(promises[0].second, PackageInstaller.STATUS_FAILURE_ABORTED)
    answer(promises[1].second, PackageInstaller.STATUS_FAILURE_INVALID)
    // ABORTED gives INSTALL_ABORTED with a fixed text; other failures give INSTALL_FAILED with the
    // device's message, or a default text when none is sent.
    assertSettledOnce(promises[0].first, "rejected INSTALL_ABORTED: Installation annulee.")
    assertSettledOnce(promises[1].first, "rejected INSTALL_FAILED: Installation impossible.")
    assertSettledOnce(promises[2].first, "rejected INSTALL_FAILED: Espace insuffisant")
  }

  @Test
  fun lostAppContextAnswersWithoutTheDevice() {
    // With reactContext null, canInstall throws synchronously, the other sync calls fall back to
    // null, unknown or false, and installApk's throw becomes a rejection through the host.
    host.appContext.reactContext = null
    assertThrows(Exceptions.ReactContextLost::class.java) { call("canInstall") }
    assertNull(call("getApkPackageName", apk))
    assertEquals("unknown", call("isInstalled", "org.example.a"))
    assertEquals(false, call("openApp", "org.example.a"))
    assertEquals("rejected ReactContextLost: The react context has been lost.", "${install()}")
  }
}
