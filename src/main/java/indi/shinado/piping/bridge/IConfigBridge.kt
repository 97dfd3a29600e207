/*
 * Declares the requests a launcher sends to its host. Config types are plain integers, and a
 * Status enum reports the outcome of asynchronous requests. Most calls return nothing and deliver
 * their results through then or cb lambdas; isPremium is the only synchronous query.
 */
package indi.shinado.piping.bridge

import android.view.View

/**
 * What a launcher may ask of its host: configure, unlock, buy, rate.
 */
interface IConfigBridge {

    companion object {
        // Config types; WALLPAPER..SETTINGS are also the rows of HomeConfigDialog.
        const val WALLPAPER = 0
        const val CONSOLE = 1
        const val TEXT = 2
        const val RESULT = 3
        const val KEYBOARD = 4
        const val COLOR = 5
        const val SETTINGS = 6
        /**
         * Types after SETTINGS, this one included, have no row in the dialog.
         */
        const val WIDGET = 7
        const val POPUP_WINDOW = 8
    }

    enum class Status {
        NONE,
        GO_EARN_POINTS,
        APPLIED,
        AD_DISABLED,
        AD_NOT_DISPLAYED,
        PURCHASED,
        REWARDED,
        LOADING,
        LOADED,
        WATCHED,
        FAILED,
        CAMPAIGN_DISPLAYED
    }

    /**
     * Reports the user's choice as a Status rather than a Boolean.
     */
    fun showFreeMethodDialog(name: String, cb: (Status) -> Unit)

    fun applyForFree(from: String, preview: String, then: (Status) -> Unit)

    fun rateUs(premium: Boolean, then: (Boolean) -> Unit)

    fun redeem(code: String)

    fun store()

    fun config(type: Int)

    fun config()

    fun selectConsole()

    fun selectKeyboardStyle()

    fun selectPlugins(size: Int, len: Int, callback: (Int, Boolean) -> Unit)

    fun selectColorTemplate(from: String)

    fun displayThemes(from: String, view: View, then: (Boolean) -> Unit)

    /**
     * Overload without the anchor view and the completion callback.
     */
    fun displayThemes(from: String)

    fun showFreePremium(from: String)

    fun isPremium(): Boolean

    fun watchAdToUnlock(from: String, preview: String, force: Boolean, then: (Status) -> Unit)
}
