/*
 * Adds a sliding-up app drawer to the theme-preview launcher base. Once the system is ready, it
 * finds the panel and drawer views, loads the application pipes sorted by first-letter key, binds
 * them to a list adapter and builds a letter side bar from the first position of each key.
 * Expanding the panel picks one banner (set-home prompt, rate prompt, or campaign with a feed ad),
 * records that it was shown and may start a long-tap tutorial. A long press starts an icon drag
 * with a popup menu when a drag layer exists, and shows a plain popup menu otherwise. Setting the
 * default home spans several calls: goSetDefaultHomeApp stores a key, a callback and a waiting
 * flag, and onResume reads and clears that flag; event-bus subscribers keep the list and letter
 * index in step with hidden, installed and removed apps.
 */
package com.ss.arison

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bigkoo.quicksidebar.QuickSideBarTipsView
import com.bigkoo.quicksidebar.QuickSideBarView
import com.bigkoo.quicksidebar.listener.OnQuickSideBarTouchListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.google.android.material.textfield.TextInputEditText
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import com.ss.aris.open.pipes.entity.Pipe
import com.ss.arison.a3is.BaseDockLauncher
import com.ss.arison.a3is.SetHomeHintActivity
import com.ss.arison.multiple.BaseThemePreviewLauncher
import com.ss.berris.IDialog
import com.ss.berris.SettingsExtras
import com.ss.berris.ads.AdConfig
import com.ss.berris.analytics.Analytics
import com.ss.berris.home.DefaultHomeHelper
import com.ss.berris.impl.PremiumChecker
import com.ss.common.AdSdk
import com.ss.common.Logger
import com.ss.common.ads.AdManager
import com.ss.common.ads.FeedAd

import indi.shinado.piping.abstraction.TerminalHelper
import indi.shinado.piping.bridge.ICampaignBridge
import indi.shinado.piping.bridge.ITutorial
import indi.shinado.piping.pipes.impl.search.applications.AppHiddenEvent
import indi.shinado.piping.pipes.impl.search.applications.ApplicationPipe
import indi.shinado.piping.pipes.system.AppInstallChangeEvent
import indi.shinado.piping.pipes.system.AppManager
import indi.shinado.piping.utils.DisplayUtil
import indi.shinado.piping.utils.WebsiteUtil

import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import app.remoteconfig.RemoteConfigManager

import org.greenrobot.eventbus.Subscribe

/**
 * A base launcher for app drawer implementations.
 */
abstract class BaseAppDrawerLauncher : BaseThemePreviewLauncher(), DrawerHost, ITutorial {

    /**
     * Stays null when the layout has no sliding panel, because onSystemReady returns before any
     * other drawer view is looked up.
     */
    private var slidingPanel: SlidingUpPanelLayout? = null
    private var drawerInfoLayout: View? = null
    private var drawerView: View? = null
    private var dragLayer: View? = null
    private var dragLayerBackground: View? = null
    private var dragIcon: ImageView? = null
    /**
     * Assigned only in initAppDrawer; onPanelExpanded, startAppDrag and both event subscribers
     * read it, and reading it before that assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var appRecyclerView: RecyclerView
    private var menuAppGroup: ViewGroup? = null
    /**
     * Set once in onInitCreate; when true, the long-tap tutorial in onPanelExpanded is skipped.
     */
    private var multipleHomeApps: Boolean = false
    private var resumeCount = 0
    /**
     * Set by goSetDefaultHomeApp and by the retry button of the set-home dialog, then cleared in
     * onResume so each return from the settings screen is checked once.
     */
    private var waitingForHomeSetting = false
    /**
     * While true, the back key hides the info layout and consumes the press before the panel is
     * considered.
     */
    private var hintVisible = false
    /**
     * Placeholder in pixels until onInitCreate replaces it with 16dp converted to pixels; a finger
     * must move farther than this from the long-press point before the gesture counts as a drag.
     */
    private var dragThreshold = 50
    /**
     * Maps each letter key to the adapter position of the first app with that key;
     * setupQuickSideBar only fills keys that are missing, so every rebuild must clear it first or
     * stale positions survive.
     */
    private val letterPositions: HashMap<String, Int> = HashMap()
    /**
     * A single background thread so icon loading never blocks binding; it is shut down in
     * onDestroy, after which execute throws and the catch in convert swallows it.
     */
    val iconExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Keyed by the pipe's executable and written only from the icon thread, so each icon is built
     * once and reused on later binds.
     */
    val iconCache = HashMap<String, Drawable>()

