/*
 * EventBus event ConfigRows posts with the newly chosen keyboard text colour.
 */
package com.ss.berris.configs.events

class KeyboardTextColorEvent(val value: Int)
