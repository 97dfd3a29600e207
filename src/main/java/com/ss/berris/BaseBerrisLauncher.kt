/*
 * A launcher screen that borrows a host activity. attach stores the host and binds it as base
 * context, builds the configs and the pipe manager, loads the layout into the host window,
 * registers on EventBus, and registers a receiver for package adds and removals on the host. The
 * object is never started by the system, so view, service, theme and resource lookups go to the
 * host. The host must call attach before anything reads that, configurations or pipeManager, and
 * onDestroy undoes both registrations. A nested AdCounter keeps tallies of ad events for each
 * placement.
 */
package com.ss.berris

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.view.View
import app.remoteconfig.RemoteConfigManager
import com.ss.aris.open.pipes.entity.Pipe
import com.ss.berris.impl.PremiumChecker
import com.ss.common.Logger
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.pipes.PipeManager
import indi.shinado.piping.pipes.impl.search.applications.ApplicationPipe
import indi.shinado.piping.pipes.system.PackageReceiver
import org.greenrobot.eventbus.EventBus

/**
 * A launcher: a screen drawn into the window of the host activity ([that]). The system never
 * starts it; the host creates it, calls [attach], [onInitCreate] and [onSystemReady], and then
 * forwards onResume, onPause, onDestroy and the back key. What an unattached Activity cannot do
 * itself (views, system services, theme) goes to the host.
 */
abstract class BaseBerrisLauncher : Activity() {

    /**
     * Set only by attach; reading this or the other lateinit fields earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var that: Activity
    lateinit var configurations: InternalConfigs
    lateinit var pipeManager: PipeManager

    /**
     * Bound to the main looper, so work posted through uiHandler runs on the UI thread whichever
     * thread posts it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val adCounter = AdCounter()
    private lateinit var packageReceiver: PackageReceiver

    /**
     * The layout this launcher puts into the host window.
     */
    abstract fun layoutId(): Int

    fun attach(host: Activity) {
        that = host
        // Binds the host as base context so Context calls on this object resolve through the host;
        // ContextWrapper refuses a second base context, so attach may run only once per instance.
        attachBaseContext(host)
        configurations = InternalConfigs(host)
        pipeManager = PipeManager(host)
        setContentView(layoutId())
        EventBus.getDefault().register(this)

        // Keeps the application pipe informed of installed and removed apps; the cast throws if
        // that id yields no ApplicationPipe.
        packageReceiver = PackageReceiver(pipeManager.getBasePipeById(ApplicationPipe.ID) as ApplicationPipe)
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_ADDED)
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
        // Package broadcasts carry package: URIs, so without this data scheme the filter would
        // match none of them.
        filter.addDataScheme("package")
        host.registerReceiver(packageReceiver, filter)
    }

    open fun onInitCreate() {
    }

    open fun onSystemReady() {
    }

    // Lifecycle calls come from the host. Activity's own versions are not called: this object
    // was never started by the system.
    public override fun onResume() {
    }

    public override fun onPause() {
    }

    public override fun onDestroy() {
        // Undoes attach, so calling it before attach throws because that and packageReceiver are
        // still unset.
        EventBus.getDefault().unregister(this)
        that.unregisterReceiver(packageReceiver)
    }

    /**
     * @return true when the launcher handled the back key
     */
    open fun onBackKeyPressed(): Boolean {
        return false
    }

    /**
     * Called before the host restarts after a reset of the settings.
     */
    open fun reset() {
    }

    open fun canAddToFolder(pipe: Pipe): Boolean {
        return false
    }

    fun uiHandler(): Handler {
        return handler
    }

    fun remoteConfig(): RemoteConfigManager {
        return RemoteConfigManager.getInstance()
    }

    fun adTracker(): AdCounter {
        return adCounter
    }

    fun isAdFree(): Boolean {
        return PremiumChecker.isPremium()
    }

    fun debugLog(msg: String) {
        Logger.d(javaClass.simpleName, msg)
    }

    override fun setContentView(layoutResID: Int) {
        that.setContentView(layoutResID)
    }

    override fun <T : View?> findViewById(id: Int): T? {
        return that.findViewById<T>(id)
    }

    override fun getSystemService(name: String): Any? {
        return that.getSystemService(name)
    }

    override fun getTheme(): Resources.Theme {
        return that.theme
    }

    override fun getResources(): Resources {
        return that.resources
    }

    /**
     * Counts the ad requests of each placement and what became of them.
     */
    class AdCounter {
        /**
         * Counts live only in memory and start again from zero with each launcher instance.
         */
        private val counts = HashMap<String, Int>()

        fun onRequest(placement: Int) {
            count("request", placement)
        }

        fun onLoaded(placement: Int) {
            count("loaded", placement)
        }

        fun onFailed(placement: Int, code: String) {
            count("failed", placement)
            Logger.d("AdCounter", "failed $placement: $code")
        }

        fun onShown(placement: Int) {
            count("shown", placement)
        }

        private fun count(event: String, placement: Int) {
            val key = "${event}_$placement"
            // A missing key counts as 0, so the first onRequest(5) stores request_5 = 1 and the
            // next one stores 2.
            val times = (counts[key] ?: 0) + 1
            counts[key] = times
            Logger.d("AdCounter", "$key: $times")
        }
    }
}
