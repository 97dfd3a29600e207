/*
 * Shows a push notification whose fields may all be null; onClick runs when it is tapped.
 */
package indi.shinado.piping.bridge

interface IPushNotification {
    fun displayNotification(
        title: String?,
        content: String?,
        icon: String?,
        image: String?,
        action: String?,
        onClick: () -> Unit
    )
}
