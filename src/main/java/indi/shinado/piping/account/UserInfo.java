/*
 * Plain public fields, filled by the constructor and by UserManager; points is raw JSON text, read
 * and rewritten through pointsJson.
 */
package indi.shinado.piping.account;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An account of the app. {@link #points} holds the points per app as JSON ({"package name": points}).
 */
public class UserInfo {

    public String id;
    public String platformId;
    public String email;
    public String nickName;
    public String profilePic;
    public boolean isVIPPremium;
    public boolean isPremium;
    public String language;
    public String location;
    public String phoneNumber;
    public String invitationCode;
    public String points;
    public boolean go_review;

    public UserInfo(String id, String platformId, String email, String nickName, String profilePic,
                    int vip, int premium, String language, String location, String phoneNumber) {
        this.id = id;
        this.platformId = platformId;
        this.email = email;
        this.nickName = nickName;
        this.profilePic = profilePic;
        // Any nonzero int counts as true, so 2 gives true and 0 gives false.
        this.isVIPPremium = vip != 0;
        this.isPremium = premium != 0;
        this.language = language;
        this.location = location;
        this.phoneNumber = phoneNumber;
    }

    public int getPoints(Context context) {
        // Keyed by this app's package name; a missing entry gives 0.
        return pointsJson().optInt(context.getPackageName(), 0);
    }

    public void putPoints(Context context, int value) {
        try {
            // Other packages' entries are kept: with points {"a":3} and package b, putPoints(5)
            // gives {"a":3,"b":5}.
            points = pointsJson().put(context.getPackageName(), value).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject pointsJson() {
        // Null, empty or malformed text all read as an empty object. putPoints then replaces
        // malformed text with an object holding only this package.
        if (points == null || points.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(points);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

}
