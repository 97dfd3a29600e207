/*
 * Resolves which app answers the home intent to tell whether this app is the default launcher, and
 * opens the system screen for changing it; both public methods rest on that one resolution, so the
 * check and the launch agree on the state they see.
 */
package com.ss.berris.home

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings

/**
 * Checks whether this app is the default home app and leads the user to choose it.
 */
class DefaultHomeHelper(private val activity: Activity) {

    /**
     * @return 1 when this app is the default home app, 0 otherwise
     */
    fun checkResult(): Int {
        return if (defaultHomePackage() == activity.packageName) 1 else 0
    }

    /**
     * With no default home app yet, the system chooser is opened and 0 returned. Otherwise the
     * home settings page is opened and -1 returned: the user needs a hint to find this app there.
     */
    fun launchSettings(): Int {
        return if (defaultHomePackage() == "android") {
            activity.startActivity(homeIntent())
            0
        } else {
            activity.startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
            -1
        }
    }

    // "android" when the system would ask the user to choose
    private fun defaultHomePackage(): String {
        // MATCH_DEFAULT_ONLY limits the lookup to activities set up as defaults; with no
        // resolution at all the result falls back to "android" as well.
        val info = activity.packageManager.resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY)
        return info?.activityInfo?.packageName ?: "android"
    }

    private fun homeIntent(): Intent {
        return Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    }
}
