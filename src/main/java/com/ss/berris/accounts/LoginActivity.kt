/*
 * Runs the sign-in flow. A platform login helper or a password form produces a UserInfo, and
 * signInWithCloud looks that user up in the cloud "Users" table. A stored account has its points,
 * applied themes and VIP state merged through handleLoggedInUser; otherwise signUpWithCloud
 * creates a new row. Both paths end in completeLogin, which stores the user through UserManager
 * and finishes the activity, unless a share-flow user without a profile picture is sent to
 * AccountDialog. All dialogs share the finishOnDismiss flag: while it is true, dismissing the
 * login dialog posts a null UserLoginEvent and closes the activity.
 */
package com.ss.berris.accounts

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import app.remoteconfig.RemoteConfigManager
import aris.hacker.launcher.madrid.R
import com.google.android.play.core.review.ReviewManagerFactory
import com.ss.berris.account.AccountDialog
import com.ss.berris.account.UserInfoMapper
import com.ss.berris.analytics.AdTracker
import com.ss.berris.events.PremiumStateEvent
import com.ss.berris.impl.LocalPrefs
import com.ss.berris.impl.PremiumChecker
import com.ss.berris.policy.PolicyActivity
import com.ss.berris.saas.LeanCloudObject
import com.ss.berris.saas.LeanCloudQuery
import com.ss.common.base.ActivityHelper
import com.ss.common.base.BaseActivity

import indi.shinado.piping.account.AbsLogin
import indi.shinado.piping.account.UserInfo
import indi.shinado.piping.account.UserLoginEvent
import indi.shinado.piping.account.UserManager
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.saas.IFoundCallback
import indi.shinado.piping.saas.ISObject
import indi.shinado.piping.saas.ISucceedCallback
import indi.shinado.piping.saas.SaasFactory
import indi.shinado.piping.utils.WebsiteUtil

import org.greenrobot.eventbus.EventBus

/**
 * onCreate sets no content view, so all UI is dialogs shown on top, and the activity finishes when
 * the flow ends or is cancelled.
 */
class LoginActivity : BaseActivity() {

    /**
     * Receives init, login, onActivityResult and destroy calls over the activity's life; results
     * come back through the listener given in onCreate.
     */
    private val loginHelper = LoginProviders.PlatformLogin()!!

    /**
     * Copied from the "flag" extra. 3 is the share flow (new-user dialog, share texts, picture
     * check in completeLogin) and 5 swaps in theme texts; any value also goes to
     * UserManager.login.
     */
    private var loginFlag = 0
    /**
     * Read from the "from" extra and only passed on to AccountDialog.
     */
    private var fromSource = 0
    /**
     * The login dialog currently on screen; it is replaced when the password form opens, so later
     * dismiss calls reach the newest one.
     */
    private var loginDialog: Dialog? = null
    /**
     * Cleared once login succeeds, so the dismiss listener set in setupPrivacyCheckbox no longer
     * treats closing the dialog as a cancel.
     */
    private var finishOnDismiss = true
    private var userManager: UserManager? = null

