/*
 * An event with no fields; subscribers react to its type alone.
 */
package com.ss.berris.configs.contacts

class DisableContactEvent
