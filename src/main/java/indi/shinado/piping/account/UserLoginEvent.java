/*
 * Immutable holder posted on EventBus by UserManager.login.
 */
package indi.shinado.piping.account;

/**
 * Posted when a login ends: the logged-in user, or null when the user cancelled.
 */
public class UserLoginEvent {

    public final UserInfo user;

    public UserLoginEvent(UserInfo user) {
        this.user = user;
    }

}
