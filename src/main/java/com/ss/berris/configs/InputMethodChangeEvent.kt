/*
 * An event that carries a single integer input-method value.
 */
package com.ss.berris.configs

class InputMethodChangeEvent(val value: Int)
