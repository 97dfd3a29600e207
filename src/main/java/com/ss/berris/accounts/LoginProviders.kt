/*
 * A single entry point that returns the platform's AbsLogin.
 */
package com.ss.berris.accounts

import indi.shinado.piping.account.AbsLogin

object LoginProviders {

    /**
     * The sign-in of the platform the app runs on.
     */
    fun PlatformLogin(): AbsLogin? = PlatformSignIn()

}
