/*
 * Hosts a plugin object and acts as its configuration, campaign and tutorial bridge, turning
 * EventBus events, intents and dialog results into calls on that plugin. Most subscribers follow
 * one pattern: check whether the current plugin implements a capability interface and forward the
 * event's value to it. If it does not, they ignore the event. The rest of the class opens
 * configuration dialogs, the settings screen and monetisation flows (ads, review prompts,
 * free-method and premium dialogs), and applies wallpapers and color sets. State is shared through
 * one-shot callbacks that run on the next onResume or ad close. The color-template dialog also
 * shares state: themeColors and keyboardStyle hold a previewed color set between applyColorSet and
 * applySelectedColors.
 */
package com.ss.berris.home

import android.app.Activity
import android.app.Dialog
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import aris.hacker.launcher.madrid.R

import billing.PremiumLogger
import billing.PurchaseDialog
import billing.ThemeAnalytics
import billing.UnlockDialog

import campaign.freetheme.FreeThemeDialog

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import indi.shinado.piping.utils.DisplayUtil
import com.flask.colorpicker.ColorPickerView
import com.google.android.play.core.review.ReviewManagerFactory
import com.shinado.piping.keyboard.KeyboardConfig
import com.ss.aris.ConsoleColors
import com.ss.aris.KeyboardDefaults
import com.ss.aris.open.console.functionality.ITextureAris
import com.ss.aris.open.pipes.impl.ScriptConvertor
import com.ss.arison.a3is.A3isTutorialLauncher
import com.ss.arison.events.KeyboardChangedEvent
import com.ss.arison.events.TextColorEvent
import com.ss.arison.events.TextSizeEvent
import com.ss.arison.events.ThemeAppliedEvent
import com.ss.arison.events.WallpaperSelectedEvent
import com.ss.arison.plugins.PurchaseUnlockWidgetsEvent
import com.ss.berris.BaseBerrisLauncher
import com.ss.berris.IContact
import com.ss.berris.IKeyboard
import com.ss.berris.IKeyboardV24
import com.ss.berris.IKeyboardV26
import com.ss.berris.ISystemWallpaper
import com.ss.berris.ITexture
import com.ss.berris.ITextureSize
import com.ss.berris.IWallpaper
import com.ss.berris.LongClickable
import com.ss.berris.PurchaseResult
import com.ss.berris.SettingsExtras
import com.ss.berris.StartInterstitialAdEvent
import com.ss.berris.accounts.LoginActivity
import com.ss.berris.accounts.RedeemHelper
import com.ss.berris.ads.AdIds
import com.ss.berris.ads.AdsHome
import com.ss.berris.analytics.Analytics
import com.ss.berris.analytics.AnalyticsHelper
import com.ss.berris.configs.ColorItem
import com.ss.berris.configs.ColorPresets
import com.ss.berris.configs.ConfigActivity
import com.ss.berris.configs.HomeConfigDialog
import com.ss.berris.configs.InputMethodChangeEvent
import com.ss.berris.configs.StartConfigEvent
import com.ss.berris.configs.ThemeApplier
import com.ss.berris.configs.contacts.DisableContactEvent
import com.ss.berris.configs.contacts.EnableContactEvent
import com.ss.berris.configs.events.DisplaySymbolsEvent
import com.ss.berris.configs.events.KeyboardBackgroundColorEvent
import com.ss.berris.configs.events.KeyboardButtonColorEvent
import com.ss.berris.configs.events.KeyboardHeightEvent
import com.ss.berris.configs.events.KeyboardSoundEffectEvent
import com.ss.berris.configs.events.KeyboardStyleEvent
import com.ss.berris.configs.events.KeyboardTextColorEvent
import com.ss.berris.configs.events.KeyboardVibrateEvent
import com.ss.berris.configurators.ColorConfigDialog
import com.ss.berris.configurators.ConsoleConfigDialog
import com.ss.berris.configurators.KeyboardConfigDialog
import com.ss.berris.configurators.PopupWindowConfigDialog
import com.ss.berris.configurators.ResultConfigDialog
import com.ss.berris.configurators.TextConfigDialog
import com.ss.berris.configurators.TutorialAnalytics
import com.ss.berris.configurators.WidgetConfigDialog
import com.ss.berris.impl.BuildFlags
import com.ss.berris.impl.HomeBridge
import com.ss.berris.market.CampaignHelper
import com.ss.berris.premium.PremiumChangedEvent
import com.ss.berris.premium.UnlockedEvent
import com.ss.berris.store.GoPremiumDialog
import com.ss.berris.store.ApplyForFreeDialog
import com.ss.berris.store.EarnPointDialog
import com.ss.berris.themes.ResetEvent
import com.ss.berris.themes.ThemeStore
import indi.shinado.piping.utils.WebsiteUtil
import com.ss.common.Logger
import com.ss.common.WrapImageLoader

import fcm.FcmPayload
import fcm.FirebaseMessageHandleActivity
import fcm.PushNotificationEvent

import indi.shinado.piping.account.LoginRequestEvent
import indi.shinado.piping.bridge.ICampaignBridge
import indi.shinado.piping.bridge.IConfigBridge
import indi.shinado.piping.bridge.IInstantRun
import indi.shinado.piping.bridge.INotification
import indi.shinado.piping.bridge.IPushNotification
import indi.shinado.piping.bridge.IScriptExecutor
import indi.shinado.piping.bridge.ITutorialBridge
import indi.shinado.piping.config.RestartEvent
import indi.shinado.piping.feed.NotificationEvent
import indi.shinado.piping.feed.NotificationLifecycleEvent
import indi.shinado.piping.pipes.impl.action.text.InstantRunChangeEvent

import market.MarketLinks

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import app.remoteconfig.RemoteConfigManager

/**
 * Activity that ties the ad-capable base home to the config, campaign and tutorial bridge
 * interfaces; every capability check below is made against the inherited plugin reference, which
 * can change or be null.
 */
@Suppress("DEPRECATION")
class Home : AdsHome(), IConfigBridge, ICampaignBridge, ITutorialBridge {
    /**
     * Kept in a field only so onDestroy can release it; it stays null until redeem is called.
     */
    private var redeemHelper: RedeemHelper? = null

    /**
     * Set when the review falls back to the web store page, so the premium dialog appears once the
     * user comes back to this activity.
     */
    private var pendingPremiumDialog: Boolean = false

    /**
     * Running total of clicks reported by the tutorial dialogs; it can be seeded from a restart
     * intent's extraValues.
     */
    private var clickCount = 0
    /**
     * Allows exactly one delayed retry of displayCampaign for the life of this activity, because
     * nothing in this class sets it back to false.
     */
    private var campaignRetried = false

