/*
 * Marker event with no fields; subscribers react to its type alone.
 */
package com.ss.berris.themes

class ResetEvent
