/*
 * EventBus event ConfigRows posts with the new state of the display-symbols switch.
 */
package com.ss.berris.configs.events

class DisplaySymbolsEvent(val value: Boolean)
