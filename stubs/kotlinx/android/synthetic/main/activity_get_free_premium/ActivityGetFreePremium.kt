// Stands in for the code the removed kotlin-android-extensions plugin generated for
// layout activity_get_free_premium: the views GoPremiumFreeActivity reaches by id name.
package kotlinx.android.synthetic.main.activity_get_free_premium

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import aris.hacker.launcher.madrid.R

/**
 * Each access calls findViewById again, unlike the plugin's properties, which cache the views they
 * find.
 */
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val Activity.btn_earn_points: View get() = findViewById(R.id.btn_earn_points)
val Activity.btn_go_premium: View get() = findViewById(R.id.btn_go_premium)
val Activity.button_ctv: TextView get() = findViewById(R.id.button_ctv)
val Activity.progress_earn_point: View get() = findViewById(R.id.progress_earn_point)