    companion object LAUNCHER {

        /**
         * start always sends from = 0, and flag defaults to 0, the plain login path.
         */
        fun start(context: Context, flag : Int = 0){
            context.startActivity(Intent(context, LoginActivity::class.java).putExtra("flag", flag).putExtra("from", 0))
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityHelper.setup(this)

        // A missing intent or a missing extra both give 0.
        loginFlag = intent?.getIntExtra("flag", 0) ?: 0
        fromSource = intent?.getIntExtra("from", 0) ?: 0
        userManager = UserManager(this)

        // Failure only shows a toast and leaves the dialog open for another try; success without a
        // UserInfo does nothing, so the dialog stays up.
        loginHelper.init(this, object : AbsLogin.OnLoginResultListener{
            override fun onFailed() {
                Toast.makeText(this@LoginActivity, R.string.login_failed, Toast.LENGTH_LONG).show()
            }

            override fun onSucceed(platform: String, info: UserInfo?, token: String?) {
                log("login succeed from 3rd platform")
                if (info != null) signInWithCloud(platform, info)
            }

        })

        // special case to deal with sharing: at this point user should already logged in
        if(loginFlag == 3) {
            // Reads a fresh UserManager; if no user is stored, the share flow falls back to the
            // login dialog.
            val user = UserManager(this).getUser()
            if (user == null) showLoginDialog()
            else showNewUserDialog(user)

        } else{
            // Both steps run: a stored user with a non-empty id is checked for premium in the
            // background, while the login dialog is still shown.
            val user = userManager!!.getUser()
            if(user != null && !user.id.isNullOrEmpty()) checkPremiumStatus(user.id);

            showLoginDialog()
        }

    }

    private fun showNewUserDialog(user: UserInfo) {
        // Mode 3 is passed to AccountDialog, and closing that dialog in any way ends the activity.
        val dialog = AccountDialog(this, user, 3, fromSource)
        dialog.setOnDismissListener {
            log("finish 2")
            finish()
        }
        dialog.show()
    }

    private fun generateInvitationCode(): String {
        // Long.toHexString treats the value as unsigned, so a negative value gives 16 digits and a
        // small one gives fewer (255 gives "ff"); uniqueness is not checked.
        return java.lang.Long.toHexString(java.security.SecureRandom().nextLong())
    }

    private fun showLoginDialog(){
        // When PremiumChecker says so, the platform login starts at once with no dialog, so
        // loginDialog stays null and no dismiss listener can finish the activity.
        if(PremiumChecker.shouldLoginDirectly()) {
            loginHelper.login()
        } else{
            loginDialog = Dialog(this, indi.shinado.piping.pipes.R.style.MGDialog)
            loginDialog!!.setContentView(R.layout.dialog_login_premium)
            // Custom texts from the intent are applied first, and flags 3 and 5 overwrite them
            // below.
            if (intent.hasExtra("contentResId"))
                loginDialog!!.findViewById<TextView>(R.id.login_subtitle_tv).setText(intent.getIntExtra("contentResId", R.string.aris_premium_explained))
            if (intent.hasExtra("titleResId"))
                loginDialog!!.findViewById<TextView>(R.id.login_title_tv).setText(intent.getIntExtra("titleResId", R.string.login_to_access_your_premiumship))
            // The dialog is shown before setupPrivacyCheckbox attaches its dismiss listener.
            loginDialog!!.show()

            setupPrivacyCheckbox(loginDialog!!)

            when (loginFlag) {
                3 -> {
                    loginDialog!!.findViewById<TextView>(R.id.login_title_tv).setText(R.string.login_to_share)
                    loginDialog!!.findViewById<TextView>(R.id.login_subtitle_tv).setText(R.string.login_to_share_content)
                }
                5 -> {
                    loginDialog!!.findViewById<TextView>(R.id.login_title_tv).setText(R.string.login_to_apply_themes_title)
                    loginDialog!!.findViewById<TextView>(R.id.login_subtitle_tv).setText(R.string.login_to_apply_themes_subtitle)
                }
            }

            loginDialog!!.findViewById<View>(R.id.btn_login).setOnClickListener {
                // Login starts only after the privacy checkbox is ticked; otherwise a toast asks
                // for agreement.
                if (loginDialog!!.findViewById<CheckBox>(com.applovin.sdk.R.id.checkbox).isChecked) {
                    loginHelper.login()
                } else {
                    Toast.makeText(
                        this,
                        R.string.privacy_policy_not_agreed,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            loginDialog!!.findViewById<View>(R.id.btn_login_with_pwd).setOnClickListener {
                // The old dismiss listener is replaced with an empty one first. Without this,
                // dismissing here would post a null login event and finish the activity.
                loginDialog!!.setOnDismissListener {  };
                loginDialog!!.dismiss()
                // The new dialog gets its own finishing dismiss listener from
                // setupPrivacyCheckbox, so closing the password form cancels the whole login.
                loginDialog = Dialog(this, indi.shinado.piping.pipes.R.style.MGDialog)
                loginDialog!!.setContentView(R.layout.dialog_login_with_pwd_4play)
                setupPrivacyCheckbox(loginDialog!!)

                loginDialog!!.findViewById<View>(R.id.btn_login).setOnClickListener {
                    if (loginDialog!!.findViewById<CheckBox>(com.applovin.sdk.R.id.checkbox).isChecked) {
                        val account = loginDialog!!.findViewById<EditText>(R.id.account_input).text.toString()
                            val pwd = loginDialog!!.findViewById<EditText>(R.id.account_pwd).text.toString()

                        // built-in test account, named by the remote config
                        val remoteConfig = RemoteConfigManager()
                        // Only a non-empty account that equals the remote-config test account,
                        // with a matching password, is accepted; every other input gets the error
                        // toast.
                        if(account.isNotEmpty() && account == remoteConfig.getString(RemoteConfigManager.testAccount)
                                && pwd == remoteConfig.getString(RemoteConfigManager.testAccountPwd)){
                            // A fixed user is passed as platform "test", which signInWithCloud
                            // looks up by platformId like any other non-ARIS platform.
                            val info = UserInfo("abcd1234", "efgh5678", "test@sample.example", "test user", "", 0,0, "", "", "")
                            signInWithCloud("test", info)
                        } else {
                            Toast.makeText(
                                this,
                                "Wrong Account or password",
                                Toast.LENGTH_LONG
                            ).show()
                        }

                    } else {
                        Toast.makeText(
                            this,
                            R.string.privacy_policy_not_agreed,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                loginDialog!!.show()
            }


        }

    }

    private fun setupPrivacyCheckbox(dialog: Dialog  ) {
        // The clickable range is found by searching the formatted text for the policy name.
        val policyName = getString(R.string.privacy_policy_en)
        val text = getString(R.string.agree_privacy_policy, policyName)
        val spannableStringBuilder = SpannableStringBuilder(text)
        val policySpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                PolicyActivity.Launcher.start(this@LoginActivity, 2);
            }
        }
        val start = text.indexOf(policyName)
        spannableStringBuilder.setSpan(policySpan, start, start + policyName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val privacyTv = dialog.findViewById<TextView>(R.id.checkbox_text)
        // If setting the span text or the link movement throws, tapping the whole text view opens
        // the policy page instead.
        try {
            privacyTv.setText(spannableStringBuilder)
            privacyTv.movementMethod = LinkMovementMethod.getInstance()
        } catch (e: Exception){
            privacyTv.setOnClickListener {
                PolicyActivity.Launcher.start(this, 2);
            }
        }

        // This overwrites any dismiss listener on the dialog; while finishOnDismiss is true,
        // closing it reports a null user and ends the activity.
        dialog.setOnDismissListener {
            if(finishOnDismiss) {
                EventBus.getDefault().post(UserLoginEvent(null))
                log("finish 3")
                finish()
            }
        }
    }

    private fun completeLogin(user: UserInfo) {
        // Cleared before dismiss, so the dialog's listener does not also post a null login event
        // and finish.
        finishOnDismiss  = false
        loginDialog?.dismiss()

        // In the share flow, a null or blank profile picture sends the user to AccountDialog
        // instead of storing them here; that dialog's dismiss ends the activity.
        if(loginFlag == 3 && (user.profilePic == null || user.profilePic.isBlank())){
            showNewUserDialog(user)
        } else {
            // loginFlag is passed to UserManager.login together with the user.
            UserManager(this@LoginActivity).login(user, loginFlag)
            log("finish 1")
            finish()
        }
    }

    private fun requestReview() {
        log("rateUs");
        // Asks the Play review API for a review flow; if the request fails, the store page for
        // this package opens instead.
        val reviewManager= ReviewManagerFactory.create(this);
        val request= reviewManager.requestReviewFlow();
        request.addOnCompleteListener { task ->
            log("rateUs -> ${task.isSuccessful}")
            if(task.isSuccessful) {
                val reviewInfo = task.result
                (reviewManager.launchReviewFlow(this, reviewInfo)).addOnCompleteListener{complete->
                    log("rateUs -> complete")
                }
            } else{
                WebsiteUtil.start(this, "https://play.google.com/store/apps/details?id=${this.packageName}")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded so the login helper can read them.
        loginHelper.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        loginHelper.destroy()
    }

    private fun signInWithCloud(platform: String, user: UserInfo) {
        AdTracker.logEvent(this, "llogin", "login")
        log("signing in to Aris")
        // This progress dialog is dismissed on the found branches and after a failed query.
        val dialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.please_wait))
        val query = LeanCloudQuery()
        query.setName("Users")
        // Chooses the lookup key: email for ARIS-Email, phone for ARIS-Phone, and platformId
        // otherwise. Only email logins fail when nothing matches; the others sign up.
        val isEmailLogin = if ("ARIS-Email" == platform) {
            query.equalTo("email", user.email)
            true
        } else if ("ARIS-Phone" == platform) {
            query.equalTo("phone", user.phoneNumber)
            false
        } else {
            query.equalTo("platformId", user.platformId)
            false
        }

        query.find(object : IFoundCallback {
            override fun found(objs: List<ISObject>?) {
                AdTracker.logEvent(this@LoginActivity, "llogin", "succeed")
                if (objs != null && objs.isNotEmpty()) {
                    // Only the first match is used when several rows share the key.
                    val userObject = objs[0]
                    val accountMapped = UserInfoMapper.Parser.parse(userObject)
                    if(accountMapped != null) {
                        // Server points are merged with local points by LocalPrefs.mergePoints and
                        // written back onto the account before it is handled.
                        val points = accountMapped.getPoints(this@LoginActivity)
                        val localPrefs = LocalPrefs(this@LoginActivity)
                        val oldPoints = localPrefs.getLocalPoints();
                        val mergedPoints = localPrefs.mergePoints(points);
                        accountMapped.putPoints(this@LoginActivity, mergedPoints)

                        log("account found, id: " + accountMapped.id + ". " + "server: " + points + ", " +
                                "local: " + oldPoints + ", new: " + mergedPoints + ". json: " + accountMapped.points
                        )

                        // The theme sync saves in the background; handleLoggedInUser does not wait
                        // for it.
                        syncAppliedThemes(userObject);
                        handleLoggedInUser(accountMapped)

                        dialog.dismiss()

                    } else if(isEmailLogin){
                        Toast.makeText(this@LoginActivity, R.string.login_failed, Toast.LENGTH_LONG).show()
                        dialog.dismiss()
                        log("finish 4")
                        finish()
                    }
                    else {
                        log("account is null, signing up")
                        signUpWithCloud(dialog, user)
                    }
                } else {
                    if(isEmailLogin){
                        Toast.makeText(this@LoginActivity, R.string.login_failed, Toast.LENGTH_LONG).show()
                        dialog.dismiss()
                        log("finish 5")
                        finish()
                    } else {
                        log("account not found, sigining up")
                        signUpWithCloud(dialog, user)
                    }
                }
            }

            // The dismiss call is wrapped so that any exception it throws is ignored after the
            // error toast.
            override fun onFailed(error: String?) {
                AdTracker.logEvent(this@LoginActivity, "llogin", "error3")
                Toast.makeText(this@LoginActivity, error, Toast.LENGTH_LONG).show()
                try {
                    dialog.dismiss()
                } catch (t: Exception) {

                }

            }
        })
    }

    private fun signUpWithCloud(dialog: Dialog, user: UserInfo){
        // Each new account gets a fresh random invitation code before it is saved.
        user.invitationCode = generateInvitationCode()

        val localPrefs = LocalPrefs(this)
        // The local VIP flag is carried into the new row.
        val isVIP = localPrefs.isVIP()
        val p = LeanCloudObject()
        p.setName("Users")
        p.put("platformId", user.platformId)
        p.put("platform", "Google")
        p.put("language", user.language)
        p.put("location", user.location)
        p.put("name", user.nickName)
        p.put("isVIP", isVIP)
        p.put("email", user.email)
        p.put("profile", user.profilePic)
        p.put("points", user.points)
        p.put("phone", user.phoneNumber)
        p.put("invitationCode", user.invitationCode)
        p.save(object : ISucceedCallback {
            override fun onSucceed(id: String?) {
                // A save that returns no id shows an error toast and does not call completeLogin,
                // so the login dialog stays open.
                if (id != null) {
                    user.id = id

                    log("sign up succeed: $id")
                    completeLogin(user)

                } else {
                    Toast.makeText(
                        this@LoginActivity,
                        "error:2",
                        Toast.LENGTH_LONG
                    ).show()
                }

                // The progress dialog closes after the save, whichever way it went.
                dialog.dismiss()
            }

            override fun onFail(error: String?) {
                dialog.dismiss()
                Toast.makeText(this@LoginActivity, error ?: "error:1", Toast.LENGTH_LONG)
                    .show()
            }

        })
    }

    private fun syncAppliedThemes(userObject: ISObject) {
        log("updateAppliedThemes")
        val configs = InternalConfigs(this)
        // Builds the union of server and local ids: both comma lists are split, empties and
        // repeats are dropped, and each id is written with a trailing comma. For example, server
        // "a,b," and local "b,c" give "a,b,c,"; with neither present the result is an empty
        // string.
        val appliedThemes: String?  = listOfNotNull(userObject.getString("appliedThemes"), configs.appliedThemesIds).flatMap { it.split(",") }.filter { it.isNotEmpty() }.distinct().joinToString("") { "$it," }
        userObject.put("appliedThemes", appliedThemes)
        userObject.save(object: ISucceedCallback{
            override fun onSucceed(key: String?) {
                log("succeed")
                // Local ids are replaced only after the server save succeeds.
                configs.appliedThemesIds = appliedThemes
            }

            override fun onFail(msg: String?) {
                log("failed: $msg")
            }

        });
    }

    private fun handleLoggedInUser(user: UserInfo){
        val localPrefs = LocalPrefs(this)
        // A VIP account sets the local flag, posts a premium event and shows a welcome dialog
        // whose dismissal completes login.
        if(user.isVIPPremium){
            log("this dude is VIP! Welcome back!")
            localPrefs.setVIP(true)
            EventBus.getDefault().post(PremiumStateEvent(true))
            showWelcomeDialog(user);
        } else {
            // When the local flag is VIP but the remote one is not, the remote is set to true, and
            // login completes whether that save succeeds or fails.
            if (localPrefs.isVIP()) { //change remote to true
                log("not VIP, but local is vip, update")
                val p = SaasFactory.getObject(this, "Users")
                p.setObjectId(user.id);
                p.put("isVIP", true)
                p.save(object: ISucceedCallback{
                    override fun onSucceed(key: String?) {
                        log("isVIP changed to true")
                        completeLogin(user)
                    }

                    override fun onFail(msg: String?) {
                        log("isVIP changed failed")
                        completeLogin(user)
                    }
                })

            } else {
                log("not VIP, local not vip");
                completeLogin(user)
            }
        }
    }

    /**
     * Runs at start for an already stored user. A found account goes through handleLoggedInUser
     * and so through completeLogin; a missing or unparsable one only closes the progress dialog.
     */
    private fun checkPremiumStatus(id: String) {
        log("checking premium")
        val dialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.please_wait))
        val lc = LeanCloudQuery()
        lc.setName("Users")
        lc.equalTo("objectId", id)

        lc.find(object : IFoundCallback {
            override fun found(objs: List<ISObject>?) {
                if (objs != null && objs.isNotEmpty()) {
                    val `object` = objs[0]
                    val accountMapped = UserInfoMapper.Parser.parse(`object`)
                    if(accountMapped != null) {
                       log("account found, id: " + accountMapped.id)

                        handleLoggedInUser(accountMapped)

                        dialog.dismiss()

                    } else{
                            log("account is null, signing up")
                            dialog.dismiss()
                    }
                } else {
                   log("account not found, sigining up")
                   dialog.dismiss()
                }
            }

            override fun onFailed(error: String?) {
                Toast.makeText(this@LoginActivity, error, Toast.LENGTH_LONG).show()
                dialog.dismiss()
            }
        })
    }

    private fun showWelcomeDialog(user: UserInfo) {
        // Cleared before dismissing the login dialog, so only the welcome dialog's dismissal,
        // through completeLogin, ends the flow.
        finishOnDismiss  = false
        loginDialog?.dismiss()

        // go_review picks the rate-us variant; its button requests a review but does not close the
        // dialog.
        if(user.go_review) {
            AdTracker.logEvent(this, "go_review", "show");
            val dialog = Dialog(this, indi.shinado.piping.pipes.R.style.MGDialog)
            dialog.setContentView(R.layout.dialog_welcome_go_review)
            dialog.findViewById<TextView>(R.id.go_premium_title).setText(R.string.welcome_back_vip_privilege_title)
            dialog.setOnDismissListener { completeLogin(user) }
            dialog.show();

            dialog.findViewById<View>(R.id.btn_rate_us).setOnClickListener {
                AdTracker.logEvent(this, "go_review", "click");
                requestReview()
            }

            AdTracker.logSingleEvent(this, "VIP_Redeemed");

        } else {
            val dialog = Dialog(this, indi.shinado.piping.pipes.R.style.MGDialog)
            dialog.setContentView(R.layout.dialog_welcome_back)
            dialog.setOnDismissListener { completeLogin(user) }
            dialog.show()

            // The button only closes the dialog; completion runs from the dismiss listener, so any
            // other way of closing the dialog also completes login.
            dialog.findViewById<View>(R.id.btn_dismiss).setOnClickListener { dialog.dismiss() }
        }
    }

}