    /**
     * Color set currently previewed in the color-template dialog; a non-null value is what makes
     * dismissing that dialog ask whether to keep the colors.
     */
    private var themeColors: ColorItem? = null
    /**
     * Keyboard style read when the color-template dialog opens; style 3 changes how keyboard
     * colors are split in both preview and commit.
     */
    private var keyboardStyle = 0
    /**
     * Fallback text colors used by broadcastColors when no color has been saved yet.
     */
    private val defaultColors = ConsoleColors()

    /**
     * One-shot action run on the next onResume and then replaced with a no-op; assigning it again
     * before resume overwrites the earlier action.
     */
    private var onResumeAction: () -> Unit = { }
    /**
     * One-shot action run when an ad closes; onRestartEvent uses it to postpone a restart until
     * the ad is gone.
     */
    private var onAdClosedAction: () -> Unit = { }

    lateinit var analyticsHelper: AnalyticsHelper

    /**
     * Like the other keyboard, contact, notification and texture subscribers, this forwards only
     * when the plugin implements the needed interface; otherwise the event is dropped with no
     * error.
     */
    @Subscribe
    fun onInputMethodChangeEvent(event: InputMethodChangeEvent) {
        if (plugin is IKeyboard) {
            (plugin as IKeyboard).setInputMethod(event.value)
        }
    }

    @Subscribe
    fun onEnableContactEvent(event: EnableContactEvent) {
        if (plugin is IContact) {
            (plugin as IContact).loadContactPipe()
        }
    }

    @Subscribe
    fun onDisableContactEvent(event: DisableContactEvent) {
        if (plugin is IContact) {
            (plugin as IContact).disableContactPipe()
        }
    }

    /**
     * Called once the plugin exists; if the plugin exposes a long-clickable view, a long press on
     * it opens the configuration entry point config().
     */
    override fun onTargetCreated() {
        Logger.d(tag, "onTargetCreated: " + plugin?.javaClass?.name)
        if (plugin != null && plugin is LongClickable) {
            val launcher = plugin as LongClickable

            val view = launcher.longClickableView
            Logger.d(tag, "view == null? " + (view == null))
            view?.setOnLongClickListener(
                { v ->
                    config()
                    // Returning true consumes the long press so no click or other handler also
                    // fires after the config screen opens.
                    true
                }
            )
        }
    }

    /**
     * The config bridge and analytics helper are assigned before super.onCreate so they are
     * already in place while the base setup runs; the launch intent is handled only after that
     * setup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setConfigBridge(HomeBridge(this))
        analyticsHelper = AnalyticsHelper(this)
        super.onCreate(savedInstanceState)

        handleIntent(intent)
    }

    /**
     * A RedeemHelper exists only if redeem was called during this activity's life; it is released
     * here after the base teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (redeemHelper != null) {
            redeemHelper!!.destroy()
        }
    }

    /**
     * Routes an intent by priority: the "action" extra (apply theme or tutorial) wins, then the
     * push "flag" extra, and only when neither matches does a non-first launch try the periodic
     * free-theme offer.
     */
    private fun handleIntent(intent: Intent) {
        // Missing extras default to flag 0, RestartEvent.NONE and themeId 0, so a plain launch
        // intent falls through to the last branch.
        val flag = intent.getIntExtra("flag", 0)
        val action = intent.getIntExtra("action", RestartEvent.NONE)
        val themeId = intent.getIntExtra("themeId", 0)

        log("check action: $flag, $action, $themeId")

        // A theme is re-applied after restart; a missing method becomes "free" and a missing
        // preview becomes an empty string before ThemeAppliedEvent is built.
        if (action == RestartEvent.ACTION_APPLY_THEME) {
            val preview = intent.getStringExtra("preview")
            val method = intent.getStringExtra("method")

            onThemeApplied(ThemeAppliedEvent(method ?: "free", preview ?: ""))
        } else if (action == RestartEvent.TUTORIAL) {
            // If extraValues is not a number, the exception is swallowed and clickCount keeps its
            // previous value; the tutorial then resumes at the typeface step either way.
            try {
                val extraValues = intent.getStringExtra("extraValues")
                clickCount = if (extraValues == null) 0 else Integer.parseInt(extraValues)
            } catch (e: Exception) {
            }

            showTypefaceSettings(false)
        } else if (flag == FcmPayload.FLAG_UNLOCK) {
            unlockFeatures()
        } else if (flag == FcmPayload.FLAG_THEMES_3) {
            displayThemes("push3")
        } else if (flag == FcmPayload.FLAG_THEMES_7) {
            displayThemes("push7")
        } else if (flag == FcmPayload.FLAG_SCRIPT) {
            executeScript(54)
        } else if (flag == FcmPayload.FLAG_FREE_THEME) {
            // A free-theme push opens the offer only if it names a theme id; the id itself is not
            // passed on, and tryDisplayFreeTheme gets "push" as its source.
            if (themeId != 0) {
                tryDisplayFreeTheme("push")
            }
        } else if (!isFirstLaunch()) {
            tryDisplayFreeTheme("home")
        }
    }

    /**
     * Splits time since install into windows of the remote-configured length and shows the offer
     * at most once per window; for example, with a 12 hour gap and an install 30 hours ago, chance
     * is 2 and the key "display_free_theme2" is used the first time only.
     */
    private fun tryDisplayFreeTheme(from: String) {
        // interval is configured in hours
        val alarmGap = RemoteConfigManager().getInt(RemoteConfigManager.alarmGapInHours) * DateUtils.HOUR_IN_MILLIS
        val last = premiumStore.installTime
        // An install time of 0 yields -1, which blocks the offer for every source except "push".
        val chance = if (last == 0L) -1 else ((System.currentTimeMillis() - last) / alarmGap).toInt()

        log("tryDisplayFreeTheme -> $chance")

        // && binds tighter than ||, so a "push" source always shows the dialog, while any other
        // source needs a non-negative window that has not yet been used.
        if (from == "push" || chance >= 0 && configurations.isFirstTimeUsing("display_free_theme$chance")) {
            FreeThemeDialog(this, from).show()
        }
    }

    /**
     * Intents delivered to the running activity go through the same routing as the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Left empty so the base class's start hook does nothing for this activity.
     */
    override fun start() {
    }

    override fun onAdClosed() {
        super.onAdClosed()

        // The pending action is cleared right after it runs, so each deferred action fires on one
        // ad close only.
        onAdClosedAction.invoke()
        onAdClosedAction = { }
    }

    override fun onPause() {
        super.onPause()
        purchaseManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        purchaseManager.onResume()

        // The one-shot resume action runs before the pending premium dialog, so a deferred
        // free-method callback reaches its caller before that dialog appears.
        onResumeAction.invoke()
        onResumeAction = { }

        if (pendingPremiumDialog) {
            pendingPremiumDialog = false
            showBecomePremiumDialog()
        }

        reportAppliedThemes()
    }