    /**
     * -1 until updateBanner picks a banner, then 0 (set home), 1 (rate) or 2 (campaign); the
     * number is appended to the banner key prefix to form per-banner config and display-count
     * keys.
     */
    private var bannerType = -1
    private val bannerSetHome = 0
    private val bannerCampaign = 2
    /**
     * Holds "setH2_" plus the caller's key, e.g. "banner" gives "setH2_banner", which later forms
     * analytics names such as "T6_setH2_banner_succeed".
     */
    private var homeSettingKey = ""
    /**
     * Invoked with true from onResume on success, and with false when the set-home guide dialog is
     * declined or cancelled.
     */
    private var homeSettingCallback: (Boolean) -> (Unit) = {}
    private val bannerRateUs = 1

    /**
     * An ad that finished loading while the panel was not expanded; loadDrawerAd shows it on the
     * next campaign expansion, loadAd clears it when a new request starts, and onDestroy destroys
     * it.
     */
    private var pendingAd: FeedAd? = null
    /**
     * Blocks a second request while one is in flight; both listener callbacks and the null-ad path
     * reset it.
     */
    private var adLoading = false
    private var adPlacement = AdConfig.drawerAdType()

    /**
     * Sets the label right away, then loads the icon on the icon thread: the first bind of an
     * executable reads defaultIconDrawable and caches it, later binds reuse the cache, and the
     * image is always set back on the UI thread.
     */
    private val appAdapter: BaseQuickAdapter<Pipe, BaseViewHolder> = object : BaseQuickAdapter<Pipe, BaseViewHolder>(R.layout.item_drawer) {
        override fun convert(helper: BaseViewHolder, item: Pipe) {
            helper.setText(R.id.drawer_label, item.displayName)
            try {
                iconExecutor.execute {
                    var cache: Drawable? = iconCache[item.executable]
                    if (cache == null) {
                        val icon = item.defaultIconDrawable
                        iconCache[item.executable] = icon
                        cache = icon
                    }
                    uiHandler().post {
                        helper.setImageDrawable(R.id.drawer_icon, cache)
                    }
                }
            } catch (ignored: Exception) {

            }

        }
    }

    override fun onSystemReady() {
        super.onSystemReady()

        // Returns early when the layout has no sliding panel, so the other view fields stay null
        // and neither init method runs.
        slidingPanel = findViewById<SlidingUpPanelLayout>(R.id.slidingUpPanel) ?: return
        if (!PremiumChecker.hasRated()) {
            // Called only for its effect on configurations; the returned value is not used.
            configurations.isFirstTimeWith("rate_us")
        }
        slidingPanel?.addPanelSlideListener(object : PanelSlideListener {
            override fun onPanelSlide(panel: View, slideOffset: Float) {
                // Maps the slide offset to a black alpha, e.g. offset 0.5 gives 100 and a fully
                // open panel (1.0) gives 200, so the drawer background never goes beyond 200 of
                // 255; the clamp only matters for offsets outside 0 to 1.
                val alpha = Math.max(0, Math.min(255, (slideOffset * 200).toInt()))
                try {
                    drawerView?.setBackgroundColor(ColorUtils.setAlphaComponent(Color.BLACK, alpha))
                } catch (exp: Exception) {
                    drawerView?.setBackgroundColor(Color.TRANSPARENT)
                }

            }

            override fun onPanelStateChanged(panel: View, prevState: PanelState, newState: PanelState) {
                // Only COLLAPSED and EXPANDED reach the open hooks; HIDDEN, DRAGGING and other
                // states are ignored.
                if (newState == PanelState.COLLAPSED) {
                    this@BaseAppDrawerLauncher.onPanelCollapsed()
                } else if (newState == PanelState.EXPANDED) {
                    this@BaseAppDrawerLauncher.onPanelExpanded()
                }
            }
        })
        drawerView = findViewById(R.id.drawer)
        dragLayer = findViewById(R.id.drag_layer)
        dragLayerBackground = findViewById(R.id.drag_layer_background)
        dragIcon = findViewById(R.id.drag_icon)

        // Runs after the lookups above because both init methods return early when drawerView is
        // null.
        initDrawerViews()
        initAppDrawer()
    }

    override fun onInitCreate() {
        super.onInitCreate()

        // At a display density of 3, 16dp becomes a 48-pixel threshold.
        dragThreshold = DisplayUtil.dip2px(that, 16f).toInt()
        multipleHomeApps = hasMultipleHomeApps()
    }

    override fun onResume() {
        super.onResume()

        // The flag is cleared before checking; only the retry button of the guide dialog re-arms
        // it for the next resume.
        if (waitingForHomeSetting) {
            waitingForHomeSetting = false

            val result = DefaultHomeHelper(that).checkResult()
            debugLog("settingHomeApp: $result")
            // Only result 1 counts as success; any other value opens the guide dialog instead of
            // reporting false at once.
            if (result == 1) {
                logT6(homeSettingKey, "succeed")
                homeSettingCallback.invoke(true)
            } else {
                showSetHomeDialog()
            }
            resumeCount++
        }
    }

