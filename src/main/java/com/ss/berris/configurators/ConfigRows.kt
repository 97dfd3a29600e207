/*
 * Builds the ConfigItem rows behind the configurator dialogs and the settings page. Each row reads
 * its value from InternalConfigs when built. On a change it writes the new value back, posts a
 * matching EventBus event, refreshes itself on the adapter by the clicked position where it shows
 * the value, then calls onChanged. Rows are built fresh per call and must be added to the same
 * adapter passed in.
 */
package com.ss.berris.configurators

import android.content.Context
import android.os.Bundle
import android.text.InputType
import aris.hacker.launcher.madrid.R
import com.ss.aris.ConsoleColors
import com.ss.aris.KeyboardDefaults
import com.ss.aris.open.console.functionality.ITextureAris
import com.ss.arison.a3is.A3isTutorialLauncher
import com.ss.arison.events.TextColorEvent
import com.ss.arison.events.TextSizeEvent
import com.ss.berris.SettingsExtras
import com.ss.berris.configs.ColorPresets
import com.ss.berris.configs.ConfigAdapter
import com.ss.berris.configs.ConfigInputDialog
import com.ss.berris.configs.ConfigItem
import com.ss.berris.configs.contacts.DisableContactEvent
import com.ss.berris.configs.contacts.EnableContactEvent
import com.ss.berris.configs.e1.InstantRunFragment
import com.ss.berris.configs.events.DisplaySymbolsEvent
import com.ss.berris.configs.events.KeyboardBackgroundColorEvent
import com.ss.berris.configs.events.KeyboardButtonColorEvent
import com.ss.berris.configs.events.KeyboardHeightEvent
import com.ss.berris.configs.events.KeyboardSoundEffectEvent
import com.ss.berris.configs.events.KeyboardStyleEvent
import com.ss.berris.configs.events.KeyboardTextColorEvent
import com.ss.berris.configs.events.KeyboardVibrateEvent
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.config.RestartEvent
import org.greenrobot.eventbus.EventBus

/**
 * The setting rows shared by the configurator dialogs and the settings page. A change is saved in
 * InternalConfigs and posted as the event Home forwards to the launcher; onChanged is told after.
 */
