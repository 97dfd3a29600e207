/*
 * Produces the Bundle that ConfigActivity reads: the package name, one boolean for each capability
 * interface the launcher implements, and a locked_ flag for each of typeface, keyboard and color.
 */
package com.ss.berris

import android.content.Context
import android.os.Bundle
import app.remoteconfig.RemoteConfigManager
import com.ss.aris.open.console.functionality.ITextureAris
import com.ss.berris.impl.LocalPrefs
import com.ss.berris.impl.PremiumChecker
import indi.shinado.piping.bridge.IInstantRun

/**
 * Builds the extras of the settings page: which parts the launcher supports and which of them
 * are locked.
 */
class SettingsExtras {

    fun create(context: Context, launcher: BaseBerrisLauncher, pkg: String): Bundle {
        val bundle = Bundle()
        bundle.putString(PACKAGE, pkg)
        bundle.putBoolean(TEXTURE, launcher is ITextureAris)
        bundle.putBoolean(TEXT_SIZE, launcher is ITextureSize)
        bundle.putBoolean(KEYBOARD, launcher is IKeyboard)
        bundle.putBoolean(CONTACT, launcher is IContact)
        bundle.putBoolean(INSTANT_RUN, launcher is IInstantRun)

        // Same gate as HomeConfigDialog: locked when the remote lock flag is on, the flavour is
        // not "fut", and the key is not unlocked; premium unlocks everything.
        val prefs = LocalPrefs(context)
        // Example: with the remote flag on, a flavour other than "fut", no premium and only
        // "color" unlocked, locked_typeface and locked_keyboard are true and locked_color is
        // false; with the flag off, all three are false.
        val gate = RemoteConfigManager().getBoolean(RemoteConfigManager.lockConfigEnabled)
                && PremiumChecker.getFlavor() != "fut" && !prefs.isPremium()
        val unlocked = prefs.getUnlockedConfigs()
        LOCK_KEYS.forEach { bundle.putBoolean(LOCKED + it, gate && !unlocked.contains(it)) }
        return bundle
    }

    companion object {
        const val PACKAGE = "package"
        const val TEXTURE = "texture"
        const val TEXT_SIZE = "textSize"
        const val KEYBOARD = "keyboard"
        const val CONTACT = "contact"
        const val INSTANT_RUN = "instantRun"
        const val LOCKED = "locked_"
        /**
         * Each key is appended to LOCKED, giving "locked_typeface" and so on, so a key added here
         * gets its flag with no other change.
         */
        val LOCK_KEYS = listOf("typeface", "keyboard", "color")
    }
}
