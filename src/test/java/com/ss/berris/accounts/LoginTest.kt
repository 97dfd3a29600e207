/*
 * Tests the login flow: LoginActivity's dialogs, password sign-in, and record lookup in the
 * "Users" store. The test object subscribes to EventBus to collect UserLoginEvent and
 * PremiumStateEvent posts. seed() and users() write and read records through LeanCloudObject and
 * LeanCloudQuery, then idle the main looper so the callbacks fill their results before returning.
 * Tests assert on toasts, dialog views, local preferences and stored records. Remote config
 * defaults are reset after every test because one test overrides a value.
 */
package com.ss.berris.accounts

import android.app.Activity
import android.app.Application
import android.app.ProgressDialog
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import app.remoteconfig.RemoteConfigManager
import aris.hacker.launcher.madrid.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ss.berris.events.PremiumStateEvent
import com.ss.berris.home.Home
import com.ss.berris.impl.LocalPrefs
import com.ss.berris.policy.PolicyActivity
import com.ss.berris.saas.LeanCloudObject
import com.ss.berris.saas.LeanCloudQuery
import indi.shinado.piping.account.UserInfo
import indi.shinado.piping.account.UserLoginEvent
import indi.shinado.piping.account.UserManager
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.saas.IFoundCallback
import indi.shinado.piping.saas.ISObject
import indi.shinado.piping.saas.ISucceedCallback
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Events are appended in the order they are posted. JUnit creates a new instance per test, so
     * the lists start empty each time.
     */
    private val logins = ArrayList<UserLoginEvent>()
    private val premiumEvents = ArrayList<PremiumStateEvent>()

    @Subscribe
    fun onLogin(e: UserLoginEvent) { logins.add(e) }

    @Subscribe
    fun onPremium(e: PremiumStateEvent) { premiumEvents.add(e) }

    /**
     * Registered before every test and unregistered after it, so an earlier test's instance never
     * collects later events.
     */
    @Before
    fun register() = EventBus.getDefault().register(this)

    @After
    fun unregister() {
        EventBus.getDefault().unregister(this)
        // wrongPasswordToasts swaps in a different test_account default. Restoring the XML
        // defaults keeps that from leaking into other tests.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
    }

    /**
     * Runs the main-looper tasks that are already due, without advancing the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * LoginActivity.start() is called from a real caller activity. The intent it queues is then
     * used to build LoginActivity, so the test sees the same extras and flag as production.
     */
    private fun start(flag: Int = 0): LoginActivity {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        LoginActivity.start(caller, flag)
        return Robolectric.buildActivity(LoginActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
    }

    /**
     * Switches the first dialog to the password form, ticks the policy box, and submits. Without
     * the tick, login is refused, as the first test shows.
     */
    private fun loginWithPwd(account: String = "test", pwd: String = "testpwd") {
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_login_with_pwd).performClick()
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.account_input).setText(account)
        d.findViewById<EditText>(R.id.account_pwd).setText(pwd)
        d.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        d.findViewById<View>(R.id.btn_login).performClick()
        idle()
    }

    /**
     * Creates a "Users" record with platformId "efgh5678" plus the given fields and returns its
     * objectId. The result is an empty string if the save fails, since onFail does nothing.
     */
    private fun seed(vararg fields: Pair<String, Any>): String {
        val o = LeanCloudObject()
        o.setName("Users")
        o.put("platformId", "efgh5678")
        fields.forEach { o.put(it.first, it.second) }
        var saved = ""
        o.save(object : ISucceedCallback {
            override fun onSucceed(id: String?) { saved = id!! }
            override fun onFail(msg: String?) {}
        })
        idle()
        return saved
    }

    /**
     * Returns every "Users" record. The result is empty both when there are none and when the
     * query fails.
     */
    private fun users(): List<ISObject> {
        var found: List<ISObject> = emptyList()
        LeanCloudQuery().apply { setName("Users") }.find(object : IFoundCallback {
            override fun found(objs: List<ISObject>?) { found = objs!! }
            override fun onFailed(error: String?) {}
        })
        idle()
        return found
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun uncheckedBoxToastsAndPolicyLinkOpensPolicyAndPlatformLoginFails() {
        // Flag 5 selects the apply-themes title. The checks that follow run in order: refusal
        // without the box ticked, the policy link, and then the platform login failing.
        start(5)
        val d = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.login_to_apply_themes_title), d.findViewById<TextView>(R.id.login_title_tv).text.toString())
        d.findViewById<View>(R.id.btn_login).performClick()
        assertEquals(app.getString(R.string.privacy_policy_not_agreed), toast())
        val tv = d.findViewById<TextView>(R.id.checkbox_text)
        (tv.text as Spanned).getSpans(0, tv.text.length, ClickableSpan::class.java)[0].onClick(tv)
        assertEquals(PolicyActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        d.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        d.findViewById<View>(R.id.btn_login).performClick()
        assertEquals(app.getString(R.string.login_failed), toast())
    }

    @Test
    fun wrongPasswordToasts() {
        val a = start()
        // A bad password toasts and leaves the activity open, and no record is created.
        loginWithPwd(pwd = "nope")
        assertEquals("Wrong Account or password", toast())
        assertFalse(a.isFinishing)
        assertTrue(users().isEmpty())

        // After test_account is overridden to "other", the default credentials no longer create a
        // record either.
        RemoteConfigManager().initConfig()
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("test_account" to "other"))
        start()
        loginWithPwd()
        assertTrue(users().isEmpty())
    }

    @Test
    fun testAccountSignsUpThenSignsInAgainAndFindsTheRecord() {
        val a = start()
        loginWithPwd()
        val record = users().single()
        val user = UserManager(app).getUser()!!
        assertEquals(record.getString("objectId"), user.id)
        assertEquals(record.getString("invitationCode"), user.invitationCode)
        assertEquals(user.id, logins.single().user!!.id)
        assertTrue(a.isFinishing)

        // Clearing the "user" preferences drops the local account, as on a new device. The second
        // login must find the existing record rather than create one.
        app.getSharedPreferences("user", 0).edit().clear().commit() // a fresh device
        val b = start()
        loginWithPwd()
        assertEquals(1, users().size)
        assertEquals(user.id, UserManager(app).getUser()!!.id)
        assertEquals(user.invitationCode, UserManager(app).getUser()!!.invitationCode)
        assertTrue(b.isFinishing)
    }

    @Test
    fun vipRecordIsWelcomed() {
        // With an existing VIP record, the premium event fires at once. The login event waits
        // until the welcome dialog is dismissed.
        seed("isVIP" to true)
        val a = start()
        loginWithPwd()
        assertTrue(LocalPrefs(app).isVIP())
        assertTrue(premiumEvents.single().premium)
        assertTrue(logins.isEmpty())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_dismiss).performClick()
        idle()
        assertTrue(logins.single().user!!.isVIPPremium)
        assertTrue(a.isFinishing)
    }

    @Test
    fun dismissPostsNullAndFinishes() {
        val a = start()
        // Dismissing the first dialog without logging in posts a login event with a null user and
        // finishes the activity.
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        assertNull(logins.single().user)
        assertTrue(a.isFinishing)
    }

    @Test
    fun foundRecordMergesPointsSyncsThemesAndTakesLocalVipToCloud() {
        // The cloud record holds 50 points for this package and the device holds 10. After login
        // both read 50.
        seed("isVIP" to false, "points" to "{\"${app.packageName}\":50}", "appliedThemes" to "a,")
        LocalPrefs(app).addPoints(10)
        LocalPrefs(app).setVIP(true)
        InternalConfigs(app).appliedThemesIds = "a,b,"
        start()
        loginWithPwd()
        assertEquals(50, LocalPrefs(app).loadPoints())
        assertEquals(50, logins.single().user!!.getPoints(app))
        val record = users().single()
        // A VIP flag that exists only locally is pushed to the record as "true". The local theme
        // list "a,b," replaces the record's "a," in both places.
        assertEquals("true", record.getString("isVIP"))
        assertEquals("a,b,", record.getString("appliedThemes"))
        assertEquals("a,b,", InternalConfigs(app).appliedThemesIds)
    }

    @Test
    fun flag3UserWithoutPictureGetsAccountDialog() {
        // Flag 3 selects the share title. Because the account has no picture, a name dialog
        // appears before any login event is posted.
        start(3)
        assertEquals(app.getString(R.string.login_to_share), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.login_title_tv).text.toString())
        loginWithPwd()
        assertTrue(logins.isEmpty())
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.account_name).setText("neo")
        d.findViewById<View>(R.id.btn_ok).performClick()
        assertEquals("neo", UserManager(app).getUser()!!.nickName)
    }

    @Test
    fun storedUserHasPremiumCheckedInCloud() {
        // A stored user whose id matches no record keeps VIP off, and no progress dialog may be
        // left showing.
        UserManager(app).login(UserInfo("unknown", "p", "", "", "", 0, 0, "", "", ""), 0)
        start()
        assertFalse(LocalPrefs(app).isVIP())
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && it is ProgressDialog })

        // Once a VIP record exists and the stored user carries its id, starting the activity
        // restores VIP and shows the welcome-back title.
        val id = seed("isVIP" to true, "go_review" to true)
        UserManager(app).login(UserInfo(id, "efgh5678", "", "", "", 0, 0, "", "", ""), 0)
        start()
        assertTrue(LocalPrefs(app).isVIP())
        assertEquals(app.getString(R.string.welcome_back_vip_privilege_title),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.go_premium_title).text.toString())
    }

    @Test
    fun redeemOfUnknownCodeIsRefused() {
        val controller = Robolectric.buildActivity(Home::class.java).setup()
        controller.get().redeem("NOCODE")
        idle()
        assertEquals(app.getString(R.string.redeem_code_invalid), toast())
        assertFalse(LocalPrefs(app).isPremium())

        val shown = ShadowToast.shownToastCount()
        // The second redeem is followed by destroying Home before its result is delivered. That
        // result must then produce no toast and leave no dialog showing.
        controller.get().redeem("NOCODE")
        controller.pause().stop().destroy()
        idle()
        assertEquals(shown, ShadowToast.shownToastCount())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
