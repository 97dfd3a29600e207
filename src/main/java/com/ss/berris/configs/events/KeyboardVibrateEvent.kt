/*
 * EventBus event ConfigRows posts with the new state of the keyboard vibrate switch.
 */
package com.ss.berris.configs.events

class KeyboardVibrateEvent(val value: Boolean)
