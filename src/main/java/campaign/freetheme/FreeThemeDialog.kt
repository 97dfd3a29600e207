/*
 * Picks the theme to offer when constructed, shows its id in the message and reports a show event.
 * The OK button reports an apply event, closes this dialog and hands the theme to
 * ApplyForFreeDialog. The theme is applied only when that dialog reports APPLIED.
 */
package campaign.freetheme

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.TextView
import aris.hacker.launcher.madrid.R
import billing.ThemeAnalytics
import com.ss.berris.configs.ThemeApplier
import com.ss.berris.store.ApplyForFreeDialog
import com.ss.berris.themes.ThemeStore
import indi.shinado.piping.bridge.IConfigBridge.Status
import indi.shinado.piping.config.InternalConfigs

/**
 * Offers the first premium theme not applied yet for free: applying it goes through the
 * apply-for-free (ad) dialog.
 */
class FreeThemeDialog(private val activity: Activity, private val from: String) :
    Dialog(activity, indi.shinado.piping.pipes.R.style.MGDialog) {

    init {
        // Applied ids are kept as one comma-separated string; null becomes an empty string, whose
        // split gives a single empty entry, so every theme counts as not applied.
        val applied = (InternalConfigs(activity).appliedThemesIds ?: "").split(",")
        // The first theme in the store is never offered.
        val themes = ThemeStore.themes.drop(1)
        // When every offered theme is already applied, the last one is offered again; for example,
        // with themes 1 to 4 and applied ids 2,3,4, theme 4 is offered.
        val theme = themes.firstOrNull { !applied.contains(it.id.toString()) } ?: themes.last()

        setContentView(R.layout.dialog_free_theme)
        findViewById<TextView>(R.id.free_theme_message).text =
            activity.getString(R.string.free_theme_message, theme.id)
        findViewById<View>(R.id.btn_ok).setOnClickListener {
            ThemeAnalytics.report(activity, "free_${from}_apply")
            dismiss()
            ApplyForFreeDialog(activity, "freeTheme", theme.id.toString()).showDialog {
                if (it == Status.APPLIED) {
                    // Applied with the source free; any other status leaves the current theme as
                    // it is.
                    ThemeApplier.applyTheme(activity, theme, "free")
                }
            }
        }
        findViewById<View>(R.id.btn_cancel).setOnClickListener { dismiss() }
        ThemeAnalytics.report(activity, "free_${from}_show")
    }
}
