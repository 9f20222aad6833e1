/*
 * Keeps one signed-in user for the whole process and mirrors it to the "app_user"
 * SharedPreferences. The constructor loads the saved JSON through parseUser, and saveUser writes
 * the same keys back, so a save followed by a reload returns the same values. The login flag and
 * the day of the last one-key greeting share the same preferences.
 */
package com.cydero.seeklove2;

import android.content.Context;
import android.content.SharedPreferences;

import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The signed-in user, kept in SharedPreferences so that it survives a restart. */
public class AppUser {

    /**
     * Created on first use. That must happen after LokApp.onCreate, because the constructor asks
     * LokApp for its preferences.
     */
    private static AppUser instance;
    private final SharedPreferences prefs;
    private User user = new User();

    private AppUser() {
        prefs = LokApp.getInstance().getSharedPreferences("app_user", Context.MODE_PRIVATE);
        try {
            // With nothing saved the JSON is "{}", which gives uid 0, empty strings and an avatar
            // status of "0". If the stored text cannot be parsed, the default User stays.
            parseUser(new JSONObject(prefs.getString("user", "{}")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static synchronized AppUser getInstance() {
        if (instance == null) {
            instance = new AppUser();
        }
        return instance;
    }

    public User getUser() {
        return user;
    }

    /** Reads the login JSON's keys. */
    public void parseUser(JSONObject json) {
        // A new User is built and then swapped in whole. Any key that is missing gives 0 or "",
        // except head_image_status, which gives "0".
        User u = new User();
        u.setId(json.optInt("uid"));
        u.setNickname(json.optString("nickname"));
        u.setSex(json.optInt("sex"));
        u.setVipType(json.optInt("vip_type"));
        u.setPhone(json.optString("phone"));
        u.setAvatarUrl(json.optString("head_image"));
        u.setAvatarStatus(json.optString("head_image_status", "0"));
        user = u;
    }

    public void saveUser() {
        try {
            JSONObject json = new JSONObject().put("uid", user.getId()).put("nickname", user.getNickname())
                    .put("sex", user.getSex()).put("vip_type", user.getVipType()).put("phone", user.getPhone())
                    .put("head_image", user.getAvatarUrl()).put("head_image_status", user.getAvatarStatus());
            // commit() writes synchronously, so the saved user can be read back as soon as this
            // returns.
            prefs.edit().putString("user", json.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setLogin(boolean login) {
        prefs.edit().putBoolean("login", login).commit();
    }

    /** A non-VIP user's one-key greeting is once a day: true unless it was used today. */
    public boolean canOneKeyNearby() {
        // The stored "yyyy-MM-dd" string is compared with today's. An absent key gives "", which
        // never equals a date, so the first call returns true. This method does not look at VIP
        // status.
        return !today().equals(prefs.getString("one_key_nearby_date", ""));
    }

    public void setOneKeyNearbyDate() {
        prefs.edit().putString("one_key_nearby_date", today()).commit();
    }

    private static String today() {
        // Uses the default time zone, so the daily limit turns over at local midnight.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
