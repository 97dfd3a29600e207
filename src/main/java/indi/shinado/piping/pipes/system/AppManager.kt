/*
 * Opens the system uninstall prompt or the app-details settings screen for a package, addressing
 * both with a "package:" URI built from its name.
 */
package indi.shinado.piping.pipes.system

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object AppManager {

    fun uninstall(context: Context, pkg: String) {
        context.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg")))
    }

    fun info(context: Context, pkg: String) {
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg")))
    }
}