    override fun onBackKeyPressed(): Boolean {
        if (hintVisible) {
            hideRateUs()
            return true
        }
        // An expanded panel is hidden rather than collapsed; otherwise the key goes to the base
        // class.
        if (slidingPanel?.panelState == PanelState.EXPANDED) {
            slidingPanel?.panelState = PanelState.HIDDEN
            return true
        }
        return super.onBackKeyPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        pendingAd?.destroy()
        // After shutdown, icon tasks queued by later binds are rejected and ignored.
        iconExecutor.shutdown()
    }

    override fun openDrawer() {
        slidingPanel?.panelState = PanelState.EXPANDED
    }

    override fun goSetDefaultHomeApp(key: String, callback: (Boolean) -> (Unit)) {
        this.homeSettingKey = "setH2_$key"
        // The flag and callback are stored before settings are launched so that onResume sees them
        // when the user comes back; the click event carries the launch result, e.g.
        // "T6_setH2_banner_click_-1".
        waitingForHomeSetting = true
        this.homeSettingCallback = callback

        val result = launchHomeSettings(true)

        logT6(homeSettingKey, "click_$result")
    }

    private fun showSetHomeBanner(banner: ViewGroup) {
        // Both buttons record a display time of 100 for this banner's key; the positive one only
        // does so from the callback, which ignores the success value.
        bannerType = bannerSetHome
        val bannerView = LayoutInflater.from(that).inflate(R.layout.drawer_banner_set_home, banner, false)
        val key = RemoteConfigManager.bannerKeyPrefix() + bannerType
        bannerView.findViewById<View>(R.id.btn_positive).setOnClickListener {
            goSetDefaultHomeApp("banner") {
                this@BaseAppDrawerLauncher.configurations.updateCampaignLastDisplayTime(key, 100)
            }
        }
        bannerView.findViewById<View>(R.id.btn_negative).setOnClickListener {
            banner.removeAllViews()
            banner.visibility = View.GONE
            this@BaseAppDrawerLauncher.configurations.updateCampaignLastDisplayTime(key, 100)
        }
        banner.removeAllViews()
        banner.addView(bannerView)
    }

    private fun showRateUsBanner(banner: ViewGroup) {
        bannerType = bannerRateUs
        val bannerView = LayoutInflater.from(that).inflate(R.layout.drawer_banner_rate_us, banner, false)
        // Both answers remove the banner and record a display time of 100; the key is built from
        // bannerType when the button is clicked, not when the banner was shown.
        bannerView.findViewById<View>(R.id.btn_positive).setOnClickListener { view ->
            Analytics.track(that, "RateUs", "perfect")
            openPlayStore()
            banner.removeAllViews()
            val key = RemoteConfigManager.bannerKeyPrefix() + bannerType
            debugLog("banner update: $bannerType")
            this@BaseAppDrawerLauncher.configurations.updateCampaignLastDisplayTime(key, 100)
        }
        bannerView.findViewById<View>(R.id.btn_negative).setOnClickListener { view ->
            Analytics.track(that, "RateUs", "bad")
            // The negative answer opens a feedback email whose subject carries the package name,
            // instead of the store page.
            WebsiteUtil.sendEmail(that, "feedback@example.com", "Aris feedback(${that.packageName})", "")
            banner.removeAllViews()
            val key = RemoteConfigManager.bannerKeyPrefix() + bannerType
            this@BaseAppDrawerLauncher.configurations.updateCampaignLastDisplayTime(key, 100)
        }

        banner.removeAllViews()
        banner.addView(bannerView)
    }

    private fun showCampaign(banner: ViewGroup) {
        // Only an activity that implements ICampaignBridge can fill the banner; the first two
        // callbacks make it visible and the third hides it, and without the bridge the banner is
        // hidden at once.
        if (that is ICampaignBridge) {
            (that as ICampaignBridge).displayCampaign(banner,
                    RemoteConfigManager.drawerCampaignKey(),
                    "drawer",
                    3, {
                banner.visibility = View.VISIBLE
            }, {
                banner.visibility = View.VISIBLE
            }, {
                banner.visibility = View.GONE
            })
        } else {
            banner.visibility = View.GONE
        }

    }

