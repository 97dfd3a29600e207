package indi.shinado.piping.account

/**
 * EventBus event: something asks the host to open the login screen.
 */
class LoginRequestEvent
