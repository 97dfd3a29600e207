/*
 * requireContext throws if the fragment is not attached when a message is shown.
 */
package com.ss.common.base

import android.widget.Toast
import androidx.fragment.app.Fragment

/**
 * Base of the app's fragments: a short message on screen.
 */
open class BaseFragment : Fragment() {

    fun showMessage(msg: String) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    }
}
