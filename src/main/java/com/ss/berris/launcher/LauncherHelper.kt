/*
 * Both calls go through the package manager on the given context and keep no state.
 */
package com.ss.berris.launcher

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/**
 * Asks and changes whether this app is the default home app.
 */
class LauncherHelper(private val context: Context) {

    fun isDefaultLauncher(): Boolean {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val info = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        // Compares the package of the activity that HOME resolves to with this app's package; a
        // null resolution also yields false.
        return info?.activityInfo?.packageName == context.packageName
    }

    /**
     * Drops this app as the preferred home app, so the next HOME press lets the user choose.
     */
    fun clearDefaultLauncher() {
        context.packageManager.clearPackagePreferredActivities(context.packageName)
    }
}
