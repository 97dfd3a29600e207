/*
 * A pass-through screen: it reads the payload that createIntent stored and forwards only flag and
 * themeId to Home.
 */
package fcm

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ss.berris.home.Home

/**
 * Opened by a tapped push notification: starts Home with the payload's flag and theme id.
 */
class FirebaseMessageHandleActivity : Activity() {

    companion object {
        fun createIntent(context: Context, payload: FcmPayload): Intent {
            return Intent(context, FirebaseMessageHandleActivity::class.java).putExtra("payload", payload)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the payload extra this cast throws, so the activity is started through
        // createIntent.
        val payload = intent.getSerializableExtra("payload") as FcmPayload
        startActivity(
            Intent(this, Home::class.java)
                .putExtra("flag", payload.flag)
                .putExtra("themeId", payload.themeId)
        )
        // Finishing at once keeps this screen out of the back stack.
        finish()
    }
}
