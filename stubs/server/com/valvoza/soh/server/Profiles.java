package com.valvoza.soh.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stub server's own-profile saving, colleges, avatars, phone verification, purchases and app feedback.
 */
public class Profiles {

    /** The fields saveUserProfile sends (PROFILE_FIELDS) other than screen_name; nothing else is taken from it. */
    static final String[] EDITABLE = {"zipcode", "state", "state_code", "user_location", "about_url", "yob", "email",
            "gender", "party", "householdstatus", "income", "race", "religion", "education_level", "commenting",
            "stats_visible", "notify_newpoll", "notify_newuserpoll", "notify_agree", "notify_reply", "notify_like",
            "notify_follower", "notify_message", "notify_reask", "notify_candidate_comments", "notify_candidate_news",
            "notify_candidate_polls", "notify_mention", "notify_poll_parent_comment", "notify_poll_close"};
    /** Verification texts one account may have sent, and wrong codes it may enter for one text. */
    public static final int MAX_SMS = 3;
    public static final int MAX_TRIES = 5;

    public static class Purchase {
        public Accounts.User user;
        public String type;
        public Polls.Poll poll;
        public Date date = new Date();
    }

    /** A text the server sent to a phone. */
    public static class Sms {
        public String phone;
        public String text;
    }

    static class Pending {
        String phone;
        String code;
        int wrong;
    }

    final StubServer server;
    private List<String[]> collegeTable;
    private final SecureRandom random = new SecureRandom();
    /** user id -> names of the colleges the user chose. */
    public final Map<Integer, Set<String>> colleges = new HashMap<>();
    /** user id -> avatar JPEG bytes; the image is served at /avatars/<id>-<version>.jpg. */
    public final Map<Integer, byte[]> avatars = new HashMap<>();
    final Map<Integer, Integer> avatarVersions = new HashMap<>();
    /** Times an avatar image was fetched. */
    public int avatarFetches;
    public final List<Sms> sms = new ArrayList<>();
    final Map<Integer, Pending> pending = new HashMap<>();
    /** user id -> the phone number verified for the user. */
    public final Map<Integer, String> phones = new HashMap<>();
    public final List<Purchase> purchases = new ArrayList<>();
    /** "screen name: y|n" for each app feedback answer. */
    public final List<String> feedback = new ArrayList<>();

    Profiles(StubServer server) {
        this.server = server;
    }

