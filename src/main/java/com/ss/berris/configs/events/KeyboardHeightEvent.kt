/*
 * EventBus event ConfigRows posts with the chosen keyboard height value, not its index.
 */
package com.ss.berris.configs.events

class KeyboardHeightEvent(val value: Int)
