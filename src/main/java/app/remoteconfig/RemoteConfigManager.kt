/*
 * Hands out string keys for Firebase Remote Config parameters and reads their values through a
 * single shared FirebaseRemoteConfig client. Every reader calls getConfig first, which on its
 * first use configures the client, installs the bundled XML defaults and starts a
 * fetch-and-activate without waiting for it. Later calls reuse the same client, so values can
 * change once activation finishes. The ForApp readers try a key with a per-context suffix before
 * the plain key, then fall back to a caller default.
 */
package app.remoteconfig

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.ss.berris.impl.PremiumChecker
import com.ss.common.R

class RemoteConfigManager {
    companion object {

        /**
         * Holds the one manager built lazily by getInstance; it starts null and is set only
         * through setInstance.
         */
        private var instance: RemoteConfigManager? = null

        /**
         * Shared by every manager instance because it lives in the companion; it stays null until
         * the first getConfig call.
         */
        private var config: FirebaseRemoteConfig? = null

        val adGapOnResume = "adGapOnResume"
        val showAdOnResume = "show_ad_on_resume"
        val forceShowAdWhenLoaded = "force_show_ad_when_loaded"
        /**
         * The trailing underscore is part of the stored string, so this key is matched exactly as
         * written.
         */
        val watchAdOnDismiss = "watchAd_on_dismiss_"

        val useIntAd4Reward = "use_int_ad_4_reward"
        val rewardedAdAsFreeMethod = "rewarded_ad_as_free_method"
        val rewardAsFreeMethod = "reward_as_free_method"

        val setHomeInSetting = "set_home_in_setting"

        val proConfigurable = "pro_configurable"
        val goPremiumOnWidgetMethod = "goPremiumOnWidgetMethod"

        val removeAdPeriodHour = "remove_ad_period_hour"
        /**
         * Unlike the surrounding key names, this is an Int value and not a parameter key.
         */
        val removeAdPeriodHourDefault = 24

        val getRewards = "get_rewards"
        val applyInCpToWatch = "apply_in_cp_to_watch"

        val lockConfigEnabled = "lock_config_enabled"
        val toManyAdsCurrencies = "to_many_ads_currencies"

        val isConfigAvailable = "is_config_available"

        val hasPaidThemes = "has_paid_themes"
        val showToastOnSetHome = "show_toast_on_set_home"

        val shouldLockConsole = "should_lock_console"
        val forceDisplayWhenNotReady = "forceDisplayWhenNotReady"

        val alarmAlwaysIgnoreOnHomeSet = "alarm_ignore_on_home_set"
        val alwaysReloadInterstitialAd = "always_reload_interstitial_ad"
        val loginToUnlockPlugins = "login_to_unlock_plugins"


        val freeTrailMin = "free_trail_min"
        val adIdGoPremium18 = "adIdGoPremium18"
        val setHomeToUnlockPlugin = "set_home_to_unlock_plugin_1st"
        val epAutoApply = "ep_auto_apply"
        val adGapGoPremium = "adGapGoPremium"
        val hourToDisplayUnlock = "hour_to_display_unlock"
        val resumeAdFreezeMinute = "resumeAdFreezeMinute"
        val goPremiumAfterArisPageAd = "goPremiumAfterArisPageAd"
        val goPremiumAfterAdsGap = "go_premium_after_ads_gap"
        val goPremiumAfterAdsMax = "go_premium_after_ads_max"
        val adEnabledResumeArisPage = "adEnabledResumeArisPage"
        val adGapArisOnResume = "adGapArisOnResume"
        val displaySetDefaultHomeDialog = "displaySetDefaultHomeDialog"
        val displayPushHomeSet = "displayPushHomeSet"

        val shouldDisplayAdNotEarningPts = "should_display_ad_not_earning_pts"
        val loadBannerOnFClosed = "load_banner_on_f_closed"
        val displayEarnPointsDialog = "displayEarnPointsDialog"
        val cEP2premium2 = "cEP2premium2"
        val bEP2premium = "bEP2premium"
        val cEP4premium = "cEP4premium"
        val bEP4premium = "bEP4premium"

        val displayCountDown = "displayCountDown"
        val minsToWatchRewardVideo = "minsToWatchRewardVideo"
        val goldToPremium = "goldToPremium"
        val displayOriginalPrice = "displayOriginalPrice"
        val adIdRewardedVideo18 = "adIdRewardedVideo18"
        val adIdRewardInterstitial18 = "adIdRewardInterstitial18"


        val previewTheme = "preview_theme"
        val previewWidget = "preview_widget"

        val usePreviewCampaign = "use_preview_campaign"
        val campaignConfig = "campaign_config"
        val campaignStore = "campaign_store"
        val campaignBanner = "campaign_banner4"
        val campaignBannerHCpm = "campaign_banner_h_cpm4"
        val campaignInterstitial = "campaign_interstitial3"
        val campaignRewardFailed = "campaign_reward_failed"
        val campaignAppDrawer = "campaign_app_drawer"

        val maxDisplayDrawerType = "maxDisplayDrawerType"

        val keyboardAsDfLangs = "keyboard_as_df_langs"

        val bRewardFailedCp = "b_reward_failed_cp"

        val it_ad_fail_to_update = "it_ad_fail_to_update"
        val adFailToUpdateUrls = "ad_fail_to_update_urls"
        val use_large_native_banner = "use_large_native_banner"
        /**
         * A Boolean value and not a key name, unlike its neighbour use_large_native_banner.
         */
        val useLargeNativeBannerDefault = false
        val update_url_cancellable = "update_url_cancellable"
        val select_cWidget_use_v2 = "select_cWidget_use_v2"


        //PIPE CONFIGS
        val showBootLog = "showBootLog"

        //app drawer ads
        val adEnabledAppDrawer = "adEnabledAppDrawer2"
        val adIdAppDrawer = "adIdAppDrawer18"
        val adGapAppDrawer = "adGapAppDrawer"

        val rewardedNotEnabled = "rewarded_not_enabled"
        val adIdVPNStarted = "adIdVPNStarted"
        val adIdBanner = "adIdBanner18"
        val adIdWindow = "adIdWindow18"
        val adIdWallpaperFeed = "adIdWallpaperFeed"
        val adIdAppOpen = "adIdAppOpen2"
        val adIdOnResume = "adIdOnResume6"
        val adWindowMaxVisible = "ad_window_max_visible2"
        val adEnabledConfigTheme = "adEnabledConfigTheme"
        val adEnabledHomeConfig = "adEnabledHomeConfig"
        val adBannerMaxVisible = "ad_banner_max_visible"


        val alarmSetOnSplash = "alarm_set_on_splash"
        val alarmGapInHours = "alarm_gap_in_hours"
        val alarmEnabledOnInit = "alarm_enabled_on_init"

        val alarm2ThemeIds = "alarm2_theme_ids"
        val showPTutorialOnStart = "show_p_tutorial_on_start"
        val adGapExitInterstitial = "adGapExitInterstitial"
        val shouldClearNewThemeHint = "shouldClearNewThemeHint"
        val unlockPlugin = "unlock_plugin_premium_1st"
        val selectPluginsVersion = "select_plugins_version"
        val hasSubscription = "has_subscription"
        val restoreThemeVipCancelled = "restore_theme_vip_cancelled"

        val adEnabledGoPremium_v2 = "adEnabledGoPremium_v2"
        val hasReceivedRemoteConfig = "has_received_remote_config"
        val adEnabledOnResume = "adEnabledOnResume"
        val showQuitDialog = "show_quit_dialog"

        val updateUrlPkg = "update_url_pkg"
        val updateEnabled = "update_enabled"
        val adGapOnResume2 = "ad_gap_window2"
        val adEnabledExitInterstitial = "adEnabledExitInterstitial"

        val wppAppPkgName = "wppAppPkgName"

        val adGapPreviewCampaign = "ad_gap_preview_campaign"
        val adGapBannerCampaign = "ad_gap_banner_campaign"

        val adGapWindowReload2 = "ad_gap_window_reload2"


        val memoryCleanInterval = "memory_clean_interval"

        val adGapWindowAdfb = "ad_gap_window_adfb"

        val updateMax = "update_max"
        val serverWallpaperPrefix = "server_wallpaper_prefix"

        val bannerAdEnabled5 = "banner_ad_enabled5"
        val windowAdEnabled = "window_ad_enabled3"

        val adEnabledBannerCampaign = "adEnabledBannerCampaign"

        val gpaaOffset = "gpaa_offset"

        val adEnabledAppOpen2 = "adEnabledAppOpen2"
        val adEnabledApplyTheme = "adEnabledApplyTheme"
        val adGapApplyTheme = "adGapApplyTheme"
        val applyThemeFreeMax = "apply_theme_free_max"
        val applyThemeStrategy = "apply_theme_strategy"
        val adEnabledRateUs = "adEnabledRateUs"
        val adIdRateUs = "adIdRateUs"
        val isTutorialV2 = "tutorial_v2"
        val useTutorialBlogList = "tutorial_blog_list"

        val ad_window_reload2 = "ad_window_reload2"
        val adBannerReload = "ad_banner_reload"
        val adWindowReload = "ad_window_reload"
        val adBannerReload2 = "ad_banner_reload2"
        val adBannerReloadMethod = "ad_banner_reload_method"
        val adFeedReloadMethod = "ad_feed_reload_method"
        val adBannerReloadMethod2 = "ad_banner_reload_method2"
        val adFeedReloadMethod2 = "ad_feed_reload_method2"
        val adGapBanner = "ad_gap_banner"
        val adGapBannerReload = "ad_gap_banner_reload"
        val themeKeyboardLocked2 = "theme_keyboard_locked2"

        val it_manual_timeout = "itManualTimeout"
        val itTimeoutMs = "itTimeoutMS"

        val notification_ad_type = "notification_ad_type"
        val appDrawerAdType = "app_drawer_ad_type"

        val it_ad_has_base_ecpm = "itAdHasBaseEcpm"
        val pushDefaultIcon = "push_default_icon"
        val pushApplyNow = "push_apply_now"
        val disableLoginGoVIP = "disableLoginGoVIP"
        /**
         * An Int value and not a key name; nothing in this class reads it.
         */
        val disableLoginGoVIPDefault = 1
        val loginRequiredGoVIP = "loginRequiredGoVIP"
        val testAccount = "test_account"
        val testAccountPwd = "test_account_pwd"


        //min config
        val memoryWidgetBling = "memory_widget_bling"


        //restorable theme
        val tutorial_default_home_2 = "tutorial_default_home2"

        val alwaysUseSystemNotification = "always_use_system_notification"

        val pipeColors = "pipe_colors"
        val adIdExitBanner = "adIdExitBanner2"
        val adEnabledExitBanner2 = "adEnabledExitBanner2"
        val showSetHomeMax = "show_set_home_max2"
        val showFreeMethodMax2 = "show_free_method_max3"
        val widgetFreeMethodMax = "widget_free_method_max"
        val showRateUsMax2 = "show_rate_us_max2"
        val countToLockWidget = "count_to_lock_widget"
        val unlockAdNotLoaded = "unlock_ad_not_loaded"
        val keepThemeOnUnlock = "keep_theme_on_unlock"
        /**
         * A Boolean value and not a key name, like the other Default-style constants here.
         */
        val defaultEnabled2 = true

        // The drawer banner of type N may be shown as often as the value of bannerKeyPrefix() + N.
        fun bannerKeyPrefix(): String = "drawer_banner_max_"

        /**
         * Returns the same string as campaignAppDrawer, so both name one parameter.
         */
        fun drawerCampaignKey(): String = campaignAppDrawer

        fun drawerAdStyleKey(): String = "drawer_ad_style"

        /**
         * Builds the manager on the first call and returns that same object on every later call;
         * the null check and assignment are not guarded by a lock.
         */
        fun getInstance(): RemoteConfigManager {
            if (instance == null) {
                setInstance(RemoteConfigManager())
            }
            return instance!!
        }

        /**
         * Only getInstance calls this, always with a fresh manager.
         */
        private fun setInstance(manager: RemoteConfigManager?) {
            instance = manager

        }

    }