class ConfigRows(
        private val context: Context,
        private val adapter: ConfigAdapter,
        private val onChanged: () -> Unit = {}) {

    private val configs = InternalConfigs(context)
    private val bus = EventBus.getDefault()

    // The colours a colour row cycles through: the presets, without the last (transparent) entry.
    private val palette = ColorPresets.colorItems().filter { it.itemType == 0 }.map { it.topLeft }

    /**
     * Every row the launcher supports, grouped, as the settings page shows them.
     */
    fun all(extras: Bundle): List<ConfigItem> {
        val list = ArrayList<ConfigItem>()
        // The console header shows when either text size or texture is supported, and each row
        // under it only for its own flag.
        if (extras.getBoolean(SettingsExtras.TEXTURE) || extras.getBoolean(SettingsExtras.TEXT_SIZE)) {
            list.add(ConfigItem(R.string.config_group_console))
            if (extras.getBoolean(SettingsExtras.TEXT_SIZE)) {
                list.add(textSize(locked(extras, "typeface")))
            }
            if (extras.getBoolean(SettingsExtras.TEXTURE)) {
                list.addAll(consoleColors(locked(extras, "color")))
            }
        }
        if (extras.getBoolean(SettingsExtras.KEYBOARD)) {
            list.add(ConfigItem(R.string.config_group_keyboard))
            list.addAll(keyboard(locked(extras, "keyboard")))
        }
        if (extras.getBoolean(SettingsExtras.CONTACT) || extras.getBoolean(SettingsExtras.INSTANT_RUN)) {
            list.add(ConfigItem(R.string.config_group_others))
            if (extras.getBoolean(SettingsExtras.CONTACT)) list.add(contacts())
            if (extras.getBoolean(SettingsExtras.INSTANT_RUN)) list.add(instantRun())
            // Drag apps is added whenever the others group appears, whatever the contacts and
            // instant run flags say.
            list.add(dragApps())
        }
        list.add(ConfigItem.createDefault())
        return list
    }

    // Bundle.getBoolean reads an absent key as false, so a row is unlocked unless the extras say
    // otherwise.
    private fun locked(extras: Bundle, key: String) = extras.getBoolean(SettingsExtras.LOCKED + key)

    fun textSize(locked: Boolean = false): ConfigItem {
        // lateinit lets the click lambda reach the item it belongs to; the lambda can only run
        // after the assignment below.
        lateinit var item: ConfigItem
        item = ConfigItem(ConfigItem.textType, R.string.config_text_size, 0,
                configs.getString(TEXT_SIZE, DEFAULT_TEXT_SIZE)!!, { position, _ ->
            ConfigInputDialog(context).showInputDialog(item.value, R.string.config_text_size,
                    arrayOf(R.string.config_text_size_hint), InputType.TYPE_CLASS_NUMBER) {
                // Text that is not a whole number, or is zero or negative, is dropped: nothing is
                // saved, posted or counted. E.g. "16" stores "16", posts TextSizeEvent(16) and
                // refreshes the row, while "0" or "abc" changes nothing.
                val size = it.toIntOrNull()
                if (size != null && size > 0) {
                    configs.set(TEXT_SIZE, size.toString())
                    bus.post(TextSizeEvent(size))
                    // Updating the row value also makes the next input dialog open with the new
                    // size.
                    item.value = size.toString()
                    adapter.notifyItemChanged(position)
                    onChanged()
                }
            }
        }, locked)
        return item
    }

    fun textColor(type: ITextureAris.ColorType, title: Int, locked: Boolean = false): ConfigItem {
        val colors = ConsoleColors()
        // Any colour type other than BASE and THEME falls back to the pipe colour default.
        val defaultColor = when (type) {
            ITextureAris.ColorType.BASE -> colors.baseColor
            ITextureAris.ColorType.THEME -> colors.themeColor
            else -> colors.pipeColor
        }
        return colorRow(title, configs.getTextColor(type, defaultColor), locked) {
            configs.setTextColor(type, it)
            bus.post(TextColorEvent(type, it))
        }
    }

    fun consoleColors(locked: Boolean = false) = listOf(
            textColor(ITextureAris.ColorType.BASE, R.string.config_base_color, locked),
            textColor(ITextureAris.ColorType.THEME, R.string.config_theme_color, locked),
            textColor(ITextureAris.ColorType.PIPE, R.string.config_pipe_color, locked))

    fun keyboardColors(locked: Boolean = false) = listOf(
            colorRow(R.string.config_keyboard_text_color, configs.getKeyboardTextColor(KeyboardDefaults().textColor), locked) {
                configs.setKeyboardTextColor(it)
                bus.post(KeyboardTextColorEvent(it))
            },
            colorRow(R.string.config_keyboard_button_color, configs.getKeyboardButtonColor(KeyboardDefaults().buttonColor), locked) {
                configs.setKeyboardButtonColor(it)
                bus.post(KeyboardButtonColorEvent(it))
            },
            colorRow(R.string.config_keyboard_background, configs.getKeyboardBackground(KeyboardDefaults().backgroundColor), locked) {
                configs.setKeyboardBackground(it)
                bus.post(KeyboardBackgroundColorEvent(it))
            })

    fun keyboard(locked: Boolean = false): List<ConfigItem> {
        val heights = context.resources.getIntArray(R.array.config_keyboard_height_values)
        // The row holds an index into heights while the setting holds the height itself. With
        // nothing stored the second entry is used: for an array 200, 250, 300 the row would show
        // index 1.
        val height = heights.indexOf(configs.getString(KEYBOARD_HEIGHT, null)?.toInt() ?: heights[1])
        return listOf(
                ConfigItem(R.string.config_keyboard_style, 0,
                        configs.getKeyboardStyle(KeyboardDefaults().style).toString(),
                        context.resources.getStringArray(R.array.config_keyboard_styles), { _, value ->
                    configs.setKeyboardStyle(value.toInt())
                    // The picked option arrives as a string and is parsed to Int for both the
                    // setting and the event.
                    bus.post(KeyboardStyleEvent(value.toInt()))
                    onChanged()
                }, locked),
                ConfigItem(R.string.config_keyboard_height, 0, height.toString(),
                        context.resources.getStringArray(R.array.config_keyboard_heights), { _, value ->
                    configs.set(KEYBOARD_HEIGHT, heights[value.toInt()].toString())
                    bus.post(KeyboardHeightEvent(heights[value.toInt()]))
                    onChanged()
                }, locked),
                booleanRow(R.string.config_keyboard_sound, flag(KEYBOARD_SOUND), locked) {
                    configs.set(KEYBOARD_SOUND, it.toString())
                    bus.post(KeyboardSoundEffectEvent(it))
                },
                booleanRow(R.string.config_keyboard_vibrate, flag(KEYBOARD_VIBRATE), locked) {
                    configs.set(KEYBOARD_VIBRATE, it.toString())
                    bus.post(KeyboardVibrateEvent(it))
                },
                booleanRow(R.string.config_display_symbols, configs.isDisplaySymbols(true), locked) {
                    configs.setDisplaySymbols(it)
                    bus.post(DisplaySymbolsEvent(it))
                }
        ) + keyboardColors(locked)
    }

    // Contacts is never locked; a toggle stores the flag and posts EnableContactEvent or
    // DisableContactEvent rather than a value.
    fun contacts(): ConfigItem = booleanRow(R.string.config_contacts, flag(CONTACTS), false) {
        configs.set(CONTACTS, it.toString())
        bus.post(if (it) EnableContactEvent() else DisableContactEvent())
    }

    fun instantRun(): ConfigItem {
        // A tap opens InstantRunFragment and is counted by onChanged although nothing is stored
        // here; the row value stays empty.
        val item = ConfigItem(ConfigItem.textIconType, R.string.config_instant_run, R.string.config_instant_run_desc, "", { _, _ ->
            InstantRunFragment.launch(context, null)
            onChanged()
        })
        item.iconRes = R.drawable.ic_instant_run
        return item
    }

    /**
     * Long press drags an app (the launcher's drag layout) instead of opening its menu; Home
     * restarts so that the launcher takes the layout.
     */
    fun dragApps(): ConfigItem {
        // This flag lives in the tutorial launcher's own preferences, not InternalConfigs, and
        // starts off.
        val prefs = context.getSharedPreferences(A3isTutorialLauncher.PREFS, Context.MODE_PRIVATE)
        return booleanRow(R.string.config_drag_apps, prefs.getBoolean(A3isTutorialLauncher.KEY_DRAG_LAYER, false), false) {
            prefs.edit().putBoolean(A3isTutorialLauncher.KEY_DRAG_LAYER, it).apply()
            // A RestartEvent is posted on every toggle, whichever way it goes.
            bus.post(RestartEvent(RestartEvent.NONE))
        }
    }

    /**
     * A tap moves the row to the next palette colour and applies it.
     */
    private fun colorRow(title: Int, color: Int, locked: Boolean, apply: (Int) -> Unit): ConfigItem {
        lateinit var item: ConfigItem
        item = ConfigItem(ConfigItem.colorType, title, 0, color.toString(), { position, _ ->
            val next = palette[(palette.indexOf(Integer.parseInt(item.value)) + 1) % palette.size]
            // The colour is kept as a decimal Int string, the form parseInt above reads back.
            item.value = next.toString()
            apply(next)
            adapter.notifyItemChanged(position)
            onChanged()
        }, locked)
        return item
    }

    private fun flag(key: String) = configs.getString(key, "false") == "true"

    private fun booleanRow(title: Int, value: Boolean, locked: Boolean, apply: (Boolean) -> Unit): ConfigItem {
        return ConfigItem(ConfigItem.booleanType, title, 0, value.toString(), { _, checked ->
            apply(checked.toBoolean())
            onChanged()
        }, locked)
    }

    companion object {
        const val TEXT_SIZE = "config_text_size"
        const val KEYBOARD_HEIGHT = "config_keyboard_height"
        const val KEYBOARD_SOUND = "config_keyboard_sound"
        const val KEYBOARD_VIBRATE = "config_keyboard_vibrate"
        const val CONTACTS = "config_contacts"
        const val DEFAULT_TEXT_SIZE = "14"
    }
}