    /**
     * Reports the applied-theme count at most once an hour; the first call only records the
     * current time, so the first report comes at least an hour later, and a call 90 minutes after
     * the last record reports and resets the timer.
     */
    private fun reportAppliedThemes() {
        var lastTime = configurations.getCampaignLastDisplayTime("report_applied_themes_count")
        // A zero timestamp means nothing has been recorded yet; storing now and using now makes
        // diff about 0, so this call returns early.
        if (lastTime == 0L) {
            configurations.updateCampaignLastDisplayTime("report_applied_themes_count")
            lastTime = System.currentTimeMillis()
        }
        val diff = System.currentTimeMillis() - lastTime
        // report at most once an hour
        if (diff < DateUtils.HOUR_IN_MILLIS) {
            return
        }
        configurations.updateCampaignLastDisplayTime("report_applied_themes_count")

        // The event name joins the build flavor and the count, for example "APCount_<flavor>_5"
        // after five applied themes.
        Analytics.report(
            this,
            "APCount_" + BuildFlags.flavor() + "_" + configurations.appliedThemesCount
        )
    }

    @Subscribe
    fun onUserLoginRequestEvent(event: LoginRequestEvent) {
        LoginActivity.start(this)
    }

    /**
     * Only a non-silent change to non-premium shows the cancellation dialog; silent changes and
     * gains of premium are ignored here.
     */
    @Subscribe
    fun onPremiumChanged(event: PremiumChangedEvent) {
        if (!event.silent && !event.premium) {
            val premiumCancelDialog = Dialog(this, indi.shinado.piping.pipes.R.style.MGDialog)
            premiumCancelDialog.setContentView(R.layout.dialog_vip_cancelled)
            premiumCancelDialog.show()
            // The support button opens an email draft and then closes the dialog, which also
            // triggers the theme-restore listener if one is set.
            premiumCancelDialog.findViewById<View>(R.id.btn_contact_support).setOnClickListener(
                { v ->
                    WebsiteUtil.sendEmail(this, "support@launcher.example", "Premium has been cancelled", "")
                    premiumCancelDialog.dismiss()
                }
            )
            // When the remote flag is on, any way of closing the dialog re-applies the theme saved
            // in configurations.restoredTheme.
            if (remoteConfig.getBoolean(RemoteConfigManager.restoreThemeVipCancelled)) {
                premiumCancelDialog.setOnDismissListener(
                    {
                        ThemeApplier.applyTheme(this, configurations.restoredTheme, "")
                    }
                )
            }
        }
    }

    @Subscribe
    fun onNotificationReceived(event: NotificationEvent) {
        if (plugin is INotification) {
            Logger.d(tag, "received notification")
            Analytics.report(this, "notification_received")
            (plugin as INotification).onNotificationEvent(event)
        } else {
            Logger.d(tag, "received notification but activity is not INotification")
        }
    }

    @Subscribe
    fun onNotificationLifecycleReceived(event: NotificationLifecycleEvent) {
        if (plugin is INotification) {
            Logger.d(tag, "received notification")
            (plugin as INotification).onNotificationLifecycleEvent(event)
        } else {
            Logger.d(tag, "received notification but activity is not INotification")
        }
    }

    /**
     * This handler casts the plugin to IPushNotification without a check; the trailing lambda runs
     * when the shown notification is acted on and opens the message-handling activity with the
     * same payload.
     */
    @Subscribe
    fun onPushNotificationEvent(event: PushNotificationEvent) {
        (plugin as IPushNotification).displayNotification(
            event.payload.title, event.payload.content, event.payload.icon, event.payload.image, event.action
        ) {
            startActivity(FirebaseMessageHandleActivity.createIntent(this, event.payload))
        }
    }

    /**
     * A GO_EARN_POINTS result is held back in onResumeAction and delivered when the user returns
     * to this activity; every other result is reported at once as NONE.
     */
    override fun showFreeMethodDialog(name: String, cb: (IConfigBridge.Status) -> Unit) {
        val dialog = PurchaseDialog(this, name, PurchaseDialog.TYPE_FREE_METHOD)
        dialog.setOnResultListener {
            if (it == IConfigBridge.Status.GO_EARN_POINTS) {
                onResumeAction = {
                    cb(it)
                }
            } else {
                cb(IConfigBridge.Status.NONE)
            }
        }
        dialog.show()
    }

    /**
     * The free method is chosen by remote config in order: asking the user to set this app as
     * default home, then a capped rewarded-ad offer, and otherwise the callback simply receives
     * NONE.
     */
    private fun tryShowFreeMethod(from: String, then: (IConfigBridge.Status) -> Unit) {
        if (remoteConfig.getBoolean(RemoteConfigManager.setHomeToUnlockPlugin)) {
            // A checkResult of 1 is logged as "already_set_default", so the set-default dialog is
            // skipped in that case.
            if (DefaultHomeHelper(this).checkResult() == 1) {
                PremiumLogger.log(this, from, "already_set_default")
            } else {
                PurchaseDialog(this, from, PurchaseDialog.TYPE_SET_DEFAULT).show()
            }
        } else if (remoteConfig.getBoolean(RemoteConfigManager.rewardedAdAsFreeMethod)) {
            val maxTimes = remoteConfig.getInt(RemoteConfigManager.showFreeMethodMax2)
            val displayTimes = configurations.getCampaignDisplayTimes("int_free_method")
            log("display free method: $displayTimes, $maxTimes")
            // The rewarded-ad offer is capped by count; for example, with a maximum of 3 and 3
            // past displays, the callback gets NONE instead of a dialog.
            if (displayTimes < maxTimes) {
                showFreeMethodDialog(from, then)
                configurations.updateCampaignLastDisplayTime("int_free_method")
            } else {
                then(IConfigBridge.Status.NONE)
            }
        } else {
            then(IConfigBridge.Status.NONE)
        }
    }

    /**
     * Runs a built-in script by id through the plugin, only when the plugin can execute scripts.
     */
    private fun executeScript(id: Int) {
        if (plugin is IScriptExecutor) {
            log("executing...$id")
            (plugin as IScriptExecutor).execute(ScriptConvertor.getScript(id, ""))
        }
    }

    /**
     * Shows progress, then runs the unlock dialog; its completion unlocks everything in the
     * premium store and posts UnlockedEvent for listeners to refresh.
     */
    private fun unlockFeatures() {
        showProgress(true)
        UnlockDialog(this, "unlock").start {
            premiumStore.unlockAll()
            EventBus.getDefault().post(UnlockedEvent())
        }
    }

    /**
     * An APPLIED result from the apply-for-free dialog goes straight to the caller; any other
     * result falls through to the free-method choice with the same source and callback.
     */
    override fun applyForFree(
        from: String,
        preview: String,
        then: ((IConfigBridge.Status) -> Unit)
    ) {
        ApplyForFreeDialog(this, from, preview).showDialog {
            if (it == IConfigBridge.Status.APPLIED) then(it) else tryShowFreeMethod(from, then)
        }
    }

