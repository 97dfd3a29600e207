/*
 * Offers premium in two ways, free through a follow-up activity or by paying the current price,
 * and counts how often the offer appears. The overridden show first adds one to the free_premium
 * display count and opens a separate confetti dialog. About 100 ms later it plays a one-shot
 * explosion, and the end of that explosion closes the confetti dialog and only then shows this one
 * through the base class. The free path resets the count to 0 and starts GoPremiumFreeActivity.
 * The pay path opens the billing dialog and dismisses this one when its callback fires.
 */
package com.ss.berris.store

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import billing.BillingDialog
import billing.PremiumSkus
import com.ss.arison.views.TextFormatter
import com.ss.berris.analytics.AdTracker
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.pipes.R
import indi.shinado.piping.utils.DisplayUtil

class GoPremiumDialog(
        context: Context,
        private val from: String
) : Dialog(context, R.style.MGDialog) {

    init {
        setContentView(aris.hacker.launcher.madrid.R.layout.dialog_go_premium_free_ep)

        //hide other
        findViewById<View>(aris.hacker.launcher.madrid.R.id.go_premium_title).visibility = View.GONE
        findViewById<View>(aris.hacker.launcher.madrid.R.id.privilege_1).visibility = View.GONE

        findViewById<TextView>(aris.hacker.launcher.madrid.R.id.premium_dialog_subtitle_tv).text = TextFormatter.format(context.getString(aris.hacker.launcher.madrid.R.string.go_premium_4_free_earn_points))
        findViewById<View>(aris.hacker.launcher.madrid.R.id.btn_go_premium).setOnClickListener { onGoPremiumClicked(context, it) }
        findViewById<TextView>(aris.hacker.launcher.madrid.R.id.btn_go_premium_pay).apply {
            // The button label embeds the current price from PremiumSkus.
            text = context.getString(aris.hacker.launcher.madrid.R.string.go_premium_for, PremiumSkus.getPrice())
            setOnClickListener { onPayClicked(context, it) }
        }
    }

    private fun onGoPremiumClicked(context: Context, view: View) {
        // reset the displayed time of the free premium offer
        InternalConfigs(context).updateDisplayedTime("free_premium", 0)

        trackEvent("click")
        dismiss()
        // This dialog is dismissed first, and the same from value is passed on to the activity.
        GoPremiumFreeActivity.start(context, from)
    }

    private fun onPayClicked(context: Context, view: View) {
        // Billing needs an Activity, so with any other context the pay button does nothing.
        if (context is Activity) {
            BillingDialog.showDialog(context, "free") {
                dismiss()
            }
        }
    }

    private fun trackEvent(middle: String) {
        // Example: from "home" with middle "click" logs event "P4FreeEPv2" with "home_click".
        AdTracker.logEvent(context, "P4FreeEPv2", "${from}_$middle")
    }

    private fun playConfetti(dialog: Dialog) {
        val root = dialog.findViewById<ViewGroup>(aris.hacker.launcher.madrid.R.id.rootView)
        com.github.jinatonic.confetti.CommonConfetti.explosion(
                root,
                root.width / 2, DisplayUtil.dip2px(context, 200f).toInt(),
                intArrayOf(
                        Color.parseColor("#e70005"),
                        Color.parseColor("#48007b"),
                        Color.parseColor("#f5989b"),
                        Color.parseColor("#008637"),
                        Color.parseColor("#009ec4"),
                        Color.parseColor("#8ecddd"),
                        Color.parseColor("#98ceae"),
                        Color.parseColor("#ab8ebf")
                )
        ).oneShot().setConfettiAnimationListener(object : com.github.jinatonic.confetti.ConfettiManager.ConfettiAnimationListener {
            override fun onAnimationEnd(confettiManager: com.github.jinatonic.confetti.ConfettiManager?) {
                dialog.dismiss()
                // The call must go to super.show, because this class's own show would add another
                // count and open another confetti dialog.
                super@GoPremiumDialog.show()
            }

            override fun onConfettoEnter(confetto: com.github.jinatonic.confetti.confetto.Confetto?) {
            }

            override fun onConfettoExit(confetto: com.github.jinatonic.confetti.confetto.Confetto?) {
            }

            override fun onAnimationStart(confettiManager: com.github.jinatonic.confetti.ConfettiManager?) {
            }
        })
    }

    /**
     * show confetti and show dialog
     */
    override fun show() {
        trackEvent("show")
        // each display counts towards the offer's cap (cEP2premium2 in Home.watchAdToUnlock)
        val configs = InternalConfigs(context)
        configs.updateDisplayedTime("free_premium", configs.getDisplayedTime("free_premium") + 1)

        // A separate dialog hosts the confetti so it plays before this dialog appears.
        val dialog = Dialog(context, R.style.MGDialog).apply {
            setContentView(aris.hacker.launcher.madrid.R.layout.dialog_confetti)
            show()
        }

        // Handler() binds to the calling thread's looper, so show must run on a thread that has
        // one, such as the main thread.
        Handler().postDelayed({
            playConfetti(dialog)
        }, 100)

    }
}
