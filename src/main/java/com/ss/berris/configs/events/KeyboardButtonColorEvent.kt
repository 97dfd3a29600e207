/*
 * EventBus event ConfigRows posts with the newly chosen keyboard button colour.
 */
package com.ss.berris.configs.events

class KeyboardButtonColorEvent(val value: Int)
