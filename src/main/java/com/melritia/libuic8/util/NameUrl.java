/*
 * Holds a name and URL pair, which can be left null, given directly, or read from a JSON object's
 * "Name" and "$" entries.
 */
package com.melritia.libuic8.util;

import org.json.JSONObject;

public class NameUrl {

    public String name;
    public String url;

    public NameUrl() {
        this.name = null;
        this.url = null;
    }

    public NameUrl(JSONObject json) {
        // optString returns an empty string for a missing key, so this constructor never leaves
        // the fields null.
        this.name = json.optString("Name");
        this.url = json.optString("$");
    }

    public NameUrl(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
