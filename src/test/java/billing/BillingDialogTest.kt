/*
 * Drives the premium dialog end to end on a Robolectric Home. Each test opens the dialog under
 * some name and promotion, picks a card, queues a fake order id with BillingClient.payNext and
 * presses the purchase button. It then checks the prices, the statuses, the local premium flags
 * and the cloud records written. Every async step is settled by idling the main looper, so helpers
 * such as click, open and records idle before they return. open must run in every test, because
 * tearDown dismisses dialog.
 */
package billing

import android.app.Dialog
import android.app.ProgressDialog
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import aris.hacker.launcher.madrid.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ss.berris.PurchaseResult.PurchaseStatus
import com.ss.berris.accounts.LoginActivity
import com.ss.berris.events.PremiumStateEvent
import com.ss.berris.home.Home
import com.ss.berris.impl.LocalPrefs
import com.ss.berris.impl.PremiumChecker
import com.ss.berris.saas.LeanCloudObject
import com.ss.berris.saas.LeanCloudQuery
import indi.shinado.piping.account.UserInfo
import indi.shinado.piping.account.UserManager
import indi.shinado.piping.saas.IFoundCallback
import indi.shinado.piping.saas.ISObject
import indi.shinado.piping.saas.ISucceedCallback
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowToast
import java.time.Duration

// billing is instrumented so that its clock is Robolectric's
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["billing"])
class BillingDialogTest {

    /**
     * Matches PurchaseVerifier's order id pattern, so purchases paid with it are accepted.
     */
    private val ok = "GPA.1234-5678-9012-34567"
    private lateinit var home: Home
    private lateinit var dialog: Dialog
    /**
     * The last status the dialog passed to its callback; null until the dialog reports.
     */
    private var result: PurchaseStatus? = null
    /**
     * Filled only while the test is registered on EventBus, which only paidVipPurchaseAfterLogin
     * does.
     */
    private val events = ArrayList<PremiumStateEvent>()

    @Subscribe
    fun onPremium(e: PremiumStateEvent) {
        events.add(e)
    }

    @Before
    fun setUp() {
        home = Robolectric.buildActivity(Home::class.java).setup().get()
        // Runs the startup work Home posted before any dialog opens.
        idle()
    }

