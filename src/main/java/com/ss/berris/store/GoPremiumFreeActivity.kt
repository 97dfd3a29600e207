/*
 * Lets a user earn points by watching rewarded video ads and shows how far those points reach
 * along a ladder of cost tiers, each of which unlocks a feature key in LocalPrefs. Points are
 * stored through LocalPrefs and mirrored in the points field. Every gain goes through addPoints,
 * which updates the counter, plays an overlay animation and only then calls refreshUnlocks to
 * unlock the highest tier reached and rebind the list. The list adapter reads the same points
 * field and the unlockedIndices set to decide which rows are locked, which fade open and which are
 * drawn as unlocked. Reaching the last tier marks the user premium, posts a PremiumStateEvent and
 * shows a dialog whose dismissal closes the screen, while leaving early is intercepted by a lucky
 * wheel that pays a random amount after an ad.
 */
package com.ss.berris.store

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import aris.hacker.launcher.madrid.R
import billing.BillingDialog
import com.bluehomestudio.luckywheel.LuckyWheel
import com.bluehomestudio.luckywheel.WheelItem
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ss.arison.views.AutoTypeTextView
import com.ss.berris.analytics.AdTracker
import com.ss.berris.ads.AdConfig
import com.ss.berris.events.PremiumStateEvent
import com.ss.berris.impl.LocalPrefs
import com.ss.berris.impl.PremiumChecker
import indi.shinado.piping.utils.WebsiteUtil
import com.ss.common.ads.AdManager
import com.ss.common.ads.RewardedAdListener
import com.ss.common.base.ActivityConfigurator
import com.ss.common.base.BaseActivity
import com.ss.common.util.RandomUtil
import com.ss.views.ProgressLineView
import kotlinx.android.synthetic.main.activity_get_free_premium.*
import org.greenrobot.eventbus.EventBus
import verify.PurchaseVerifier

class GoPremiumFreeActivity : BaseActivity() {
    companion object Launcher {
        /**
         * Starts the screen with the caller's tag in the "from" extra; onCreate reads it into
         * source, which becomes part of every analytics event name sent by report.
         */
        fun start(context: Context, from: String) {
            context.startActivity(Intent(context, GoPremiumFreeActivity::class.java).putExtra("from", from))
        }
    }

