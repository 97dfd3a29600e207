/*
 * Shows a platform ProgressDialog with a title and message and returns it for the caller to
 * dismiss.
 */
package com.ss.berris.dialog

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog

object Dialogs {

    fun showProgress(activity: Activity, title: String, message: String): Dialog {
        return ProgressDialog.show(activity, title, message)
    }
}
