/*
 * Binds the console, the keyboard row and the instant-run row in onInitCreate, then applies the
 * stored colours and keyboard settings; onSystemReady fills the instant-run row. The settings
 * interfaces write straight to these views. themeColor, pipeColor and buttonColor are kept in
 * fields because later work reads them: new instant-run entries take themeColor, printed lines
 * take pipeColor, and a style change redraws with buttonColor. Every output, from notifications to
 * scripts and contact toggles, goes through the private println, which colours each line and keeps
 * it on its own line.
 */
package com.ss.arison.a3is

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ss.aris.ConsoleColors
import com.ss.aris.KeyboardDefaults
import com.ss.aris.open.console.functionality.ITextureAris
import com.ss.arison.R
import com.ss.berris.IContact
import com.ss.berris.IKeyboard
import com.ss.berris.IKeyboardV24
import com.ss.berris.IKeyboardV26
import com.ss.berris.ITextureSize
import com.ss.berris.IWallpaper
import com.ss.berris.LongClickable
import indi.shinado.piping.bridge.IInstantRun
import indi.shinado.piping.bridge.INotification
import indi.shinado.piping.bridge.IPushNotification
import indi.shinado.piping.bridge.IScriptExecutor
import indi.shinado.piping.feed.NotificationEvent
import indi.shinado.piping.feed.NotificationLifecycleEvent
import indi.shinado.piping.pipes.impl.action.text.InstantRunFactory
import indi.shinado.piping.utils.DisplayUtil

/**
 * The launcher the home screen shows: a console text area over a wallpaper, a row of instant-run
 * entries, a small keyboard row, the dock and the app drawer. Settings change what it shows;
 * messages are printed as lines on the console.
 */