    /**
     * Calling this early starts client setup and the first fetch, so values may be activated
     * before the first read.
     */
    fun initConfig() {
        getConfig()
    }

    /**
     * Client setup runs only while config is null, so it happens once per process. Each of the
     * three setup calls returns an asynchronous task that is not awaited, so a read made right
     * after this returns sees the XML defaults or values activated by an earlier fetch.
     */
    private fun getConfig(): FirebaseRemoteConfig? {
        if (config == null) {
            config = FirebaseRemoteConfig.getInstance()
            // A minimum fetch interval of 3600 seconds means a fetch within an hour of the last
            // successful one is served from the cache instead of the network.
            config?.setConfigSettingsAsync(
                FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600)
                    .build()
            )
            // Installing defaults before fetching means keys present in the XML resource return
            // their default value until a fetched value is activated.
            config?.setDefaultsAsync(R.xml.remote_config_defaults)
            // Fetches and then activates in one task; the result is ignored, so a failed fetch
            // leaves the defaults or earlier values in place.
            config?.fetchAndActivate()
        }
        return config
    }


    fun getBoolean(key: String): Boolean {
        // The false fallback applies only when getConfig returns null. Otherwise the client's own
        // boolean conversion decides the result.
        return getConfig()?.getBoolean(key) ?: false
    }

    // Reads the per-app "key_suffix" value first and falls back to the plain key.
    fun getBooleanForApp(context: Context, key: String, defaultValue: Boolean): Boolean {
        // Whatever PremiumChecker returns for this context is concatenated into the key, so key
        // "x" with suffix "s" is looked up as "x_s".
        val suffix = PremiumChecker[context]
        var value =
            getConfig()?.getString(key + "_" + suffix) ?: ""
        // Firebase returns an empty string for a key with no default and no fetched value, so an
        // empty result moves the lookup to the plain key.
        if (value.isEmpty()) {
            value = getConfig()?.getString(key) ?: ""
        }

        // If neither the suffixed key nor the plain key has a value, the caller's default is
        // returned as is.
        return if (value.isEmpty()) {
            defaultValue
        } else {
            try {
                // Kotlin's toBoolean gives true only for "true" in any letter case. Any other
                // non-empty text, such as "1" or "yes", gives false and not the default.
                value.toBoolean()
            } catch (e: Exception) {
                defaultValue
            }
        }
    }


    fun getInt(key: String): Int {
        // Reads a Long and narrows it with toInt, which keeps only the low 32 bits. For example,
        // 5000000000 becomes 705032704.
        return getConfig()?.getLong(key)?.toInt() ?: 0
    }

    // Reads the per-app "key_suffix" value first and falls back to the plain key.
    fun getIntForApp(context: Context, key: String, defaultValue: Int): Int {
        // Uses the same suffixed-then-plain lookup as getBooleanForApp, with the same
        // context-derived suffix.
        val suffix = PremiumChecker[context]
        var value =
            getConfig()?.getString(key + "_" + suffix) ?: ""
        // An empty suffixed value falls through to the plain key, so one unsuffixed parameter can
        // serve every suffix that has no value of its own.
        if (value.isEmpty()) {
            value = getConfig()?.getString(key) ?: ""
        }

        return if (value.isEmpty()) {
            defaultValue
        } else {
            // toInt throws on text such as "abc", "3.5" or a number outside the Int range, and the
            // catch turns that into defaultValue. For example, "12" gives 12, while "abc" gives
            // the default.
            try {
                value.toInt()
            } catch (e: Exception) {
                defaultValue
            }
        }
    }


    fun getString(key: String): String {
        // Returns the client's string for the key. An empty string comes back either for a missing
        // key or when getConfig returns null.
        return getConfig()?.getString(key) ?: ""
    }

}
