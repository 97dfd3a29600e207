/*
 * AdsHome implements this with a Dialog in the MGDialog style.
 */
package com.ss.berris

import android.app.Dialog

/**
 * A host that creates the dialogs of its launcher.
 */
interface IDialog {
    fun createDialog(): Dialog
}
