package indi.shinado.piping.feed

/**
 * EventBus event: a notification was posted by the app with this package name.
 */
class NotificationEvent(val packageName: String, val title: String?, val content: String?)
