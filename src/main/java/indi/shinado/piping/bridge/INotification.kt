/*
 * Receives notification posts and their lifecycle changes, as the two feed events that carry a
 * package name.
 */
package indi.shinado.piping.bridge

import indi.shinado.piping.feed.NotificationEvent
import indi.shinado.piping.feed.NotificationLifecycleEvent

interface INotification {
    fun onNotificationEvent(event: NotificationEvent)

    fun onNotificationLifecycleEvent(event: NotificationLifecycleEvent)
}