    private fun showHideAppDialog(app: Pipe) {
        val dialog = Dialog(that, R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_hide_app)
        dialog.show()
        dialog.findViewById<View>(R.id.btn_ok).setOnClickListener {
            val pwd1 = dialog.findViewById<TextInputEditText>(R.id.input_pwd).text.toString()
            val pwd2 = dialog.findViewById<TextInputEditText>(R.id.input_pwd2).text.toString()
            // Both entries must match; on a match, application pipes are renamed with the code and
            // the dialog closes, while a mismatch shows a toast and keeps it open; two empty
            // entries also match.
            if (pwd1 == pwd2) {
                if (app.basePipe is ApplicationPipe) {
                    app.basePipe.rename(app, pwd1)
                    Toast.makeText(that, R.string.hide_code_set, Toast.LENGTH_LONG).show()
                }
                dialog.dismiss()
            } else {
                Toast.makeText(that, R.string.hide_code_not_match, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Get apps from loader and sort it by alphabet.
     */
    private fun loadSortedApps(): List<Pipe> {
        // The cast throws if the manager returns null or a pipe of another type for this id; the
        // sort is stable, so apps with the same letter key keep the order given by all.
        val base = pipeManager.getBasePipeById(ApplicationPipe.ID) as ApplicationPipe
        val list = base.all
        //sort by key uppercase
        list.sortWith(kotlin.Comparator { o1, o2 -> compareByLetter(o1, o2) })
        return list
    }

    private fun onThemesClick(view: View) {
        TerminalHelper.go(that, TerminalHelper.THEMES, 1048592)
    }

    private fun onWallpaperClick(view: View) {
        val i = Intent(Intent.ACTION_SET_WALLPAPER)
        that.startActivity(Intent.createChooser(i, "Select Wallpaper"))
    }

    private fun onSettingClick(view: View) {
        TerminalHelper.go(that, null, TerminalHelper.SETTINGS, SettingsExtras().create(that, this@BaseAppDrawerLauncher, packageName), 1048592)
    }

    private fun compareByLetter(app1: Pipe, app2: Pipe): Int {
        val key1 = getLetterKey(app1)
        val key2 = getLetterKey(app2)
        // Only the one-character keys are compared, so "apple" and "Axe" count as equal and keep
        // their loaded order.
        return key1.compareTo(key2)
    }

    /**
     * Init layouts inside the drawer view.
     */
    private fun initDrawerViews() {
        //init info layout
        if (drawerView == null) return
        // The non-null assertions assume the drawer layout contains the info layout and the three
        // buttons.
        drawerInfoLayout = drawerView!!.findViewById(R.id.drawer_info_layout)
        menuAppGroup = drawerInfoLayout!!.findViewById(R.id.menu_app_group)
        drawerView!!.findViewById<View>(R.id.btn_themes).setOnClickListener(this::onThemesClick)
        drawerView!!.findViewById<View>(R.id.btn_wallpaper).setOnClickListener(this::onWallpaperClick)
        drawerView!!.findViewById<View>(R.id.btn_setting).setOnClickListener(this::onSettingClick)
    }

    /**
     * Creates and shows the popup menu of the given app, anchored to the given view.
     */
    @SuppressLint("ClickableViewAccessibility", "RestrictedApi")
    private fun createAppMenu(app: Pipe, anchorView: View): MenuPopupHelper {
        // Shown right away and returned so startAppDrag can dismiss it once a drag begins, or
        // attach a dismiss listener when the finger lifts without dragging; the items offer
        // uninstall, app info and the hide-code dialog.
        val menuBuilder = MenuBuilder(that)
        MenuInflater(that).inflate(R.menu.menu_app_popup2, menuBuilder)
        val popup = MenuPopupHelper(that, menuBuilder, anchorView)
        popup.setGravity(Gravity.TOP or Gravity.END)
        popup.setForceShowIcon(true)
        menuBuilder.setCallback(object : MenuBuilder.Callback {
            override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.uninstall -> {
                        AppManager.uninstall(that, app.executable)
                    }
                    R.id.info -> {
                        AppManager.info(that, app.executable)
                    }
                    R.id.hide -> {
                        showHideAppDialog(app)
                    }
                }
                return true
            }

            override fun onMenuModeChange(menu: MenuBuilder) {

            }

        })
        popup.show()
        return popup
    }

    /**
     * Setup the app list
     *
     * @param apps Apps to be displayed
     */
    @Suppress("UsePropertyAccessSyntax")
    private fun setupAppList(appList: RecyclerView, apps: List<Pipe>) {
        // A long press starts a drag when a drag layer exists and falls back to the position-based
        // popup menu otherwise; a tap runs the pipe at that position.
        appAdapter.setNewData(apps)
        appList.adapter = appAdapter
        appList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        appList.addOnItemTouchListener(object : OnItemClickListener() {

            override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int, ev: MotionEvent) {
                if (dragLayer != null) {
                    startAppDrag(appAdapter.data[position], ev)
                } else {
                    showAppMenu(position, view, ev)
                }

            }

            override fun onSimpleItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                appAdapter.getItem(position)?.startExecution()
            }
        })
    }

