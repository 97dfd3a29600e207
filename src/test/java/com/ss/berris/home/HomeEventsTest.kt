/*
 * Robolectric tests for how Home reacts to its own pickers and to events posted on the default
 * EventBus. They cover the keyboard style picker, the colour template picker with its live preview
 * and confirm-on-dismiss prompt, wallpaper changes, and many forwarded configuration events that
 * change the console, keyboard and launcher row. Each test gets a fresh Home from start, and stop
 * destroys it. The view getters look the view up again on every read, so assertions always see the
 * current console, the keyboard's first key and the stored configurations. idle only runs tasks
 * that are already due and does not advance the clock.
 */
package com.ss.berris.home

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import aris.hacker.launcher.madrid.R
import com.nostra13.universalimageloader.core.ImageLoader
import com.ss.aris.open.console.functionality.ITextureAris.ColorType
import com.ss.arison.events.TextColorEvent
import com.ss.arison.events.TextSizeEvent
import com.ss.arison.events.WallpaperSelectedEvent
import com.ss.arison.plugins.PurchaseUnlockWidgetsEvent
import com.ss.berris.accounts.LoginActivity
import com.ss.berris.configs.ColorPresets
import com.ss.berris.configs.ConfigActivity
import com.ss.berris.configs.InputMethodChangeEvent
import com.ss.berris.configs.StartConfigEvent
import com.ss.berris.configs.contacts.DisableContactEvent
import com.ss.berris.configs.contacts.EnableContactEvent
import com.ss.berris.configs.events.*
import com.ss.berris.premium.PremiumChangedEvent
import com.ss.berris.themes.ResetEvent
import fcm.FcmPayload
import fcm.FirebaseMessageHandleActivity
import fcm.PushNotificationEvent
import indi.shinado.piping.account.LoginRequestEvent
import indi.shinado.piping.bridge.IConfigBridge
import indi.shinado.piping.config.RestartEvent
import indi.shinado.piping.feed.NotificationEvent
import indi.shinado.piping.feed.NotificationLifecycleEvent
import indi.shinado.piping.pipes.impl.action.text.InstantEntity
import indi.shinado.piping.pipes.impl.action.text.InstantRunChangeEvent
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeEventsTest {
    private lateinit var controller: ActivityController<Home>
    private lateinit var home: Home
    /**
     * Getters rather than vals, because the activity is created in start and views can be rebuilt
     * after a style change.
     */
    private val console get() = home.findViewById<TextView>(R.id.console)
    private val keyboard get() = home.findViewById<ViewGroup>(R.id.keyboard)
    private val key get() = keyboard.getChildAt(0) as TextView
    // style 3 fills the key, the other styles draw its frame
    private val keyFill get() = shadowOf(key.background as GradientDrawable).lastSetColor
    /**
     * Stroke colour of the key background, used by every style except 3, which fills the key
     * instead.
     */
    private val keyFrame get() = shadowOf(key.background as GradientDrawable).strokeColor
    private val configs get() = home.configurations

    @Before
    fun start() {
        controller = Robolectric.buildActivity(Home::class.java).setup()
        home = controller.get()
    }

    @After
    fun stop() {
        controller.destroy()
    }

    private fun post(event: Any) = EventBus.getDefault().post(event)

    /**
     * Runs tasks that are due without moving the clock, unlike the timed idle in the other tests.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun started() = shadowOf(home).nextStartedActivity

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    /**
     * Idles first so a newly shown dialog's list is laid out and findViewByPosition finds the row;
     * uses the row's layout left and top as RecyclerView coordinates.
     */
    private fun tap(list: RecyclerView, position: Int) {
        idle()
        val row = list.layoutManager!!.findViewByPosition(position)!!
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        touch(list, MotionEvent.ACTION_DOWN, x, y)
        touch(list, MotionEvent.ACTION_UP, x, y)
    }

    @Test
    fun keyboardPresetTapSavesAndRefreshesTheLaunchersKeyboard() {
        home.selectKeyboardStyle()
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(4, list.adapter!!.itemCount)
        tap(list, 3)

        assertFalse(dialog.isShowing)
        assertEquals(3, configs.getKeyboardStyle(0))
        assertEquals(-188632533, configs.getKeyboardButtonColor(0))
        assertEquals(-883862500, key.currentTextColor)
        assertEquals(-188632533, keyFill)
        assertEquals(Typeface.BOLD_ITALIC, key.typeface.style)

        home.selectKeyboardStyle()
        // Reopening the picker and pressing its config button starts ConfigActivity with the
        // keyboard section in the "section" extra.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_config_keyboard).performClick()
        val intent = started()
        assertEquals(ConfigActivity::class.java.name, intent.component!!.className)
        assertEquals(ConfigActivity.SECTION_KEYBOARD, intent.getIntExtra("section", -1))
    }

    @Test
    fun templatePreviewShowsAtOnceAndDoneSavesIt() {
        // Item 1 of the presets is compared field by field with what the preview and the saved
        // settings show.
        val item = ColorPresets.colorItems()[1]
        home.selectColorTemplate("test")
        val dialog = ShadowDialog.getLatestDialog()
        tap(dialog.findViewById(R.id.colorRecyclerView), 1)

        assertEquals(item.baseColor, console.currentTextColor)
        assertEquals(item.keyboardColor, key.currentTextColor)
        assertEquals(item.keyboardColor, keyFrame)
        // The preview changes only the views: the stored base colour still reads back as the
        // default 0 until Done.
        assertEquals(0, configs.getTextColor(ColorType.BASE, 0))

        dialog.findViewById<View>(R.id.btn_done).performClick()
        idle()
        assertFalse(dialog.isShowing)
        // Done stores base, theme and pipe colours and uses the template's keyboard colour for
        // both key button and key text.
        assertEquals(item.baseColor, configs.getTextColor(ColorType.BASE, 0))
        assertEquals(item.themeColor, configs.getTextColor(ColorType.THEME, 0))
        assertEquals(item.pipeColor, configs.getTextColor(ColorType.PIPE, 0))
        assertEquals(item.keyboardColor, configs.getKeyboardButtonColor(0))
        assertEquals(item.keyboardColor, configs.getKeyboardTextColor(0))
    }

    /**
     * Touch-up at (0,1) on the picker selects red, shown on the console at once. Dismissing the
     * dialog without Done raises a confirmation AlertDialog, which is returned so a caller can
     * press a button.
     */
    private fun previewPickedRedThenDismiss(): AlertDialog {
        home.selectColorTemplate("test")
        val dialog = ShadowDialog.getLatestDialog()
        idle()
        val picker = dialog.findViewById<View>(R.id.colorPicker)
        touch(picker, MotionEvent.ACTION_UP, 0f, 1f)
        assertEquals(Color.RED, console.currentTextColor)
        dialog.dismiss()
        idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun dismissingAPreviewAsksAndNoRestoresTheSavedColours() {
        // Colours shown before any preview, used to prove the negative button restores them.
        val first = listOf(console.currentTextColor, key.currentTextColor, keyFrame)
        previewPickedRedThenDismiss().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(first, listOf(console.currentTextColor, key.currentTextColor, keyFrame))
        // Stored colours are changed behind the views, so the next restore must read the configs
        // rather than reuse the colours shown first.
        configs.setTextColor(ColorType.BASE, Color.BLUE)
        configs.setKeyboardButtonColor(Color.GRAY)
        configs.setKeyboardTextColor(Color.GREEN)

        previewPickedRedThenDismiss().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(Color.BLUE, console.currentTextColor)
        assertEquals(Color.GRAY, keyFrame)
        assertEquals(Color.GREEN, key.currentTextColor)
        assertEquals(Color.BLUE, configs.getTextColor(ColorType.BASE, 0))

        // Positive keeps the preview: red is stored as the base colour and also as the keyboard
        // button colour.
        previewPickedRedThenDismiss().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Color.RED, configs.getTextColor(ColorType.BASE, 0))
        assertEquals(Color.RED, configs.getKeyboardButtonColor(0))
    }

    @Test
    fun keyboardStyle3KeepsWhiteKeyTextForTemplates() {
        configs.setKeyboardStyle(3)
        val item = ColorPresets.colorItems()[1]
        home.selectColorTemplate("test")
        val dialog = ShadowDialog.getLatestDialog()
        tap(dialog.findViewById(R.id.colorRecyclerView), 1)
        assertEquals(Color.WHITE, key.currentTextColor)
        assertEquals(item.keyboardColor, keyFill)

        dialog.findViewById<View>(R.id.btn_done).performClick()
        assertEquals(Color.WHITE, configs.getKeyboardTextColor(0))
        assertEquals(item.keyboardColor, configs.getKeyboardButtonColor(0))
    }

    @Test
    fun wallpaperPathsOfTheLaunchersOwnPictureAndOfAnImage() {
        val wallpaper = home.findViewById<ImageView>(R.id.wallpaper)
        wallpaper.setImageDrawable(ColorDrawable(Color.BLACK))
        // An android.resource URI naming the app's own package selects the bundled wallpaper
        // drawable rather than loading an image.
        post(WallpaperSelectedEvent("android.resource://" + home.packageName))
        assertEquals(R.drawable.wallpaper_a3is, shadowOf(wallpaper.drawable).createdFromResId)

        val image = "file:///sdcard/wall.png"
        post(WallpaperSelectedEvent(image))
        // Other URIs go through ImageLoader; startsWith allows the loader to add to the URI it
        // tracks for the view.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(wallpaper).startsWith(image))
    }

    @Test
    fun forwardedEventsChangeWhatTheLauncherShows() {
        // Choosing item 1 in the wallpaper option list sets a plain black ColorDrawable.
        post(StartConfigEvent(IConfigBridge.WALLPAPER))
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0)
        val wallpaper = home.findViewById<ImageView>(R.id.wallpaper)
        assertEquals(Color.BLACK, (wallpaper.drawable as ColorDrawable).color)

        post(TextColorEvent(ColorType.BASE, Color.RED))
        post(TextColorEvent(ColorType.PIPE, Color.GREEN))
        post(TextSizeEvent(20))
        assertEquals(Color.RED, console.currentTextColor)
        assertEquals(20f, console.textSize, 0.1f)
        // Notification text is appended to the console with the pipe colour, so the last colour
        // span is green from the earlier event.
        post(NotificationEvent("com.chat", "Hi", "there"))
        val text = console.text as Spanned
        val spans = text.getSpans(0, text.length, ForegroundColorSpan::class.java)
        assertEquals(Color.GREEN, spans.last().foregroundColor)
        assertTrue(text.contains("there"))
        post(NotificationLifecycleEvent("com.mail", true))
        assertTrue(console.text.contains("com.mail"))
        post(EnableContactEvent())
        assertTrue(console.text.endsWith(home.getString(R.string.console_contacts_enabled) + "\n"))
        post(DisableContactEvent())
        assertTrue(console.text.endsWith(home.getString(R.string.console_contacts_disabled) + "\n"))

        // The entity is saved and the theme colour set before the change event, so the rebuilt
        // launcher row shows the new name in cyan.
        InstantEntity("pipe://id=1/exe=x", "notes", "text").save()
        post(TextColorEvent(ColorType.THEME, Color.CYAN))
        post(InstantRunChangeEvent())
        val entry = home.findViewById<ViewGroup>(R.id.instant_run_row).getChildAt(0) as TextView
        assertEquals("notes", entry.text)
        assertEquals(Color.CYAN, entry.currentTextColor)

        post(KeyboardTextColorEvent(Color.YELLOW))
        post(KeyboardButtonColorEvent(Color.BLUE))
        post(KeyboardBackgroundColorEvent(Color.GRAY))
        post(KeyboardHeightEvent(60))
        post(KeyboardSoundEffectEvent(false))
        post(KeyboardVibrateEvent(false))
        post(KeyboardStyleEvent(Typeface.BOLD))
        post(DisplaySymbolsEvent(false))
        assertEquals(Color.YELLOW, key.currentTextColor)
        assertEquals(Color.BLUE, keyFrame)
        assertEquals(Color.GRAY, (keyboard.background as ColorDrawable).color)
        assertEquals(60, keyboard.layoutParams.height)
        // Both sound effects and haptic feedback must be off after the two disable events.
        assertFalse(key.isSoundEffectsEnabled || key.isHapticFeedbackEnabled)
        assertEquals(Typeface.BOLD, key.typeface.style)
        assertEquals(View.GONE, home.findViewById<View>(R.id.key_symbols).visibility)
        // Input method 1 hides the on-screen keyboard.
        post(InputMethodChangeEvent(1))
        assertEquals(View.GONE, keyboard.visibility)

        // An unlock push appends a clickable span to the console; clicking the last span opens
        // FirebaseMessageHandleActivity.
        post(PushNotificationEvent(FcmPayload("Sale", "today", null, null, FcmPayload.FLAG_UNLOCK), null))
        val clicks = (console.text as Spanned).getSpans(0, console.text.length, ClickableSpan::class.java)
        clicks.last().onClick(console)
        assertEquals(FirebaseMessageHandleActivity::class.java.name, started().component!!.className)
        post(LoginRequestEvent())
        assertEquals(LoginActivity::class.java.name, started().component!!.className)

        val before = ShadowDialog.getLatestDialog()
        // Becoming premium shows no new dialog; losing premium shows one with a contact-support
        // button.
        post(PremiumChangedEvent(true))
        assertSame(before, ShadowDialog.getLatestDialog())
        post(PremiumChangedEvent(false))
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_contact_support))

        post(PurchaseUnlockWidgetsEvent())
        // While an ad is showing, a restart is held back and Home keeps running; onAdClosed then
        // finishes Home and starts it again.
        home.isAdShowing = true
        post(RestartEvent(RestartEvent.NONE))
        assertFalse(home.isFinishing)
        home.onAdClosed()
        assertTrue(home.isFinishing)
        assertEquals(Home::class.java.name, started().component!!.className)

        // Reset clears the console text and restarts Home.
        post(ResetEvent())
        assertEquals("", console.text.toString())
        assertEquals(Home::class.java.name, started().component!!.className)
    }
}
