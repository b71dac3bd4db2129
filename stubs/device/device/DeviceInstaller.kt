// Stand-in for the device and its user: Android's answer to a committed install session, on top of
// Robolectric's package installer, whose own commit sends the status receiver no status.
package device

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageParser
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

@Implements(PackageInstaller::class)
class DeviceInstaller : ShadowPackageInstaller() {
  private val userActionRequired = HashMap<Int, Boolean>()
  private val committed = HashMap<Int, Pair<File, IntentSender>>()

  @Implementation
  override fun createSession(params: PackageInstaller.SessionParams): Int =
    super.createSession(params).also {
      // Android still asks the user unless further conditions hold, such as this app being the
      // package's installer; here the request alone skips the prompt.
      userActionRequired[it] = params.requireUserAction != PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
    }

  /** Asks the user through a confirmation screen, unless the session asked for no user action. */
  fun commit(sessionId: Int, apk: File, statusReceiver: IntentSender) {
    committed[sessionId] = apk to statusReceiver
    if (userActionRequired[sessionId] == false) return answer(sessionId, PackageInstaller.STATUS_SUCCESS)
    val confirm = Intent(PackageInstaller.ACTION_CONFIRM_INSTALL).putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
    send(statusReceiver, sessionId, PackageInstaller.STATUS_PENDING_USER_ACTION, Intent().putExtra(Intent.EXTRA_INTENT, confirm))
  }

  /** The final answer: STATUS_SUCCESS installs the APK as this app's, any other status fails with message. */
  fun answer(sessionId: Int, status: Int, message: String? = null) {
    val (apk, statusReceiver) = committed.remove(sessionId) ?: error("no session $sessionId waits")
    if (status == PackageInstaller.STATUS_SUCCESS) install(apk)
    send(statusReceiver, sessionId, status, Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message))
  }

  private fun send(statusReceiver: IntentSender, sessionId: Int, status: Int, extras: Intent) {
    extras.putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId).putExtra(PackageInstaller.EXTRA_STATUS, status)
    statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, extras, null, null)
  }

  /** Installs the package as its manifest declares it, launch activity included, with this app as installer. */
  private fun install(apk: File) {
    val app = RuntimeEnvironment.getApplication()
    val packages = shadowOf(app.packageManager)
    val parsed = PackageParser().parsePackage(apk, 0)
    packages.addPackageInternal(parsed)
    packages.setInstallSourceInfo(parsed.packageName, app.packageName, app.packageName)
  }
}

/** A session that keeps the bytes written to it and hands its commit to the device. */
@Implements(PackageInstaller.Session::class)
class DeviceSession : ShadowPackageInstaller.ShadowSession() {
  private val apk: File = File.createTempFile("session", ".apk").apply { deleteOnExit() }

  @Implementation
  override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = FileOutputStream(apk)

  @Implementation
  override fun commit(statusReceiver: IntentSender) {
    val installer: DeviceInstaller = ReflectionHelpers.getField(this, "shadowPackageInstaller")
    installer.commit(ReflectionHelpers.getField(this, "sessionId"), apk, statusReceiver)
  }
}
