package com.ss.arison.a3is

import android.view.View
import com.ss.aris.open.pipes.entity.Pipe
import com.ss.arison.BaseAppDrawerLauncher
import com.ss.arison.R

/**
 * A launcher with a dock: its apps button opens the drawer, and apps can be added to its folder.
 */
abstract class BaseDockLauncher : BaseAppDrawerLauncher() {

    override fun onSystemReady() {
        super.onSystemReady()
        that.findViewById<View>(R.id.btn_apps).setOnClickListener { openDrawer() }
    }

    override fun canAddToFolder(pipe: Pipe): Boolean {
        return true
    }
}