    /**
     * Setup the quick side bar into the drawer layout. Then when user
     * touch on the side bar, it scrolls the list and show tips layout.
     */
    private fun setupQuickSideBar(appList: RecyclerView, apps: List<Pipe>) {
        // Letters are collected in order of first appearance, which for the sorted list is
        // alphabetical with "*" first, since '*' sorts before 'A'; e.g. keys [*, A, A, B] give
        // letters [*, A, B] and positions *→0, A→1, B→3.
        val sideBar = drawerView!!.findViewById<QuickSideBarView>(R.id.quickSideBarView)
        val tips = drawerView!!.findViewById<QuickSideBarTipsView>(R.id.quickSideBarTipsView)
        val letters = ArrayList<String>()
        apps.forEachIndexed { i, app ->
            val key = getLetterKey(app)
            if (!letterPositions.containsKey(key)) {
                //only insert if not exists
                letters.add(key)
                letterPositions[key] = i
            }
        }

        sideBar.setLetters(letters)
        sideBar.setOnQuickSideBarTouchListener(object : OnQuickSideBarTouchListener {
            override fun onLetterChanged(letter: String, position: Int, y: Float) {
                tips.setText(letter, position, y)
                //scroll to positions
                letterPositions[letter]?.let {
                    appList.scrollToPosition(it)
                }
            }

            override fun onLetterTouching(touching: Boolean) {
                tips.visibility = if (touching) View.VISIBLE else View.INVISIBLE
            }

        })
    }

    open fun onPanelCollapsed() {
    }

    open fun onPanelExpanded() {
        Analytics.track(that, "drawer", "show")
        // updateBanner sets bannerType; a value from an earlier expansion also counts when
        // updateBanner picks nothing new.
        updateBanner()
        if (bannerType != -1) {
            // The event group is "RateUs", "banner" or an empty string for the campaign, e.g.
            // "T6_RateUs_show".
            logT6(if (bannerType == bannerRateUs) "RateUs" else if (bannerType == bannerSetHome) "banner" else "", "show")
            val key = RemoteConfigManager.bannerKeyPrefix() + bannerType
            debugLog("banner update: $bannerType")
            this@BaseAppDrawerLauncher.configurations.updateCampaignLastDisplayTime(key)
        }

        // Gated on configurations.isFirstTimeUsing and on only one activity answering the start
        // action; it targets the icon of the first visible row, and nothing happens when the list
        // has no rows.
        if (!multipleHomeApps && configurations.isFirstTimeUsing("long_tap_to_add")) {
            val appIcon = appRecyclerView.getChildAt(0)?.findViewById<View>(R.id.drawer_icon)
            appIcon?.let {
                val width = it.width.toFloat()
                g.n.a.k.b.b_2(that)
                        .e(it)
                        .f(g.n.a.j.a(width))
                        .k(getString(R.string.tutorial_long_tap_title))
                        .j(Html.fromHtml(getString(R.string.tutorial_long_tap_content)))
                        .g().let { s ->
                            g.n.a.h_2.w(that)
                                    .q(R.color.background)
                                    .o(200)
                                    .m(DecelerateInterpolator(2f))
                                    .r(*arrayOf(s))
                                    .n(true)
                                    .t()
                        }
            }
        }
        // The feed ad is requested only when the campaign banner was chosen.
        if (bannerType == bannerCampaign) {
            loadDrawerAd()
        }
    }

    open fun onDragStarted(ev: MotionEvent) {
        // Hides the background view that startAppDrag showed, then places the icon at the given
        // event.
        dragLayerBackground?.visibility = View.GONE
        moveDragIcon(ev)
    }

    open fun moveDragIcon(ev: MotionEvent) {
        val layoutParams = dragIcon!!.layoutParams as RelativeLayout.LayoutParams
        // Puts the icon up and to the left of the finger by 1.5 times its size, e.g. rawX 500 with
        // width 100 gives a left margin of 350; the cast assumes the icon sits in a
        // RelativeLayout.
        layoutParams.leftMargin = (ev.rawX.toInt() - dragIcon!!.width * 1.5f).toInt()
        layoutParams.topMargin = (ev.rawY.toInt() - dragIcon!!.height * 1.5f).toInt()
        dragIcon!!.layoutParams = layoutParams
    }

    fun isMultipleHomeApps(): Boolean {
        return multipleHomeApps
    }

