/*
 * Holds the launcher's pipes and looks one up by id.
 */
package indi.shinado.piping.pipes

import android.content.Context
import com.ss.aris.open.pipes.entity.BasePipe
import indi.shinado.piping.pipes.impl.search.applications.ApplicationPipe

/**
 * The pipe providers of a launcher.
 */
class PipeManager(context: Context) {

    private val pipes: List<BasePipe> = listOf(ApplicationPipe(context))

    fun getBasePipeById(id: Int): BasePipe {
        // first throws NoSuchElementException when no pipe has the id; ApplicationPipe.ID, which
        // is 2, is the only id that resolves.
        return pipes.first { it.id == id }
    }
}
