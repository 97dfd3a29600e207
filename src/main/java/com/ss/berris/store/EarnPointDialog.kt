/*
 * Runs a rewarded-ad dialog that lets the user earn a theme, plugin, widget, keyboard or ad
 * removal, and picks its layout and extra views from the `from` tag. A caller starts it with
 * showWithCallback, which stores the listener and then builds and shows the content. The
 * RewardAdDialog base then drives the ad through onLoading, onLoad, onRewarded, onResume, onFailed
 * and onCampaignDisplayed, and each of these writes the shared status field. onDismiss reads that
 * status: final values go straight to the listener, while any other value falls back to the
 * apply-for-free dialog, to an interstitial loaded in onLoad, or to AD_NOT_DISPLAYED.
 */
package com.ss.berris.store

import android.app.Activity
import android.app.Dialog
import android.text.Html
import android.text.format.DateUtils
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import aris.hacker.launcher.madrid.R
import billing.AnalyticsTracker
import billing.BillingDialog
import billing.PremiumSkus
import billing.RewardAdDialog
import com.ss.arison.plugins.PluginIcons
import com.ss.arison.plugins.PluginResolver
import com.ss.berris.PurchaseResult
import com.ss.berris.ads.AdConfig
import com.ss.berris.ads.AdPolicy
import com.ss.berris.home.Home
import com.ss.berris.tracking.AdStats
import com.ss.common.WrapImageLoader
import com.ss.common.ads.AdManager
import com.ss.common.ads.InterstitialAd
import com.ss.views.CodingTextView
import indi.shinado.piping.bridge.IConfigBridge.Status
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.utils.DisplayUtil
import app.remoteconfig.RemoteConfigManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The preview string is handed to WrapImageLoader for the preview and new-plugin image views; the
 * base dialog gets the MGDialog style, and cancelable defaults to false.
 */
