/*
 * Keeps four process-wide sets of profile JSON objects, each a TreeSet sorted by case-insensitive
 * screen name through ScreenNameJsonObjectComparator. The sets are static, so every caller reads
 * and changes the same collections, while hasError belongs to each instance.
 */
package com.valvoza.soh.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Holds the networking profile lists, each sorted by screen name.
 */
public class NetworkingProfiles {
    /**
     * A TreeSet counts objects that compare equal as one, so of two profiles whose screen names
     * differ only in case, only the first one added is kept.
     */
    public static Collection<JSONObject> following = new TreeSet<>(new ScreenNameJsonObjectComparator());
    public static Collection<JSONObject> followers = new TreeSet<>(new ScreenNameJsonObjectComparator());
    public static Collection<JSONObject> featured = new TreeSet<>(new ScreenNameJsonObjectComparator());
    public static Collection<JSONObject> results = new TreeSet<>(new ScreenNameJsonObjectComparator());

    public boolean hasError = false;

    public static Collection<JSONObject> getFollowing() {
        return following;
    }

    public static Collection<JSONObject> getFollowers() {
        return followers;
    }

    public static Collection<JSONObject> getFeatured() {
        return featured;
    }

    public static Collection<JSONObject> getResults() {
        return results;
    }

    // following first, then featured, then followers
    public static List<JSONObject> getAll() {
        // A profile held in two of the sets appears twice here, because the lists are simply
        // appended; results is not included.
        List<JSONObject> list = new ArrayList<>();
        list.addAll(getFollowing());
        list.addAll(getFeatured());
        list.addAll(getFollowers());
        return list;
    }
}
