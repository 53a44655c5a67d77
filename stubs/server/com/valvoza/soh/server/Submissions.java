package com.valvoza.soh.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The stub server's poll submission (the entry screens' multipart form with photo parts, and the
 * preview screen's plain form), the audience counts of a user's followers, and poll categories with
 * each user's followed ones. A user's published polls are list type 3 of the polls list (Polls);
 * a promotion bought for a poll is a purchase (Profiles).
 */
public class Submissions {

    /** Category flag (a poll's category_id) -> name. */
    public final Map<Long, String> categories = new LinkedHashMap<>();
    /** User id -> flags of the categories the user follows; a user not listed follows them all. */
    public final Map<Integer, Set<Long>> followed = new HashMap<>();
    /** Photo files received with submitted polls, by name (served at /api/v2/photos/NAME). */
    public final Map<String, byte[]> photos = new HashMap<>();
    /** Poll id -> the audience it was submitted for ("None" = all the submitter's followers). */
    public final Map<Integer, String> census = new HashMap<>();

    final StubServer server;

    Submissions(StubServer server) {
        this.server = server;
        String[] names = {"General", "Politics", "Entertainment", "Sports", "Technology", "Classics", "Photo Polls"};
        for (int i = 0; i < names.length; i++) categories.put((long) (i + 1), names[i]);
    }

    void register() {
        server.route("POST", "/api/v2/polls/submit_poll", r -> StubServer.json("poll", server.polls.json(submit(r), r.user())));
        server.route("POST", "/api/v2/polls/submit", r -> StubServer.json("poll", server.polls.json(submit(r), r.user())));
        server.route("POST", "/api/v2/polls/presubmit", r -> StubServer.json("target", target(r.user())));
        server.route("GET", "/api/v2/categories", r -> StubServer.json("categories", categories(r.user())));
        server.route("POST", "/api/v2/categories", r -> {
            Set<Long> flags = new LinkedHashSet<>();
            for (String f : r.get("selected", "").split(",")) {
                if (!f.trim().isEmpty()) flags.add(Long.parseLong(f.trim()));
            }
            followed.put(r.user().id, flags);
            return StubServer.json("ok", 1);
        });
        server.route("GET", "/api/v2/photos/:name", r -> {
            byte[] photo = photos.get(r.path("name"));
            if (photo == null) throw new StubServer.Status(404, "no such photo");
            return photo;
        });
    }

    /**
     * Makes a poll from the form: q, l, r, t (Standard|Photo), cat (a category flag; General when
     * empty or unknown), u (source link), c (census), and the photo parts lp, rp (both needed for
     * a Photo poll) and pp (optional poll image).
     */
    Polls.Poll submit(StubServer.Request r) {
        Accounts.User u = r.user();
        String type = r.get("t", "Standard");
        String question = r.get("q", "").trim();
        if (question.isEmpty()) throw new StubServer.Status(400, "question missing");
        if ("Photo".equals(type) && (r.files.get("lp") == null || r.files.get("rp") == null)) {
            throw new StubServer.Status(400, "photo poll needs both photos");
        }
        long flag = 1;
        try {
            flag = Long.parseLong(r.get("cat", ""));
        } catch (NumberFormatException ignored) {
        }
        if (!categories.containsKey(flag)) flag = 1;
        Polls.Poll p = server.polls.add(type, question, r.get("l"), r.get("r"), categories.get(flag), u);
        p.categoryId = flag;
        p.sourceUrl = r.get("u", "");
        if (r.files.containsKey("lp")) p.leftImageUrl = p.leftLargeImageUrl = store(r.files.get("lp"));
        if (r.files.containsKey("rp")) p.rightImageUrl = p.rightLargeImageUrl = store(r.files.get("rp"));
        if (r.files.containsKey("pp")) p.imageUrl = p.largeImageUrl = store(r.files.get("pp"));
        census.put(p.id, r.get("c", "").isEmpty() ? "None" : r.get("c"));
        for (Accounts.User f : server.people.followers(u)) server.messages.notify(f, u, "poll", p);
        return p;
    }

    private String store(byte[] photo) {
        String name = UUID.randomUUID() + ".jpg";
        photos.put(name, photo);
        return server.baseUrl() + "/api/v2/photos/" + name;
    }

    /**
     * How many of the user's followers each audience reaches, from their profiles. Every account
     * here is made through the Android client, so all followers count as android and none as ios.
     */
    JSONObject target(Accounts.User u) throws Exception {
        int female = 0, male = 0, democrat = 0, independent = 0, republican = 0, parents = 0;
        List<Accounts.User> followers = server.people.followers(u);
        for (Accounts.User f : followers) {
            if ("Female".equalsIgnoreCase(f.text("gender"))) female++;
            if ("Male".equalsIgnoreCase(f.text("gender"))) male++;
            if ("Democrat".equalsIgnoreCase(f.text("party"))) democrat++;
            if ("Independent".equalsIgnoreCase(f.text("party"))) independent++;
            if ("Republican".equalsIgnoreCase(f.text("party"))) republican++;
            if (f.text("householdstatus").contains("w/kids")) parents++;
        }
        return StubServer.json("followers", followers.size(), "female", female, "male", male, "democrat", democrat,
                "independent", independent, "republican", republican, "ios", 0, "android", followers.size(),
                "parents", parents);
    }

    boolean follows(Accounts.User u, long flag) {
        Set<Long> flags = followed.get(u.id);
        return flags == null || flags.contains(flag);
    }

    JSONArray categories(Accounts.User u) throws Exception {
        JSONArray a = new JSONArray();
        for (Map.Entry<Long, String> c : categories.entrySet()) {
            a.put(StubServer.json("name", c.getValue(), "flag", c.getKey(), "selected", follows(u, c.getKey()) ? 1 : 0));
        }
        return a;
    }
}