    /**
     * Premium callers go straight to the review flow; other callers first see a prompt whose
     * outcome is reported as then(false) on dismissal or continues to the review flow on OK.
     */
    override fun rateUs(premium: Boolean, then: (Boolean) -> Unit) {
        if (premium) {
            report("rateUsForPremium")
            rateUs(then)
        } else {
            val dialog = Dialog(this, indi.shinado.piping.pipes.R.style.MGDialog)
            dialog.setContentView(R.layout.dialog_rate_to)
            dialog.show()
            dialog.findViewById<View>(R.id.btn_ok).setOnClickListener(
                { v ->
                    dialog.setOnDismissListener { }
                    dialog.dismiss()

                    rateUs(then)
                }
            )
            dialog.findViewById<View>(R.id.btn_dismiss).setOnClickListener(
                { v -> dialog.dismiss() }
            )
            // Covers the dismiss button, back press and outside touch, so any close other than OK
            // reports false.
            dialog.setOnDismissListener({ then(false) })
        }
    }

    /**
     * Uses the Play in-app review API. When the review request succeeds, the review flow is
     * launched and its completion shows the premium dialog and reports true. When it fails, the
     * store page is opened and true is reported after an ad.
     */
    private fun rateUs(then: (Boolean) -> Unit) {
        report("rateUsStart")
        log("rateUs")

        val manager = ReviewManagerFactory.create(this)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            log("rateUs -> " + task.isSuccessful)
            if (task.isSuccessful) {
                report("rateUsAPI")
                val reviewInfo = task.result
                val flow = manager.launchReviewFlow(this, reviewInfo)
                // The completion listener fires whether or not the user actually left a review, so
                // reaching this point always counts as done.
                flow.addOnCompleteListener { task2 ->
                    log("rateUs -> complete")
                    report("rateUsComplete1")
                    showBecomePremiumDialog()
                    then(true)
                }
            } else {
                report("rateUsWeb")
                // Set before leaving for the store page so onResume shows the premium dialog when
                // the user comes back.
                pendingPremiumDialog = true
                WebsiteUtil.start(this, MarketLinks.getUrl(this, packageName))

                afterAd(AdIds.RATE_US) {
                    report("rateUsComplete2")
                    then(true)
                }
            }
        }
    }

    /**
     * Shown at most once: the rated-for-premium flag is checked and then set before a
     * PremiumChangedEvent is posted and the dialog opens.
     */
    private fun showBecomePremiumDialog() {
        if (premiumStore.isRatedForPremium()) {
            return
        }
        premiumStore.setRatedForPremium(true)
        EventBus.getDefault().post(PremiumChangedEvent(true))
        val dialog = Dialog(this, indi.shinado.piping.pipes.R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_become_premium)
        dialog.show()
        dialog.findViewById<View>(R.id.btn_ok).setOnClickListener { dialog.dismiss() }
    }

    /**
     * Each call creates a new helper and stores it in the field that onDestroy releases.
     */
    override fun redeem(code: String) {
        redeemHelper = RedeemHelper(this)
        redeemHelper!!.redeem(code)
    }

    //store
    override fun store() {
        // Opens the theme store for the target package, or an empty string when there is none.
        ThemeStore.start(this, targetPackage ?: "")
    }

    //config...
    override fun config(type: Int) {
        // Every configuration dialog opened from here receives the same no-op dismiss callback, so
        // closing it starts no follow-up step.
        val whenDismiss: (Boolean, Boolean, Int) -> Unit = { _, _, _ -> }

        if (type == IConfigBridge.WALLPAPER) {
            selectWallpaper()
        } else if (type == IConfigBridge.WIDGET) {
            WidgetConfigDialog(this, false, imageLoader)
                .display(false, whenDismiss)
        } else if (type == IConfigBridge.CONSOLE) {
            ConsoleConfigDialog(this, false, imageLoader)
                .display(false, whenDismiss)
        } else if (type == IConfigBridge.TEXT) {
            TextConfigDialog(this, false, imageLoader)
                .display(false, whenDismiss)
        } else if (type == IConfigBridge.RESULT) {
            ResultConfigDialog(this, false, imageLoader)
                .display(false, whenDismiss)
        } else if (type == IConfigBridge.KEYBOARD) {
            KeyboardConfigDialog(this, false, imageLoader)
                .display(false, whenDismiss)
        } else if (type == IConfigBridge.COLOR) {
            ColorConfigDialog(this, false, imageLoader).display(false)
        } else if (type == IConfigBridge.SETTINGS) {
            // The settings-opening flag is set before the settings screen starts; this branch,
            // like POPUP_WINDOW, needs a non-null plugin because of the !! assertion.
            setOpeningSettings(true)
            val actions = SettingsExtras().create(
                this,
                plugin!!, targetPackage ?: ""
            )

            ConfigActivity.start(this, actions)
        } else if (type == IConfigBridge.POPUP_WINDOW) {
            PopupWindowConfigDialog(this, plugin!!).show()
        }
    }

    /**
     * A build flag chooses between going straight to the settings screen and showing the home
     * config dialog, whose chosen action is handled by dismiss.
     */
    override fun config() {
        if (BuildFlags.useSettingsPage()) {
            val actions = SettingsExtras()
                .create(
                    this, plugin!!,
                    targetPackage ?: ""
                )

            ConfigActivity.start(this, actions)
        } else {
            HomeConfigDialog(this) {
                dismiss(it)
            }.show()
        }
    }

    /**
     * An action of -1 means the dialog closed without a choice, and it may show a general ad if
     * remote config allows; any other action is treated as a config type and opened with
     * config(action).
     */
    private fun dismiss(action: Int) {
        log("HomeConfigDialog dismiss->$action")
        if (action == -1) {
            if (remoteConfig
                    .getBoolean(RemoteConfigManager.adEnabledHomeConfig)
            ) {

                displayAd(AdIds.GENERAL)
            }
            return
        }
        config(action)
    }

    /**
     * A build with the pro console shows the theme list; otherwise a remote flag chooses between
     * the widget config dialog and the console selector.
     */
    override fun selectConsole() {
        if (BuildFlags.hasProConsole()) {
            displayThemes("pro_console")
        } else if (remoteConfig
                .getBoolean(RemoteConfigManager.select_cWidget_use_v2)
        ) {
            WidgetConfigDialog(this, false, imageLoader)
                .display(false) { _, _, _ -> }
        } else {
            ConsoleSelector(this).display()
        }
    }

    override fun selectKeyboardStyle() {
        Analytics.report(this, "select_keyboard")

        // Four preset keyboard configurations, shown in this order in the two-column grid.
        val keyboards = mutableListOf(
            KeyboardConfig(
                indi.shinado.piping.pipes.R.drawable.keyboard_blue,
                -3881788,
                0,
                -870558209,
                5,
                true,
                0
            ),
            KeyboardConfig(
                R.drawable.keyboard_green,
                -11287530,
                0,
                -195903211,
                2,
                true,
                0
            ),
            KeyboardConfig(
                R.drawable.keyboard_red,
                -9737365,
                0,
                -188678144,
                0,
                true,
                0
            ),
            KeyboardConfig(
                R.drawable.keyboard_yellow,
                -883862500,
                0,
                -188632533,
                3,
                true,
                0
            )
        )

        val dialog = Dialog(this, indi.shinado.piping.pipes.R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_select_keyboards)
        dialog.show()

        val recyclerView = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = GridLayoutManager(this, 2)

        val adapter = KeyboardStyleAdapter(keyboards)

        // Each cell gets 6dp above it and 3dp on each side, so neighbouring columns are 6dp apart
        // and the outer edges keep 3dp.
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {

            private val space: Float = DisplayUtil.dip2px(this@Home, 6f).toFloat()

            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                outRect.top = space.toInt()
                outRect.left = (space / 2f).toInt()
                outRect.right = (space / 2f).toInt()
            }
        })
        recyclerView.adapter = adapter
        // The touch listener gets the adapter, this activity and the dialog, so a tap can look up
        // the tapped preset and close the picker.
        recyclerView.addOnItemTouchListener(
            KeyboardStyleTouchListener(
                adapter,
                this,
                dialog
            )
        )
        // Opens the keyboard section of the settings screen and leaves the picker dialog open; the
        // plugin must be non-null here.
        dialog.findViewById<View>(R.id.btn_config_keyboard)
            .setOnClickListener {
                val bundle = SettingsExtras().create(this, plugin!!, targetPackage ?: "")
                ConfigActivity.start(this, bundle, ConfigActivity.SECTION_KEYBOARD)
            }
    }

    /**
     * Persists every field of the chosen keyboard preset and then posts KeyboardChangedEvent,
     * which onKeyboardChanged forwards to plugins that can refresh their keyboard.
     */
    internal fun saveKeyboardConfig(config: KeyboardConfig) {
        configurations
            .setDisplaySymbols(config.displaySymbols)
        configurations
            .setKeyboardStyle(config.style)
        configurations
            .setKeyboardTextColor(config.textColor)
        configurations
            .setKeyboardBackground(config.background)
        configurations
            .setKeyboardLayout(config.layout)
        configurations
            .setKeyboardButtonColor(config.buttonColor)

        EventBus.getDefault().post(KeyboardChangedEvent(0))
    }

    /**
     * The dialog cannot be cancelled, so it closes only through Yes or No and the callback runs
     * exactly once with the user's answer.
     */
    override fun startTutorial(then: (Boolean) -> Unit) {
        TutorialAnalytics.report(this, "show")

        val dialog = Dialog(this, indi.shinado.piping.pipes.R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_tutorial_start)
        dialog.setCancelable(false)
        dialog.show()
        dialog.findViewById<View>(R.id.btn_yes).setOnClickListener(
            { v ->
                dialog.dismiss()
                TutorialAnalytics.report(this, "start1")
                startWidgetTutorial()
                then(true)
            }
        )
        dialog.findViewById<View>(R.id.btn_no).setOnClickListener(
            { v ->
                dialog.dismiss()
                then(false)
            }
        )

    }

    /**
     * First link of the tutorial chain: widget config, then console config, then typeface and
     * result settings through showTypefaceSettings, and finally continueA3isTutorial.
     */
    private fun startWidgetTutorial() {
        WidgetConfigDialog(this, true, imageLoader).display(false) { applied, _, clicks ->
            TutorialAnalytics.report(this, "apply_widget_$applied")
            // Clicks counted by each tutorial dialog are added to the running total, on top of any
            // value seeded from a restart intent.
            clickCount += clicks
            log("click: $clickCount")
            ConsoleConfigDialog(this, true, imageLoader).display(false) { _, _, _ ->
                showTypefaceSettings(false)
            }
        }
    }

    /**
     * Requires the plugin to be an A3isTutorialLauncher; with any other plugin the cast throws
     * ClassCastException.
     */
    private fun continueA3isTutorial() {
        (plugin as A3isTutorialLauncher).continueTutorial()
    }

    /**
     * Remote config selects the picker version: 1 and any unknown value open PluginSelector, 2
     * opens WidgetSelector with a purchase fallback, and 3 opens the plugin store selector.
     */
    override fun selectPlugins(size: Int, len: Int, callback: (Int, Boolean) -> Unit) {
        val type = remoteConfig
            .getInt(RemoteConfigManager.selectPluginsVersion)
        if (type == 1) {
            PluginSelector(size, this).display()
        } else if (type == 2) {
            WidgetSelector(len, this, imageLoader).display(callback) { purchaseFromAd(false, "selectWidget") }
        } else if (type == 3) {
            PluginStoreSelector(size, len, this, purchaseManager).display(callback)
        } else {
            PluginSelector(size, this).display()
        }
    }

    /**
     * Preview-and-commit flow: taps and picker changes only post color events through
     * applyColorSet; Done saves them through applySelectedColors; any other close asks whether to
     * keep the colors.
     */
    override fun selectColorTemplate(from: String) {
        Analytics.report(this, "CT_" + from + "_show")
        keyboardStyle = configurations
            .getKeyboardStyle(KeyboardDefaults().style)

        val dialog = Dialog(this, indi.shinado.piping.pipes.R.style.MGDialog_Translucent)
        dialog.setContentView(R.layout.dialog_select_color_template)
        // If showing the dialog throws, the method returns before wiring any listeners.
        try {
            dialog.show()
        } catch (ignored: Exception) {
            return
        }

        val recyclerView = dialog.findViewById<RecyclerView>(R.id.colorRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(
            this,
            RecyclerView.HORIZONTAL, false
        )
        val colors = ColorPresets.colorItems()

        recyclerView.adapter = ColorTemplateAdapter(colors)
        // A tap on a preset previews its full color set without saving it.
        recyclerView.addOnItemTouchListener(
            object : OnItemClickListener() {

                override fun onSimpleItemClick(
                    adapter: BaseQuickAdapter<*, *>,
                    view: View,
                    position: Int
                ) {
                    Analytics.report(this@Home, "CT_" + from + "_prv_rv")
                    applyColorSet(colors[position])
                }
            }
        )

        // Each picker change previews the picked color in all four slots.
        dialog.findViewById<ColorPickerView>(R.id.colorPicker)
            .addOnColorChangedListener {
                onColorPicked(from, it)
            }
        // Done saves the preview and dismisses the dialog without triggering the keep-colors
        // question.
        dialog.findViewById<View>(R.id.btn_done)
            .setOnClickListener {
                onColorTemplateDone(dialog, from)
            }
        // Any other close goes to onColorTemplateDismiss, which decides between saving and
        // reverting.
        dialog.setOnDismissListener {
            onColorTemplateDismiss(from)
        }
    }

    @Subscribe
    fun onKeyboardTextColorSet(event: KeyboardTextColorEvent) {
        if (plugin is IKeyboard) {
            (plugin as IKeyboard).setKeyboardTextColor(event.value)
        }
    }

    /**
     * Button color needs the IKeyboardV24 interface, unlike the other keyboard setters, which need
     * only IKeyboard.
     */
    @Subscribe
    fun onKeyboardButtonColorSet(event: KeyboardButtonColorEvent) {
        if (plugin is IKeyboardV24) {
            (plugin as IKeyboardV24).setKeyboardButtonColor(event.value)
        }
    }

    @Subscribe
    fun onKeyboardBackgroundColorSet(event: KeyboardBackgroundColorEvent) {
        if (plugin is IKeyboard) {
            (plugin as IKeyboard).setKeyboardBackgroundColor(event.value)
        }
    }

    @Subscribe
    fun onKeyboardSoundEffectEnabled(event: KeyboardSoundEffectEvent) {
        if (plugin is IKeyboard) {
            (plugin as IKeyboard).setKeyboardSoundEffectEnabled(event.value)
        }
    }

    @Subscribe
    fun onKeyboardHeightSet(event: KeyboardHeightEvent) {
        if (plugin is IKeyboard) {
            (plugin as IKeyboard).setKeyboardHeight(event.value)
        }
    }

    @Subscribe
    fun onKeyboardStyleSet(event: KeyboardStyleEvent) {
        if (plugin is IKeyboard) {
            (plugin as IKeyboard).setKeyboardStyle(event.value)
        }
    }

    @Subscribe
    fun onKeyboardVibrateSet(event: KeyboardVibrateEvent) {
        if (plugin is IKeyboard) {
            (plugin as IKeyboard).setKeyboardVibrate(event.value)
        }
    }

    @Subscribe
    fun onDisplaySymbolsSet(event: DisplaySymbolsEvent) {
        if (plugin is IKeyboard) {
            (plugin as IKeyboard).displaySymbols(event.value)
        }
    }

    /**
     * Sent by saveKeyboardConfig after a preset is saved; only plugins implementing IKeyboardV26
     * rebuild their keyboard.
     */
    @Subscribe
    fun onKeyboardChanged(event: KeyboardChangedEvent) {
        if (plugin is IKeyboardV26) {
            (plugin as IKeyboardV26).refreshKeyboard(event.value)
        }
    }

    /**
     * One picked color fills every slot; for example, picking red makes the base, theme, pipe and
     * keyboard colors all red.
     */
    private fun onColorPicked(from: String, color: Int) {
        Analytics.report(this, "CT_" + from + "_prv_picker")
        applyColorSet(ColorItem(color, color, color, color))
    }

    private fun applyColorSet(colorItem: ColorItem) {
        // The set is recorded so a later Done or keep-colors answer can save exactly what was
        // previewed.
        this.themeColors = colorItem

        // style 3 keeps white key text
        if (this.keyboardStyle == 3) {
            EventBus.getDefault().post(
                KeyboardButtonColorEvent(
                    colorItem
                        .keyboardColor
                )
            )
            EventBus.getDefault().post(KeyboardTextColorEvent(Color.WHITE))
        } else {
            EventBus.getDefault().post(
                KeyboardTextColorEvent(
                    colorItem
                        .keyboardColor
                )
            )
            EventBus.getDefault().post(
                KeyboardButtonColorEvent(
                    colorItem
                        .keyboardColor
                )
            )
        }

        // Each color type is posted separately; a plugin that implements only ITexture receives
        // all three through its single setter, so the last one, the pipe color, ends up as its
        // text color.
        EventBus.getDefault().post(
            TextColorEvent(
                ITextureAris.ColorType.BASE, colorItem
                    .baseColor
            )
        )
        EventBus.getDefault().post(
            TextColorEvent(
                ITextureAris.ColorType.THEME, colorItem
                    .themeColor
            )
        )
        EventBus.getDefault().post(
            TextColorEvent(
                ITextureAris.ColorType.PIPE, colorItem
                    .pipeColor
            )
        )
    }

    /**
     * With a preview in place, Yes saves it. No or cancelling shows an ad and re-posts the saved
     * colors, which undoes the preview. If nothing was previewed, only an analytics event is sent.
     */
    private fun onColorTemplateDismiss(from: String) {
        if (this.themeColors != null) {
            Analytics.report(this, "CT_" + from + "_dismiss0")

            AlertDialog.Builder(
                this,
                androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert
            )
                .setTitle(R.string.apply_color)
                .setMessage(R.string.apply_color_content)
                .setPositiveButton(R.string.yes) { d, which -> applySelectedColors() }
                .setNegativeButton(R.string.no) { d, which ->
                    log("displayAd11")
                    displayAd(AdIds.COLOR_TEMPLATE)
                    broadcastColors()
                }
                .setOnCancelListener {
                    log("displayAd12")
                    displayAd(AdIds.COLOR_TEMPLATE)
                    broadcastColors()
                }.show()
        } else {
            Analytics.report(this, "CT_" + from + "_dismiss1")
        }
    }

    /**
     * The dismiss listener is cleared first so the keep-colors question from
     * onColorTemplateDismiss is not asked after Done.
     */
    private fun onColorTemplateDone(dialog: Dialog, from: String) {
        dialog.setOnDismissListener { }

        Analytics.report(this, "CT_" + from + "_select")
        applySelectedColors()
        dialog.dismiss()
    }

    /**
     * Fills the given view with themes only if it is a RecyclerView; for any other view nothing
     * happens and then is not called.
     */
    override fun displayThemes(
        from: String, view: View, then: (Boolean) -> Unit,
    ) {
        if (view is RecyclerView) {
            CampaignHelper(this, premiumStore, null).displayThemes(purchaseManager, view, from, false, then)
        }
    }

    /**
     * Reuses the campaign-card layout as a theme picker: the banner is hidden, the list is shown
     * and the texts are replaced.
     */
    override fun displayThemes(from: String) {
        ThemeAnalytics.report(this, from + "_display")
        val dialog = Dialog(this, indi.shinado.piping.pipes.R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_campaign_card)
        dialog.show()
        dialog.findViewById<TextView>(R.id.promotion_title).setText(R.string.apply_theme)
        dialog.findViewById<TextView>(R.id.promotion_content).setText(R.string.choose_fav_theme)
        dialog.findViewById<View>(R.id.promotion_banner).visibility = View.GONE
        val recyclerView = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.visibility = View.VISIBLE
        val helper = CampaignHelper(
            this,
            premiumStore, null
        )
        // The helper's completion closes the dialog directly, so that path shows no ad, unlike the
        // cancel button and back press.
        helper.displayThemes(purchaseManager, recyclerView, from, false) { dialog.dismiss() }
        val pos = dialog.findViewById<TextView>(R.id.promotion_cta)
        pos.setText(R.string.more_themes)
        pos.setOnClickListener({ ThemeStore.start(this, packageName) })
        val neg = dialog.findViewById<TextView>(R.id.btn_cancel)
        neg.setText(R.string.cancel)
        // Dismissing through the cancel button does not fire the cancel listener, so each path
        // shows the themes-dialog ad only once.
        neg.setOnClickListener({
            dialog.dismiss()
            log("displayAd9")
            displayAd(AdIds.THEMES_DIALOG)
        })
        dialog.setOnCancelListener({
            log("displayAd10")
            displayAd(AdIds.THEMES_DIALOG)
        })
    }

    //ad
    override fun resetBackgroundColor() {
        // Background color changes are mirrored onto the overlay of system-wallpaper plugins so
        // the overlay matches what the base class applies.
        super.resetBackgroundColor()

        if (plugin is ISystemWallpaper) {
            (plugin as ISystemWallpaper).overlayView.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    override fun applyBackgroundColor(color: Int) {
        super.applyBackgroundColor(color)

        if (plugin is ISystemWallpaper) {
            (plugin as ISystemWallpaper).overlayView.setBackgroundColor(color)
        }
    }

    /**
     * Shows the ad and logs the result under the given source; only a SUCCEED result may add the
     * go-premium screen and then runs the close handling.
     */
    private fun doDisplayAd(adId: Int, from: String, showPremium: Boolean) {
        showAd(adId) { result ->
            log("try display ad from $from -> $result, $showPremium")
            PremiumLogger.log(this, from, "ad_$result")
            if (result == AdsHome.AdResult.SUCCEED) {
                if (showPremium) {
                    log("showGoPremiumAfterAds2")
                    showGoPremium()
                }
                // Calling onAdClosed here runs and clears any deferred onAdClosedAction, such as a
                // restart postponed by onRestartEvent.
                onAdClosed()
            }
        }
    }

    override fun showFreePremium(from: String) {
        GoPremiumDialog(this, from).show()
    }

    override fun isPremium(): Boolean {
        return premiumStore
            .isPremium()
    }

    private fun applySelectedColors() {
        // Returns without doing anything when no color set was previewed, so Yes or Done before
        // any preview saves nothing.
        val colorItem = this.themeColors ?: return

        log("displayAd13")
        displayAd(AdIds.COLOR_TEMPLATE)

        // Saves keyboard colors by the same style-3 rule as applyColorSet, so what is saved
        // matches what was previewed; a change to one needs the same change in the other.
        if (this.keyboardStyle == 3) {
            configurations
                .setKeyboardButtonColor(colorItem.keyboardColor)
            configurations
                .setKeyboardTextColor(Color.WHITE)
        } else {
            configurations
                .setKeyboardButtonColor(colorItem.keyboardColor)
            configurations
                .setKeyboardTextColor(colorItem.keyboardColor)
        }

        configurations
            .setTextColor(
                ITextureAris.ColorType.BASE, colorItem
                    .baseColor
            )
        configurations
            .setTextColor(
                ITextureAris.ColorType.THEME, colorItem
                    .themeColor
            )
        configurations
            .setTextColor(
                ITextureAris.ColorType.PIPE, colorItem
                    .pipeColor
            )
    }

    /**
     * Typeface step of the tutorial; when it closes, the result settings follow, shown immediately
     * only if the typeface was not applied, and then the plugin's own tutorial continues.
     */
    private fun showTypefaceSettings(immediately: Boolean) {
        TextConfigDialog(this, true, imageLoader).display(immediately) { applied, _, clicks ->
            TutorialAnalytics.report(this, "apply_typeface_$applied")
            clickCount += clicks
            log("click: $clickCount")
            ResultConfigDialog(this, true, imageLoader).display(!applied) { _, _, _ ->
                continueA3isTutorial()
            }
        }
    }

    /**
     * While the remote flag is on and the free-premium screen has been shown fewer times than the
     * remote cap, that screen replaces the earn-points flow and the caller gets NONE; for example,
     * with a cap of 2 and 2 showings the earn-points dialog opens instead.
     */
    override fun watchAdToUnlock(
        from: String, preview: String, force: Boolean,
        then: (IConfigBridge.Status) -> Unit
    ) {
        if (remoteConfig.getBoolean(RemoteConfigManager.bEP2premium)
            && configurations.getDisplayedTime("free_premium") < remoteConfig.getInt(RemoteConfigManager.cEP2premium2)
        ) {

            GoPremiumDialog(this, from).show()

            then(IConfigBridge.Status.NONE)
        } else {
            EarnPointDialog(
                this, from, preview, force, null
            ).showWithCallback { status ->
                log("watchAdToUnlock then $status")

                // A status of AD_DISABLED skips every ad and goes straight back to the caller.
                if (status == IConfigBridge.Status.AD_DISABLED) {
                    then(status)
                } else if (remoteConfig.getBoolean(
                        RemoteConfigManager.getRewards +
                                "_" + from
                    )
                ) {
                    log("GET_REWARD_ON_ADS_DISPLAYED == true")
                    showAd(AdIds.GENERAL) {
                        then(status)
                    }
                } else if (remoteConfig.getBooleanForApp(
                        this, RemoteConfigManager.watchAdOnDismiss + from, true
                    )
                ) {
                    log("WATCH_AD_SHOW_AD_ON_DISMISS == true")
                    showAd(AdIds.GENERAL) {
                        then(status)
                    }
                } else {
                    then(status)
                }
            }
        }
    }

    //purchase
    private fun purchaseFromAd(immediately: Boolean, from: String) {
        // Progress is hidden when the purchase ends; completed purchases and earned points need
        // nothing more, while a failure or any other result offers the free method instead.
        startPurchase(immediately, from) {
            showProgress(false)
            when (it) {
                PurchaseResult.PurchaseStatus.PURCHASED_VIP,
                PurchaseResult.PurchaseStatus.PURCHASED_SINGLE,
                PurchaseResult.PurchaseStatus.EARN_POINTS -> {
                }
                PurchaseResult.PurchaseStatus.PURCHASE_FAILED -> {
                    tryShowFreeMethod(from) { }
                }
                else -> {
                    tryShowFreeMethod(from) { status -> log("purchase $from -> $status") }
                }
            }
        }
    }

    override fun displayCampaign(
        parent: ViewGroup,
        key: String,
        from: String,
        imageRatio: Int,
        onSucceed: () -> Unit,
        onFailed: () -> Unit,
        onClicked: () -> Unit,
    ) {
        // The campaign helper may not exist yet, so the call is repeated once after one second; if
        // the helper is still missing then, or a retry has already been used, onFailed is called.
        if (campaignHelper == null) {
            log("CampaignHelper is null, retry = $campaignRetried")
            if (!campaignRetried) {
                campaignRetried = true
                Handler().postDelayed(
                    {
                        displayCampaign(
                            parent, key, from, imageRatio, onSucceed, onFailed,
                            onClicked
                        )
                    },
                    1000L
                )
            } else {
                onFailed()
            }
            return
        }

        campaignHelper!!.display(
            this, key, parent, imageRatio, from, onSucceed, onFailed, onClicked
        )
    }

    /**
     * A restart while an ad is showing is deferred to that ad's close; a second deferred restart
     * replaces the first.
     */
    @Subscribe
    fun onRestartEvent(event: RestartEvent) {
        Logger.d(tag, "onRestartEvent: $isAdShowing")
        if (isAdShowing) {
            onAdClosedAction = { restart(event.action, event.preview, event.method) }
        } else {
            restart(event.action, event.preview, event.method)
        }
    }

    /**
     * Re-posts the saved keyboard and text colors, falling back to defaults, so subscribers drop
     * any unsaved preview and show the persisted state.
     */
    private fun broadcastColors() {
        val keyboardDefaults = KeyboardDefaults()
        EventBus.getDefault().post(
            KeyboardButtonColorEvent(
                configurations
                    .getKeyboardButtonColor(keyboardDefaults.buttonColor)
            )
        )
        EventBus.getDefault().post(
            KeyboardTextColorEvent(configurations.getKeyboardTextColor(keyboardDefaults.textColor))
        )
        EventBus.getDefault().post(
            TextColorEvent(
                ITextureAris.ColorType.BASE, configurations
                    .getTextColor(ITextureAris.ColorType.BASE, defaultColors.baseColor)
            )
        )
        EventBus.getDefault().post(
            TextColorEvent(
                ITextureAris.ColorType.THEME, configurations
                    .getTextColor(ITextureAris.ColorType.THEME, defaultColors.themeColor)
            )
        )
        EventBus.getDefault().post(
            TextColorEvent(
                ITextureAris.ColorType.PIPE, configurations
                    .getTextColor(ITextureAris.ColorType.PIPE, defaultColors.pipeColor)
            )
        )
    }

    @Subscribe
    fun onWallpaperSelected(event: WallpaperSelectedEvent) {
        applyWallpaper(event.path)
    }

    /**
     * A path that parses as an integer is a solid ARGB color, for example "-1" for white. A path
     * containing the plugin's package name means its built-in default. Anything else is loaded by
     * the image loader.
     */
    private fun applyWallpaper(path: String) {
        if (plugin is IWallpaper) {
            val wallpaperView = (plugin as IWallpaper).wallpaperView
            try {
                val color = Integer.parseInt(path)
                val wallpaperParent = wallpaperView.parent
                // When the wallpaper view sits in a HorizontalScrollView, the color goes on the
                // scroll view itself; otherwise the image is replaced by a color drawable.
                if (wallpaperParent is HorizontalScrollView) {
                    wallpaperParent.setBackgroundColor(color)
                } else {
                    wallpaperView.setImageDrawable(ColorDrawable(color))
                }
            } catch (ex: NumberFormatException) {
                if (path.contains((plugin as Activity).packageName)) {
                    val defaultWallpaper = (plugin as IWallpaper).defaultWallpaper
                    wallpaperView.setImageResource(Integer.parseInt(defaultWallpaper.replace("drawable://", "")))
                } else {
                    WrapImageLoader.getInstance().displayImage(path, wallpaperView)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            // Plugins without their own wallpaper view get the system wallpaper instead; their
            // wallpaper view, if any, stays visible while the new one is applied.
            val systemWallpaperView: View? = if (plugin is ISystemWallpaper) (plugin as ISystemWallpaper).wallpaperView else null

            val metrics = resources.displayMetrics
            systemWallpaperView?.visibility = View.VISIBLE
            try {
                val color = Integer.parseInt(path)
                // A solid color becomes a bitmap the size of the display, filled with that color;
                // the visible wallpaper view is hidden once the system wallpaper is set.
                val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
                Canvas(bitmap).drawColor(color)
                applyWallpaperBitmap(bitmap) {
                    systemWallpaperView?.visibility = View.GONE
                }
            } catch (e: Exception) {
                log("loading: $path")
                // Paths that are not colors are loaded asynchronously; the callback gets the
                // display metrics and the visible view to finish the job.
                WrapImageLoader.getInstance().loadImage(
                    path,
                    WallpaperImageCallback(
                        metrics, this, systemWallpaperView, path
                    )
                )
            }
        }
    }

    /**
     * The Handler is bound to the calling thread's looper, so then() returns to that thread while
     * the WallpaperManager write happens on a new background thread.
     */
    private fun applyWallpaperBitmap(bitmap: Bitmap, then: () -> Unit) {
        val handler = Handler()
        object : Thread() {
            override fun run() {
                super.run()
                WallpaperManager.getInstance(this@Home).setBitmap(bitmap)
                handler.post { then() }
            }
        }.start()
    }

    @Subscribe
    fun onTextSizeChange(e: TextSizeEvent) {
        if (plugin is ITextureSize) {
            (plugin as ITextureSize).setTextSize(e.size)
        }
    }

    /**
     * Each source has its own remote flag, "show_gpit_" plus the source, which defaults to on; the
     * source also gets the "EPEvent_" prefix for premium logging.
     */
    @Subscribe
    fun onStartInterstitialAd(event: StartInterstitialAdEvent) {
        log("displayAd7, " + event.from)

        if (remoteConfig
                .getBooleanForApp(this, "show_gpit_" + event.from, true)
        ) {
            doDisplayAd(event.adId, "EPEvent_" + event.from, event.showPremiumAfterAd)
        }
    }

    @Subscribe
    fun onStartConfig(event: StartConfigEvent) {
        config(event.type)
    }

    /**
     * Unless the remote flag keeps the current theme, unlocking widgets re-applies the default
     * theme with the id from the theme_id resource.
     */
    @Subscribe
    fun onPurchaseUnlockWidgets(event: PurchaseUnlockWidgetsEvent) {
        if (!remoteConfig
                .getBoolean(RemoteConfigManager.keepThemeOnUnlock)
        ) {
            val theme = configurations.applyTheme(resources.getInteger(indi.shinado.piping.pipes.R.integer.theme_id))
            ThemeApplier.applyDefaultTheme(this, theme)
        }
    }

    /**
     * Plugins implementing ITextureAris get THEME and PIPE through the typed setter and BASE
     * through the single-argument one; plugins implementing only ITexture get every type through
     * the single setter.
     */
    @Subscribe
    fun onTextColorSet(event: TextColorEvent) {
        if (plugin is ITextureAris) {
            if (event.type == ITextureAris.ColorType.BASE) {
                (plugin as ITexture).setTextColor(event.color)
            } else {
                (plugin as ITextureAris).setTextColor(
                    event.type,
                    event.color)
            }
        } else if (plugin is ITexture) {
            (plugin as ITexture).setTextColor(event.color)
        }
    }

    @Subscribe
    fun onInstantRunChanged(event: InstantRunChangeEvent) {
        if (plugin is IInstantRun) {
            (plugin as IInstantRun).updateInstantRuns()
        }
    }

    /**
     * The plugin is reset, if there is one, before the activity restarts.
     */
    @Subscribe
    fun onResetEvent(e: ResetEvent) {
        plugin?.reset()
        restart()
    }
}
