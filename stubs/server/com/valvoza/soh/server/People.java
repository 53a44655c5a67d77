package com.valvoza.soh.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The stub server's follows, ignores, people lists, public profiles, agreement and stats.
 * Other areas read follows(a, b) and ignores(a, b) (comments' follower_id/ignored_id, messages'
 * following, ...).
 */
public class People {

    static final int FEATURED = 20;
    static final long NEWCOMER_MS = 7L * 24 * 3600 * 1000;

    final StubServer server;
    /** user id -> ids of the users they follow. */
    public final Map<Integer, Set<Integer>> follows = new HashMap<>();
    /** user id -> ids of the users they ignore. */
    public final Map<Integer, Set<Integer>> ignores = new HashMap<>();

    People(StubServer server) {
        this.server = server;
    }

    void register() {
        server.route("POST", "/api/v2/people/follow", r -> {
            if (!follows(r.user(), named(r))) server.messages.notify(named(r), r.user(), "follow", null);
            return ok(set(follows, r.user(), named(r), true));
        });
        server.route("POST", "/api/v2/people/unfollow", r -> ok(set(follows, r.user(), named(r), false)));
        server.route("POST", "/api/v2/people/ignore", r -> ok(set(ignores, r.user(), named(r), true)));
        server.route("POST", "/api/v2/people/unignore", r -> ok(set(ignores, r.user(), named(r), false)));
        server.route("GET", "/api/v2/people", r -> {
            Accounts.User me = r.user();
            return StubServer.json("following", persons(following(me)), "followers", persons(followers(me)),
                    "featured", persons(featured(me)));
        });
        server.route("GET", "/api/v2/people/search", r -> {
            Accounts.User me = r.user();
            String q = r.get("q", "").toLowerCase();
            List<Accounts.User> found = new ArrayList<>();
            for (Accounts.User u : server.accounts.users) {
                if (!u.guest && u != me && q.length() > 0 && u.screenName.toLowerCase().contains(q)) found.add(u);
            }
            return StubServer.json("results", persons(found));
        });
        server.route("GET", "/api/v2/people/profile", r -> publicProfile(r.user(), named(r)));
        server.route("GET", "/api/v2/people/agreement", r -> StubServer.json("agreement", agreement(r.user(), named(r))));
        server.route("GET", "/profiles/stats", r -> statsPage(r.user()));
    }

    /** Whether a follows b. */
    public boolean follows(Accounts.User a, Accounts.User b) {
        return a != null && b != null && follows.getOrDefault(a.id, Set.of()).contains(b.id);
    }

    /** Whether a ignores b. */
    public boolean ignores(Accounts.User a, Accounts.User b) {
        return a != null && b != null && ignores.getOrDefault(a.id, Set.of()).contains(b.id);
    }

    public void follow(Accounts.User a, Accounts.User b) {
        set(follows, a, b, true);
    }

    public void ignore(Accounts.User a, Accounts.User b) {
        set(ignores, a, b, true);
    }

    /** The users u follows. */
    public List<Accounts.User> following(Accounts.User u) {
        List<Accounts.User> list = new ArrayList<>();
        for (Integer id : follows.getOrDefault(u.id, Set.of())) list.add(server.accounts.byId(id));
        return list;
    }

    /** The users who follow u. */
    public List<Accounts.User> followers(Accounts.User u) {
        List<Accounts.User> list = new ArrayList<>();
        for (Accounts.User o : server.accounts.users) {
            if (follows(o, u)) list.add(o);
        }
        return list;
    }

    /** Suggested people: others not followed or ignored, who agree with u most first. */
    public List<Accounts.User> featured(Accounts.User u) {
        List<Accounts.User> list = new ArrayList<>();
        for (Accounts.User o : server.accounts.users) {
            if (!o.guest && o != u && !follows(u, o) && !ignores(u, o)) list.add(o);
        }
        list.sort(Comparator.comparingDouble((Accounts.User o) -> -agreement(u, o)));
        return list.size() > FEATURED ? list.subList(0, FEATURED) : list;
    }

    /** Percent (0..100) of the polls both answered on which a and b chose the same answer; 0 with none in common. */
    public double agreement(Accounts.User a, Accounts.User b) {
        int both = 0;
        int alike = 0;
        for (Polls.Poll p : server.polls.polls) {
            Integer va = p.votes.get(a.id);
            Integer vb = p.votes.get(b.id);
            if (va == null || vb == null) continue;
            both++;
            if (va.equals(vb)) alike++;
        }
        return both == 0 ? 0 : alike * 100.0 / both;
    }

    /** The people u agrees with on most of the polls they both answered, most alike first (own profile's majority_data). */
    public JSONArray majorityData(Accounts.User u) throws Exception {
        List<Accounts.User> list = new ArrayList<>();
        for (Accounts.User o : server.accounts.users) {
            if (!o.guest && o != u && agreement(u, o) > 50) list.add(o);
        }
        list.sort(Comparator.comparingDouble((Accounts.User o) -> -agreement(u, o)));
        JSONArray a = new JSONArray();
        for (Accounts.User o : list) {
            a.put(StubServer.json("profile_screen_name", o.screenName, "profile_avatar", o.text("avatar_url"),
                    "profile_state", o.text("state"), "profile_following", follows(u, o) ? 1 : 0));
        }
        return a;
    }

