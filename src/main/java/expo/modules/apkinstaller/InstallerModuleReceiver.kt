package expo.modules.apkinstaller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

import expo.modules.kotlin.Promise

/**
 * Reçoit le statut de l'installation (PackageInstaller). STATUS_SUCCESS
 * résout la promesse ; l'invite de confirmation est affichée ; l'annulation
 * rejette avec INSTALL_ABORTED ; tout le reste rejette avec le message
 * d'Android.
 */
class InstallerModuleReceiver(private val promise: Promise) : BroadcastReceiver() {

  override fun onReceive(c: Context, intent: Intent) {
    // A missing status defaults to STATUS_FAILURE, so it reaches the generic rejection.
    val statut = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)

    when (statut) {
      // The receiver stays registered here because the same session sends a final status after the
      // user answers.
      PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        // Android demande une confirmation utilisateur : on affiche l'invite.
        @Suppress("DEPRECATION")
        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (confirm != null) c.startActivity(confirm)
      }
      PackageInstaller.STATUS_SUCCESS -> {
        // Each final status unregisters the receiver before settling, so the promise is settled
        // once.
        c.unregisterReceiver(this)
        promise.resolve(null)
      }
      PackageInstaller.STATUS_FAILURE_ABORTED -> {
        c.unregisterReceiver(this)
        promise.reject("INSTALL_ABORTED", "Installation annulee.", null)
      }
      else -> {
        c.unregisterReceiver(this)
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        promise.reject("INSTALL_FAILED", msg ?: "Installation impossible.", null)
      }
    }
  }
}
