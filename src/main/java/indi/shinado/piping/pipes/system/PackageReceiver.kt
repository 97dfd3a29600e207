/*
 * Turns package broadcasts into AppInstallChangeEvent posts and looks up installed apps through
 * ApplicationPipe.
 */
package indi.shinado.piping.pipes.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ss.aris.open.pipes.entity.Pipe
import indi.shinado.piping.pipes.impl.search.applications.ApplicationPipe
import org.greenrobot.eventbus.EventBus

/**
 * Posts an [AppInstallChangeEvent] when a package is added or removed.
 */
class PackageReceiver(private val apps: ApplicationPipe) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // schemeSpecificPart strips the "package:" scheme and leaves the bare package name; a
        // broadcast without data is ignored.
        val pkg = intent.data?.schemeSpecificPart ?: return
        if (intent.action == Intent.ACTION_PACKAGE_ADDED) {
            // packages without a launcher activity are not listed
            apps.getPipe(pkg)?.let {
                EventBus.getDefault().post(AppInstallChangeEvent(it, AppInstallChangeEvent.FLAG_INSTALLED))
            }
        } else {
            // Every action other than ACTION_PACKAGE_ADDED counts as a removal; the app can no
            // longer be queried, so its package name serves as both the label and the second
            // argument.
            EventBus.getDefault().post(AppInstallChangeEvent(Pipe(pkg, pkg, apps), AppInstallChangeEvent.FLAG_REMOVED))
        }
    }
}