    @SuppressLint("ClickableViewAccessibility", "RestrictedApi")
    private fun showAppMenu(position: Int, view: View, ev: MotionEvent) {
        val menuBuilder = MenuBuilder(that)
        MenuInflater(that).inflate(R.menu.menu_app_popup, menuBuilder)
        val popup = MenuPopupHelper(that, menuBuilder, view)
        popup.setForceShowIcon(true)
        menuBuilder.setCallback(object : MenuBuilder.Callback {
            override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
                val app = appAdapter.data[position]
                when (item.itemId) {
                    R.id.add -> {
                        // "add" changes nothing except hiding the panel, and only for dock
                        // launchers that pass the folder check and are either using it for the
                        // first time or premium.
                        if (canAddToFolder(app) && (configurations.isFirstTimeUsing("add_app_to_folder") || PremiumChecker.isPremium())) {
                            if (this@BaseAppDrawerLauncher is BaseDockLauncher) {
                                slidingPanel?.panelState = PanelState.HIDDEN
                            }
                        }
                    }
                    R.id.uninstall -> {
                        AppManager.uninstall(that, app.executable)
                    }
                    R.id.info -> {
                        AppManager.info(that, app.executable)
                    }
                }
                return true
            }

            override fun onMenuModeChange(menu: MenuBuilder) {
            }
        })
        popup.show()
        slidingPanel?.panelState = PanelState.COLLAPSED
    }

    private fun getLetterKey(app: Pipe): String {
        // Prefers searchableName over displayName, uppercases the first character and keeps it
        // only if it falls between "A" and "Z"; e.g. "9gag" and "éclair" give "*", and "ß"
        // uppercases to "SS", which also passes the range check.
        var name = app.searchableName
        if (name.isEmpty()) {
            name = app.displayName
        }
        if (name.isEmpty()) {
            return "*"
        }
        name = ("" + name[0]).uppercase()
        return if (name >= "A" && "Z" >= name) name else "*"
    }

    private fun initAppDrawer() {
        if (drawerView == null) return
        // Apps are loaded and sorted on the calling thread, and the progress bar is hidden before
        // the list is filled.
        drawerView!!.findViewById<View>(R.id.progressBar).visibility = View.GONE
        val apps = loadSortedApps()
        appRecyclerView = drawerView!!.findViewById(R.id.app_drawer)
        setupAppList(appRecyclerView, apps)
        setupQuickSideBar(appRecyclerView, apps)
    }

    @SuppressLint("ClickableViewAccessibility", "RestrictedApi")
    private fun startAppDrag(app: Pipe, ev: MotionEvent) {
        // A drag begins only when the panel accepts hiding. Otherwise the long press has no effect.
        val previousState = slidingPanel!!.panelState
        slidingPanel!!.panelState = PanelState.HIDDEN
        if (previousState == PanelState.HIDDEN || previousState == PanelState.DRAGGING) {
            return
        }
        // From here the drag layer is visible and the popup menu is anchored to the drag icon, so
        // the menu appears at the finger.
        moveDragIcon(ev)

        dragLayer!!.visibility = View.VISIBLE
        dragLayerBackground!!.visibility = View.VISIBLE
        val menuHelper = createAppMenu(app, dragIcon!!)
        dragIcon!!.setImageDrawable(app.iconDrawable)

        // One flag per gesture, shared by all touch events the listener below receives.
        val dragging = booleanArrayOf(false)
        appRecyclerView.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_MOVE -> {
                    // Distance is measured from the original long-press event, not from the
                    // previous move.
                    val distance = touchDistance(ev, event)
                    debugLog("touch: $distance")
                    moveDragIcon(event)
                    if (!dragging[0] && distance > dragThreshold) {
                        dragging[0] = true
                        // Receives the original press event, so the icon first jumps back to the
                        // press point and the next move brings it to the finger again.
                        onDragStarted(ev)
                        menuHelper.dismiss()
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // After a drag, onDragEnd runs and the panel is collapsed; a release without a
                    // drag leaves the menu open, hides the drag layer when the menu closes, and
                    // hands touches back to the list at once.
                    if (dragging[0]) {
                        debugLog("release icon 1")
                        onDragEnd(app, event)
                        slidingPanel!!.panelState = PanelState.COLLAPSED
                    } else {
                        menuHelper.setOnDismissListener {
                            hideDragLayer()
                        }
                        appRecyclerView.setOnTouchListener { _, _ -> false }
                    }
                }
            }
            // Every event is consumed while this listener is installed. The release (or onDragEnd)
            // replaces it with one returning false.
            true
        }
    }

    private fun touchDistance(start: MotionEvent, current: MotionEvent): Int {
        // Euclidean distance truncated to whole pixels, e.g. dx 30 and dy 40 give 50, which
        // exceeds a 48-pixel threshold.
        return Math.sqrt((
                Math.pow((start.rawX - current.rawX).toDouble(), 2.0).toFloat() +
                        Math.pow((start.rawY - current.rawY).toDouble(), 2.0).toFloat()).toDouble()).toFloat().toInt()
    }

    private fun hideDragLayer() {
        dragLayer!!.visibility = View.GONE
    }

    open fun onDragEnd(app: Pipe, ev: MotionEvent) {
        dragLayer!!.visibility = View.GONE
        // Overrides that skip this base call leave the consuming touch listener in place on the
        // list.
        appRecyclerView.setOnTouchListener { _, _ -> false }
    }

    private fun hideRateUs() {
        hintVisible = false
        drawerInfoLayout!!.visibility = View.GONE
    }

    private fun showSetHomeDialog() {
        // The cast throws if the host does not implement IDialog; retry relaunches settings
        // without the hint and re-arms the waiting flag, while decline and cancel report false.
        val dialog = (that as IDialog).createDialog()
        dialog.setContentView(R.layout.dialog_set_default_home_guide)
        dialog.show()
        // The app name is inserted into both HTML messages.
        dialog.findViewById<TextView>(R.id.message1).text = Html.fromHtml(that.getString(R.string.default_home_app_message1, that.getString(R.string.app_name)))
        dialog.findViewById<TextView>(R.id.message2).text = Html.fromHtml(that.getString(R.string.default_home_app_message2, that.getString(R.string.app_name)))
        dialog.findViewById<View>(R.id.btn_positive).setOnClickListener {
            logT6(homeSettingKey, "try2")
            launchHomeSettings(false)
            waitingForHomeSetting = true
            dialog.dismiss()

        }
        dialog.findViewById<View>(R.id.btn_negative).setOnClickListener {
            homeSettingCallback.invoke(false)
            dialog.dismiss()
        }

        // A programmatic dismiss does not fire this listener, so a retry does not report false.
        dialog.setOnCancelListener {
            homeSettingCallback.invoke(false)
        }

    }

    private fun launchHomeSettings(showHint: Boolean): Int {
        // Only a result of -1 schedules the hint activity, started after 1000 ms with the given
        // showHint value; the result is returned either way for logging.
        val result = DefaultHomeHelper(that).launchSettings()
        debugLog("launchHomeSettings: $result")
        if (result == -1) {
            // show the hint page after a second
            uiHandler().postDelayed({
                SetHomeHintActivity.start(that, showHint)
            }, 1000)
        }
        return result

    }

    fun logT6(key: String, event: String) {
        // Events are named "T6_<key>_<event>".
        Analytics.track(that, "T6_${key}_$event")
    }

    private fun openPlayStore() {
        WebsiteUtil.start(that, "https://play.google.com/store/apps/details?id=" + that.packageName)
    }


    /**
     * A failed load is only logged; the banner keeps whatever the campaign put there.
     */
    private val onFeedAdFailed = {
        logAdEvent("onFeedAdFailed")
    }

    private fun loadDrawerAd() {
        // Ad-free users never load; a pending ad is shown at once, and a fresh request still
        // follows, which clears pendingAd when it starts.
        if (isAdFree()) return
        if (pendingAd != null) {
            logMo3D("redisplay")
            showAd(pendingAd!!)
        }

        logMo3D("trigger")
        logAdEvent("loadDrawerAd")

        val feedAd = AdManager.getFeedAd()
        val id = AdConfig.getAdUnitId(that, adPlacement)
        loadAd(feedAd, adPlacement, id, {

            // A loaded ad is shown only while the panel is still expanded; otherwise it is kept
            // for the next expansion.
            if (slidingPanel?.panelState == PanelState.EXPANDED) {
                logMo3D("display")
                showAd(it)
            } else {
                pendingAd = it

                logMo3D("collapsed")
                logAdEvent("not expanded")
            }
        }, onFeedAdFailed)
    }

    private fun showAd(ad: FeedAd) {
        // Counts as shown for the placement, renders with the style number from remote config and
        // replaces whatever the banner held.
        adTracker().onShown(adPlacement)
        val banner = drawerView!!.findViewById<ViewGroup>(R.id.drawer_banner)

        val bannerView = ad.render(that, banner, remoteConfig().getInt(RemoteConfigManager.drawerAdStyleKey())) {}

        banner.removeAllViews()
        banner.addView(bannerView)
        banner.visibility = View.VISIBLE
    }

    private fun hasMultipleHomeApps(): Boolean {
        // Premium users are always treated as having one start activity; otherwise more than one
        // activity answering the "com.ss.aris.start" action in the default category returns true.
        if (PremiumChecker.isPremium()) return false
        val mainIntent = Intent("com.ss.aris.start")
        mainIntent.addCategory(Intent.CATEGORY_DEFAULT)
        val pkgAppsList: List<ResolveInfo> = that.packageManager.queryIntentActivities(mainIntent, 0)
        return pkgAppsList.size > 1
    }

    private fun isBannerAvailable(type: Int): Boolean {
        val key = RemoteConfigManager.bannerKeyPrefix() + type
        val maxTimes = remoteConfig().getInt(key)
        val displayTimes = configurations.getCampaignDisplayTimes(key)
        debugLog("isBannerAvailable: $type, $maxTimes, $displayTimes")
        // Available only while the remote maximum exceeds the local count, e.g. a maximum of 3
        // with 3 displays gives false.
        return maxTimes > displayTimes
    }

    private fun updateBanner() {
        if (drawerView == null) return
        val bannerLayout: ViewGroup = drawerView!!.findViewById(R.id.drawer_banner)
        // Priority is set-home (when not the default home), then rate (when not rated), then
        // campaign (when not ad-free); if none applies, bannerType and the layout's content stay
        // as they were.
        bannerLayout.visibility = View.VISIBLE

        if (!isHomeApp && isBannerAvailable(bannerSetHome)) {
            showSetHomeBanner(bannerLayout)
            return
        }
        if (!PremiumChecker.hasRated() && isBannerAvailable(bannerRateUs)) {
            showRateUsBanner(bannerLayout)
            return
        }
        if (!isAdFree()) {
            bannerType = bannerCampaign
            bannerLayout.removeAllViews()
            showCampaign(bannerLayout)
        }
        debugLog("isBannerAvailable, banner = $bannerType")
    }

    /**
     * Whether this app is the default home app.
     */
    val isHomeApp: Boolean
        get() {
            val packageManager = that.packageManager
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            // Resolves the HOME intent with default-only matching; a null resolution counts as not
            // the home app.
            val info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            val homePackage = info?.activityInfo?.packageName ?: ""
            Logger.d("HOME_INTENT_PKG", homePackage)
            return that.packageName == homePackage
        }

    /**
     * centralised ad loader
     */
    private fun loadAd(feedAd: FeedAd?, adType: Int, id: String, then: (FeedAd) -> (Unit), fail: () -> (Unit)) {
        // The same call is retried every second while the SDK is not initiated; while a load is in
        // flight, new calls are dropped without callbacks.
        val runnable = {
            loadAd(feedAd, adType, id, then, fail)
        }
        if (!AdSdk.getInstance().isInitiated) {
            logAdEvent("mopub not initiated yet")
            uiHandler().postDelayed(runnable, 1000)
        } else if (adLoading) {
            logAdEvent("ad is being loaded")
        } else {
            logAdEvent("loadDrawerAd $adType")
            adLoading = true
            // A new request discards the pending ad before loading.
            pendingAd = null
            adTracker().onRequest(adType)
            if (feedAd != null) {
                logAdEvent("init: $id")
                feedAd.init(that, id)

                feedAd.setListener(object : FeedAd.Listener {
                    override fun onError(ad: FeedAd?, code: String?) {
                        adLoading = false
                        logMo3D("error")
                        logAdEvent("onError:$code")
                        adTracker().onFailed(adType, code ?: "NULL")

                        fail()
                    }

                    override fun onLoaded(ad: FeedAd?) {
                        adLoading = false
                        logMo3D("loaded")
                        logAdEvent("onAdLoaded:${ad?.javaClass?.simpleName}")

                        adTracker().onLoaded(adType)

                        // A null ad only clears the flag and never reaches the success callback.
                        if (ad != null) {
                            then(ad)
                        }
                    }
                })

                logMo3D("load")
                feedAd.load()

            } else {
                // With no ad object, the flag is released and nothing is tracked beyond the
                // request.
                adLoading = false
                logAdEvent("null")
            }
        }
    }

    private fun logMo3D(event: String) {
        // Each drawer ad step is tracked under "Mo3D" with the step name as the event.
        Analytics.track(this, "Mo3D", event)
    }

    private fun logAdEvent(msg: String) {
        Logger.d("AppDrawerAd", msg)
    }

    @Subscribe
    fun onAppHidden(event: AppHiddenEvent) {
        // Removing an item shifts the positions after it, so the letter index is cleared and
        // rebuilt from the adapter data.
        appAdapter.remove(event.pipe)
        letterPositions.clear()
        setupQuickSideBar(appRecyclerView, appAdapter.data)
    }

    /**
     * Inserts a newly installed app into the list, removes the app otherwise.
     */
    @SuppressLint("Range")
    @Subscribe
    fun onAppInstallChange(event: AppInstallChangeEvent) {
        val app = event.app

        when (event.flag) {
            AppInstallChangeEvent.FLAG_INSTALLED -> {
                // Inserted before the first app whose letter key sorts after the app's key, so
                // it follows the apps of its own letter; at the end when there is none.
                val key = getLetterKey(app)
                // E.g. existing keys [A, A, B, D] and a new key C: the first key after C is at
                // index 3, so the app goes there; a "*" app lands after the existing "*" apps.
                var index = appAdapter.data.indexOfFirst { getLetterKey(it) > key }
                if (index < 0) {
                    index = appAdapter.data.size
                }

                appAdapter.addData(index, app)
            }
            else -> {
                // Any other flag removes the app from the list.
                appAdapter.remove(app)
            }
        }
        // Cleared and rebuilt because the insertion or removal moved later positions.
        letterPositions.clear()
        setupQuickSideBar(appRecyclerView, appAdapter.data)
    }
}