    /**
     * Stores the point total and unlocked keys; addPoints writes through it and takes back the new
     * total it returns.
     */
    private lateinit var pointsManager: LocalPrefs
    /**
     * Per-tier point costs from the free_premium_cost resource array, indexed in step with
     * featureKeys, icons, titles and subItems; the loops over featureKeys index into it, so it
     * needs at least as many entries.
     */
    private lateinit var pointCosts: IntArray
    private lateinit var source: String
    /**
     * Points gained in this session only, unlike the stored total in points; it decides whether
     * back opens the lucky wheel and is reported on destroy.
     */
    private var earnedPoints = 0
    private var points = 0
    private var rewardPending = false
    /**
     * Adapter positions of tiers already shown as unlocked. onCreate fills it with tiers reached
     * before the screen opened, so only a tier first reached during this session plays the
     * fade-out of its locked cover, and only once, since convert adds the position before
     * animating.
     */
    private val unlockedIndices = HashSet<Int>()
    /**
     * Unlock key for each tier by position; "plugin" appears twice, so those two tiers unlock the
     * same key. The last entry is the premium tier that refreshUnlocks treats specially.
     */
    private val featureKeys = arrayOf("color", "textSize", "typeface", "result", "console", "keyboard", "widget", "plugin", "plugin", "premium")
    private val adapter: BaseQuickAdapter<PremiumItem, BaseViewHolder> =
            object : BaseQuickAdapter<PremiumItem, BaseViewHolder>(R.layout.item_go_premium_free) {
                // Binds one tier row from the current points value; it runs again for every row
                // after refreshUnlocks calls notifyDataSetChanged, which is how new unlocks
                // appear.
                override fun convert(helper: BaseViewHolder, item: PremiumItem) {
                    helper.setImageResource(R.id.banner, item.iconRes)
                    helper.setText(R.id.title, item.title)

                    val title: TextView = helper.getView(R.id.title)
                    val subtitle: AutoTypeTextView = helper.getView(R.id.subtitle)
                    val icon: ImageView = helper.getView(R.id.icon)
                    val progressLineView: ProgressLineView = helper.getView(R.id.progressLineView)

                    // Draws the row as locked: cover visible, dimmed title, a prompt with the
                    // tier's cost and the partial progress bar.
                    fun updateWatchButton(progress: Int) {
                        helper.setVisible(R.id.locked_cover, true)
                        title.setTextColor(resources.getColor(R.color.white_trans))
                        title.setCompoundDrawables(null, null, null, null)
                        subtitle.text = getString(R.string.watch_x_ad, item.cost)
                        icon.setImageResource(R.drawable.ic_locked)
                        progressLineView.animateProgress(progress) {}
                    }

                    // Percentage of the way to this tier's cost, fixed at 100 without dividing
                    // once the cost is met; e.g. 3 points toward a cost of 8 gives 3 / 8 * 100 =
                    // 37.5, truncated to 37.
                    val progress = if (points >= item.cost) {
                        100
                    } else {
                        (points * 1f / item.cost * 100).toInt()
                    }

                    if (points >= item.cost) {
                        // A reached tier not yet in the set was reached during this session: its
                        // cover fades out over 700 ms and the unlocked look is applied only when
                        // the fade ends.
                        if (!unlockedIndices.contains(helper.adapterPosition)) {
                            //newly unlocked
                            unlockedIndices.add(helper.adapterPosition)
                            val cover = helper.getView<View>(R.id.locked_cover)
                            cover.visibility = View.VISIBLE
                            cover.alpha = 1f
                            cover.animate()
                                    .alpha(0f)
                                    .setDuration(700)
                                    .setListener(object : AnimatorListenerAdapter() {
                                        override fun onAnimationEnd(animation: Animator) {
                                            cover.visibility = View.GONE
                                            progressLineView.setUpProgress(progress)
                                            subtitle.setText(R.string.item_unlock)
                                            // The drawable is mutated before tinting so the tint
                                            // does not spread to other uses of the same ic_tick
                                            // drawable.
                                            @SuppressLint("PrivateResource") val tickDrawable = VectorDrawableCompat.create(resources, R.drawable.ic_tick, theme)?.mutate()
                                            tickDrawable?.setTint(subtitle.currentTextColor)
                                            if (tickDrawable != null) icon.setImageDrawable(tickDrawable)
                                            title.setTextColor(resources.getColor(R.color.white))
                                        }
                                    }).start()
                        } else {
                            // Rows already unlocked skip the animation and are drawn unlocked
                            // directly, which also resets views reused from a locked row.
                            helper.setVisible(R.id.locked_cover, false)
                            title.setTextColor(resources.getColor(R.color.white))
                            subtitle.setText(R.string.item_unlock)
                            icon.setImageResource(R.drawable.ic_tick)
                            progressLineView.setUpProgress(progress)
                        }
                    } else {
                        updateWatchButton(progress)
                    }

                    val recyclerView: RecyclerView = helper.getView(R.id.recyclerView)
                    val subItems = item.subItems
                    if (subItems != null) {
                        // Rows with sub-rewards read the previous row, so a tier carrying subItems
                        // must never be at position 0; in onCreate only positions 6 to 8 carry
                        // them.
                        val preItem = data[helper.adapterPosition - 1]
                        val preCost = preItem.cost
                        // Points beyond the previous tier's cost, handed to RewardListAdapter; it
                        // is negative while the previous tier is still out of reach.
                        val rewarded = points - preCost
                        recyclerView.visibility = View.VISIBLE
                        recyclerView.layoutManager = LinearLayoutManager(this@GoPremiumFreeActivity, LinearLayoutManager.HORIZONTAL, false)
                        recyclerView.adapter = RewardListAdapter(rewarded, subItems)
                    } else {
                        recyclerView.visibility = View.GONE
                    }
                }
            }

    /**
     * One tier row: id is the unlock key, cost the points needed, and subItems the optional
     * rewards listed inside the row.
     */
    class PremiumItem(val id: String, val iconRes: Int, val title: String, val cost: Int, val subItems: ArrayList<Reward>?)

    /**
     * A sub-reward whose points value is appended to the id of the tier that lists it to build the
     * key refreshUnlocks unlocks, e.g. 5 under "plugin" gives "plugin5".
     */
    class Reward(val points: Int, val iconRes: Int)

