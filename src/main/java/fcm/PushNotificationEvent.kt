/*
 * Pairs a push payload with an optional action string.
 */
package fcm

class PushNotificationEvent(val payload: FcmPayload, val action: String?)
