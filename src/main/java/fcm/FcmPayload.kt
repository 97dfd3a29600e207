/*
 * Serializable so that FirebaseMessageHandleActivity can carry it as an intent extra. flag takes
 * one of the five constants below, and themeId defaults to 0.
 */
package fcm

import java.io.Serializable

/**
 * A push message: what the notification shows and what Home does when it is tapped ([flag],
 * with [themeId] for FLAG_FREE_THEME).
 */
class FcmPayload(
    val title: String?,
    val content: String?,
    val icon: String?,
    val image: String?,
    val flag: Int,
    val themeId: Int = 0
) : Serializable {
    companion object {
        const val FLAG_UNLOCK = 1
        const val FLAG_THEMES_3 = 2
        const val FLAG_THEMES_7 = 3
        const val FLAG_SCRIPT = 4
        const val FLAG_FREE_THEME = 5
    }
}