    @After
    fun tearDown() {
        dialog.dismiss()
        idle()
        // Restores the shipped remote defaults so that a remote() override does not carry into the
        // next test.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    private fun remote(key: String, value: Any) = FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(key to value))

    /**
     * Posted main-thread work runs only when the looper is idled, so every helper that triggers UI
     * work calls this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(name: String = "settings", promotionEnd: Long = 0, url: String? = null) {
        if (::dialog.isInitialized) dialog.dismiss()
        // Written before the dialog is shown so that it sees this promotion end; 0 leaves no
        // promotion running, which gives the $9.99 price in skuFollowsOptionNameAndPromotion.
        home.getSharedPreferences("local_prefs", 0).edit().putLong("promotion_end", promotionEnd).apply()
        if (url == null) BillingDialog.showDialog(home, name) { result = it }
        else BillingDialog.showDialogWithUrl(home, name, url) { result = it }
        idle()
        // Requiring the purchase button skips other dialogs, such as a progress dialog.
        dialog = ShadowDialog.getShownDialogs().last { it.findViewById<View>(R.id.btn_go_premium) != null }
        // Clearing here means later nextStartedActivity checks see only the activities the dialog
        // starts.
        shadowOf(home).clearNextStartedActivities()
    }

    private fun view(id: Int, card: Int = 0): TextView =
        if (card == 0) dialog.findViewById(id) else dialog.findViewById<View>(card).findViewById(id)

    private fun text(id: Int, card: Int = 0) = view(id, card).text.toString()

    private fun click(id: Int) {
        dialog.findViewById<View>(id).performClick()
        idle()
    }

    private fun buy(id: Int = R.id.premium_selection_multiple, orderId: String? = ok) {
        click(id)
        // Queued before the button press so the fake billing pays with it; null queues nothing,
        // and the purchase is then cancelled.
        orderId?.let { BillingClient.payNext(it) }
        click(R.id.btn_go_premium)
    }

    private fun records(table: String, key: String, value: String): List<ISObject> {
        var found: List<ISObject> = emptyList()
        // records and cloudUser idle so that the cloud callback has run before the value is
        // returned; a failed query returns an empty list.
        LeanCloudQuery().apply { setName(table); equalTo(key, value) }.find(object : IFoundCallback {
            override fun found(objs: List<ISObject>?) { found = objs!! }
            override fun onFailed(error: String?) {}
        })
        idle()
        return found
    }

    private fun cloudUser(): UserInfo {
        var id = ""
        LeanCloudObject().apply { setName("Users"); put("isVIP", false) }.save(object : ISucceedCallback {
            override fun onSucceed(p0: String?) { id = p0!! }
            override fun onFail(p0: String?) {}
        })
        idle()
        // The user's id is the object id of the Users record just saved, so later checks can query
        // that record.
        return UserInfo(id, "p1", "a@b.c", "Ann", null, 0, 0, null, null, null)
    }

    private fun progressShown() = ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing }

    private fun color(card: Int) = dialog.findViewById<CardView>(card).cardBackgroundColor.defaultColor

    @Test
    fun opensWithCataloguePricesAndEachNamesTexts() {
        open()
        // With the default remote values, the single card is priced as a monthly subscription.
        assertTrue(dialog.isShowing && !progressShown())
        assertEquals("Free trial", text(R.id.purchase_title, R.id.premium_selection_single))
        assertEquals("\$0.99 / month", text(R.id.purchase_price, R.id.premium_selection_single))
        assertEquals("VIP", text(R.id.purchase_title, R.id.premium_selection_multiple))
        assertEquals("\$9.99", text(R.id.purchase_price, R.id.premium_selection_multiple))
        assertEquals("\$1.99", PremiumSkus.getPrice())

        // An empty url still takes the showDialogWithUrl path, which opens a bottom sheet without
        // the banner.
        open("previewWidget", url = "")
        assertTrue(dialog is BottomSheetDialog)
        assertEquals("This widget is locked", text(R.id.premium_dialog_subtitle_tv))
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.premium_banner).visibility)
        open("Ads")
        assertEquals("Too many ads?", text(R.id.premium_dialog_title_tv))
    }

    @Test
    fun selectionUpdatesCardsPrivilegesAndButton() {
        // Without subscriptions, the single card becomes a one-time unlock for $1.99.
        remote("has_subscription", false)
        open()
        assertEquals("\$1.99", text(R.id.purchase_price, R.id.premium_selection_single))
        // The text of the third privilege row, which is struck through while the single card is
        // selected.
        val privilege = (dialog.findViewById<ViewGroup>(R.id.privilege_group).getChildAt(2) as ViewGroup).getChildAt(1) as TextView
        assertEquals("Go Premium", text(R.id.btn_go_premium))
        click(R.id.premium_selection_single)
        assertEquals("Unlock", text(R.id.btn_go_premium))
        assertEquals(home.getColor(R.color.blue), color(R.id.premium_selection_single))
        assertTrue(privilege.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        click(R.id.premium_selection_multiple)
        assertEquals("Go Premium", text(R.id.btn_go_premium))
        assertEquals(home.getColor(R.color.blue), color(R.id.premium_selection_multiple))
        assertEquals(0, privilege.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG)

        // Under the name config the single card cannot be selected: the button text and the
        // highlight stay on VIP.
        open("config")
        click(R.id.premium_selection_single)
        assertEquals("Go Premium", text(R.id.btn_go_premium))
        assertEquals(home.getColor(R.color.blue), color(R.id.premium_selection_multiple))
    }

    @Test
    fun unpaidPurchaseIsCancelledAndTheDialogStays() {
        open()
        // With no order queued, the dialog stays open, reports nothing and writes no purchase
        // record.
        buy(orderId = null)
        assertTrue(dialog.isShowing && !progressShown())
        assertEquals(null, result)
        assertFalse(LocalPrefs(home).isPremium())
        assertTrue(records("Purchases", "packageName", home.packageName).isEmpty())
    }

    @Test
    fun paidSinglePurchase() {
        remote("has_subscription", false)
        open()
        buy(R.id.premium_selection_single)
        assertFalse(dialog.isShowing || progressShown())
        assertEquals(PurchaseStatus.PURCHASED_SINGLE, result)
        val order = records("Purchases", "orderId", ok).single()
        assertEquals(PremiumSkus.singleSku(), order.getString("sku"))
        // The state "0" is PurchaseItem.CODE_SUCCEED; a single purchase grants premium but not
        // VIP.
        assertEquals("0", order.getString("states"))
        assertFalse(LocalPrefs(home).isVIP())
    }

    @Test
    fun paidSinglePurchaseMakesPremium() {
        remote("has_subscription", false)
        open()
        buy(R.id.premium_selection_single)
        assertTrue(PremiumChecker.isPremium())
        open()
        // Reopening after the purchase shows the owned state instead of a price.
        assertEquals("You are premium", text(R.id.purchase_price, R.id.premium_selection_single))
    }

    @Test
    fun paidVipPurchaseAfterLogin() {
        EventBus.getDefault().register(this)
        val user = cloudUser()
        open()
        buy()
        // A VIP purchase made while logged out opens LoginActivity, and the VIP checks that follow
        // are made after the login below.
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        UserManager(home).login(user, 0)
        idle()
        assertTrue(LocalPrefs(home).isVIP())
        assertTrue(events.single().premium)
        assertEquals(user.id, records("Purchases", "orderId", ok).single().getString("uId"))
        // isVIP reads back from the Users record as the string "true".
        assertEquals("true", records("Users", "objectId", user.id).single().getString("isVIP"))
        // The latest dialog carrying btn_ok is the became-VIP dialog that
        // PurchaseVerifier.decorate wires.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok) != null)
        assertFalse(dialog.isShowing || progressShown())
        assertEquals(PurchaseStatus.PURCHASED_VIP, result)
    }

    @Test
    fun invalidOrderIdFailsWithAnAlert() {
        open()
        buy(orderId = "12345")
        // "12345" fails the order id pattern, yet it is still recorded, with ERROR_CODE_INVALID_ID
        // as its state.
        assertEquals("-201", records("Purchases", "orderId", "12345").single().getString("states"))
        assertEquals("Invalid order id", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.alertTitle).text.toString())
        assertFalse(LocalPrefs(home).isPremium())
        dialog.dismiss()
        idle()
        assertEquals(PurchaseStatus.PURCHASE_FAILED, result)
    }

    @Test
    fun loginEventHidesTheLoginButton() {
        open()
        click(R.id.btn_login)
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        UserManager(home).login(cloudUser(), 0)
        idle()
        // A login while the dialog is open hides its login button and shows a welcome toast.
        assertEquals(View.GONE, view(R.id.btn_login).visibility)
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast())
        dialog.dismiss()
        idle()
        assertEquals(PurchaseStatus.LOGGED_IN, result)
    }

    @Test
    fun skuFollowsOptionNameAndPromotion() {
        // One hour ahead on Robolectric's clock, so the promotion is running when each case opens.
        val hour = ShadowSystem.currentTimeMillis() + 3600_000
        // Expected sku and VIP price for each case: no promotion gives the original $9.99 sku, a
        // running promotion gives $4.99, and freePremium during a promotion gives the $2.99
        // discount sku.
        val cases = listOf(
            Triple("settings", 0L, PremiumSkus.vipOriginalSku() to "\$9.99"),
            Triple("settings", hour, PremiumSkus.vipSku() to "\$4.99"),
            Triple("freePremium", hour, PremiumSkus.vipDiscountSku() to "\$2.99")
        )
        cases.forEachIndexed { i, (name, end, expected) ->
            open(name, end)
            assertEquals(expected.second, text(R.id.purchase_price, R.id.premium_selection_multiple))
            // The invalid ids bad0, bad1 and bad2 fail verification but still record the sku, and
            // each can be found on its own.
            buy(orderId = "bad$i")
            assertEquals(expected.first, records("Purchases", "orderId", "bad$i").single().getString("sku"))
        }
        open()
        buy(R.id.premium_selection_single, "bad")
        // With the default remote values, the single card buys the subscription sku.
        assertEquals(PremiumSkus.subscriptionSku(), records("Purchases", "orderId", "bad").single().getString("sku"))
    }

    @Test
    fun promotionCountdownFormatsAndRunsOnInDiscountMode() {
        remote("displayCountDown", true)
        // 3_723_500 ms is 1 h 2 min 3.5 s, shown as 01:02:03 with the half second dropped.
        open(promotionEnd = ShadowSystem.currentTimeMillis() + 3_723_500)
        assertEquals("Promotion ends in 01:02:03", text(R.id.purchase_price_promotion, R.id.premium_selection_multiple))
        assertTrue(text(R.id.last_minute_counting).contains("01:02:03"))
        // 62 seconds later 3661.5 s remain, so the text reads 01:01:01; the countdown keeps
        // ticking on the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62))
        assertEquals("Promotion ends in 01:01:01", text(R.id.purchase_price_promotion, R.id.premium_selection_multiple))

        // In discount mode, a promotion ending in 1.5 s has run out after 3 s, yet the countdown
        // goes on below an hour, at 00:59:5x.
        open("discount", ShadowSystem.currentTimeMillis() + 1500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(text(R.id.purchase_price_promotion, R.id.premium_selection_multiple).startsWith("Promotion ends in 00:59:5"))
    }
}
