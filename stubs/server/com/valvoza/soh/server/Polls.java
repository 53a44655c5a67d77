package com.valvoza.soh.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

/**
 * The stub server's polls, votes, tallies, results and pivots. Lists by type code (page size
 * PAGE_SIZE; hot and random are one page): 0 all, first the caller's own and those submitted or
 * shared by people the caller follows, 1 the app's own, 2 new (open, not voted, not marked read),
 * 3 one user's (search = screen name), 4 one random unvoted poll, 5 the caller's favorites, 6 polls
 * the caller commented on, 8 hot (most votes), 10 search in the question (search = text), 11 one
 * poll (search = id), 13 The Tap (people's polls with net thumbs up, most first), 14 one category
 * (search = its flag). The pivot of poll p against favorite f counts p's voters by their answers
 * on both (L = left, R = right); the favorites reply carries the first favorite's pivot_result, the
 * others come from /pivot. A pivot needs MIN_PIVOT_VOTERS voters in common, else it is left out
 * (404 on /pivot).
 */
public class Polls {

    public static final int PAGE_SIZE = 10;
    public static final int HOT_SIZE = 20;
    public static final int MIN_PIVOT_VOTERS = 1;
    public static final long AD_INTERVAL = 300;

    /** One poll. Answer ids: 0 = left, 1 = right for two-answer types; 1..n for Showdown and MultiControl. */
    public static class Poll {
        public int id;
        public String type = "Standard";
        public String question = "";
        /** answer id -> text (for MultiControl the control code). */
        public final Map<Integer, String> answers = new LinkedHashMap<>();
        public String category = "General";
        public long categoryId;
        /** null = a poll of the app itself. */
        public Accounts.User submitter;
        public Date created = new Date();
        public boolean closed;
        public boolean commenting = true;
        public int commentCount;
        public String imageUrl = "", largeImageUrl = "", leftImageUrl = "", rightImageUrl = "";
        public String leftLargeImageUrl = "", rightLargeImageUrl = "", sourceUrl = "";
        public String leftControl = "", rightControl = "";
        /** user id -> answer id. */
        public final Map<Integer, Integer> votes = new LinkedHashMap<>();
        /** user id -> +1 / -1. */
        public final Map<Integer, Integer> upvotes = new LinkedHashMap<>();
        public final Set<Integer> favoritedBy = new LinkedHashSet<>();
        public final Set<Integer> ignoredBy = new LinkedHashSet<>();
        public final Set<Integer> flaggedBy = new LinkedHashSet<>();
        public final Set<Integer> reaskedBy = new LinkedHashSet<>();

        public String left() {
            return answers.getOrDefault(0, "");
        }

        public String right() {
            return answers.getOrDefault(1, "");
        }

        /** Votes per answer id, every answer listed. */
        public Map<Integer, Integer> tallies() {
            Map<Integer, Integer> t = new LinkedHashMap<>();
            for (Integer a : answers.keySet()) t.put(a, 0);
            for (Integer a : votes.values()) t.merge(a, 1, Integer::sum);
            return t;
        }

        public int tally(int answerId) {
            return tallies().getOrDefault(answerId, 0);
        }
    }

    final StubServer server;
    public final List<Poll> polls = new ArrayList<>();
    /** Pages served at /pages/:name (e.g. a poll's source link): name -> {title, description}. */
    public final Map<String, String[]> pages = new LinkedHashMap<>();
    final Random random = new Random();

    Polls(StubServer server) {
        this.server = server;
    }

    /** Adds a two-answer poll (Standard, Photo, StandardControl, Announcement) and returns it. */
    public Poll add(String type, String question, String left, String right, String category, Accounts.User submitter) {
        Poll p = new Poll();
        p.id = polls.size() + 1;
        p.type = type;
        p.question = question;
        p.answers.put(0, left == null ? "" : left);
        p.answers.put(1, right == null ? "" : right);
        p.category = category == null ? "General" : category;
        p.submitter = submitter;
        polls.add(p);
        return p;
    }

    /** Adds a many-answer poll (Showdown, MultiControl): answer ids 1..n. */
    public Poll addMany(String type, String question, String category, Accounts.User submitter, String... answers) {
        Poll p = add(type, question, null, null, category, submitter);
        p.answers.clear();
        for (int i = 0; i < answers.length; i++) p.answers.put(i + 1, answers[i]);
        return p;
    }

    public Poll byId(int id) {
        for (Poll p : polls) {
            if (p.id == id) return p;
        }
        return null;
    }

