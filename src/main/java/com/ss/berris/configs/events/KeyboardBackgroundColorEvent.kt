/*
 * EventBus event ConfigRows posts with the newly chosen keyboard background colour.
 */
package com.ss.berris.configs.events

class KeyboardBackgroundColorEvent(val value: Int)