class A3isTutorialLauncher : BaseDockLauncher(), ITextureAris, ITextureSize, IWallpaper, IKeyboard,
        IKeyboardV24, IKeyboardV26, IInstantRun, INotification, IPushNotification, IScriptExecutor,
        IContact, LongClickable {

    /**
     * Set in onInitCreate; any setter that reaches these views before that throws, because they
     * are lateinit.
     */
    private lateinit var console: TextView
    private lateinit var keyboard: ViewGroup
    private lateinit var instantRunRow: ViewGroup
    /**
     * Both stay 0 until onInitCreate reads the configured colour, or the ConsoleColors default
     * when none is saved.
     */
    private var themeColor = 0
    private var pipeColor = 0
    /**
     * The last button colour applied, kept so setKeyboardStyle can redraw the key backgrounds with
     * it.
     */
    private var buttonColor = 0

    /**
     * Looked up on every access rather than cached.
     */
    override val wallpaperView: ImageView
        get() = that.findViewById(R.id.wallpaper)

    override val defaultWallpaper: String = "drawable://" + R.drawable.wallpaper_a3is

    /**
     * Long presses are taken on the console.
     */
    override val longClickableView: View?
        get() = console

    /**
     * The layout with the drag layer (long press drags an app) when the flag is set, otherwise
     * the one without (long press opens the app menu).
     */
    override fun layoutId(): Int {
        // The flag defaults to false, so the layout without the drag layer is used until it has
        // been written.
        val prefs = that.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return if (prefs.getBoolean(KEY_DRAG_LAYER, false)) R.layout.launcher_a3is_drag else R.layout.launcher_a3is
    }

    override fun onInitCreate() {
        super.onInitCreate()
        console = that.findViewById(R.id.console)
        keyboard = that.findViewById(R.id.keyboard)
        instantRunRow = that.findViewById(R.id.instant_run_row)
        // Needed so the ClickableSpan lines from displayNotification respond to taps.
        console.movementMethod = LinkMovementMethod.getInstance()

        // Every child of the keyboard row must be a TextView, or the cast throws; a tap appends
        // the key's label to the console text.
        for (i in 0 until keyboard.childCount) {
            val key = keyboard.getChildAt(i) as TextView
            key.setOnClickListener { console.append(key.text) }
        }

        val defaults = ConsoleColors()
        // BASE goes to the console at once. THEME and PIPE are assigned directly rather than
        // through setTextColor(type, color), so the instant-run row, still empty here, is not
        // touched.
        setTextColor(configurations.getTextColor(ITextureAris.ColorType.BASE, defaults.baseColor))
        themeColor = configurations.getTextColor(ITextureAris.ColorType.THEME, defaults.themeColor)
        pipeColor = configurations.getTextColor(ITextureAris.ColorType.PIPE, defaults.pipeColor)
        // refreshKeyboard does not read its argument; it reloads every keyboard setting from
        // configurations.
        refreshKeyboard(0)
    }

    override fun onSystemReady() {
        super.onSystemReady()
        // Builds the instant-run entries with the themeColor already loaded.
        updateInstantRuns()
    }

    override fun reset() {
        super.reset()
        // Clears the console and puts back the bundled wallpaper; the colour and button fields
        // keep their values.
        console.text = ""
        wallpaperView.setImageResource(R.drawable.wallpaper_a3is)
    }

    /**
     * Prints the next tutorial step and opens the drawer it is about.
     */
    fun continueTutorial() {
        // This resolves to the private println below, which writes to the console, not to standard
        // output.
        println(getString(R.string.tutorial_open_drawer))
        openDrawer()
    }

    /**
     * When the console's last line is unfinished, a newline goes first; so if the user typed abc
     * on the keyboard, the printed line starts below abc instead of joining it.
     */
    private fun println(line: CharSequence) {
        val text = SpannableString(line)
        // The colour is fixed when the line is printed, so a later PIPE change leaves earlier
        // lines unchanged.
        text.setSpan(ForegroundColorSpan(pipeColor), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (console.text.isNotEmpty() && !console.text.endsWith("\n")) console.append("\n")
        console.append(text)
        console.append("\n")
    }

    // ITexture / ITextureAris / ITextureSize
    override fun setTextColor(color: Int) {
        console.setTextColor(color)
    }

    override fun setTextColor(type: ITextureAris.ColorType, color: Int) {
        when (type) {
            // The same path as setTextColor(color): the console's default text colour.
            ITextureAris.ColorType.BASE -> setTextColor(color)
            ITextureAris.ColorType.THEME -> {
                // Stored for entries created later and also applied to the entries already in the
                // row.
                themeColor = color
                for (i in 0 until instantRunRow.childCount) {
                    (instantRunRow.getChildAt(i) as TextView).setTextColor(color)
                }
            }
            // Only stored: it affects lines printed from now on.
            ITextureAris.ColorType.PIPE -> pipeColor = color
        }
    }

    override fun setTextSize(size: Int) {
        // The size is taken as sp.
        console.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
    }

    // IKeyboard / IKeyboardV24 / IKeyboardV26
    override fun setKeyboardTextColor(color: Int) {
        forEachKey { it.setTextColor(color) }
    }

    override fun setKeyboardBackgroundColor(color: Int) {
        keyboard.setBackgroundColor(color)
    }

    /**
     * Style 3 fills the keys (its key text is white); the other styles give the key text the
     * button's colour, so there the button colour is the key's frame.
     */
    override fun setKeyboardButtonColor(color: Int) {
        // Remembered first, so a later setKeyboardStyle redraws with this colour.
        buttonColor = color
        // The style comes from configurations, not from the last setKeyboardStyle argument, so a
        // style passed in but not saved does not decide between fill and frame.
        val filled = configurations.getKeyboardStyle(KeyboardDefaults().style) == 3
        // A 1 dp frame, converted to pixels.
        val frame = DisplayUtil.dip2px(that, 1f).toInt()
        forEachKey {
            // Each key gets a new GradientDrawable, which replaces its earlier background.
            it.background = GradientDrawable().apply { if (filled) setColor(color) else setStroke(frame, color) }
        }
    }

    override fun setKeyboardSoundEffectEnabled(enabled: Boolean) {
        forEachKey { it.isSoundEffectsEnabled = enabled }
    }

    override fun setKeyboardVibrate(vibrate: Boolean) {
        forEachKey { it.isHapticFeedbackEnabled = vibrate }
    }

    /**
     * @param height in dp
     */
    override fun setKeyboardHeight(height: Int) {
        keyboard.layoutParams.height = DisplayUtil.dip2px(that, height.toFloat()).toInt()
        // Changing layoutParams alone does not relayout; requestLayout applies the new height.
        keyboard.requestLayout()
    }

    /**
     * The style's bold and italic bits set the keys' typeface.
     */
    override fun setKeyboardStyle(style: Int) {
        // Masking with BOLD_ITALIC keeps only the two typeface bits, so style 3 gives bold italic,
        // 2 italic, 1 bold and 0 normal, and higher bits are dropped.
        forEachKey { it.setTypeface(null, style and Typeface.BOLD_ITALIC) }
        // Redraws the backgrounds because the saved style decides whether keys are filled or
        // framed.
        setKeyboardButtonColor(buttonColor)
    }

    override fun displaySymbols(display: Boolean) {
        that.findViewById<View>(R.id.key_symbols).visibility = if (display) View.VISIBLE else View.GONE
    }

    override fun setInputMethod(method: Int) {
        // Only method 0 shows this keyboard row; any other value hides it and frees its space.
        keyboard.visibility = if (method == 0) View.VISIBLE else View.GONE
    }

    override fun refreshKeyboard(value: Int) {
        // Symbols are shown when nothing is saved.
        displaySymbols(configurations.isDisplaySymbols(true))
        val defaults = KeyboardDefaults()
        // setKeyboardStyle redraws the backgrounds with the old buttonColor; the last call below
        // replaces them with the configured colour.
        setKeyboardStyle(configurations.getKeyboardStyle(defaults.style))
        setKeyboardTextColor(configurations.getKeyboardTextColor(defaults.textColor))
        setKeyboardBackgroundColor(configurations.getKeyboardBackground(defaults.backgroundColor))
        setKeyboardButtonColor(configurations.getKeyboardButtonColor(defaults.buttonColor))
    }

    /**
     * Uses the same TextView cast as the click setup in onInitCreate.
     */
    private fun forEachKey(action: (TextView) -> Unit) {
        for (i in 0 until keyboard.childCount) {
            action(keyboard.getChildAt(i) as TextView)
        }
    }

    // IInstantRun: one entry per saved instant run; tapping it prints its name
    override fun updateInstantRuns() {
        InstantRunFactory.init(that)
        // The row is rebuilt from scratch, so calling this again does not duplicate entries.
        instantRunRow.removeAllViews()
        InstantRunFactory.getInstantRun().forEach { entity ->
            val item = TextView(that)
            item.text = entity.name
            // Takes themeColor as it is at creation; later THEME changes reach the entry through
            // setTextColor.
            item.setTextColor(themeColor)
            // 8 dp on every side, converted to pixels.
            val padding = DisplayUtil.dip2px(that, 8f).toInt()
            item.setPadding(padding, padding, padding, padding)
            // A tap only prints the entry's name on the console.
            item.setOnClickListener { println(entity.name) }
            instantRunRow.addView(item, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    // INotification / IPushNotification
    override fun onNotificationEvent(event: NotificationEvent) {
        // A missing title or content prints as an empty string in the formatted line.
        println(getString(R.string.console_notification, event.packageName, event.title ?: "", event.content ?: ""))
    }

    override fun onNotificationLifecycleEvent(event: NotificationLifecycleEvent) {
        // posted chooses between the posted and removed messages; both are filled with the package
        // name.
        val res = if (event.posted) R.string.console_notification_posted else R.string.console_notification_removed
        println(getString(res, event.packageName))
    }

    /**
     * Prints the title and content as a line; tapping the line calls onClick.
     */
    override fun displayNotification(title: String?, content: String?, icon: String?, image: String?,
                                     action: String?, onClick: () -> Unit) {
        // For example, a null title with content hi gives the line ": hi".
        val line = SpannableString("${title ?: ""}: ${content ?: ""}")
        // The span covers the whole line and responds because the console uses LinkMovementMethod;
        // println then adds the pipe colour over it.
        line.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                onClick()
            }
        }, 0, line.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        println(line)
    }

    // IScriptExecutor: there is no script language here, the script is printed
    override fun execute(script: String) {
        println(script)
    }

    // IContact
    override fun loadContactPipe() {
        println(getString(R.string.console_contacts_enabled))
    }

    override fun disableContactPipe() {
        println(getString(R.string.console_contacts_disabled))
    }

    companion object {
        /**
         * The preferences file and key where layoutId reads the drag-layer flag.
         */
        const val PREFS = "a3is_launcher"
        const val KEY_DRAG_LAYER = "drag_layer"
    }
}
