/*
 * Shows the premium purchase dialog, fills its two option cards (single or subscription, and VIP)
 * with prices from the billing manager, and drives a purchase from the button click through order
 * recording and VIP flagging to a final status. The companion entry points show a progress dialog,
 * set up a BillingClient and only then build and show a BillingDialog. Login happens in
 * LoginActivity and comes back as a UserLoginEvent on the EventBus, which is registered in show
 * and unregistered on dismiss. The stored loginListener resumes whatever flow was waiting for that
 * login. Results reach the caller through the optional PurchaseItemCallback as they happen, and
 * through the dismiss callback, which receives the last PurchaseStatus held in state.
 */
package billing

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Handler
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ss.berris.accounts.LoginActivity
import com.ss.berris.PurchaseResult.PurchaseStatus
import com.ss.berris.impl.LocalPrefs
import com.ss.berris.impl.PremiumChecker
import com.ss.berris.dialog.Dialogs
import com.ss.berris.saas.LeanCloudObject
import com.ss.berris.events.PremiumStateEvent
import com.ss.common.Logger
import com.ss.common.WrapImageLoader

import app.remoteconfig.RemoteConfigManager

import aris.hacker.launcher.madrid.R

import verify.PurchaseVerifier

import flavor.config.FlavorConfig

import indi.shinado.piping.account.UserInfo
import indi.shinado.piping.account.UserLoginEvent
import indi.shinado.piping.account.UserManager
import indi.shinado.piping.bill.IBillManager
import indi.shinado.piping.bill.PurchaseItem
import indi.shinado.piping.bill.PurchaseItemCallback
import indi.shinado.piping.bill.SkuItem
import indi.shinado.piping.saas.ISucceedCallback

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The name decides the dialog type, the texts, whether the single card is disabled, and is passed
 * to every PremiumLogger entry. callBack receives purchase results; if it also implements
 * Callback, it is told about cancel-button clicks.
 */