    /**
     * Shown when the last tier is reached; the OK button opens the store page from
     * PurchaseVerifier before dismissing.
     */
    private fun showBecomePremiumDialog() {
        val dialog = Dialog(this, R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_become_premium2)
        dialog.show()
        dialog.findViewById<View>(R.id.btn_ok).setOnClickListener {
            WebsiteUtil.start(this, PurchaseVerifier.getStoreUrl(this, packageName))
            dialog.dismiss()
        }
        dialog.findViewById<View>(R.id.btn_dismiss).setOnClickListener {
            dialog.dismiss()
        }
        /**
         * Any dismissal, from either button or otherwise, finishes the activity.
         */
        dialog.setOnDismissListener {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityConfigurator.configure(this)
        setContentView(R.layout.activity_get_free_premium)
        // A missing extra becomes an empty source, since the lateinit field cannot hold null.
        source = intent.getStringExtra("from") ?: ""
        pointsManager = LocalPrefs(this)
        points = pointsManager.loadPoints()
        findViewById<TextView>(R.id.current_points_tv).text = points.toString()
        pointCosts = resources.getIntArray(R.array.free_premium_cost)
        val icons = intArrayOf(R.drawable.free_premium_1,
                R.drawable.free_premium_2,
                R.drawable.free_premium_3,
                R.drawable.free_premium_4,
                R.drawable.free_premium_5,
                R.drawable.free_premium_6,

                R.drawable.free_premium_bcg,
                R.drawable.free_premium_bcg,
                R.drawable.free_premium_bcg,

                R.drawable.free_premium_10)

        // Sub-reward lists by tier position, parallel to featureKeys; only positions 6, 7 and 8
        // have lists. Order within a list matters, because refreshUnlocks picks entries in pairs
        // by how many points exceed the previous tier's cost.
        val subItems = arrayOf(
                null,
                null,
                null, null, null, null,
                arrayListOf(Reward(2, R.drawable.c_widget_matrix), Reward(3, R.drawable.c_widget_map), Reward(4, R.drawable.c_widget_notification), Reward(5, R.drawable.c_widget_ironman), Reward(7, R.drawable.c_widget_ironman2), Reward(8, R.drawable.world_map1), Reward(9, R.drawable.world_map2), Reward(10, R.drawable.world_map4))
                ,
                arrayListOf(Reward(20, R.drawable.plugin_linear0), Reward(21, R.drawable.plugin_linear1), Reward(5, R.drawable.plugin_matrix), Reward(9, R.drawable.plugin_hacker),
                        Reward(11, R.drawable.plugin_beth), Reward(12, R.drawable.plugin_cyber), Reward(22, R.drawable.plugin_h2ck), Reward(13, R.drawable.plugin_seth), Reward(14, R.drawable.plugin_blue),
                        Reward(7, R.drawable.plugin_code), Reward(8, R.drawable.plugin_terminal), Reward(15, R.drawable.plugin_h2d), Reward(3, R.drawable.plugin_folder), Reward(16, R.drawable.plugin_h2d0),
                        Reward(6, R.drawable.plugin_memory), Reward(4, R.drawable.plugin_map), Reward(17, R.drawable.plugin_h2d1), Reward(18, R.drawable.plugin_h3d), Reward(19, R.drawable.plugin_hud),
                        Reward(23, R.drawable.plugin_tech))
                ,
                arrayListOf(
                        Reward(25, R.drawable.plugin_ironman), Reward(10, R.drawable.plugin_radar), Reward(26, R.drawable.plugin_agent), Reward(1, R.drawable.plugin_my_location), Reward(2, R.drawable.plugin_globe), Reward(24, R.drawable.plugin_irm2)
                        , Reward(27, R.drawable.plugin_bat), Reward(28, R.drawable.plugin_bat_plane), Reward(29, R.drawable.plugin_bat_suit), Reward(30, R.drawable.plugin_wakanda), Reward(31, R.drawable.plugin_bp)
                        , Reward(33, R.drawable.plugin_scan_body), Reward(34, R.drawable.plugin_encrypt), Reward(35, R.drawable.plugin_edex), Reward(36, R.drawable.plugin_world_map), Reward(37, R.drawable.plugin_camo)
                        , Reward(38, R.drawable.plugin_p38), Reward(39, R.drawable.plugin_p39), Reward(40, R.drawable.plugin_p40), Reward(41, R.drawable.plugin_p41)
                ),
                null)

        // Tiers already reached on entry are marked unlocked so their rows skip the unlock
        // animation on first bind.
        for (i in featureKeys.indices) {
            if (points >= pointCosts[i]) {
                unlockedIndices.add(i)
            }
        }

        val texts = resources.getStringArray(R.array.free_premium_titles)
        // Builds one PremiumItem per cost entry, reading the parallel arrays by the same index;
        // any of them shorter than pointCosts throws here.
        val premiumItems: MutableList<PremiumItem> = pointCosts.mapIndexed { index, _ ->
            PremiumItem(
                featureKeys[index],
                icons[index],
                texts[index],
                pointCosts[index],
                subItems[index]
            )
        }.toMutableList()
        adapter.setNewData(premiumItems)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        // A user who is already premium gets a point at once without an ad; others must watch one.
        btn_earn_points.setOnClickListener { _ ->
            if (PremiumChecker.isPremium()) {
                addPoints()
                return@setOnClickListener
            }
            showRewardVideo()
        }

        btn_go_premium.setOnClickListener {
            BillingDialog.showDialog(this@GoPremiumFreeActivity, "freePremium")
        }

        report("show")
    }

    /**
     * Loads a rewarded video and shows it as soon as it loads; the point is credited only when the
     * ad is closed after the ad network reported a reward.
     */
    private fun showRewardVideo() {
        logMessage("loadRewardVideo")

        // The button stays disabled until the ad either loads or fails to load; with no rewarded
        // video loader it is restored at once.
        btn_earn_points.isEnabled = false
        button_ctv.setText(R.string.loading)
        progress_earn_point.visibility = View.VISIBLE
        val loader = AdManager.getRewardedVideo()
        val adUnitId = AdConfig.getAdUnitId(this, AdConfig.rewardedVideoKey())
        if (loader != null) {
            loader.load(this, adUnitId, object : RewardedAdListener {
                // Per-load flag set by onRewarded and cleared on close, so a single close credits
                // at most one point even if onRewarded fired more than once.
                private var rewarded = false

                override fun onRewarded(rewardAmount: Int) {
                    logMessage("onRewarded:$rewardAmount")

                    rewarded = true
                }

                override fun onRewardedVideoStarted() {
                    logMessage("onRewardedVideoStarted")
                }

                override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
                    logMessage("onRewardedVideoAdFailedToLoad:$errorCode")
                    report("error")
                    restoreEarnButton()
                    Toast.makeText(this@GoPremiumFreeActivity, "Error: $errorCode", Toast.LENGTH_LONG).show()
                }

                override fun onRewardedVideoCompleted() {
                    logMessage("onRewardedVideoCompleted")
                }

                override fun onRewardedVideoAdClosed() {
                    logMessage("onRewardedVideoAdClosed")
                    rewardPending = false
                    if (rewarded) {
                        rewarded = false
                        addPoints()
                    }
                }

                override fun onRewardedVideoAdLoaded() {
                    logMessage("onRewardedVideoAdLoaded")
                    restoreEarnButton()
                    report("showVideo")
                    loader.show()
                }
            })
        } else {
            restoreEarnButton()
        }
    }

