package indi.shinado.piping.feed

/**
 * EventBus event: a notification of this package was posted (posted = true) or removed.
 */
class NotificationLifecycleEvent(val packageName: String, val posted: Boolean)
