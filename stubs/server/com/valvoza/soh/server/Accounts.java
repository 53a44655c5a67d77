/*
 * Keeps the stub server's accounts in memory and answers the app's profile routes. register()
 * binds each path on the StubServer; handlers find users by screen name, id or token, and sign-in,
 * sign-up and guest sign-in answer with profileJson plus a new token from signIn. All state lives
 * in users, tokens and resetMails, and nothing is stored elsewhere. Ids come from the list size,
 * so users should only be added through create.
 */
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

    /** Password-reset mails sent: "screen name <e-mail>". */
    public final List<String> resetMails = new ArrayList<>();
    private List<String[]> zipTable;

    void register() {
        server.route("GET", "/profiles/state_for_zip", r -> {
            String[] state = stateForZip(r.get("zip", ""));
            if (state == null) throw new StubServer.Status(404, "unknown zip");
            return StubServer.json("state", state[1], "state_code", state[0]);
        });
        server.route("GET", "/profiles/screen_name_available", r ->
                StubServer.json("available", byName(r.get("screen_name", "")) == null ? 1 : 0));
        server.route("POST", "/profiles/sign_in", r -> {
            User u = byName(r.get("screen_name", ""));
            if (u == null || !r.get("password", "").equals(u.password)) throw new StubServer.Status(401, "bad screen name or password");
            return signedIn(u);
        });
        server.route("POST", "/profiles/sign_up", r -> {
            String name = r.get("screen_name", "");
            if (name.isEmpty() || byName(name) != null) throw new StubServer.Status(409, "screen name taken");
            User u = create(name, r.get("password"), false);
            setZip(u, r.get("zip", ""));
            u.fields.put("state_code", r.get("state_code", u.text("state_code")));
            return signedIn(u);
        });
        server.route("POST", "/profiles/guest", r -> {
            User u = create("", null, true);
            u.deviceId = r.get("device_id", "");
            setZip(u, r.get("zip", ""));
            return signedIn(u);
        });
        server.route("POST", "/profiles/convert_guest", r -> {
            User u = r.user();
            String name = r.get("screen_name", "");
            if (!u.guest || name.isEmpty() || byName(name) != null) throw new StubServer.Status(409, "not a guest or screen name taken");
            u.screenName = name;
            u.password = r.get("password");
            u.guest = false;
            return profileJson(u);
        });
        server.route("POST", "/profiles/set_password", r -> {
            User u = r.user();
            if (!u.uid.replace("-", "").equalsIgnoreCase(r.get("uid", ""))) throw new StubServer.Status(403, "not this profile");
            String name = r.get("screen_name", "");
            User other = byName(name);
            if (name.isEmpty() || (other != null && other != u)) throw new StubServer.Status(409, "screen name taken");
            u.screenName = name;
            u.password = r.get("password");
            u.guest = false;
            return profileJson(u);
        });
        server.route("POST", "/profiles/password_reset", r -> {
            User u = byName(r.get("screen_name", ""));
            String email = r.get("email", "");
            if (u != null && !email.isEmpty() && email.equalsIgnoreCase(u.text("email"))) {
                // No mail is sent: a matching name and e-mail only adds "name <email>" to
                // resetMails, and the route answers ok=1 whether or not they match.
                resetMails.add(u.screenName + " <" + email + ">");
            }
            return StubServer.json("ok", 1);
        });
        server.route("POST", "/profiles/check_credentials", r ->
                StubServer.json("ok", byLostPasswordCreds(r) != null ? 1 : 0));
        server.route("POST", "/profiles/change_password", r -> {
            User u = byLostPasswordCreds(r);
            String password = r.get("password", "");
            if (u == null || password.isEmpty()) return StubServer.json("ok", 0);
            u.password = password;
            return StubServer.json("ok", 1);
        });
        server.route("POST", "/api/v2/profiles/accept_rules", r -> {
            r.user().fields.put("accepted_rules", 1);
            return StubServer.json("ok", 1);
        });
    }

    /** The own profile with a newly issued access token. */
    JSONObject signedIn(User u) throws Exception {
        return profileJson(u).put("access_token", signIn(u));
    }

    /** The account whose year of birth and zip code are the ones sent, or null. */
    User byLostPasswordCreds(StubServer.Request r) {
        User u = byName(r.get("screen_name", ""));
        String yob = r.get("yob", "");
        if (u == null || yob.isEmpty() || !yob.equals(u.text("yob")) || !r.get("zip", "").equals(u.text("zipcode"))) return null;
        return u;
    }

    /** Stores a known zip code with its state. */
    void setZip(User u, String zip) throws Exception {
        String[] state = stateForZip(zip);
        if (state == null) return;
        u.fields.put("zipcode", zip);
        u.fields.put("state_code", state[0]);
        u.fields.put("state", state[1]);
    }

    /** {state code, state name} for a 5-digit zip from the prefix table zip3-states.txt, or null. */
    String[] stateForZip(String zip) throws Exception {
        if (!zip.matches("\\d{5}")) return null;
        if (zipTable == null) zipTable = StubServer.table("/zip3-states.txt", "\\s+", 4);
        int prefix = Integer.parseInt(zip.substring(0, 3));
        for (String[] row : zipTable) {
            if (prefix >= Integer.parseInt(row[0]) && prefix <= Integer.parseInt(row[1])) return new String[]{row[2], row[3]};
        }
        return null;
    }

    public User create(String screenName, String password, boolean guest) {
        User u = new User();
        // The id is the list size plus one, so adding to or removing from users other than through
        // create can give two users the same id.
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

    public User byToken(String token) {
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
        server.people.addOwn(u, o);
        return o;
    }
}
