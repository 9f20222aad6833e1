/*
 * Wraps the server's info_config JSON. parseConfig replaces it whole, and the getters read it on
 * each call: a tips flag, the labels for a picker and the value behind a chosen label.
 */
package com.cydero.seeklove2.application;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's info_config: the activity tips flag and the pickers' entries, each a label that is
 * shown and a value that is sent.
 */
public class UserConfigManager {

    /**
     * Before parseConfig the tips flag reads false, arrays come back empty and values come back
     * "".
     */
    private JSONObject config = new JSONObject();

    public void parseConfig(JSONObject infoConfig) {
        // Keeps the caller's object itself, so later changes to it show through.
        config = infoConfig;
    }

    public boolean isActivityTips() {
        // Only 1 counts as on.
        return config.optInt("activity_tips") == 1;
    }

    /** The labels of the entries under key. */
    public String[] getConfigArray(String key) {
        JSONArray entries = config.optJSONArray(key);
        // A missing key gives an empty array.
        // [{"label":"A","value":"1"},{"label":"B","value":"2"}] gives ["A","B"].
        String[] labels = new String[entries == null ? 0 : entries.length()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = entries.optJSONObject(i).optString("label");
        }
        return labels;
    }

    /** The value of the entry under key whose label is label, else "". */
    public String getConfigValue(String key, String label) {
        JSONArray entries = config.optJSONArray(key);
        // Searches in order and returns the first matching label, so with the entries above, "B"
        // gives "2" and "C" gives "".
        for (int i = 0; entries != null && i < entries.length(); i++) {
            if (entries.optJSONObject(i).optString("label").equals(label)) {
                return entries.optJSONObject(i).optString("value");
            }
        }
        return "";
    }
}
