/*
 * EventBus event that pairs an app pipe with whether the app was installed or removed.
 */
package indi.shinado.piping.pipes.system

import com.ss.aris.open.pipes.entity.Pipe

/**
 * An app was installed ([FLAG_INSTALLED]) or removed ([FLAG_REMOVED]).
 */
class AppInstallChangeEvent(val app: Pipe, val flag: Int) {
    companion object {
        const val FLAG_REMOVED = 1
        const val FLAG_INSTALLED = 2
    }
}
