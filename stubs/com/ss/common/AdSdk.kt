// Stand-in for the ad network SDK's init state (the real SDK is not served). Test ads need no
// start-up, so the SDK counts as initiated from the first call.
package com.ss.common

class AdSdk private constructor() {

    val isInitiated = true

    companion object {
        private val instance = AdSdk()

        @JvmStatic
        fun getInstance(): AdSdk = instance
    }
}
