/*
 * EventBus event ConfigRows posts with the picked keyboard style, parsed to Int.
 */
package com.ss.berris.configs.events

class KeyboardStyleEvent(val value: Int)
