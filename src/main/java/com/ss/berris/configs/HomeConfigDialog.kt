/*
 * Shows a dialog on the home screen that lists config entries, adds an exit entry when the app is
 * the default launcher, and shows a themes view. A tap either hands its position to onClicked or
 * starts the purchase flow when the entry is locked. An entry is open if the home is native, if
 * locking is off, if its key is empty, or if its key is among the unlocked configs. The adapter
 * checks the same rule to show the lock badge. Closing without a choice reports -1, and each path
 * that makes a choice first swaps in an empty dismiss listener so that -1 is not sent.
 */
package com.ss.berris.configs

import android.app.Dialog
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import aris.hacker.launcher.madrid.R
import app.remoteconfig.RemoteConfigManager
import billing.PurchaseDialog
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.listener.SimpleClickListener
import indi.shinado.piping.utils.DisplayUtil
import com.ss.berris.PurchaseResult
import com.ss.berris.home.Home
import com.ss.berris.impl.LocalPrefs
import com.ss.berris.impl.PremiumChecker
import com.ss.berris.launcher.LauncherHelper
import androidx.core.view.ViewCompat
import java.util.ArrayList

class HomeConfigDialog(val home: Home, val onClicked: (Int) -> Unit) : Dialog(home, indi.shinado.piping.pipes.R.style.MGDialog) {

    private val nativeHome: Boolean = home.isNativeHome()
    /**
     * Despite the name, true means locking applies: the remote lock flag is on and the flavor is
     * not "fut".
     */
    private val unlocked: Boolean = RemoteConfigManager().getBoolean(
        RemoteConfigManager.lockConfigEnabled
    ) && PremiumChecker.getFlavor() != "fut"

    /**
     * Each entry's key is checked against this with contains to find configs that are already
     * unlocked.
     */
    private val themeKey = LocalPrefs(home).getUnlockedConfigs()

    /**
     * Wallpaper and all-settings have empty keys, so they are never locked; onClicked receives
     * positions in this order.
     */
    val items = listOf(
            ConfigEntry(R.drawable.ic_config_wallpaper, R.string.config_wallpaper),
            ConfigEntry(R.drawable.ic_config_console_style, R.string.title_config_console, "console"),
            ConfigEntry(R.drawable.ic_config_typeface, R.string.title_config_text_appearance, "typeface"),
            ConfigEntry(R.drawable.ic_config_results, R.string.title_config_result_view_style, "result"),
            ConfigEntry(R.drawable.ic_config_keyboard, R.string.title_config_keyboard_style, "keyboard"),
            ConfigEntry(R.drawable.ic_config_color, R.string.color_templates, "color"),
            ConfigEntry(R.drawable.ic_settings, R.string.all_settings)
    )

    init {
        setContentView(R.layout.dialog_home_config)

        val data = ArrayList<ConfigEntry>()
        data.addAll(items)
        // The exit entry is appended only for the default launcher, so its index equals
        // items.size.
        if (LauncherHelper(context).isDefaultLauncher()) {
            data.add(ConfigEntry(R.drawable.ic_note_exit, R.string.exit))
        }

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)

        val adapter = HomeConfigAdapter(data, this)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        recyclerView.addOnItemTouchListener(object : SimpleClickListener() {
            override fun onItemClick(ad: BaseQuickAdapter<*, *>, view: View?, position: Int) {
                // Replaces the dismiss listener so the dismiss call below does not also report -1.
                setOnDismissListener { }

                when {
                    // the extra entry after the regular items is the exit entry
                    position == items.size -> {
                        LauncherHelper(context).clearDefaultLauncher()
                        Toast.makeText(context, R.string.select_another_home_app, Toast.LENGTH_LONG).show()
                    }
                    else -> {
                        val item = data[position]
                        // For example, with locking on, a non-native home and no "console" in
                        // themeKey, tapping the console entry opens the purchase flow and
                        // onClicked is not called.
                        if (nativeHome || !unlocked || item.key.isEmpty() || themeKey.contains(item.key)) {
                            onClicked(position)
                        } else {
                            showPurchaseDialog()
                        }
                    }
                }

                // The dialog closes after every tap, including one that starts a purchase.
                dismiss()
            }

            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {}

            override fun onItemChildLongClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {}

            override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {}
        })

        val themeView = findViewById<View>(R.id.themeRv)
        // Picking a theme closes the dialog without reporting -1.
        home.displayThemes("config", themeView) { _ ->
            this.setOnDismissListener { }
            dismiss()
        }

        // Set last as the default, so a plain close reports -1; the tap and theme paths replace it
        // before they dismiss.
        setOnDismissListener { onClicked(-1) }
    }

    private fun showPurchaseDialog() {
        home.startPurchase(false, "config") {
            // Success means a single purchase, a VIP purchase or earned points; otherwise the
            // fallback PurchaseDialog is shown only when the remote flag allows it.
            val display = it == PurchaseResult.PurchaseStatus.PURCHASED_SINGLE
                    || it == PurchaseResult.PurchaseStatus.PURCHASED_VIP
                    || it == PurchaseResult.PurchaseStatus.EARN_POINTS

            if (!display && RemoteConfigManager().getBoolean(RemoteConfigManager.displayEarnPointsDialog)) {
                PurchaseDialog(home, "config", PurchaseDialog.defaultPlacement()).show()
            }
        }
    }

    class HomeConfigAdapter(list: ArrayList<ConfigEntry>, private val dialog: HomeConfigDialog)
        : BaseQuickAdapter<ConfigEntry, BaseViewHolder>(R.layout.layout_item_home_config_small, list) {

        override fun convert(helper: BaseViewHolder, item: ConfigEntry) {
            helper.setVisible(R.id.home_config_locked, false)
            helper.setImageResource(R.id.home_config_icon, item.iconRes)
            helper.setText(R.id.home_config_label, item.labelRes)
            helper.itemView.tag = helper.adapterPosition

            // The same open rule as in onItemClick, negated, so the badge matches what a tap will
            // do.
            val locked = !(dialog.nativeHome || !dialog.unlocked || item.key.isEmpty() || dialog.themeKey.contains(item.key))

            helper.setVisible(R.id.home_config_locked, locked)
            helper.addOnClickListener(View.NO_ID)

            // Each row slides in from 100dp to the right and fades in over 240 ms, delayed 50 ms
            // per position (position 4 starts after 200 ms); this runs again on every bind.
            helper.itemView.translationX = DisplayUtil.dip2px(helper.itemView.context, 100f).toFloat()
            helper.itemView.alpha = 0f
            val animatorCompat = ViewCompat.animate(helper.itemView)
            animatorCompat.setDuration(240)
            animatorCompat.translationX(0f)
            animatorCompat.alpha(1f)
            animatorCompat.setStartDelay((helper.adapterPosition * 50).toLong())
            animatorCompat.setInterpolator(DecelerateInterpolator())
            animatorCompat.start()
        }
    }

}