    /**
     * The parameter shadows the points field, so the field is reached through
     * this@GoPremiumFreeActivity; the default of 1 is the reward for one watched ad, while the
     * lucky wheel passes its slot value.
     */
    private fun addPoints(points: Int = 1) {
        report("gained$points")
        earnedPoints += points
        // The stored total returned by LocalPrefs replaces the field, keeping the two in step.
        this@GoPremiumFreeActivity.points = pointsManager.addPoints(points)
        findViewById<TextView>(R.id.current_points_tv).text = this@GoPremiumFreeActivity.points.toString()
        logMessage("onRewarded. watchedAdCount: ${this@GoPremiumFreeActivity.points}")
        // Unlocks are checked only after the overlay animation finishes, about 1950 ms later (450
        // ms fade-in plus 1500 ms fade-out), so the list changes once the "+N" overlay has gone.
        animateRewardedPoints(points) { refreshUnlocks() }
    }

    private fun restoreEarnButton() {
        btn_earn_points.isEnabled = true
        button_ctv.setText(R.string.watch_ad)
        progress_earn_point.visibility = View.GONE
    }

    /**
     * Reports how many points this session earned, e.g. "leave_3".
     */
    override fun onDestroy() {
        super.onDestroy()
        report("leave_$earnedPoints")
    }
    /**
     * Back is intercepted while this session has earned 3 points or fewer, showing the lucky wheel
     * instead; from the fourth earned point on, back behaves normally. Wheel payouts count toward
     * earnedPoints too.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && earnedPoints <= 3) {
            showLuckyWheel()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Offers one ad-funded spin. points[index] must keep the same slot order as the wheel items
     * added below, because the slot the wheel lands on and the amount credited share that index.
     */
    private fun showLuckyWheel() {
        report("LD_show")

        val dialog = Dialog(this, R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_earn_points_wheel)
        dialog.show()
        val wheel = dialog.findViewById<LuckyWheel>(R.id.luckyWheel)
        val lightSlotColor = Color.parseColor("#ffd38d")
        val darkSlotColor = Color.parseColor("#dc8e10")
        val points = arrayOf(2, 5, 2, 5, 2, 10, 2, 20)
        wheel.addWheelItems(arrayListOf(
                WheelItem(lightSlotColor, BitmapFactory.decodeResource(resources, R.drawable.point_2), ""),
                WheelItem(darkSlotColor, BitmapFactory.decodeResource(resources, R.drawable.point_5), ""),
                WheelItem(lightSlotColor, BitmapFactory.decodeResource(resources, R.drawable.point_2), ""),
                WheelItem(darkSlotColor, BitmapFactory.decodeResource(resources, R.drawable.point_5), ""),
                WheelItem(lightSlotColor, BitmapFactory.decodeResource(resources, R.drawable.point_2), ""),
                WheelItem(darkSlotColor, BitmapFactory.decodeResource(resources, R.drawable.point_10), ""),
                WheelItem(lightSlotColor, BitmapFactory.decodeResource(resources, R.drawable.point_2), ""),
                WheelItem(darkSlotColor, BitmapFactory.decodeResource(resources, R.drawable.point_20), "")
        ))
        dialog.findViewById<View>(R.id.btn_go).setOnClickListener {
            report("LD_click")
            logMessage("loadRewardVideo")

            it.isEnabled = false
            dialog.findViewById<TextView>(R.id.btn_go_text).setText(R.string.loading)
            dialog.findViewById<View>(R.id.progress_earn_point).visibility = View.VISIBLE
            // Local to this click, so each press of Go starts with no reward recorded.
            var rewarded = false
            val loader = AdManager.getRewardedVideo()
            val adUnitId = AdConfig.getAdUnitId(this, AdConfig.rewardedVideoKey())
            if (loader != null) {
                loader.load(this, adUnitId, object : RewardedAdListener {

                    override fun onRewarded(rewardAmount: Int) {
                        logMessage("onRewarded:$rewardAmount")

                        rewarded = true
                    }

                    override fun onRewardedVideoStarted() {
                        logMessage("onRewardedVideoStarted")
                    }

                    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
                        logMessage("onRewardedVideoAdFailedToLoad:$errorCode")
                        it.isEnabled = true
                        dialog.findViewById<TextView>(R.id.btn_go_text).setText(R.string.lucky_draw)
                        dialog.findViewById<View>(R.id.progress_earn_point).visibility = View.GONE
                        Toast.makeText(this@GoPremiumFreeActivity, "Error: $errorCode", Toast.LENGTH_LONG).show()
                    }

                    override fun onRewardedVideoCompleted() {
                        logMessage("onRewardedVideoCompleted")
                    }

                    override fun onRewardedVideoAdClosed() {
                        logMessage("onRewardedVideoAdClosed")

                        rewardPending = false
                        if (rewarded) {
                            rewarded = false
                            // A draw of 7 is kept only when a second draw equals 5; any other
                            // second draw turns it into 6.
                            var index = RandomUtil.nextInt(8, 0)
                            // the last slot (20 points) is mostly moved to the one before it
                            if (index == 7 && RandomUtil.nextInt(10, 0) != 5) {
                                index = 6
                            }

                            report("LD_rewarded")

                            // The payout is credited only once the wheel stops on the chosen slot;
                            // dismiss() does not fire the cancel listener, so the screen stays
                            // open after a spin.
                            wheel.rotateWheelTo(index)
                            wheel.setLuckyWheelReachTheTarget {
                                dialog.dismiss()
                                addPoints(points[index])
                            }
                        }
                    }

                    override fun onRewardedVideoAdLoaded() {
                        logMessage("onRewardedVideoAdLoaded")
                        report("LD_show")
                        dialog.findViewById<TextView>(R.id.btn_go_text).setText(R.string.lucky_draw)
                        dialog.findViewById<View>(R.id.progress_earn_point).visibility = View.GONE
                        it.isEnabled = true
                        loader.show()
                    }
                })
            } else {
                it.isEnabled = true
                dialog.findViewById<TextView>(R.id.btn_go_text).setText(R.string.lucky_draw)
                dialog.findViewById<View>(R.id.progress_earn_point).visibility = View.GONE
            }
        }
        // Cancelling the wheel dialog, e.g. with back, closes the whole screen, which is how back
        // finally leaves while the wheel is up.
        dialog.setOnCancelListener {
            finish()
        }
    }

    /**
     * Plays the "+N" overlay and calls onEnd once it has fully faded: a 450 ms fade-in, then
     * number, background and layout fade out together, with the text fading after the number's
     * 1000 ms fade.
     */
    private fun animateRewardedPoints(points: Int, onEnd: () -> Unit) {
        val layoutPoint = findViewById<View>(R.id.layout_rewarded_points)
        val pointsBcg = findViewById<View>(R.id.bcg_rewarded_points)
        // The background and text are left at alpha 0 by a previous run, so they are reset before
        // starting again.
        pointsBcg.alpha = 1f
        layoutPoint.alpha = 0f
        layoutPoint.visibility = View.VISIBLE
        val pointsText = findViewById<TextView>(R.id.rewarded_points_text)
        pointsText.alpha = 1f
        val pointsNumber = findViewById<TextView>(R.id.rewarded_points_number)
        pointsNumber.text = "+$points"
        layoutPoint.animate().alpha(1f).setDuration(450)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        pointsNumber.animate()
                                .alpha(0f)
                                .setDuration(1000)
                                .setListener(object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        pointsText.animate().alpha(0f).setDuration(500).start()
                                    }
                                }).start()
                        pointsBcg.animate()
                            .alpha(0f)
                            .setDuration(1000)
                            .start()
                        layoutPoint.animate().alpha(0f).setDuration(1500)
                                .setListener(object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        layoutPoint.alpha = 1f
                                        layoutPoint.visibility = View.GONE
                                        onEnd()
                                    }
                                }).start()
                    }
                }).start()
    }

    /**
     * Event names join source and op, e.g. source "settings" and op "show" give
     * "p4free_settings_show".
     */
    private fun report(op: String) {
        AdTracker.logEvent(this, "p4free_${source}_$op")
    }

    /**
     * Walks tiers from the most expensive down and acts only on the first one the points reach,
     * then stops, so one call unlocks a single tier key.
     */
    private fun refreshUnlocks() {
        for (i in featureKeys.size - 1 downTo 0) {
            val cost = pointCosts[i]
            logMessage("check cost: $cost")
            if (points >= cost) {
                // Last tier: marks premium, notifies subscribers through EventBus and shows the
                // dialog that ends the screen; this repeats on every call while points stay at or
                // above that cost.
                if (i == featureKeys.size - 1) {
                    pointsManager.setPremium(true)
                    EventBus.getDefault().post(PremiumStateEvent(true))
                    report("premium")
                    showBecomePremiumDialog()
                }
                val key: String = featureKeys[i]
                // pointsManager.unlock runs inside this log string, so dropping the log line would
                // also drop the unlock.
                logMessage("onRewarded. update $key, $cost, ${pointsManager.unlock(key)}")
                val items = adapter.data
                if (i < featureKeys.size - 1) {
                    // For the tier after the one reached, unlocks a pair of its sub-rewards chosen
                    // by the surplus points: with points one above tier 6's cost, pointSub is 1,
                    // entries 2 and 3 of the plugin list are picked and "plugin5;plugin9" is
                    // unlocked.
                    items[i + 1].subItems?.apply {
                        val sub = items[i + 1]
                        val pointSub = points - cost
                        // A surplus of zero unlocks nothing and one pointing past the list is
                        // ignored; if a pair has no second entry, end is just the tier id.
                        if (pointSub > 0 && pointSub * 2 < size) {
                            val start = sub.id + get(pointSub * 2).points
                            val end = sub.id + if (pointSub * 2 + 1 < size) get(pointSub * 2 + 1).points else ""
                            logMessage("onRewarded. update ${key}, ${pointSub}, ${cost}, ${pointsManager.unlock(start + ";" + end)}")
                        }
                    }
                }
                // Brings the reached tier into view.
                recyclerView.scrollToPosition(i)
                break
            }
        }
        // Rebinds every row so convert redraws progress and plays the fade for newly reached
        // tiers; it runs even when no tier is reached.
        adapter.notifyDataSetChanged()
    }
}
