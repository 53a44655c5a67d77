package com.valvoza.soh.server;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The stub server's accounts: users with screen names and passwords, guest profiles, access
 * tokens, and the own-profile JSON as the app's UserProfile.loadDataFromServer reads it.
 */
public class Accounts {

    /** Own-profile fields the app saves and reads back, with their defaults (flags are 0/1 numbers). */
    static final String[] TEXT_FIELDS = {"zipcode", "state", "state_code", "yob", "gender", "party",
            "householdstatus", "income", "user_location", "email", "race", "religion", "education_level",
            "about_url", "colleges", "avatar_url", "avatar_large_url"};
    static final String[] FLAG_FIELDS = {"stats_visible", "commenting", "noads", "notify_newpoll",
            "notify_newuserpoll", "notify_agree", "notify_reply", "notify_like", "notify_follower",
            "notify_message", "notify_reask", "notify_candidate_comments", "notify_candidate_news",
            "notify_candidate_polls", "notify_mention", "notify_poll_parent_comment", "notify_poll_close",
            "filters", "pro", "power", "enterprise", "verified", "accepted_rules", "rate_app_yes", "rate_app_no",
            "moderator", "administrator"};

    public static class User {
        public int id;
        public String uid = UUID.randomUUID().toString();
        public String screenName = "";
        public String password;
        public boolean guest;
        public String deviceId;
        public Date created = new Date();
        public final Map<String, Object> fields = new LinkedHashMap<>();

        public String text(String key) {
            Object v = fields.get(key);
            return v == null ? "" : v.toString();
        }

        public boolean flag(String key) {
            Object v = fields.get(key);
            return v != null && !"0".equals(v.toString()) && !"false".equals(v.toString());
        }
    }

    final StubServer server;
    public final List<User> users = new ArrayList<>();
    final Map<String, User> tokens = new HashMap<>();

    Accounts(StubServer server) {
        this.server = server;
    }

    void register() {
    }

    public User create(String screenName, String password, boolean guest) {
        User u = new User();
        u.id = users.size() + 1;
        u.screenName = screenName == null ? "" : screenName;
        u.password = password;
        u.guest = guest;
        for (String f : TEXT_FIELDS) u.fields.put(f, "");
        for (String f : FLAG_FIELDS) u.fields.put(f, 0);
        u.fields.put("commenting", 1);
        users.add(u);
        return u;
    }

    public User byName(String screenName) {
        for (User u : users) {
            if (!u.guest && u.screenName.equalsIgnoreCase(screenName)) return u;
        }
        return null;
    }

    public User byId(int id) {
        for (User u : users) {
            if (u.id == id) return u;
        }
        return null;
    }

    User byToken(String token) {
        return tokens.get(token);
    }

    /** Issues a new access token for the user. */
    public String signIn(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return token;
    }

    /** Saves the params that name own-profile fields. */
    void save(User u, Map<String, String> params) {
        for (String f : TEXT_FIELDS) {
            if (params.containsKey(f)) u.fields.put(f, params.get(f));
        }
        for (String f : FLAG_FIELDS) {
            String v = params.get(f);
            if (v != null) u.fields.put(f, ("1".equals(v) || "true".equalsIgnoreCase(v)) ? 1 : 0);
        }
    }

    /** The own profile, under the keys UserProfile.loadDataFromServer reads. */
    public JSONObject profileJson(User u) throws Exception {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, Object> e : u.fields.entrySet()) o.put(e.getKey(), e.getValue());
        o.put("id", u.id);
        o.put("uid", u.uid);
        o.put("screen_name", u.screenName);
        o.put("is_guest", u.guest ? 1 : 0);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        o.put("created", fmt.format(u.created));
        return o;
    }
}
