/*
 * EventBus event ConfigRows posts with the new state of the keyboard sound switch.
 */
package com.ss.berris.configs.events

class KeyboardSoundEffectEvent(val value: Boolean)