    void register() {
        server.route("GET", "/api/v2/profiles/me", r -> own(r.user()));
        server.route("POST", "/api/v2/profiles/update", r -> {
            Accounts.User u = r.user();
            String name = r.get("screen_name");
            if (name != null && !u.guest && !name.equals(u.screenName)) {
                Accounts.User other = server.accounts.byName(name);
                if (!name.matches("[A-Za-z0-9]{3,15}") || (other != null && other != u)) {
                    throw new StubServer.Status(409, "screen name not valid or taken");
                }
                u.screenName = name;
            }
            Map<String, String> fields = new HashMap<>();
            for (String f : EDITABLE) {
                if (r.params.containsKey(f)) fields.put(f, r.get(f));
            }
            server.accounts.save(u, fields);
            return own(u);
        });
        server.route("GET", "/api/v2/profiles/colleges", r -> {
            Set<String> chosen = colleges.getOrDefault(r.user().id, Set.of());
            JSONArray list = new JSONArray();
            for (String[] c : collegeTable()) {
                list.put(StubServer.json("name", c[0], "location", c[1], "selected", chosen.contains(c[0]) ? 1 : 0));
            }
            return StubServer.json("colleges", list);
        });
        server.route("POST", "/api/v2/profiles/colleges", r -> {
            Accounts.User u = r.user();
            JSONArray names = new JSONArray(r.get("colleges", "[]"));
            Set<String> chosen = new LinkedHashSet<>();
            for (int i = 0; i < names.length(); i++) {
                for (String[] c : collegeTable()) {
                    if (c[0].equals(names.optString(i))) chosen.add(c[0]);
                }
            }
            colleges.put(u.id, chosen);
            u.fields.put("colleges", String.join(", ", chosen));
            return StubServer.json("ok", 1);
        });
        server.route("POST", "/api/v2/profiles/avatar_update", r -> {
            Accounts.User u = r.user();
            byte[] image = r.files.get("profile[avatar]");
            if (image == null || image.length < 3 || (image[0] & 0xff) != 0xff || (image[1] & 0xff) != 0xd8) {
                throw new StubServer.Status(415, "profile[avatar] must be a JPEG image");
            }
            avatars.put(u.id, image);
            int version = avatarVersions.merge(u.id, 1, Integer::sum);
            String url = server.baseUrl() + "/avatars/" + u.id + "-" + version + ".jpg";
            u.fields.put("avatar_url", url);
            u.fields.put("avatar_large_url", url);
            return StubServer.json("avatar_url", url, "avatar_large_url", url);
        });
        server.route("GET", "/avatars/:file", r -> {
            Matcher m = Pattern.compile("(\\d+)-(\\d+)\\.jpg").matcher(r.path("file"));
            if (!m.matches() || !m.group(2).equals(String.valueOf(avatarVersions.get(Integer.valueOf(m.group(1)))))) {
                throw new StubServer.Status(404, "no such avatar");
            }
            avatarFetches++;
            return avatars.get(Integer.valueOf(m.group(1)));
        });
        server.route("POST", "/api/v2/profiles/request_verification", r -> {
            Accounts.User u = r.user();
            String phone = r.get("p", "").replaceAll("[^0-9]", "");
            if (phone.length() == 11 && phone.startsWith("1")) phone = phone.substring(1);
            if (phone.length() != 10) return "INVALID";
            for (Map.Entry<Integer, String> e : phones.entrySet()) {
                if (e.getValue().equals(phone) && e.getKey() != u.id) return "NUMBERINUSE";
            }
            int sent = 0;
            for (Sms s : sms) {
                if (s.phone.equals(phone)) sent++;
            }
            if (sent >= MAX_SMS) return "TOOMANY";
            Pending p = new Pending();
            p.phone = phone;
            p.code = String.format("%06d", random.nextInt(1000000));
            pending.put(u.id, p);
            Sms s = new Sms();
            s.phone = phone;
            s.text = "Your verification code is " + p.code;
            sms.add(s);
            return "OK";
        });
        server.route("POST", "/api/v2/profiles/verify", r -> {
            Accounts.User u = r.user();
            Pending p = pending.get(u.id);
            if (p == null) return "NOPENDING";
            if (!p.code.equals(r.get("v", "").trim())) {
                if (++p.wrong >= MAX_TRIES) {
                    pending.remove(u.id);
                    return "TOOMANY";
                }
                return "WRONGCODE";
            }
            pending.remove(u.id);
            phones.put(u.id, p.phone);
            u.fields.put("verified", 1);
            return "OK";
        });
        server.route("POST", "/api/v2/profiles/purchase", r -> {
            Accounts.User u = r.user();
            Purchase p = new Purchase();
            p.user = u;
            p.type = r.get("type", "");
            switch (p.type) {
                case "power":
                    u.fields.put("power", 1);
                    u.fields.put("noads", 1);
                    u.fields.put("filters", 1);
                    break;
                case "ads":
                    u.fields.put("noads", 1);
                    break;
                case "filters":
                    u.fields.put("filters", 1);
                    break;
                case "promote":
                    p.poll = server.polls.byId(r.getInt("p", 0));
                    if (p.poll == null) throw new StubServer.Status(404, "no such poll");
                    break;
                default:
                    throw new StubServer.Status(400, "unknown purchase type");
            }
            purchases.add(p);
            return StubServer.json("ok", 1);
        });
        server.route("POST", "/profiles/app_feedback", r -> {
            Accounts.User u = r.user();
            String answer = r.get("r", "");
            if (!answer.equals("y") && !answer.equals("n")) throw new StubServer.Status(400, "r must be y or n");
            u.fields.put(answer.equals("y") ? "rate_app_yes" : "rate_app_no", 1);
            feedback.add(u.screenName + ": " + answer);
            return StubServer.json("ok", 1);
        });
    }

    /** The last text sent to the phone (digits only), or null: what the phone's SMS reader would show. */
    public String lastSms(String phone) {
        String text = null;
        for (Sms s : sms) {
            if (s.phone.equals(phone)) text = s.text;
        }
        return text;
    }

    /** PROFILE with the counts taken from the polls and comments. */
    JSONObject own(Accounts.User u) throws Exception {
        JSONObject o = server.accounts.profileJson(u);
        int left = 0, right = 0, published = 0, myUp = 0, myDown = 0, up = 0, down = 0, comments = 0;
        for (Polls.Poll p : server.polls.polls) {
            Integer v = p.votes.get(u.id);
            if (v != null && p.answers.size() == 2) {
                if (v == 0) left++;
                else right++;
            }
            Integer rated = p.upvotes.get(u.id);
            if (rated != null && rated > 0) up++;
            if (rated != null && rated < 0) down++;
            if (p.submitter != u) continue;
            published++;
            for (Integer rating : p.upvotes.values()) {
                if (rating > 0) myUp++;
                else if (rating < 0) myDown++;
            }
        }
        for (Comments.Comment c : server.comments.comments) {
            if (c.author == u) comments++;
        }
        o.put("left_votes", left).put("right_votes", right).put("published_polls", published);
        o.put("my_poll_upvotes", myUp).put("my_poll_downvotes", myDown);
        o.put("total_poll_upvotes", up).put("total_poll_downvotes", down);
        o.put("comment_count", comments);
        return o;
    }

    /** {name, location} rows of colleges.txt. */
    List<String[]> collegeTable() throws Exception {
        if (collegeTable == null) collegeTable = StubServer.table("/colleges.txt", "\t", 2);
        return collegeTable;
    }
}