    static String date(Date d) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(d);
    }

    /** Adds a page with a title and description for link previews; returns its URL. */
    public String addPage(String name, String title, String description) {
        pages.put(name, new String[] {title, description});
        return server.baseUrl() + "/pages/" + name;
    }

    void register() {
        server.route("GET", "/api/v2/polls", r -> {
            Accounts.User me = r.user();
            List<Poll> rows = list(me, r.getInt("list_type", 0), r.get("search", ""));
            int page = Math.max(0, r.getInt("page", 0));
            JSONArray out = new JSONArray();
            for (int i = page * PAGE_SIZE; i < Math.min(rows.size(), (page + 1) * PAGE_SIZE); i++) {
                out.put(json(rows.get(i), me));
            }
            return new JSONObject().put("polls", out).put("ad_interval", AD_INTERVAL);
        });
        server.route("POST", "/api/v2/polls/vote", r -> {
            Accounts.User me = r.user();
            Poll p = found(r.getInt("p", 0));
            int a = r.getInt("a", -1);
            if (p.closed) throw new StubServer.Status(403, "poll is closed");
            if ("Announcement".equals(p.type) || "MultiControl".equals(p.type) || !p.answers.containsKey(a)) {
                throw new StubServer.Status(400, "no such answer");
            }
            p.votes.put(me.id, a);
            return json(p, me);
        });
        // One route per action: other areas own the other POST /api/v2/polls/... paths.
        for (String action : new String[] {"flag", "favorite", "unfavorite", "ignore", "reask", "close"}) {
            server.route("POST", "/api/v2/polls/" + action, r -> {
                Accounts.User me = r.user();
                Poll p = found(r.getInt("p", 0));
                switch (action) {
                    case "flag":
                        p.flaggedBy.add(me.id);
                        break;
                    case "favorite":
                        p.favoritedBy.add(me.id);
                        break;
                    case "unfavorite":
                        p.favoritedBy.remove(me.id);
                        break;
                    case "ignore":
                        p.ignoredBy.add(me.id);
                        break;
                    case "reask":
                        if (p.closed || p.submitter == null) throw new StubServer.Status(403, "cannot share");
                        p.reaskedBy.add(me.id);
                        break;
                    default:
                        // A sharer's close stops the sharing; the submitter's or a moderator's closes the poll.
                        if (p.reaskedBy.contains(me.id) && p.submitter != me) {
                            p.reaskedBy.remove(me.id);
                        } else if (owns(me, p)) {
                            p.closed = true;
                        } else {
                            throw new StubServer.Status(403, "not yours");
                        }
                }
                return new JSONObject().put("ok", 1);
            });
        }
        server.route("POST", "/api/v2/polls/:poll_id/upvote_question", r -> {
            Accounts.User me = r.user();
            Poll p = found(Integer.parseInt(r.path("poll_id")));
            if (r.getInt("v", 0) > 0) p.upvotes.put(me.id, 1);
            else p.upvotes.remove(me.id);
            return json(p, me);
        });
        server.route("POST", "/profiles/disable_poll_commenting", r -> {
            Accounts.User me = r.user();
            Poll p = found(r.getInt("p", 0));
            if (!owns(me, p)) throw new StubServer.Status(403, "not yours");
            p.commenting = false;
            return new JSONObject().put("ok", 1);
        });
        server.route("GET", "/api/v2/polls/pivot_favorites", r -> {
            Accounts.User me = r.user();
            Poll p = found(r.getInt("p", 0));
            JSONArray out = new JSONArray();
            for (Poll f : polls) {
                if (f == p || !f.favoritedBy.contains(me.id) || !pivots(f)) continue;
                JSONObject o = new JSONObject().put("id", f.id).put("question", f.question)
                        .put("left_answer", f.left()).put("right_answer", f.right());
                if (out.length() == 0) o.putOpt("pivot_result", pivot(p, f));
                out.put(o);
            }
            return new JSONObject().put("favorites", out);
        });
        server.route("GET", "/api/v2/polls/pivot", r -> {
            r.user();
            Poll f = found(r.getInt("f", 0));
            JSONObject o = pivot(found(r.getInt("p", 0)), f);
            if (o == null) throw new StubServer.Status(404, "not enough voters in common");
            return o;
        });
        server.route("GET", "/polls/:id/results", r -> resultsPage(found(Integer.parseInt(r.path("id"))), r.get("state", "")));
        server.route("GET", "/p/:id", r -> resultsPage(found(Integer.parseInt(r.path("id"))), ""));
        server.route("GET", "/pages/:name", r -> {
            String[] page = pages.get(r.path("name"));
            if (page == null) throw new StubServer.Status(404, "no such page");
            return "<html><head><title>" + escape(page[0]) + "</title><meta property=\"og:title\" content=\""
                    + escape(page[0]) + "\"><meta name=\"description\" content=\"" + escape(page[1])
                    + "\"></head><body><h1>" + escape(page[0]) + "</h1><p>" + escape(page[1]) + "</p></body></html>";
        });
    }

    Poll found(int id) {
        Poll p = byId(id);
        if (p == null) throw new StubServer.Status(404, "no such poll");
        return p;
    }

    /** The submitter or a moderator. */
    static boolean owns(Accounts.User u, Poll p) {
        return p.submitter == u || u.flag("moderator");
    }

    /** Two-answer polls that can be pivoted. */
    static boolean pivots(Poll p) {
        return "Standard".equals(p.type) || "Photo".equals(p.type);
    }

    /** The polls of a list type for a viewer, in list order. */
    List<Poll> list(Accounts.User me, int type, String search) {
        List<Poll> newest = new ArrayList<>(polls);
        Collections.reverse(newest);
        List<Poll> rows = new ArrayList<>();
        for (Poll p : newest) {
            boolean in;
            switch (type) {
                case 0:
                    in = !server.people.ignores(me, p.submitter);
                    break;
                case 1:
                    in = p.submitter == null;
                    break;
                case 2:
                    in = !p.closed && !p.votes.containsKey(me.id) && !p.ignoredBy.contains(me.id)
                            && !server.people.ignores(me, p.submitter);
                    break;
                case 3:
                    in = p.submitter != null && p.submitter.screenName.equalsIgnoreCase(search);
                    break;
                case 4:
                    in = !p.closed && !p.votes.containsKey(me.id) && !"Announcement".equals(p.type);
                    break;
                case 5:
                    in = p.favoritedBy.contains(me.id);
                    break;
                case 6:
                    in = commented(me, p);
                    break;
                case 8:
                    in = true;
                    break;
                case 10:
                    in = search.length() > 0 && p.question.toLowerCase().contains(search.toLowerCase());
                    break;
                case 11:
                    in = String.valueOf(p.id).equals(search);
                    break;
                case 13:
                    in = p.submitter != null && net(p) > 0;
                    break;
                case 14:
                    in = String.valueOf(p.categoryId).equals(search);
                    break;
                default:
                    in = false;
            }
            if (in) rows.add(p);
        }
        if (type == 4 && rows.size() > 1) rows = List.of(rows.get(random.nextInt(rows.size())));
        if (type == 8) {
            rows.sort(Comparator.comparingInt((Poll p) -> -p.votes.size()));
            if (rows.size() > HOT_SIZE) rows = rows.subList(0, HOT_SIZE);
        }
        if (type == 0) rows.sort(Comparator.comparingInt((Poll p) -> followed(me, p) ? 0 : 1));
        if (type == 13) rows.sort(Comparator.comparingInt((Poll p) -> -net(p)));
        return rows;
    }

    static int net(Poll p) {
        int n = 0;
        for (Integer v : p.upvotes.values()) n += v;
        return n;
    }

    boolean commented(Accounts.User me, Poll p) {
        for (Comments.Comment c : server.comments.comments) {
            if (c.pollId == p.id && c.author == me) return true;
        }
        return false;
    }

    /** The caller's own, or submitted or shared by someone the caller follows. */
    boolean followed(Accounts.User me, Poll p) {
        return p.submitter == me || server.people.follows(me, p.submitter) || sharer(me, p) != null;
    }

    /** Who shared p for this viewer: the viewer, else someone the viewer follows; null if none. */
    Accounts.User sharer(Accounts.User me, Poll p) {
        if (p.reaskedBy.contains(me.id)) return me;
        for (Integer id : p.reaskedBy) {
            Accounts.User u = server.accounts.byId(id);
            if (server.people.follows(me, u)) return u;
        }
        return null;
    }

    /** POLL as the viewer sees it (answer, answer_id, myvote, favorite_id, reasker_id are the viewer's). */
    public JSONObject json(Poll p, Accounts.User me) throws Exception {
        JSONObject o = new JSONObject();
        Integer vote = me == null ? null : p.votes.get(me.id);
        Map<Integer, Integer> tallies = p.tallies();
        JSONObject summary = new JSONObject();
        for (Map.Entry<Integer, String> a : p.answers.entrySet()) summary.put(a.getValue(), tallies.get(a.getKey()));
        o.put("id", p.id).put("type", p.type).put("question", p.question);
        o.put("left_answer", p.left()).put("right_answer", p.right());
        o.put("answer", vote == null ? "" : p.answers.get(vote)).put("answer_id", vote == null ? 0 : vote);
        o.put("open", p.closed ? 0 : 1).put("summary", summary);
        o.put("created", date(p.created)).put("post_date", date(p.created));
        Accounts.User s = p.submitter;
        o.put("submitter_id", s == null ? 0 : s.id).put("screen_name", s == null ? "" : s.screenName);
        o.put("submitter_joined", date(s == null ? p.created : s.created));
        o.put("submitter_verified", s != null && s.flag("verified") ? 1 : 0);
        o.put("avatar_url", s == null ? "" : s.text("avatar_url"));
        o.put("location", s == null ? "" : s.text("user_location"));
        Accounts.User sharer = me == null ? null : sharer(me, p);
        o.put("reasker_id", sharer == null ? 0 : sharer.id);
        o.put("image_url", p.imageUrl).put("large_image_url", p.largeImageUrl);
        o.put("left_image_url", p.leftImageUrl).put("right_image_url", p.rightImageUrl);
        o.put("left_large_image_url", p.leftLargeImageUrl).put("right_large_image_url", p.rightLargeImageUrl);
        o.put("category", p.category).put("category_id", p.categoryId).put("source_url", p.sourceUrl);
        int up = 0, down = 0;
        for (Integer v : p.upvotes.values()) {
            if (v > 0) up++;
            else if (v < 0) down++;
        }
        Integer mine = me == null ? null : p.upvotes.get(me.id);
        o.put("myvote", mine == null ? 0 : mine).put("upvotes", up).put("downvotes", down);
        o.put("favorite_id", me != null && p.favoritedBy.contains(me.id) ? p.id : 0);
        o.put("comment_count", p.commentCount).put("c_ok", p.commenting ? 1 : 0);
        if ("Showdown".equals(p.type) || "MultiControl".equals(p.type)) {
            List<String> rows = new ArrayList<>();
            for (Map.Entry<Integer, String> a : p.answers.entrySet()) rows.add(a.getKey() + "," + a.getValue());
            Collections.shuffle(rows, new Random(p.id * 31L + (me == null ? 0 : me.id)));
            o.put("randomized", new JSONArray(rows));
        }
        o.put("left_answer_control", p.leftControl).put("right_answer_control", p.rightControl);
        o.put("short_url", server.baseUrl() + "/p/" + p.id);
        o.put("results_url", server.baseUrl() + "/polls/" + p.id + "/results");
        o.put("pivot", pivots(p) ? 1 : 0);
        if (pivots(p)) o.put("pivot_left_answer", p.left()).put("pivot_right_answer", p.right());
        return o;
    }

    /** Counts p's voters by their answers on p and f; null with too few voters in common. */
    JSONObject pivot(Poll p, Poll f) throws Exception {
        int[] n = new int[4];
        int common = 0;
        for (Map.Entry<Integer, Integer> v : p.votes.entrySet()) {
            Integer w = f.votes.get(v.getKey());
            if (w == null || v.getValue() > 1 || w > 1) continue;
            n[v.getValue() * 2 + w]++;
            common++;
        }
        if (common < MIN_PIVOT_VOTERS) return null;
        return new JSONObject().put("LL", n[0]).put("LR", n[1]).put("RL", n[2]).put("RR", n[3])
                .put("right_poll_raw", new JSONObject().put("left", f.tally(0)).put("right", f.tally(1)));
    }

    /** The results page: each answer's count and share, overall and among voters of the state (code). */
    String resultsPage(Poll p, String state) {
        StringBuilder b = new StringBuilder("<html><head><title>").append(escape(p.question))
                .append("</title></head><body><h1>").append(escape(p.question)).append("</h1>");
        b.append(table("All voters", p, null));
        if (state.length() > 0) b.append(table("Voters in " + state.toUpperCase(), p, state));
        return b.append("</body></html>").toString();
    }

    String table(String title, Poll p, String state) {
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        for (Integer a : p.answers.keySet()) counts.put(a, 0);
        int total = 0;
        for (Map.Entry<Integer, Integer> v : p.votes.entrySet()) {
            Accounts.User u = server.accounts.byId(v.getKey());
            if (state != null && (u == null || !state.equalsIgnoreCase(u.text("state_code")))) continue;
            counts.merge(v.getValue(), 1, Integer::sum);
            total++;
        }
        StringBuilder b = new StringBuilder("<h2>").append(escape(title)).append(" (").append(total).append(")</h2><table>");
        for (Map.Entry<Integer, Integer> c : counts.entrySet()) {
            b.append("<tr><td>").append(escape(p.answers.get(c.getKey()))).append("</td><td>").append(c.getValue())
                    .append("</td><td>").append(total == 0 ? 0 : c.getValue() * 100 / total).append("%</td></tr>");
        }
        return b.append("</table>").toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