open class EarnPointDialog(activity: Activity, from: String, private val preview: String
                           , cancelable: Boolean = false, interstitialAd: InterstitialAd? = null
) : RewardAdDialog(activity, from
        , cancelable, indi.shinado.piping.pipes.R.style.MGDialog, false, interstitialAd) {

   /**
    * onDismiss treats APPLIED, PURCHASED, FAILED, CAMPAIGN_DISPLAYED and AD_DISABLED as final;
    * NONE, LOADED, LOADING, REWARDED and WATCHED lead to a fallback.
    */
   protected var status = Status.NONE
    private val configs = InternalConfigs(activity)
    /**
     * Set only when an interstitial finishes loading; while it is null, showAd reports
     * AD_NOT_DISPLAYED.
     */
    private var ad : InterstitialAd?=null
    /**
     * A no-op until showWithCallback replaces it, so calling showDialogContent directly reports
     * the outcome to nobody.
     */
    private var listener: (Status)->Unit = {}
    private var stats = AdStats(activity)
    private var hintDisplayed = false

    open fun showDialogContent() {
        AnalyticsTracker.log(getActivity(), "f_" + getFrom() + "_show")
        log("doShow")
        // canApplyForFree returns false here, so only overriding subclasses take this branch; when
        // they do, no layout is set, this dialog is never shown, and ApplyForFreeDialog reports to
        // the listener instead.
        if(canApplyForFree() && isDisplayLimitReached()){
            applyForFree()
            return
        }

        // Any unlisted tag, including an empty one, falls through to the themes layout; later
        // lookups use findViewById with ?. so a layout missing a view just skips that step, except
        // the plugin views read with !!.
        setContentView(
                when(getFrom()){
                    "previewPlugin", "previewWidget", "previewTheme" -> aris.hacker.launcher.madrid.R.layout.dialog_earn_point_4_limited_time_offer
                    "unlock" -> aris.hacker.launcher.madrid.R.layout.dialog_earn_point_to_unlock
                    "plugin1", "plugin2" -> aris.hacker.launcher.madrid.R.layout.dialog_earn_point_4_plugins_v3
                    "unlock1", "unlock2" -> aris.hacker.launcher.madrid.R.layout.dialog_earn_point_4_the_other_plugin
                    "widget" -> aris.hacker.launcher.madrid.R.layout.dialog_earn_point_4_widgets
                    "keyboard" -> aris.hacker.launcher.madrid.R.layout.dialog_earn_point_4_keyboard
                    "removeAd" -> aris.hacker.launcher.madrid.R.layout.dialog_remove_ad_by_ad
                    "applyKeyboard" ->  aris.hacker.launcher.madrid.R.layout.dialog_loading_rewarded_ads
                    else -> aris.hacker.launcher.madrid.R.layout.dialog_earn_point_4_themes
                })
        findViewById<TextView>(R.id.offer_time)?.let {

            val dateFormat = SimpleDateFormat("MM-dd", Locale.getDefault())
            // The offer window runs from one day before now to one day after, both at 09:00.
            val start = "${dateFormat.format(Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS))} 09:00"
            val end = "${dateFormat.format(Date(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS))} 09:00"
            it.text = getContext().getString(R.string.offer_time, start, end)
        }
        // For "unlock" the host activity must be a Home; picking a theme from the list sets
        // AD_DISABLED, a final status, so onDismiss passes it on without any fallback.
        if( "unlock" == getFrom()){
            findViewById<View>(R.id.themes)?.visibility = View.VISIBLE
            (getActivity() as Home).displayThemes(getFrom(), findViewById<View>(R.id.themeRv)!!){
                status = Status.AD_DISABLED
                dismiss()
            }

        }
        if("removeAd" == getFrom()){
            findViewById<TextView>(R.id.watch_ad_tv)?.text = Html.fromHtml(getContext().resources
                    .getString(R.string.remove_ads_by_watching_ads,
                            RemoteConfigManager().getIntForApp(
                                    getContext()
                                    , RemoteConfigManager.removeAdPeriodHour
                                    , RemoteConfigManager.removeAdPeriodHourDefault
                            )))
        }
        val previewView = findViewById<ImageView>(R.id.preview)
        if (previewView != null && preview.isNotEmpty()) {
            WrapImageLoader.getInstance().displayImage(preview, previewView)
            // The preview starts 100dp left of its place and slides in over 300ms while its alpha
            // animates to 1.
            previewView.translationX = DisplayUtil.dip2px(getContext(), -100f)
            previewView.animate()
                    .alpha(1f)
                    .translationX(0f)
                    .setDuration(300)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
        }

        if("unlock" == getFrom()){
            findViewById<TextView>(R.id.hint_tv)?.text = Html.fromHtml(getContext().getString(R.string.unlock_widget_watching_ad, PremiumSkus.getPrice()))
        }

        // Shows the plugin already in the other slot beside the new preview. For example,
        // "plugin1" reads slot 2's plugin into the plugin2 view, loads the preview into plugin1
        // and slides it in from 100dp left; "plugin2" and "unlock2" mirror this with slot 1 and a
        // slide from the right.
        if(getFrom() in arrayOf("plugin1","plugin2","unlock1" ,"unlock2" )){
            val resolver = PluginResolver(getActivity())
           val oldImgView : ImageView; val newImgView : ImageView; val transX : Float; val slot : Int
            when (getFrom()){
                "plugin1", "unlock1" ->{
                    slot = 2
                    oldImgView = findViewById<ImageView>(R.id.plugin2)!!
                    newImgView = findViewById<ImageView>(R.id.plugin1)!!
                    transX = -100f
                }
                else ->{
                    slot = 1
                    oldImgView = findViewById<ImageView>(R.id.plugin1)!!
                    newImgView = findViewById<ImageView>(R.id.plugin2)!!
                    transX = 100f
                }
            }
            // A stored id of -1 is swapped for the slot's default id before the icon is looked up.
            val plugin = resolver.getPluginId(slot).let {
                if( it == -1) resolveSlotId(slot, it) else it
            }


            oldImgView.setImageResource(PluginIcons.iconFor(plugin))
            WrapImageLoader.getInstance().displayImage(preview, newImgView)
            newImgView.translationX = DisplayUtil.dip2px(getContext(), transX)
            newImgView.animate()
                    .alpha(1f)
                    .translationX(0f)
                    .setDuration(300)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
        }

        bindClicks()
        // "applyKeyboard" uses a loading layout and enters the loading state right after showing,
        // without waiting for a tap.
        show()
        if(getFrom() == "applyKeyboard")
            onLoading()
    }

    private fun applyForFree() {
        log("go apply4free")
        // Only APPLIED counts as success and records the display time under "apply_4_free"; every
        // other result is reported as AD_NOT_DISPLAYED.
        ApplyForFreeDialog(getActivity(), getFrom(), preview)
                .showDialog(false){
                    log("apply4free -> $it")
                    if(it == Status.APPLIED){
                        listener(Status.APPLIED)
                        configs.updateCampaignLastDisplayTime("apply_4_free")
                    }else{
                        listener( Status.AD_NOT_DISPLAYED)
                    }
        }
    }

    private fun isDisplayLimitReached(): Boolean {
        // With no remote value the limit is 2, so a stored count of 2 gives 2 >= 2 and returns
        // true.
        return (configs.getCampaignDisplayTimes("apply_4_free")
                >= RemoteConfigManager().getIntForApp(getContext(), RemoteConfigManager.applyThemeFreeMax, 2) )
    }

    fun showWithCallback(then: (Status)->Unit ){
        // The listener is set before the content is built because the apply-for-free path can
        // report an outcome without ever showing this dialog.
        listener = then
        showDialogContent()
    }

    fun bindClicks(){
        // At first the earn button starts the ad through earnPoints; enableEarnButton later
        // rebinds it.
        findViewById<View>(R.id.btn_earn_points)?.setOnClickListener {
            onStoreClick(it)
        }
        findViewById<View>(R.id.btn_go_premium)?.setOnClickListener {
            onGoPremiumClick(it)
        }
    }

    private fun onGoPremiumClick(view: View) {
        // Only a single or VIP purchase closes the dialog with PURCHASED; any other result leaves
        // it open.
        BillingDialog.showDialogWithUrl(getActivity(), getFrom(), preview){
           if(it == PurchaseResult.PurchaseStatus.PURCHASED_SINGLE || it == PurchaseResult.PurchaseStatus.PURCHASED_VIP){
               status = Status.PURCHASED
               dismiss()
           }
        }
    }

    private fun onStoreClick(view: View) {
        earnPoints()
    }

    private fun enableEarnButton() {
        findViewById<View>(R.id.btn_earn_points)?.isEnabled = true
        // Rebinding turns the same button from "watch ad" into "apply", so the next tap ends with
        // APPLIED instead of starting another ad.
        findViewById<View>(R.id.btn_earn_points)?.setOnClickListener {
            onApplyClick(it)
        }
    }

    private fun onApplyClick(view: View) {
        status = Status.APPLIED
        dismiss()
    }

    override fun onLoad() {
        super.onLoad()
        // LOADED is not final, so dismissing at this point still runs the fallback chain.
        status = Status.LOADED
        if(!shouldSkipInterstitial()) {
            if(AdPolicy.shouldLoad(getAdSettings(), AdConfig.getInterstitialSlot()) ){
                log("load interstitial ad")
                loadInterstitial()


            }
        }
    }

    private fun loadInterstitial() {
        val slot = AdConfig.getInterstitialSlot()
        val adUnitId = AdConfig.getAdUnitId(getContext(), slot)

        // If AdManager has no interstitial, nothing is requested and ad stays null.
        AdManager.getInterstitial()?.let {  interstitial ->
            interstitial.init(getActivity(), adUnitId)
            stats.recordRequested(slot)
            log("loading ad....$slot, $adUnitId")
            interstitial.load(object : InterstitialAd.InterstitialAdLoadListener {

                override fun onError(error: String) {
                    log("ad error: $error")
                    stats.logError(slot, error)
                }

                override fun onLoaded(ad: InterstitialAd) {
                    log("ad loaded")
                    stats.recordLoaded(slot)
                    // Stores the manager's instance, not the callback argument; showAd later reads
                    // this field.
                    this@EarnPointDialog.ad = interstitial
                }
            })
        }


    }

    override fun onRewarded() {
        // REWARDED is not final. Outside the auto-apply cases the user must still tap apply, and
        // dismissing before that runs the fallback chain in onDismiss.
        status = Status.REWARDED
        if(getFrom() == "applyKeyboard") {
            status = Status.APPLIED
            dismiss()
        }else
            when(getFrom()){
                "removeAd" -> {
                   // "removeAd" opens a separate confirmation dialog that shows the same remote
                   // hour count, then closes this one as APPLIED; the confirmation stays up until
                   // its OK button is tapped.
                   val removeAdDialog = Dialog(getContext(), indi.shinado.piping.pipes.R.style.MGDialog)
                    removeAdDialog.setContentView(R.layout.dialog_ads_removed_by_ads)
                    removeAdDialog.show()

                    removeAdDialog.findViewById<TextView>(R.id.console_ad_removed_tv).text = Html.fromHtml(getContext().getString(R.string.msg_console_ad_removed,
                            RemoteConfigManager().getIntForApp(
                                    getContext()
                                    , RemoteConfigManager.removeAdPeriodHour
                                    , RemoteConfigManager.removeAdPeriodHourDefault
                            )))
                    removeAdDialog.findViewById<View>(R.id.btn_ok).setOnClickListener {
                        onDismissClick(removeAdDialog, it)
                    }

                    status = Status.APPLIED
                    dismiss()
                }
                else  -> if( RemoteConfigManager().getBoolean(RemoteConfigManager.epAutoApply)){
                    status = Status.APPLIED
                    dismiss()
                }else{
                    // The button stays disabled while the hint types; then setButtonLabel types
                    // the label and enableEarnButton turns it back on with the apply handler.
                    // Without a hint view, the label is typed straight away.
                    findViewById<View>(R.id.btn_earn_points)?.isEnabled = false
                    val hintView = findViewById<CodingTextView>(R.id.hint_ctv)
                    if (hintView != null) {
                        hintView.typeText(getContext().getString(R.string.ready_to_apply), CodingTextView.defaultSpeed()){
                            retryEnableButton()
                        }
                    } else {
                        setButtonLabel()
                    }
            }

        }
    }

    private fun onDismissClick(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    /**
     * The button is enabled only in the typing-finished callback, so it stays disabled until the
     * label has fully appeared.
     */
    fun setButtonLabel(labelRes: Int = R.string.apply) {

        findViewById<CodingTextView>(R.id.button_ctv)?.typeText(getContext().getString(labelRes), CodingTextView.defaultSpeed()){
            enableEarnButton()
        }
    }

    private fun retryEnableButton() {
        setButtonLabel()
    }

    override fun onResume() {
        // A resume after the reward keeps REWARDED and shows no hint.
        if (status == Status.REWARDED) return
        super.onResume()

        // Set on every other resume. WATCHED is not a final status, so dismissing after an
        // unfinished ad still runs the fallback chain in onDismiss().
        status = Status.WATCHED

        if( "applyKeyboard" == getFrom()){
            dismiss()
        }else if(!hintDisplayed) {
            // the hint is shown only once per dialog
            hintDisplayed = true
            findViewById<CodingTextView>(R.id.hint_ctv)?.typeText(getContext().getString(R.string.reward_not_finish), CodingTextView.defaultSpeed()){
            }
        }
    }

    override fun onDismiss() {
        super.onDismiss()
        log("on dismiss -> $status")

        // The remote flag is read again on every dismiss.
        val shouldDisplayAdWhenNotEarning = RemoteConfigManager().getBoolean(RemoteConfigManager.shouldDisplayAdNotEarningPts)

        // For example, dismissing right after onRewarded leaves REWARDED, which is not in this
        // list, so a fallback runs; after onApplyClick the status is APPLIED and goes straight to
        // the listener.
        if( status != Status.APPLIED
                && status != Status.PURCHASED
                && status != Status.FAILED
                && status != Status.CAMPAIGN_DISPLAYED
                && status != Status.AD_DISABLED){
            log("try display ad: $status")

            // Order of fallbacks: apply for free first, then an interstitial if the remote flag
            // allows it, otherwise AD_NOT_DISPLAYED.
            if(canApplyForFree()) applyForFree()
            else  if(shouldDisplayAdWhenNotEarning) {
                showAd()
            }else
                listener( Status.AD_NOT_DISPLAYED)
        }else{
            listener( status)
        }
    }

    private fun showAd() {
        // When no interstitial has loaded, ad is null and result is null.
        val result = ad?.show(object : InterstitialAd.InterstitialAdListener{
            override fun onDisplayed(ad: InterstitialAd) {

            }

            override fun onClosed() {
                // Reports the status as it was at dismiss, which is always one of the non-final
                // values.
                listener(status)
            }

            override fun onClicked(ad: InterstitialAd) {

            }

        })
        log("displayAd: $result")
        // Any result other than the displayed code, including null, is reported as
        // AD_NOT_DISPLAYED.
        if(result == null || result != InterstitialAd.getDisplayedCode()){
            listener(Status.AD_NOT_DISPLAYED)
        }
    }

    /**
     * Subclasses that return true route to ApplyForFreeDialog both at show time (when the display
     * limit is reached) and on every non-final dismiss.
     */
    open fun canApplyForFree():Boolean{
        return false
    }

    override fun onLoading() {
        // Each of these three callbacks sets status before calling super; LOADING is not final,
        // while FAILED and CAMPAIGN_DISPLAYED go to the listener unchanged on dismiss.
        status = Status.LOADING
        super.onLoading()
    }

    override fun onFailed() {
        status = Status.FAILED
        super.onFailed()
    }

    override fun onCampaignDisplayed() {
        status = Status.CAMPAIGN_DISPLAYED
        super.onCampaignDisplayed()
    }

    // -1 means no plugin is set for the slot, so the slot's default is used
    private fun resolveSlotId(slot: Int, slotId: Int): Int {
        // For example, slot 2 with -1 reads R.integer.slot2_default_id; any other id is returned
        // as is.
        return if (slotId == -1){
            val id = if(slot == 1) R.integer.slot1_default_id else R.integer.slot2_default_id
            getContext().resources.getInteger(id)
        }else
            slotId
    }

    /**
     * Returns the dialog itself.
     */
    val self
        get() = this


}
