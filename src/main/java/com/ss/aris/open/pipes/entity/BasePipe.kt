/*
 * Subclasses run and draw each Pipe; Pipe hands execution and icon lookup back here.
 */
package com.ss.aris.open.pipes.entity

import android.graphics.drawable.Drawable

/**
 * A provider of pipes (entries a launcher can show and run), known by its id.
 */
abstract class BasePipe(val id: Int) {

    abstract fun startExecution(pipe: Pipe)

    abstract fun getIcon(pipe: Pipe): Drawable
}