class BillingDialog(
    val activity: Activity,
    val billingManager: IBillManager,
    name: String,
    val callBack: PurchaseItemCallback? = null
) {

    /**
     * Extends PurchaseItemCallback for callers that also need to hear about the cancel button;
     * onCancelClick checks for this type at runtime.
     */
    interface Callback : PurchaseItemCallback {
        /**
         * Called when the user cancels the dialog.
         */
        fun onCancel()
    }

    companion object {

        /**
         * show billing dialog
         * will perform a query for skus first
         */
        fun showDialog(
            activity: Activity,
            name: String,
            callback: (PurchaseStatus) -> Unit = {}
        ) {
            val dialog = Dialogs.showProgress(
                activity, activity.getString(R.string.loading), activity.getString(R.string.please_wait)
            )

            val billingManager = BillingClient(activity)

            // The dialog is built inside the setup callback, so it is only created once setup
            // reports back with a SKU list, which may be null.
            billingManager.setup(activity) {
                openAfterQuery(activity, billingManager, name, callback, dialog, it)
            }

        }

        /**
         * show billing dialog
         * will perform a query for skus first
         */
        fun showDialogWithUrl(
            activity: Activity,
            name: String,
            url: String,
            callback: (PurchaseStatus) -> Unit,
        ) {
            val dialog = Dialogs.showProgress(
                activity, activity.getString(R.string.loading), activity.getString(R.string.please_wait)
            )

            val billingManager = BillingClient(activity)

            // Same sequence as showDialog, except that setUrl runs before show so the banner shows
            // the image at url.
            billingManager.setup(activity) {
                openUrlAfterQuery(activity, billingManager, name, url, callback, dialog, it)
            }

        }

        /**
         * Builds, wires and shows the dialog, then closes the loading progress; card prices come
         * from the constructor's own querySkuDetails calls.
         */
        private fun openAfterQuery(
            activity: Activity,
            billingManager: BillingClient,
            name: String,
            callback: (PurchaseStatus) -> Unit,
            dialog: Dialog,
            skus: List<SkuItem>?,
        ) {

            // Dismissing the progress only after show returns keeps the loading indicator up until
            // the billing dialog is on screen; exceptions are printed and go no further.
            try {
                BillingDialog(activity, billingManager, name)
                    .setDismissCallback(callback)
                    .show()
                dialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun openUrlAfterQuery(
            activity: Activity,
            billingManager: BillingClient,
            name: String,
            url: String,
            callback: (PurchaseStatus) -> Unit,
            dialog: Dialog,
            skus: List<SkuItem>?,
        ) {

            try {
                BillingDialog(activity, billingManager, name)
                    .setUrl(url)
                    .setDismissCallback(callback)
                    .show()
                dialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    val mName: String = name

    /**
     * True when the single-purchase card is shown disabled and cannot be selected; set for the ad,
     * discount and config entry names and cleared again when subscriptions are enabled.
     */
    private var singleHidden = false
    /**
     * Set for "discount" and "freePremium"; the VIP card then shows and buys the discounted SKU,
     * and the countdown restarts for another hour instead of ending.
     */
    private var discountMode = false

    /**
     * Read from UserManager in setupViews and replaced by the user of a UserLoginEvent; decides
     * whether login is needed and which user record receives the VIP flag.
     */
    var currentUser: UserInfo? = null
        private set

    /**
     * A Handler created without a Looper argument posts to the looper of the constructing thread;
     * callbacks and UI follow-ups are posted through it so they run after the current billing or
     * save callback has returned.
     */
    private val mHandler = Handler()
    /**
     * Outcome handed to the dismiss callback: stays NONE unless a login or purchase changes it to
     * LOGGED_IN, PURCHASED_SINGLE, PURCHASED_VIP or PURCHASE_FAILED.
     */
    var state = PurchaseStatus.NONE

    /**
     * Defaults to a no-op so notifyDismissed can call it unconditionally; setDismissCallback
     * replaces it.
     */
    private var dismissCb: (PurchaseStatus) -> Unit = {}

    val premuimPrefs = LocalPrefs(activity)

    /**
     * Filled from both query results, keyed by SKU id; a later result for the same id overwrites
     * the earlier one.
     */
    private val skuMap = HashMap<String, SkuItem>()

    /**
     * Remote-config values are read once into vals here, so each dialog keeps the values it saw at
     * construction.
     */
    private val premiumHelper = RemoteConfigManager()
    private val showOriginalPrice =
        premiumHelper.getBoolean(RemoteConfigManager.displayOriginalPrice)
    private val hasPromotion = premiumHelper.getBoolean(RemoteConfigManager.displayCountDown)
    /**
     * loginRequired4VIP forces login before a VIP or subscription purchase; vipOnly makes a VIP
     * purchase finish without saving the order or writing the user record.
     */
    private val loginRequired4VIP = premiumHelper.getBoolean(RemoteConfigManager.loginRequiredGoVIP)
    private val vipOnly = premiumHelper.getBoolean(RemoteConfigManager.disableLoginGoVIP)
    /**
     * Turns the single card into a monthly subscription card, clears singleHidden and changes
     * which SKU option 0 buys.
     */
    private val hasSubscription = premiumHelper.getBooleanForApp(
        activity,
        RemoteConfigManager.hasSubscription,
        RemoteConfigManager.defaultEnabled2
    )

    private val mContext = activity

    /**
     * The two preview names get a translucent bottom sheet and every other name a plain dialog;
     * every view lookup in this class goes through this instance.
     */
    private val dialog =
        if (mName == "previewWidget" || mName == "previewTheme") BottomSheetDialog(
            activity,
            indi.shinado.piping.pipes.R.style.MGDialog_Translucent
        )
        else Dialog(activity, indi.shinado.piping.pipes.R.style.MGDialog)

    /**
     * Epoch milliseconds loaded from LocalPrefs; compared with System.currentTimeMillis by
     * isPromotionActive and the countdown, and pushed forward an hour at a time in discount mode.
     */
    var promotion4VideosEnd: Long = 0
    /**
     * 0 is the single or subscription card, 1 the VIP card. It starts at 0 so the setSelection(1)
     * call in setupViews is not skipped by the same-option check.
     */
    private var selected = 0

    /**
     * VIP-flag writes are retried while the counter is below this; with 5, the write is attempted
     * up to six times (counters 0 to 5) before handleMaxRetry gives up.
     */
    private val MAX_TIMES = 5

    /**
     * Kotlin runs property initializers and init blocks in source order, so this block sees every
     * field declared above it, but loginListener, declared further down, is assigned only
     * afterwards; setupViews therefore must not call showLogin. The promotion end is loaded before
     * setupViews starts the price queries that read it.
     */
    init {
        loadPromotion()
        setupViews()
        // Every way of closing, whether the cancel button, a touch outside or a finished purchase,
        // ends in onDismiss.
        dialog.setOnDismissListener { onDismiss(it) }
    }

    /**
     * Sets the layout, adapts texts to mName, sets the initial selection, starts both price
     * queries, wires the buttons and shows the login link only when no user is stored. All lookups
     * use null-safe calls, so a missing id just skips that step.
     */
    private fun setupViews() {
        setLayout(R.layout.dialog_go_premium_v2)

        // The cancel button is hidden unless the remote flag premium_cancel_btn is true; false is
        // passed as the fallback.
        findViewById<View>(R.id.btn_cancel)?.visibility =
            if (premiumHelper.getBooleanForApp(
                    mContext,
                    "premium_cancel_btn",
                    false
                )
            ) View.VISIBLE
            else View.GONE

        val subTitle = findViewById<TextView>(R.id.premium_dialog_subtitle_tv)

        // Each entry name picks the title and subtitle; the preview variants also hide the banner
        // and login link, and the ad, discount and config names mark the single card as hidden.
        // Any other name gets only an explanatory subtitle, and only in the pro flavor.
        when (mName) {
            "unlockWidget" -> {
                subTitle?.visibility = View.VISIBLE
                subTitle?.setText(R.string.item_locked_content)
            }
            "previewWidget" -> {
                subTitle?.visibility = View.VISIBLE
                subTitle?.setText(R.string.item_locked_widget)
                findViewById<View>(R.id.premium_banner)?.visibility = View.GONE
                findViewById<View>(R.id.btn_login)?.visibility = View.GONE
            }
            "previewTheme" -> {
                subTitle?.visibility = View.VISIBLE
                subTitle?.setText(R.string.item_locked_content)
                findViewById<View>(R.id.premium_banner)?.visibility = View.GONE
                findViewById<View>(R.id.btn_login)?.visibility = View.GONE
            }
            "selectWidget" -> {
                subTitle?.visibility = View.VISIBLE
                subTitle?.setText(R.string.item_locked_widget)
            }

            "configTheme", "applyTheme" -> {
                subTitle?.visibility = View.VISIBLE
                subTitle?.setText(R.string.theme_contains_locked_feature)
            }
            "feedAd", "bannerAd", "Ads" -> {
                singleHidden = true

                findViewById<TextView>(R.id.premium_dialog_title_tv)?.setText(R.string.too_many_ads)
                subTitle?.visibility = View.VISIBLE
                subTitle?.setText(R.string.remove_ads_n_unlock_widget)
            }
            "features" -> {
                subTitle?.visibility = View.VISIBLE
                subTitle?.setText(R.string.feature_require_premium)
            }
            "discount", "freePremium" -> {
                singleHidden = true
                discountMode = true

                findViewById<TextView>(R.id.premium_dialog_title_tv)
                    ?.setText(R.string.go_premium)
                subTitle?.visibility = View.VISIBLE
                subTitle?.setText(R.string.limited_offer)
            }
            "config" -> {
                singleHidden = true
            }

            "tooManyVideos" -> {
                findViewById<TextView>(R.id.premium_dialog_title_tv)?.setText(R.string.tired_of_videos)
                subTitle?.visibility = View.VISIBLE
                subTitle?.setText(R.string.unlock_widget_promotion)
            }

            "landscape" -> {
                findViewById<ImageView>(R.id.premium_banner)
                    ?.setImageResource(R.drawable.premium_porsche)
                findViewById<TextView>(R.id.premium_dialog_title_tv)?.setText(R.string.car_mode_locked_title)
                subTitle?.visibility = View.VISIBLE
                subTitle?.setText(R.string.car_mode_locked_subtitle)
            }
            else -> {
                if (FlavorConfig.isPro()) {
                    subTitle?.visibility = View.VISIBLE
                    subTitle?.setText(R.string.pro_premium_explained)
                }
            }
        }

        // With subscriptions enabled the single card becomes the subscription offer, so it is
        // never hidden, whatever the entry name set above.
        singleHidden = singleHidden && !hasSubscription

        if (PremiumChecker.isPrivilegeHidden()) {
            findViewById<View>(R.id.privilege_5)?.visibility = View.GONE
        }

        setCancelable(true)

        // Runs before the cards get click listeners and turns the VIP card blue with every
        // privilege ticked. When singleHidden is true, later setSelection(0) calls return early,
        // so the selection stays on VIP.
        setSelection(1)

        val layoutSingle = findViewById<CardView>(R.id.premium_selection_single)
        val layoutVip = findViewById<CardView>(R.id.premium_selection_multiple)

        // With subscriptions the single card advertises a free trial; without them a hidden single
        // card is greyed, its first privilege row removed and its price struck through.
        if (hasSubscription) {
            layoutSingle?.findViewById<TextView>(R.id.purchase_title)?.setText(R.string.free_trial)
            layoutSingle?.findViewById<TextView>(R.id.purchase_desc)?.setText(R.string.monthly_subs)

            layoutVip?.findViewById<TextView>(R.id.purchase_title)?.setText(R.string.title_subscribe_vip)
            layoutVip?.findViewById<TextView>(R.id.purchase_desc)?.setText(R.string.unlock_all_contents_iap)
        } else {
            layoutVip?.findViewById<TextView>(R.id.purchase_title)?.setText(R.string.title_subscribe_vip)
            layoutVip?.findViewById<TextView>(R.id.purchase_desc)?.setText(R.string.access_vip)

            layoutSingle?.findViewById<TextView>(R.id.purchase_title)?.setText(R.string.title_subscribe_single)
            if (singleHidden) {
                findViewById<View>(R.id.privilege_1)?.visibility = View.GONE
                layoutSingle?.setCardBackgroundColor(mContext.resources.getColor(R.color.backgroundDialogDisabled))
                layoutSingle?.findViewById<TextView>(R.id.purchase_desc)
                    ?.setText(R.string.not_applicatable)
                layoutSingle?.findViewById<TextView>(R.id.purchase_price)?.paint?.flags =
                    Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
            } else {
                layoutSingle?.findViewById<TextView>(R.id.purchase_desc)
                    ?.setText(R.string.access_single)
            }
        }

        // Premium users cannot change the selection; otherwise a click on the VIP card selects 1
        // and a click on any other view with this listener selects 0.
        val selection = View.OnClickListener { view ->
            if (!PremiumChecker.isPremium()) {
                setSelection(
                    if (view.id == R.id.premium_selection_multiple) 1 else 0
                )
            }
        }

        layoutSingle?.setOnClickListener(selection)
        layoutVip?.setOnClickListener(selection)

        layoutSingle?.findViewById<TextView>(R.id.purchase_price_promotion)?.visibility = View.GONE
        layoutSingle?.findViewById<TextView>(R.id.purchase_price_original)?.visibility = View.GONE

        // In-app SKUs whose prices fill the cards: single, regular VIP, discounted VIP, and the
        // original VIP price used around promotions.
        val skus = listOf(
            PremiumSkus.singleSku(),
            PremiumSkus.vipSku(),
            PremiumSkus.vipDiscountSku(),
            PremiumSkus.vipOriginalSku()
        )

        logDebug("query skus. has subs: $hasSubscription")
        // The subscription price is queried separately because it needs the subscription SKU type;
        // its result only fills the single card.
        if (hasSubscription) {
            billingManager.querySkuDetails(listOf(PremiumSkus.subscriptionSku()), PremiumSkus.subsType()) {
                applySubPrices(layoutSingle, it)
            }
        }

        // applySkuPrices receives the in-app results, and a null list leaves every price as the
        // layout had it.
        billingManager.querySkuDetails(skus, PremiumSkus.inAppType()) {
            applySkuPrices(it)

        }

        // Premium users see the single card greyed with a premium note in place of its price; both
        // price callbacks skip the single card for premium users, so this text is not overwritten.
        if (PremiumChecker.isPremium()) {
            val layout = findViewById<CardView>(R.id.premium_selection_single)
            layout?.setCardBackgroundColor(Color.GRAY)
            layout?.findViewById<TextView>(R.id.purchase_price)?.setText(R.string.you_are_premium)
        }

        findViewById<View>(R.id.btn_go_premium)?.setOnClickListener { view ->
            onGoPremiumClick(
                view
            )
        }
        findViewById<View>(R.id.btn_cancel)?.setOnClickListener { view -> onCancelClick(view) }

        // The user stored at construction; a later login replaces it in onUserLoggedIn.
        currentUser = UserManager(mContext).user

        val btnLogin = findViewById<TextView>(R.id.btn_login)

        // The login link appears only without a stored user, and its text is parsed as HTML.
        if (currentUser == null) {
            logDebug("user is null")
            btnLogin?.text = Html.fromHtml(mContext.getString(R.string.login_if_have_account))
            btnLogin?.visibility = View.VISIBLE
            btnLogin?.setOnClickListener { view -> onLoginClick(view) }
        } else {
            logDebug("how come user is not null??? ${currentUser!!.nickName}")
            btnLogin?.visibility = View.GONE
        }

        PremiumLogger.log(activity, mName, "display")
    }

    /**
     * Caches the returned SKUs, stores the single, discounted and original VIP prices in
     * PremiumSkus, and writes each price into the card that matches the current mode. A null list
     * does nothing.
     */
    private fun applySkuPrices(
        skuItems: List<SkuItem>?,
    ) {
        logDebug("query skus -> ${skuItems?.size}")
        if (skuItems != null) {
            // The whole map is filled before any price is applied.
            for (sku in skuItems) {
                skuMap[sku.sku] = sku
            }

            for (sku in skuItems) {
                logDebug("sku: ${sku.sku}")
                when (sku.sku) {
                    PremiumSkus.singleSku() -> {
                        PremiumSkus.setSinglePrice(sku.price)

                        // Skipped with subscriptions, where the single card shows the subscription
                        // price from applySubPrices, and for premium users, whose card shows the
                        // premium note.
                        if (!hasSubscription && !PremiumChecker.isPremium()) {
                            // For the tooManyVideos entry the single price goes only into the
                            // original-price label, and only when showOriginalPrice is on; the
                            // main price field keeps its layout text.
                            if (isTooManyVideos()) {
                                val singleSelection =
                                    findViewById<ViewGroup>(R.id.premium_selection_single)
                                if (showOriginalPrice)
                                    singleSelection?.findViewById<TextView>(R.id.purchase_price_original)
                                        ?.setText(
                                            Html.fromHtml(
                                                mContext.getString(
                                                    R.string.promotion_original_price,
                                                    sku.price
                                                )
                                            )
                                        )
                            } else {
                                val priceView =
                                    findViewById<View>(R.id.premium_selection_single)?.findViewById<TextView>(
                                        R.id.purchase_price
                                    )
                                priceView?.text = sku.price
                            }
                        }
                    }
                    PremiumSkus.vipSku() -> {
                        val isPromotionOn = isPromotionActive()
                        // The regular VIP price is written only when neither isPromotionActive nor
                        // discountMode holds; otherwise the original or discounted SKU fills the
                        // VIP card.
                        if (isPromotionOn || discountMode) {

                        } else {
                            val priceView =
                                findViewById<View>(R.id.premium_selection_multiple)?.findViewById<TextView>(
                                    R.id.purchase_price
                                )
                            priceView?.text = sku.price
                        }
                    }
                    // The discounted price is always stored in PremiumSkus but shown only in
                    // discount mode.
                    PremiumSkus.vipDiscountSku() -> {
                        PremiumSkus.setVipDiscountPrice(sku.price)
                        if (discountMode) {
                            val priceView =
                                findViewById<View>(R.id.premium_selection_multiple)?.findViewById<TextView>(
                                    R.id.purchase_price
                                )
                            priceView?.text = sku.price
                        }
                    }
                    // When isPromotionActive is true the original price becomes the VIP card's
                    // main price, with a promotion-over note if the countdown flag is on.
                    // Otherwise it goes into the original-price label and, with the countdown flag
                    // on and outside tooManyVideos, starts the countdown.
                    PremiumSkus.vipOriginalSku() -> {
                        PremiumSkus.setVipOriginalPrice(sku.price)
                        val vipSelection = findViewById<ViewGroup>(R.id.premium_selection_multiple)
                        val isPromotionOn = isPromotionActive()

                        if (isPromotionOn) {
                            vipSelection
                                ?.findViewById<TextView>(R.id.purchase_price)
                                ?.text = sku.price
                            if (hasPromotion)
                                vipSelection?.findViewById<TextView>(R.id.purchase_price_promotion)
                                    ?.setText(R.string.promotion_is_over)
                        } else {
                            if (showOriginalPrice)
                                vipSelection
                                    ?.findViewById<TextView>(R.id.purchase_price_original)
                                    ?.setText(
                                        Html.fromHtml(
                                            mContext.getString(
                                                R.string.promotion_original_price,
                                                sku.price
                                            )
                                        )
                                    )
                            if (hasPromotion && !isTooManyVideos()) {
                                showPromotionCountdown(
                                    discountMode,
                                    vipSelection?.findViewById(R.id.purchase_price_promotion),
                                    findViewById(R.id.last_minute_counting)
                                )
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Writes the subscription price, formatted per month, into the single card unless the user is
     * premium; other SKUs in the list are only cached.
     */
    private fun applySubPrices(
        layoutSingle: CardView?,
        skuDetails: List<SkuItem>?,
    ) {
        if (skuDetails != null) {
            for (sku in skuDetails) {
                skuMap[sku.sku] = sku
                when (sku.sku) {
                    PremiumSkus.subscriptionSku() -> {
                        if (!PremiumChecker.isPremium()) {
                            val priceView =
                                layoutSingle?.findViewById<TextView>(R.id.purchase_price)
                            priceView?.text = mContext.getString(R.string.price_p_month, sku.price)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a self-rescheduling Runnable and calls run once directly, so the labels update at
     * once and then every second. Outside discount mode the labels switch to promotion-over when
     * the time runs out.
     */
    private fun showPromotionCountdown(
        discount: Boolean,
        tvPromotion: TextView?,
        tvCounting: TextView?,
    ) {
        // A new Handler per call, bound to the calling thread's looper, carries the ticks.
        val countdownHandler = Handler()
        object : Runnable {
            override fun run() {
                // Remaining time is recomputed on every tick from the shared field, so the
                // extension made below takes effect on the next run.
                val diff = promotion4VideosEnd - System.currentTimeMillis()
                if (diff > 0) {
                    tvPromotion?.text = mContext.getString(R.string.promotion_ends_in, formatTime(diff))
                    tvCounting?.text = Html.fromHtml(
                        mContext.getString(
                            R.string.last_minute_discount_content,
                            formatTime(diff)
                        )
                    )
                    // Re-posts itself every 1000 ms while time remains.
                    countdownHandler.postDelayed(this, 1000)
                } else {
                    if (discount) {
                        // In discount mode the end moves forward one hour (3,600,000 ms) and the
                        // tick runs again at once; an end 2.5 hours in the past needs three
                        // immediate runs, leaving 0.5 hours on the clock.
                        promotion4VideosEnd += 3600_000
                        countdownHandler.post(this)
                    } else {
                        tvPromotion?.setText(R.string.promotion_is_over)
                        tvCounting?.setText(R.string.promotion_is_over)
                    }
                }
            }
        }.run()
    }

    private fun isTooManyVideos(): Boolean {
        return mName == "tooManyVideos"
    }

    /**
     * True only outside tooManyVideos and when promotion4VideosEnd lies before the current time;
     * an end of 0, for example, makes it true. While it holds, the VIP card shows and buys the
     * original-price SKU.
     */
    private fun isPromotionActive(): Boolean {
        return !isTooManyVideos() && promotion4VideosEnd < System.currentTimeMillis()
    }

    /**
     * After login, closes the dialog if LocalPrefs already reports premium; otherwise it only
     * greets the user and keeps the dialog open.
     */
    private fun onLoginClick(view: View) {
        showLogin {
            if (premuimPrefs.isPremium()) {
                dismissDialog()
            } else {
                Toast.makeText(mContext, R.string.welcome_back, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun onCancelClick(v: View) {
        // Only callers implementing Callback hear of the cancel, and the notification is posted,
        // so it runs after the dismissal below has been requested.
        if (callBack is Callback) {
            mHandler.post {
                callBack.onCancel()
            }
        }
        dismissDialog()
    }

    private fun loadPromotion() {
        promotion4VideosEnd = premuimPrefs.getPromotionEnd()
    }

    /**
     * Maps the selected card to a SKU, logs the attempt, and runs the purchase action either
     * directly or after login, depending on the card, the subscription flag and loginRequired4VIP.
     */
    private fun onGoPremiumClick(v: View) {
        // Log label: "Sub" or "Single" for card 0 and "VIP" for card 1; PurchaseStartCallback also
        // uses it in its cancel log.
        val state = if (selected == 0) (if (hasSubscription) "Sub" else "Single") else "VIP"

        PremiumLogger.log(activity, mName, "start$state")

        // Card 1 buys the original-price SKU while isPromotionActive holds, the discounted SKU in
        // discount mode, and the regular VIP SKU otherwise; the promotion check comes first, so it
        // wins over discount mode.
        val skuCode = if (selected == 0) {
            if (hasSubscription) PremiumSkus.subscriptionSku() else PremiumSkus.singleSku()
        } else {
            if (isPromotionActive()) PremiumSkus.vipOriginalSku()
            else if (discountMode) PremiumSkus.vipDiscountSku()
            else PremiumSkus.vipSku()
        }

        // The action is built before the login decision, so the same code can run now or later
        // from loginListener. A user already flagged VIP gets the dialog closed without a
        // purchase.
        val action = {
            if (currentUser != null && currentUser?.isVIPPremium == true) {
                dismissDialog()
            } else {
                // PurchaseStartCallback takes over this progress dialog: it closes it on cancel or
                // passes it on to onInAppItemPurchased.
                val dialog: Dialog = Dialogs.showProgress(
                    activity,
                    mContext.getString(R.string.purchase_in_progress),
                    mContext.getString(R.string.please_wait_until_dismiss)
                )

                // A false return means the purchase did not start, and only a failure log entry is
                // written.
                if (!billingManager.startPurchase(
                        skuCode,
                        PurchaseStartCallback(dialog, state)
                    )
                ) {
                    PremiumLogger.log(activity, mName, "failed$state")
                }
            }
        }

        // With subscriptions enabled both cards take this branch, so the subscription also needs a
        // login when loginRequired4VIP is set.
        if (selected == 1 || hasSubscription) {
            // VIP or subscription selected

            if (isLoggedIn()) {
                // already logged in
                action()
            } else {
                if (!loginRequired4VIP) {
                    //give free VIP no login required
                    action()
                } else {
                    PremiumLogger.log(activity, mName, "login4VIP")
                    showLogin {
                        action()
                    }
                }
            }
        } else {
            // for single in-app
            action()
        }
    }

    /**
     * Routes the billing results of one purchase attempt: a success goes to onInAppItemPurchased
     * together with the progress dialog, and a cancellation closes the dialog and is forwarded to
     * callBack on mHandler.
     */
    private inner class PurchaseStartCallback(val pDialog: Dialog, val state: String) : PurchaseItemCallback {
        override fun onPurchasesUpdated(item: PurchaseItem) {
            onInAppItemPurchased(item, pDialog)
        }

        override fun onPurchaseCancelled(item: PurchaseItem, code: Int) {
            logDebug("purchase cancelled: $state, $code")
            pDialog.dismiss()
            mHandler.post {
                callBack?.onPurchaseCancelled(item, code)
            }
            onPurchaseSettled()
        }
    }

    /**
     * Sets isVIP to true on the user's Users record, retries on failure, then runs after. Leaving
     * out pDialog opens a new progress dialog; the default after marks the state VIP, notifies
     * callBack, closes pDialog and shows the VIP dialog. Retries pass the same pDialog and keep
     * the default after.
     */
    private fun updateVipStates(
        purchase: PurchaseItem,
        times: Int = 0,
        pDialog: Dialog? = Dialogs.showProgress(
            activity,
            mContext.getString(R.string.loading),
            mContext.getString(R.string.writing_purchase_information)
        ),
        after: () -> Unit = {
            state = PurchaseStatus.PURCHASED_VIP
            callBack?.onPurchasesUpdated(purchase)
            pDialog?.dismiss()
            displayVipDialog()
        }
    ) {
        logDebug("updateing VIP states")

        // Without a stored user, for example when a login event carried none, nothing is written
        // and after runs at once.
        val user = currentUser
        if (user == null) {
            after()
        } else {
            // The server flag is written only for non-single SKUs; onInAppItemPurchased calls this
            // method only for VIP and subscription purchases.
            if (purchase.skuId != PremiumSkus.singleSku()) { // not single
                LeanCloudObject().apply {
                    setName("Users")
                    setObjectId(user.id)
                    put("isVIP", true)
                }.run {
                    save(object : ISucceedCallback {
                        override fun onFail(msg: String?) {
                            logDebug("update purchase failed: $msg")
                            PremiumLogger.log(activity, mName, "Retry")

                            // A failure at counter 5 ends the attempts: handleMaxRetry shows its
                            // failure alert and this progress dialog closes.
                            if (handleMaxRetry(purchase, times)) {
                                pDialog?.dismiss()
                            } else {
                                updateVipStates(purchase, times + 1, pDialog)
                                // The toast shows the counter of the attempt that just failed, so
                                // the first retry shows 0.
                                Toast.makeText(
                                    mContext,
                                    mContext.getString(
                                        R.string.retry_on_failure_to_write_purchase_info,
                                        times
                                    ),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }

                        override fun onSucceed(id: String?) {
                            logDebug("update purchase succeed")
                            after()
                        }

                    })
                }
            }
        }
    }

    /**
     * Records the order as a Purchases object with user id, SKU, price, status code, app version,
     * package name, order id and the stored original value. SaveCallback passes true or false to
     * complete; the callers here ignore that value and continue either way.
     */
    private fun saveOrder(purchaseItem: PurchaseItem, code: Int, complete: (Boolean) -> Unit = {}) {
        logDebug("updating purchase record....")


        LeanCloudObject().apply {
            setName("Purchases")
            // A missing user id or original value is stored as an empty string instead of null.
            put("uId", currentUser?.id ?: "")
            put("sku", purchaseItem.skuId)
            put("price", purchaseItem.price)
            put("states", code)
            put("version", PremiumChecker.getVersion())
            put("packageName", mContext.packageName)
            put("orderId", purchaseItem.orderId)
            put("original", premuimPrefs.getOriginal() ?: "")

        }.run {
            logDebug("update purchase: ${currentUser?.id}, ${purchaseItem.skuId}")
            save(SaveCallback(complete))
        }
    }

    /**
     * Stores the continuation and opens LoginActivity; onUserLoggedIn runs it when a
     * UserLoginEvent arrives, which needs this instance to be registered by show. Only one
     * continuation is kept, so a second call replaces the first.
     */
    private fun showLogin(after: () -> Unit) {
        loginListener = after

        mContext.startActivity(Intent(mContext, LoginActivity::class.java))
    }

    /**
     * A no-op by default, so a login event with nothing pending only updates the user and state.
     */
    private var loginListener: () -> Unit = {}

    private fun dismissDialog() {
        dialog.dismiss()
    }

    /**
     * Registration follows dialog.show, so if show throws the instance stays unregistered;
     * exceptions from either call are ignored.
     */
    fun show() {
        logDebug("show")
        try {
            dialog.show()

            EventBus.getDefault().register(this)
        } catch (e: Exception) {
        }
    }

    /**
     * Takes login results from LoginActivity while the dialog is shown. A non-null user hides the
     * login link and sets state to PURCHASED_VIP when premium or VIP, otherwise LOGGED_IN. The
     * pending continuation runs whether or not a user came back, so it must cope with currentUser
     * being null.
     */
    @Subscribe
    fun onUserLoggedIn(event: UserLoginEvent) {
        if (event.user != null) {
            findViewById<View>(R.id.btn_login)?.visibility = View.GONE
            state = if (event.user.isPremium || event.user.isVIPPremium) {
                PurchaseStatus.PURCHASED_VIP
            } else {
                PurchaseStatus.LOGGED_IN
            }

            currentUser = event.user

            loginListener()
        } else {
            loginListener()
        }

    }

    /**
     * Updates the UI for the selected option.
     */
    private fun setSelection(option: Int) {
        //single hidden and option == 0
        if (singleHidden && option == 0) return

        // The check above refuses option 0 while the single card is hidden; this one skips
        // redundant redraws, which is why selected starts at 0 and the first call uses 1.
        if (selected == option) return

        // The loop below skips the group's first child; every other child must be a ViewGroup
        // holding an ImageView and then a TextView, or the casts throw.
        val group = findViewById<ViewGroup>(R.id.privilege_group)

        val layoutSingle = findViewById<CardView>(R.id.premium_selection_single)
        val layoutVip = findViewById<CardView>(R.id.premium_selection_multiple)

        if (option == 0) {
            if (!hasSubscription) findViewById<TextView>(R.id.btn_go_premium)?.setText(R.string.unlock)
            layoutSingle?.setCardBackgroundColor(mContext.resources.getColor(R.color.blue))
            layoutVip?.setCardBackgroundColor(mContext.resources.getColor(R.color.backgroundDialogDescend))
        } else {
            findViewById<TextView>(R.id.btn_go_premium)?.setText(R.string.go_premium)
            layoutSingle?.setCardBackgroundColor(mContext.resources.getColor(R.color.backgroundDialogDescend))
            layoutVip?.setCardBackgroundColor(mContext.resources.getColor(R.color.blue))
        }

        val count = group?.childCount ?: 0
        for (i in 1 until count) {
            val privilege = group!!.getChildAt(i) as ViewGroup
            val img = privilege.getChildAt(0) as ImageView
            val tv = privilege.getChildAt(1) as TextView

            // Only the one-time single purchase without subscriptions shows privileges as
            // excluded, with grey struck-through text and a cross; the subscription and VIP cards
            // tick every privilege.
            if (option == 0 && !hasSubscription) {
                tv.setTextColor(mContext.resources.getColor(R.color.gray))
                tv.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
                img.setImageResource(R.drawable.ic_premium_cross)
            } else {
                tv.setTextColor(mContext.resources.getColor(R.color.white))
                tv.paint.flags = 0
                img.setImageResource(R.drawable.ic_premium_tick)
            }
        }

        selected = option
    }

    /**
     * Returns this so it can be chained before show.
     */
    fun setDismissCallback(dismissCallback: (PurchaseStatus) -> Unit): BillingDialog {
        dismissCb = dismissCallback
        return this
    }

    /**
     * Replaces the banner with the image at url, loaded through WrapImageLoader, and returns this
     * for chaining.
     */
    fun setUrl(url: String): BillingDialog {
        findViewById<ImageView>(R.id.premium_banner)?.let { WrapImageLoader.getInstance().displayImage(url, it) }
        return this
    }

    /**
     * Handles a completed in-app purchase.
     */
    private fun onInAppItemPurchased(it1: PurchaseItem, pDialog: Dialog) {
        // An invalid order id is recorded with an error code, reported as PURCHASE_FAILED and
        // explained in an alert that offers a support email. A valid single purchase saves the
        // order and sets the local premium flag. A valid VIP or subscription purchase sets the
        // local VIP flag and broadcasts PremiumStateEvent, then either finishes at once (vipOnly)
        // or saves the order and updates the server flag, after a login if needed.
        logDebug("onInAppItemPurchased")

        if (!PurchaseVerifier.isValidOrderId(it1.orderId)) {
            PremiumLogger.log(activity, mName, "invalidOrderId")

            /**
             * invalid order id
             */
            saveOrder(it1, PurchaseItem.ERROR_CODE_INVALID_ID)
            // State is set before the posted callBack notification reads it.
            state = PurchaseStatus.PURCHASE_FAILED

            mHandler.post {
                callBack?.onPurchasesUpdated(it1)
            }

            pDialog.dismiss()

            // The alert's button opens a mail chooser with the order id in the message body.
            createDialogBuilder().setTitle(R.string.invalid_id)
                .setMessage(R.string.failed_to_purchase_invalid_id)
                .setPositiveButton(R.string.send_email) { d, _ ->
                    val emailIntent = Intent(Intent.ACTION_SENDTO)
                    emailIntent.type = "text/plain"
                    emailIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "Aris Premium Invalid Order id: ${it1.orderId}"
                    )
                    emailIntent.putExtra(Intent.EXTRA_TITLE, "Aris Premium Invalid Order Id")
                    emailIntent.data = Uri.parse("mailto:support@mail.example")
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "")
                    activity.startActivity(
                        Intent.createChooser(
                            emailIntent,
                            mContext.getString(R.string.send_email)
                        )
                    )
                    d.dismiss()
                }.show()
        } else {
            logDebug("valid")

            // Same labels as in onGoPremiumClick, used for the update log entry.
            val state = when (it1.skuId) {
                PremiumSkus.singleSku() -> "Single"
                PremiumSkus.subscriptionSku() -> "Sub"
                else -> "VIP"
            }
            PremiumLogger.log(activity, mName, "update$state")

            if (it1.skuId == PremiumSkus.singleSku()) {
                logDebug("single")

                // The order save is not awaited; the progress closes and the state becomes
                // PURCHASED_SINGLE right away.
                saveOrder(it1, PurchaseItem.CODE_SUCCEED)
                pDialog.dismiss()
                this.state = PurchaseStatus.PURCHASED_SINGLE
                mHandler.post {
                    callBack?.onPurchasesUpdated(it1)
                }
                // Posted after the callback post, so callBack hears of the purchase before
                // onPurchaseRefresh sets the premium flag and closes this dialog.
                mHandler.post {
                    onPurchaseRefresh()
                }
            } else {
                logDebug("set VIP")
                // The local VIP flag and the PremiumStateEvent come before any server write, so
                // they are set even if the later write fails.
                premuimPrefs.setVIP(true)
                mHandler.post {
                    EventBus.getDefault().post(PremiumStateEvent(true))
                }


                // vipOnly finishes here without saving the order or writing the user record.
                if (vipOnly) {
                    this.state = PurchaseStatus.PURCHASED_VIP
                    // after VIP purchased

                    mHandler.post {
                        callBack?.onPurchasesUpdated(it1)
                        pDialog.dismiss()
                        displayVipDialog()
                    }
                } else {
                    // Without a user, login comes first so the order and the VIP flag can carry
                    // the user's id; if the login event carries no user, updateVipStates still
                    // runs and skips the write.
                    if (currentUser == null) {
                        // user not logged in
                        mHandler.post {
                            showLogin {
                                saveOrder(it1, PurchaseItem.CODE_SUCCEED) {
                                    updateVipStates(it1, 0, pDialog)
                                }
                            }
                        }
                    } else {
                        mHandler.post {
                            saveOrder(it1, PurchaseItem.CODE_SUCCEED) {
                                updateVipStates(it1, 0, pDialog)
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Marks premium locally and closes the dialog; onDismiss then reports PURCHASED_SINGLE.
     */
    private fun onPurchaseRefresh() {
        premuimPrefs.setPremium(true)
        dismissDialog()
    }

    private fun onPurchaseSettled() {
        logDebug("purchase settled")
    }

    /**
     * Logged in means a stored user with a non-empty id.
     */
    private fun isLoggedIn(): Boolean {
        return currentUser?.id != null && currentUser!!.id.isNotEmpty()
    }

    /**
     * Shows the success dialog, lets PurchaseVerifier.decorate adjust it, then closes the billing
     * dialog, which runs onDismiss.
     */
    private fun displayVipDialog() {
        PremiumLogger.log(activity, mName, "displayVIPDialog")
        val dialog = Dialog(mContext, indi.shinado.piping.pipes.R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_became_vip)
        dialog.show()

        PurchaseVerifier.decorate(dialog)
        dismissDialog()
    }

    private fun logDebug(message: String) {
        Logger.d("BillingDialog", message)
    }

    /**
     * Errors from unregistering, for example when show never registered, are ignored.
     */
    private fun onDismiss(dialog: DialogInterface?) {
        logDebug("dismiss")

        try {
            EventBus.getDefault().unregister(this)
        } catch (e: Exception) {
        }

        // Posted, so the dismiss callback receives state as it stands once the current code has
        // finished.
        mHandler.post {
            notifyDismissed()
        }
    }

    private fun notifyDismissed() {
        dismissCb(state)
    }

    /**
     * Looks only inside the dialog's own content and returns null when the id is absent.
     */
    private fun <T : View> findViewById(viewRes: Int): T? {
        return dialog.findViewById(viewRes)
    }

    private fun setCancelable(flag: Boolean) {
        dialog.setCanceledOnTouchOutside(flag)
    }

    private fun createDialogBuilder(): AlertDialog.Builder {
        return AlertDialog.Builder(mContext, R.style.Base_Theme_AppCompat_Dialog)
    }

    private fun setLayout(layoutRes: Int) {
        dialog.setContentView(layoutRes)
    }

    /**
     * Turns ISucceedCallback into the Boolean continuation used by saveOrder and logs the outcome.
     */
    private inner class SaveCallback(val callback: (Boolean) -> Unit) : ISucceedCallback {
        override fun onFail(msg: String?) {
            logDebug("save failed: $msg")
            callback(false)
        }

        override fun onSucceed(id: String?) {
            logDebug("save succeed")
            callback(true)
        }
    }

    /**
     * Returns true once the retry counter reaches MAX_TIMES: the state becomes PURCHASE_FAILED,
     * callBack gets a cancellation, the billing dialog closes and an alert offers a support email.
     * Returns false otherwise, and updateVipStates retries.
     */
    private fun handleMaxRetry(purchase: PurchaseItem, times: Int): Boolean {
        return if (times >= MAX_TIMES) {
            PremiumLogger.log(activity, mName, "MaxRetry")
            state = PurchaseStatus.PURCHASE_FAILED

            mHandler.post {
                // -203: maximum number of retries reached
                callBack?.onPurchaseCancelled(purchase, -203)
            }

            // Closing here makes onDismiss report PURCHASE_FAILED to the dismiss callback.
            dismissDialog()
            createDialogBuilder().setTitle(R.string.failed)
                .setMessage(R.string.failed_to_write_purchase_info)
                .setPositiveButton(R.string.send_email) { dialog, _ ->
                    val emailIntent = Intent(Intent.ACTION_SENDTO)
                    emailIntent.type = "text/plain"
                    emailIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "Error message: [max retry reached]"
                    )
                    emailIntent.putExtra(
                        Intent.EXTRA_TITLE,
                        "Aris Premium Error in purchasing VIP"
                    )
                    emailIntent.data = Uri.parse("mailto:support@mail.example")
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "")
                    mContext.startActivity(
                        Intent.createChooser(
                            emailIntent,
                            mContext.getString(R.string.send_email)
                        )
                    )

                    dialog.dismiss()
                }.show()
            true
        } else false
    }

    /**
     * Formats milliseconds as HH:MM:SS. For example, 3,725,000 ms is 3725 s, that is 1 hour, 125 s
     * left, 2 minutes and 5 seconds, giving "01:02:05". Hours are not capped, so 100 hours prints
     * as "100:00:00".
     */
    private fun formatTime(ms: Long): String {
        // Integer division drops fractions of a second, so 999 ms prints as "00:00:00".
        var seconds = (ms / 1000).toInt()
        val hours = seconds / 3600

        seconds -= hours * 3600

        val minutes = seconds / 60
        seconds %= 60

        return "${hours.twoDigits()}:${minutes.twoDigits()}:${seconds.twoDigits()}"
    }

    /**
     * Pads values below ten with a leading zero; 10 and above print unchanged.
     */
    private fun Int.twoDigits() = if (this >= 10) this.toString() else "0$this"
}
