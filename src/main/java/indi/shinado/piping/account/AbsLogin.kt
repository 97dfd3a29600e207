/*
 * Subclasses implement login and report through the listener stored by init, so init must run
 * first or any use of listener throws. onActivityResult and destroy are empty hooks to override.
 */
package indi.shinado.piping.account

import android.app.Activity
import android.content.Intent

/**
 * A sign-in through another platform's account.
 */
abstract class AbsLogin {

    protected lateinit var listener: OnLoginResultListener

    open fun init(activity: Activity, listener: OnLoginResultListener) {
        this.listener = listener
    }

    abstract fun login()

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    open fun destroy() {
    }

    interface OnLoginResultListener {

        fun onFailed()

        fun onSucceed(platform: String, info: UserInfo?, token: String?)

    }

}
