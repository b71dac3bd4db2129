package expo.modules.apkinstaller

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.Settings

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.io.FileInputStream

class InstallerModule : Module() {

  /** L'autorisation « sources inconnues » est-elle déjà accordée pour l'app ? */
  private fun canInstallNow(): Boolean {
    // A lost context is thrown to JS instead of being reported as false.
    val ctx = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ctx.packageManager.canRequestPackageInstalls()
    } else {
      // Avant Android 8, pas d'autorisation par application à vérifier.
      true
    }
  }

  /**
   * Décrit l'application qu'on installe dans la session : lit les métadonnées
   * de l'APK et les déclare.
   * Best-effort : en cas d'échec, l'installation reste possible sans ces infos.
   */
  private fun decrireApplication(ctx: Context, cheminApk: String, params: PackageInstaller.SessionParams) {
    try {
      val pm = ctx.packageManager
      // An archive that cannot be parsed leaves params untouched.
      val info = pm.getPackageArchiveInfo(cheminApk, 0) ?: return

      // Le package annoncé est celui de l'APK.
      params.setAppPackageName(info.packageName)

      // Installation demandée par l'utilisateur.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        params.setInstallReason(PackageManager.INSTALL_REASON_USER)
      }

      // Le chemin du fichier n'est pas stocké dans l'archive : on le
      // renseigne ici pour que PackageManager retrouve le libellé
      // et l'icône de l'app.
      info.applicationInfo?.let { ai ->
        ai.sourceDir = cheminApk
        ai.publicSourceDir = cheminApk
        params.setAppLabel(pm.getApplicationLabel(ai))
        params.setAppIcon(enBitmap(pm.getApplicationIcon(ai)))
      }
    } catch (e: Exception) {
      // L'installation reste possible sans ces métadonnées.
    }
  }

  /** L'application est-elle déjà installée sur l'appareil ? */
  private fun estDejaInstalle(ctx: Context, pkg: String): Boolean =
    try {
      ctx.packageManager.getPackageInfo(pkg, 0)
      true
    } catch (e: PackageManager.NameNotFoundException) {
      false
    }

  /** Identifiant du package qui a installé l'application, s'il est connu. */
  private fun installateurOrigine(ctx: Context, pkg: String): String? {
    val pm = ctx.packageManager

    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        pm.getInstallSourceInfo(pkg).installingPackageName
      } catch (e: PackageManager.NameNotFoundException) {
        null
      }
    } else {
      // Before Android 11 only this deprecated call exists. It throws IllegalArgumentException for
      // an unknown package, and that case also returns null.
      @Suppress("DEPRECATION")
      try {
        pm.getInstallerPackageName(pkg)
      } catch (e: IllegalArgumentException) {
        null
      }
    }
  }

  /** Convertit un Drawable (icône d'app) en Bitmap, comme l'exige la session. */
  private fun enBitmap(dessin: Drawable): Bitmap {
    // The drawable's own bitmap is returned as is, without a copy.
    if (dessin is BitmapDrawable) return dessin.bitmap

    // Drawables without an intrinsic size report -1. Raising the size to at least 1 keeps
    // createBitmap from rejecting it and yields a 1x1 image.
    val bitmap = Bitmap.createBitmap(
      dessin.intrinsicWidth.coerceAtLeast(1),
      dessin.intrinsicHeight.coerceAtLeast(1),
      Bitmap.Config.ARGB_8888
    )

    val toile = Canvas(bitmap)
    // The bounds match the canvas so the drawable fills the whole bitmap.
    dessin.setBounds(0, 0, toile.width, toile.height)
    dessin.draw(toile)
    return bitmap
  }

  override fun definition() = ModuleDefinition {
    // Nom sous lequel le module est accessible côté JavaScript.
    Name("Installer")

    // L'autorisation « sources inconnues » est-elle déjà accordée ?
    Function("canInstall") {
      // JS receives an object of the form { granted: boolean }.
      mapOf("granted" to canInstallNow())
    }

    // Lit l'identifiant de package d'un APK local (null si illisible).
    Function("getApkPackageName") { path: String ->
      val ctx = appContext.reactContext ?: return@Function null

      ctx.packageManager.getPackageArchiveInfo(path, 0)?.packageName
    }

    // État d'une application vis-à-vis de cet appareil :
    //   - "installed" : le package est trouvé par le système.
    //   - "absent"    : le package est introuvable alors que d'autres
    //                   applications lançables restent visibles.
    //   - "unknown"   : impossible à déterminer (pas de contexte, aucune
    //                   autre application lançable visible, ou erreur).
    Function("isInstalled") { packageName: String ->
      val ctx = appContext.reactContext ?: return@Function "unknown"
      val packageManager = ctx.packageManager

      try {
        // Any exception, not only NameNotFoundException, falls through to the visibility check.
        packageManager.getPackageInfo(packageName, 0)

        "installed"
      } catch (e: Exception) {
        // Package introuvable : on vérifie par le comptage des applications
        // lanceuses que le système ne masque pas simplement la liste.
        try {
          val intentLanceur = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
          val candidats = packageManager.queryIntentActivities(intentLanceur, 0)

          // Applications lançables visibles, en excluant la nôtre et les
          // composants système. Si le système n'en voit aucune, la liste est
          // sans doute filtrée : on ne peut pas conclure.
          val autresLanceurs = candidats.count { candidat ->
            val activite = candidat.activityInfo ?: return@count false
            val ai = activite.applicationInfo

            // Either flag counts as system. A null applicationInfo counts as non-system.
            val estSysteme = ai != null && ((ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0 || (ai.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)

            // The own app is excluded because it is always visible to itself. Counting it would
            // make the result non-zero even when the list is fully filtered.
            activite.packageName != ctx.packageName && !estSysteme
          }

          // With any visible non-system launcher the result is "absent"; with none it is "unknown".
          if (autresLanceurs > 0) "absent" else "unknown"
        } catch (e2: Exception) {
          "unknown"
        }
      }
    }

    // Lance l'application via son package.
    Function("openApp") { packageName: String ->
      val ctx = appContext.reactContext ?: return@Function false
      val intent =
        ctx.packageManager.getLaunchIntentForPackage(packageName)
          ?: return@Function false

      // ctx is not an Activity, so starting an activity from it requires NEW_TASK.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

      try {
        ctx.startActivity(intent)
        true
      } catch (e: Exception) {
        false
      }
    }

    // Installe un APK local via PackageInstaller. Rejette si l'autorisation
    // « sources inconnues » n'est pas encore accordée.
    AsyncFunction("installApk") { path: String, promise: Promise ->
      val ctx = appContext.reactContext ?: throw Exceptions.ReactContextLost()

      // The promise is rejected immediately. It does not wait for the user to grant access, so JS
      // must call again.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.packageManager.canRequestPackageInstalls()) {
        // Renvoie vers l'écran d'activation.
        val intent =
          Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${ctx.packageName}")
          ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        ctx.startActivity(intent)
        promise.reject(
          "PERMISSION_REQUIRED",
          "Autorisez l'installation d'applications inconnues, puis reessayez.",
          null
        )
        return@AsyncFunction
      }

      val apk = File(path)

      // Only existence is checked. An unreadable file fails inside the try below as
      // INSTALL_FAILED.
      if (!apk.exists()) {
        promise.reject("FILE_NOT_FOUND", "Le fichier APK est introuvable.", null)
        return@AsyncFunction
      }

      val installer = ctx.packageManager.packageInstaller
      val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)

      // Décrit l'application (package, nom, icône) dans la session.
      decrireApplication(ctx, path, params)

      // Mise à jour d'une application déjà installée par nous-mêmes : la
      // session peut se passer de la confirmation de l'utilisateur.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val pkgDetecte =
          ctx.packageManager.getPackageArchiveInfo(path, 0)?.packageName

        // Only an update to an app that this package installed earlier asks to skip the prompt.
        // Every other case keeps the system confirmation, which arrives as
        // STATUS_PENDING_USER_ACTION.
        if (pkgDetecte != null && estDejaInstalle(ctx, pkgDetecte) && installateurOrigine(ctx, pkgDetecte) == ctx.packageName) {
          params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
      }

      val sessionId = installer.createSession(params)
      // The action is unique per session, so concurrent installs each reach their own receiver and
      // promise. For example, session 42 gives "<own package>.APK_INSTALL_STATUS.42".
      val action = "${ctx.packageName}.APK_INSTALL_STATUS.$sessionId"

      // Le receveur remonte le résultat de l'installation (succès/échec + message
      // d'Android) au JavaScript via la promesse.
      val receveur = InstallerModuleReceiver(promise)
      // The receiver is registered before commit, so a status broadcast cannot arrive before
      // anything is listening.
      val filtre = IntentFilter(action)

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Not exported means other apps cannot send to this receiver. The commit PendingIntent is
        // sent under this app's identity, so it still arrives.
        ctx.registerReceiver(receveur, filtre, Context.RECEIVER_NOT_EXPORTED)
      } else {
        @Suppress("UnspecifiedRegisterReceiverFlag")
        ctx.registerReceiver(receveur, filtre)
      }

      try {
        installer.openSession(sessionId).use { session ->
          FileInputStream(apk).use { entree ->
            session.openWrite("apk", 0, apk.length()).use { sortie ->
              entree.copyTo(sortie)
              // Flushes the written bytes to storage before commit reads them.
              session.fsync(sortie)
            }
          }

          // Android répond par une diffusion : succès, échec, ou demande
          // de confirmation (géré dans le receveur).
          val intentCommit =
            Intent(action).setPackage(ctx.packageName)

          val drapeaux =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
              // Android writes EXTRA_STATUS and the other result extras into this intent when it
              // fires, and from Android 12 that requires a mutable PendingIntent.
              PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            else PendingIntent.FLAG_UPDATE_CURRENT

          // Using sessionId as the request code keeps the PendingIntents of concurrent sessions
          // distinct.
          val pending =
            PendingIntent.getBroadcast(ctx, sessionId, intentCommit, drapeaux)

          session.commit(pending.intentSender)
        }
      } catch (e: Exception) {
        // After a failure here no status broadcast is expected, so this code unregisters, abandons
        // the session so its staged data is dropped, and rejects directly. Otherwise the receiver
        // owns these steps.
        ctx.unregisterReceiver(receveur)
        installer.abandonSession(sessionId)
        promise.reject("INSTALL_FAILED", e.message ?: "Installation impossible.", null)
      }
    }
  }
}
