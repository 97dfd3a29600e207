/*
 * An event that carries an integer config type for listeners.
 */
package com.ss.berris.configs

class StartConfigEvent(val type: Int)
