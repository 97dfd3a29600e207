package com.ss.berris.events

/**
 * EventBus event: the premium state is now [premium].
 */
class PremiumStateEvent(val premium: Boolean)
