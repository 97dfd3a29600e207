/*
 * Marker event with no fields; its type alone is the message.
 */
package com.ss.berris.premium

class UnlockedEvent