    /** Own-profile keys of this area, added by Accounts.profileJson. */
    void addOwn(Accounts.User u, JSONObject o) throws Exception {
        o.put("follower_count", followers(u).size());
        o.put("following_count", following(u).size());
        o.put("majority_data", majorityData(u).toString());
    }

    /** PERSON: a row of the people lists. */
    JSONArray persons(List<Accounts.User> users) throws Exception {
        JSONArray a = new JSONArray();
        for (Accounts.User u : users) {
            a.put(StubServer.json("screen_name", u.screenName, "avatar_url", u.text("avatar_url"), "location", location(u),
                    "source", System.currentTimeMillis() - u.created.getTime() < NEWCOMER_MS ? "newcomer" : ""));
        }
        return a;
    }

    static String location(Accounts.User u) {
        return u.text("user_location").length() > 0 ? u.text("user_location") : u.text("state");
    }

    /** PUBLIC_PROFILE of u as the viewer sees it. */
    JSONObject publicProfile(Accounts.User viewer, Accounts.User u) throws Exception {
        JSONObject o = StubServer.json("screen_name", u.screenName, "location", location(u),
                "avatar_url", u.text("avatar_url"), "avatar_large_url", u.text("avatar_large_url"),
                "about_url", u.text("about_url"), "special_title", u.text("special_title"), "created", Polls.date(u.created),
                "followers_count", followers(u).size(), "following_count", following(u).size(),
                "being_followed", follows(viewer, u) ? 1 : 0, "being_ignored", ignores(viewer, u) ? 1 : 0);
        for (String f : new String[] {"stats_visible", "pro", "power", "enterprise"}) o.put(f, u.flag(f) ? 1 : 0);
        JSONObject own = server.profiles.own(u);
        for (String f : new String[] {"left_votes", "right_votes", "published_polls", "my_poll_upvotes", "my_poll_downvotes",
                "total_poll_upvotes", "total_poll_downvotes", "comment_count"}) o.put(f, own.get(f));
        return o;
    }

    /**
     * The stats page's groups view: for each group of voters (by gender, by party), the percent of
     * u's voted polls on which u chose what most of that group chose.
     */
    String statsPage(Accounts.User u) {
        StringBuilder rows = new StringBuilder();
        for (String field : new String[] {"gender", "party"}) {
            Set<String> groups = new TreeSet<>();
            for (Accounts.User o : server.accounts.users) {
                if (o != u && o.text(field).length() > 0) groups.add(o.text(field));
            }
            for (String g : groups) {
                int polls = 0;
                int alike = 0;
                for (Polls.Poll p : server.polls.polls) {
                    Integer mine = p.votes.get(u.id);
                    if (mine == null) continue;
                    Map<Integer, Integer> counts = new HashMap<>();
                    for (Map.Entry<Integer, Integer> v : p.votes.entrySet()) {
                        Accounts.User o = server.accounts.byId(v.getKey());
                        if (o != u && g.equals(o.text(field))) counts.merge(v.getValue(), 1, Integer::sum);
                    }
                    Integer top = null;
                    boolean tie = false;
                    for (Map.Entry<Integer, Integer> c : counts.entrySet()) {
                        if (top == null || c.getValue() > counts.get(top)) {
                            top = c.getKey();
                            tie = false;
                        } else if (c.getValue().equals(counts.get(top))) {
                            tie = true;
                        }
                    }
                    if (top == null || tie) continue;
                    polls++;
                    if (top.equals(mine)) alike++;
                }
                if (polls > 0) {
                    rows.append("<tr><td>").append(escape(g)).append("</td><td>").append(alike * 100 / polls)
                            .append("%</td><td>").append(polls).append(" polls</td></tr>");
                }
            }
        }
        return "<html><body><h3>How you line up with groups of voters</h3>"
                + (rows.length() == 0 ? "<p>Vote on more polls to see how you compare.</p>" : "<table>" + rows + "</table>")
                + "</body></html>";
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private Accounts.User named(StubServer.Request r) {
        Accounts.User u = server.accounts.byName(r.get("screen_name", ""));
        if (u == null) throw new StubServer.Status(404, "no such user");
        return u;
    }

    private Object set(Map<Integer, Set<Integer>> relation, Accounts.User a, Accounts.User b, boolean on) {
        Set<Integer> ids = relation.computeIfAbsent(a.id, k -> new LinkedHashSet<>());
        if (on && a.id != b.id) ids.add(b.id);
        if (!on) ids.remove(b.id);
        return null;
    }

    private static JSONObject ok(Object ignored) throws Exception {
        return StubServer.json("ok", 1);
    }
}
