/*
 * Orders profile JSON objects by their screen_name values, ignoring case, so "alice" sorts before
 * "Bob" and "Alice" equals "alice".
 */
package com.valvoza.soh.model;

import com.valvoza.soh.helper.JsonDataHelper;

import java.util.Comparator;

import org.json.JSONObject;

public class ScreenNameJsonObjectComparator implements Comparator<JSONObject> {
    @Override
    public int compare(JSONObject jsonObject1, JSONObject jsonObject2) {
        return String.CASE_INSENSITIVE_ORDER.compare(JsonDataHelper.getString(jsonObject1, "screen_name"), JsonDataHelper.getString(jsonObject2, "screen_name"));
    }
}
