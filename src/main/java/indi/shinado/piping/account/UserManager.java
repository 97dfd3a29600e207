/*
 * Saves the user as one JSON string under the key "user" in its own preferences file. login writes
 * it and posts a UserLoginEvent, and getUser parses it back. The JSON names written in login must
 * match those read in getUser, or a field silently falls back to its default.
 */
package indi.shinado.piping.account;

import android.content.Context;
import android.content.SharedPreferences;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the logged-in user on the device.
 */
public class UserManager {

    private final SharedPreferences prefs;

    public UserManager(Context context) {
        prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public UserInfo getUser() {
        String json = prefs.getString("user", null);
        // Nothing stored yet returns null.
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            // org.json drops a key whose value is null when putting, so such fields are absent and
            // read back as null through the null fallbacks. The constructor takes ints, so the
            // stored booleans become 1 or 0.
            UserInfo user = new UserInfo(o.optString("id", null), o.optString("platformId", null),
                    o.optString("email", null), o.optString("nickName", null), o.optString("profilePic", null),
                    o.optBoolean("isVIPPremium") ? 1 : 0, o.optBoolean("isPremium") ? 1 : 0,
                    o.optString("language", null), o.optString("location", null), o.optString("phoneNumber", null));
            user.invitationCode = o.optString("invitationCode", null);
            user.points = o.optString("points", null);
            user.go_review = o.optBoolean("go_review");
            return user;
        } catch (JSONException e) {
            // Unparseable text reads as no user.
            return null;
        }
    }

    /**
     * Stores the user and tells the app (UserLoginEvent).
     * @param flag why the login was started (LoginActivity's "flag")
     */
    public void login(UserInfo user, int flag) {
        try {
            JSONObject o = new JSONObject()
                    .put("id", user.id).put("platformId", user.platformId).put("email", user.email)
                    .put("nickName", user.nickName).put("profilePic", user.profilePic)
                    .put("isVIPPremium", user.isVIPPremium).put("isPremium", user.isPremium)
                    .put("language", user.language).put("location", user.location)
                    .put("phoneNumber", user.phoneNumber).put("invitationCode", user.invitationCode)
                    .put("points", user.points).put("go_review", user.go_review);
            prefs.edit().putString("user", o.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Posted after the write, so a subscriber calling getUser already sees the new user, since
        // apply updates memory at once.
        EventBus.getDefault().post(new UserLoginEvent(user));
    }

}
