package com.valvoza.soh.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The stub server's comments, replies, likes and flags. Comments are kept by poll id; a new one
 * bumps the poll's comment count. Sort 2 lists the newest threads first, each top-level comment
 * followed by its replies, oldest first; sort 8 lists every comment by likes, then newest. Both
 * are cut into pages of PAGE_SIZE rows, page 1 first.
 */
public class Comments {

    public static final int PAGE_SIZE = 10;
    public static final int MAX_LENGTH = 1000;

    public static class Comment {
        public int id;
        public int pollId;
        /** The top-level comment this replies to; 0 = top level. */
        public int parentId;
        public Accounts.User author;
        public String text;
        public Date created = new Date();
        /** user ids */
        public final Set<Integer> likedBy = new LinkedHashSet<>();
        public final Set<Integer> flaggedBy = new LinkedHashSet<>();
    }

    final StubServer server;
    public final List<Comment> comments = new ArrayList<>();

    Comments(StubServer server) {
        this.server = server;
    }

    void register() {
        server.route("GET", "/api/v2/polls/comments", r -> {
            Accounts.User me = r.userOrNull();
            List<Comment> rows = sorted(r.getInt("p", 0), r.getInt("sort", 2));
            int page = Math.max(1, r.getInt("page", 1));
            JSONArray out = new JSONArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(rows.size(), page * PAGE_SIZE); i++) {
                out.put(json(rows.get(i), me));
            }
            return new JSONObject().put("comments", out);
        });
        server.route("POST", "/api/v2/polls/comment", r -> {
            Accounts.User me = r.user();
            Polls.Poll poll = server.polls.byId(r.getInt("p", 0));
            if (poll == null) throw new StubServer.Status(404, "no such poll");
            if (me.guest || me.screenName.isEmpty()) throw new StubServer.Status(403, "a screen name is needed");
            if (!poll.commenting) throw new StubServer.Status(403, "comments are closed");
            String text = r.get("text", "").trim();
            if (text.isEmpty() || text.length() > MAX_LENGTH) throw new StubServer.Status(400, "bad text");
            int parentId = 0;
            if (r.getInt("parent", 0) > 0) {
                Comment parent = byId(r.getInt("parent", 0));
                if (parent == null || parent.pollId != poll.id) throw new StubServer.Status(404, "no such comment");
                parentId = parent.parentId > 0 ? parent.parentId : parent.id;
            }
            Comment c = add(poll, me, text, parentId);
            if (parentId > 0) server.messages.notify(byId(r.getInt("parent", 0)).author, me, "reply", c);
            return json(c, me);
        });
        server.route("POST", "/api/v2/comments/:action", r -> {
            Accounts.User me = r.user();
            Comment c = byId(r.getInt("c", 0));
            if (c == null) throw new StubServer.Status(404, "no such comment");
            switch (r.path("action")) {
                case "like":
                    if (c.likedBy.add(me.id)) server.messages.notify(c.author, me, "like", c);
                    break;
                case "unlike":
                    c.likedBy.remove(me.id);
                    break;
                case "flag":
                    c.flaggedBy.add(me.id);
                    break;
                default:
                    throw new StubServer.Status(404, "no such action");
            }
            return new JSONObject().put("ok", 1);
        });
    }

    /** Adds a comment (parentId 0) or a reply to the top-level comment parentId, and counts it on the poll. */
    public Comment add(Polls.Poll poll, Accounts.User author, String text, int parentId) {
        Comment c = new Comment();
        c.id = comments.size() + 1;
        c.pollId = poll.id;
        c.parentId = parentId;
        c.author = author;
        c.text = text;
        comments.add(c);
        poll.commentCount++;
        return c;
    }

    public Comment byId(int id) {
        return id > 0 && id <= comments.size() ? comments.get(id - 1) : null;
    }

    /** A poll's comments in the order of the sort type: 8 = most liked, else newest threads first. */
    List<Comment> sorted(int pollId, int sort) {
        List<Comment> all = new ArrayList<>();
        for (Comment c : comments) {
            if (c.pollId == pollId) all.add(c);
        }
        if (sort == 8) {
            all.sort(Comparator.comparingInt((Comment c) -> -c.likedBy.size()).thenComparingInt(c -> -c.id));
            return all;
        }
        List<Comment> rows = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) {
            Comment top = all.get(i);
            if (top.parentId > 0) continue;
            rows.add(top);
            for (Comment reply : all) {
                if (reply.parentId == top.id) rows.add(reply);
            }
        }
        return rows;
    }

    /** COMMENT as the reader sees it: like_id, follower_id and ignored_id are relative to me (may be null). */
    JSONObject json(Comment c, Accounts.User me) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", c.id);
        o.put("parent_id", c.parentId);
        o.put("screen_name", c.author.screenName);
        o.put("location", c.author.text("user_location"));
        o.put("text", c.text);
        o.put("created", Polls.date(c.created));
        o.put("likes", c.likedBy.size());
        o.put("like_id", me != null && c.likedBy.contains(me.id) ? c.id : 0);
        o.put("admin", c.author.flag("administrator") ? 1 : 0);
        o.put("follower_id", me != null && server.people.follows(me, c.author) ? 1 : 0);
        o.put("ignored_id", me != null && server.people.ignores(me, c.author) ? 1 : 0);
        return o;
    }
}
