/*
 * Lists launchable apps as pipes, starts them and supplies their icons. toPipe fills the
 * activities map as a side effect, so startExecution and getIcon work only for packages that all
 * or getPipe has already turned into pipes. Hiding stores a code per package in a separate
 * preferences file and announces the change on EventBus.
 */
package indi.shinado.piping.pipes.impl.search.applications

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import com.ss.aris.open.pipes.entity.BasePipe
import com.ss.aris.open.pipes.entity.Pipe
import org.greenrobot.eventbus.EventBus

/**
 * The installed apps that have a launcher activity, except the hidden ones.
 */
class ApplicationPipe(private val context: Context) : BasePipe(ID) {

    // package name -> hide code
    private val hidden = context.getSharedPreferences("hidden_apps", Context.MODE_PRIVATE)
    // package name -> its launcher activity
    private val activities = HashMap<String, ResolveInfo>()

    /**
     * lazy runs the query only once, so apps hidden or installed later do not show up in this
     * list.
     */
    val all: MutableList<Pipe> by lazy {
        context.packageManager.queryIntentActivities(launcherIntent(), 0)
                .filter { !hidden.contains(it.activityInfo.packageName) }
                .map { toPipe(it) }
                .toMutableList()
    }

    /**
     * The app of the package, null when it has no launcher activity.
     */
    fun getPipe(pkg: String): Pipe? {
        // setPackage limits the query to pkg; unlike all, this lookup does not filter out hidden
        // apps.
        return context.packageManager.queryIntentActivities(launcherIntent().setPackage(pkg), 0)
                .firstOrNull()?.let { toPipe(it) }
    }

    /**
     * Stores the hide code of the app; the app is hidden from then on.
     */
    fun rename(pipe: Pipe, hideCode: String) {
        hidden.edit().putString(pipe.executable, hideCode).apply()
        EventBus.getDefault().post(AppHiddenEvent(pipe))
    }

    override fun startExecution(pipe: Pipe) {
        // The !! throws when no pipe for this package has come through toPipe.
        val activity = activities[pipe.executable]!!.activityInfo
        val intent = launcherIntent().setClassName(activity.packageName, activity.name)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    override fun getIcon(pipe: Pipe): Drawable {
        return activities[pipe.executable]!!.loadIcon(context.packageManager)
    }

    /**
     * A fresh Intent on every call keeps setPackage and setClassName from carrying over between
     * uses.
     */
    private fun launcherIntent(): Intent {
        return Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    }

    private fun toPipe(info: ResolveInfo): Pipe {
        activities[info.activityInfo.packageName] = info
        // The package name goes in as the second argument, and the activities map is keyed by it
        // too.
        return Pipe(info.loadLabel(context.packageManager).toString(), info.activityInfo.packageName, this)
    }

    companion object {
        const val ID = 2
    }
}
