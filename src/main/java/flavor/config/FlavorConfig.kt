/*
 * Pro only when PremiumChecker reports the flavour exactly as "pro".
 */
package flavor.config

import com.ss.berris.impl.PremiumChecker

object FlavorConfig {

    fun isPro(): Boolean = PremiumChecker.getFlavor() == "pro"
}
