// Stands in for the platform (Google) sign-in: there is no platform account on this device,
// so login() reports failed.
package com.ss.berris.accounts

import indi.shinado.piping.account.AbsLogin

class PlatformSignIn : AbsLogin() {

    override fun login() {
        listener.onFailed()
    }

}
