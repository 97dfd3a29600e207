/*
 * Offers static calls, usable from Java, over one application context saved by init. Each premium
 * query builds a new LocalPrefs on it, so answers track the stored values. Any call that uses the
 * context before init throws, since the property is lateinit; get takes its own context and needs
 * no init.
 */
package com.ss.berris.impl

import android.content.Context

/**
 * Premium and flavour state for code without a context. It reads what LocalPrefs stores;
 * init(context) must run first (the hosting activity's onCreate).
 */
object PremiumChecker {

    private lateinit var context: Context

    @JvmStatic
    fun init(context: Context) {
        // The application context keeps this process-wide object from holding an activity.
        this.context = context.applicationContext
    }

    @JvmStatic
    fun isPremium(): Boolean {
        return LocalPrefs(context).isPremium()
    }

    @JvmStatic
    fun hasRated(): Boolean {
        return LocalPrefs(context).isRated()
    }

    /**
     * Whether the billing dialog hides the last privilege; this flavour shows all.
     */
    @JvmStatic
    fun isPrivilegeHidden(): Boolean {
        return false
    }

    /**
     * Whether login starts the platform sign-in at once instead of showing the login dialog first;
     * this flavour shows the dialog.
     */
    @JvmStatic
    fun shouldLoginDirectly(): Boolean {
        return false
    }

    @JvmStatic
    fun getVersion(): String {
        // A null versionName becomes an empty string.
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    @JvmStatic
    fun getFlavor(): String {
        return BuildFlags.flavor()
    }

    /**
     * The per-app suffix of remote config keys: the last part of the package name.
     */
    @JvmStatic
    operator fun get(context: Context): String {
        // For "com.example.app" this gives "app"; a name without dots is returned whole.
        return context.packageName.substringAfterLast('.')
    }
}
