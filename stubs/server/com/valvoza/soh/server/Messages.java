package com.valvoza.soh.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stub server's private messages, notifications and device registration.
 * <p>
 * A conversation is its root message (parent_id 0) and the replies under it. Anyone may write to
 * anyone; the app itself asks the reader to follow the sender before a thread opens (a MESSAGE's
 * following is the reader's follow of the other party). Deleting a conversation hides its
 * messages so far from the one who deleted it only.
 * <p>
 * Notifications are made by what other users do: a reply to one's comment, a like of it, a new
 * follower, a message, a new poll by someone one follows (the other areas call notify). Each one
 * is also pushed to the user's registered devices when the user's matching notify_* flag is on;
 * the pushes sent are kept in {@link #pushes} with the extras a push carries (message, ntype, nid).
 */
public class Messages {

    public static final int PAGE_SIZE = 20;

    public static class Message {
        public int id;
        /** The conversation root; 0 = this is the root. */
        public int parentId;
        public Accounts.User sender;
        public Accounts.User recipient;
        public String text;
        public Date created = new Date();
        /** Ids of the users who deleted it. */
        public final Set<Integer> deletedBy = new LinkedHashSet<>();

        public boolean visibleTo(Accounts.User u) {
            return (sender == u || recipient == u) && !deletedBy.contains(u.id);
        }
    }

    public static class Notice {
        public int id;
        public Accounts.User to;
        public Accounts.User from;
        /** reply | like | follow | message | poll */
        public String type;
        public Comments.Comment comment;
        public Message message;
        public Polls.Poll poll;
        public String text;
        public Date created = new Date();
    }

    public static class Device {
        public Accounts.User user;
        public String token;
        /** gcm | fcm */
        public String pushType;
    }

    /** A push sent to a device: the extras it carries. */
    public static class Push {
        public Device device;
        public String message;
        public String ntype;
        public String nid;
    }

    /** type -> {entity, reference_type, push ntype, profile flag that allows the push} */
    static final Map<String, String[]> KINDS = Map.of(
            "reply", new String[] {"Comment", "", "POLL", "notify_reply"},
            "like", new String[] {"Comment", "", "POLL", "notify_like"},
            "follow", new String[] {"Profile", "Profile", "NF", "notify_follower"},
            "message", new String[] {"Message", "", "NM", "notify_message"},
            "poll", new String[] {"Poll", "", "NP", "notify_newuserpoll"});

    final StubServer server;
    public final List<Message> messages = new ArrayList<>();
    public final List<Notice> notices = new ArrayList<>();
    public final List<Device> devices = new ArrayList<>();
    public final List<Push> pushes = new ArrayList<>();

    Messages(StubServer server) {
        this.server = server;
    }

    void register() {
        server.route("GET", "/api/v2/messages", r -> {
            Accounts.User me = r.user();
            List<Message> roots = conversations(me);
            int page = Math.max(0, r.getInt("page", 0));
            JSONArray out = new JSONArray();
            for (int i = page * PAGE_SIZE; i < Math.min(roots.size(), (page + 1) * PAGE_SIZE); i++) {
                out.put(json(roots.get(i), me));
            }
            return new JSONObject().put("messages", out);
        });
        server.route("GET", "/api/v2/messages/thread", r -> {
            Accounts.User me = r.user();
            Message root = root(r.getInt("m", 0), me);
            JSONArray out = new JSONArray();
            for (Message m : thread(root)) {
                if (m.visibleTo(me)) out.put(json(m, me));
            }
            return new JSONObject().put("messages", out);
        });
        server.route("POST", "/api/v2/messages/send", r -> {
            Accounts.User me = r.user();
            Accounts.User to = server.accounts.byName(r.get("to", ""));
            String text = r.get("text", "").trim();
            if (to == null || to == me) throw new StubServer.Status(404, "no such recipient");
            if (text.isEmpty()) throw new StubServer.Status(400, "empty message");
            Message m = send(me, to, text, r.getInt("parent", 0) > 0 ? root(r.getInt("parent", 0), me) : null);
            return json(m, me);
        });
        server.route("POST", "/api/v2/messages/delete", r -> {
            Accounts.User me = r.user();
            for (Message m : thread(root(r.getInt("m", 0), me))) m.deletedBy.add(me.id);
            return StubServer.json("ok", 1);
        });
        server.route("GET", "/api/v2/notifications", r -> {
            Accounts.User me = r.user();
            JSONArray out = new JSONArray();
            for (int i = notices.size() - 1; i >= 0; i--) {
                if (notices.get(i).to == me) out.put(json(notices.get(i)));
            }
            return new JSONObject().put("notifications", out);
        });
        server.route("GET", "/api/v2/notifications/detail", r -> {
            Accounts.User me = r.user();
            int id = r.getInt("id", 0);
            Notice n = id > 0 && id <= notices.size() ? notices.get(id - 1) : null;
            if (n == null || n.to != me) throw new StubServer.Status(404, "no such notification");
            return detail(n);
        });
        server.route("POST", "/profiles/register_device", r -> {
            Accounts.User me = r.user();
            String token = r.get("token", "");
            if (token.isEmpty()) throw new StubServer.Status(400, "no token");
            devices.removeIf(d -> d.token.equals(token));
            Device d = new Device();
            d.user = me;
            d.token = token;
            d.pushType = r.get("push_type", "gcm");
            devices.add(d);
            return StubServer.json("ok", 1);
        });
    }

    /** Sends a message: a new conversation (root null) or a reply in root's; notifies the recipient. */
    public Message send(Accounts.User from, Accounts.User to, String text, Message root) {
        if (root != null && !(root.sender == from && root.recipient == to) && !(root.sender == to && root.recipient == from)) {
            throw new StubServer.Status(403, "not this conversation");
        }
        Message m = new Message();
        m.id = messages.size() + 1;
        m.parentId = root == null ? 0 : root.id;
        m.sender = from;
        m.recipient = to;
        m.text = text;
        messages.add(m);
        notify(to, from, "message", m);
        return m;
    }

    /**
     * Records a notification for `to` of what `from` did (type reply | like | follow | message |
     * poll; about = the Comment, Message or Poll concerned, null for a follow), and pushes it to
     * to's devices when to's matching notify_* flag is on. Nothing for one's own actions.
     */
    public Notice notify(Accounts.User to, Accounts.User from, String type, Object about) {
        if (to == null || to == from || !KINDS.containsKey(type)) return null;
        Notice n = new Notice();
        n.id = notices.size() + 1;
        n.to = to;
        n.from = from;
        n.type = type;
        if (about instanceof Comments.Comment) n.comment = (Comments.Comment) about;
        if (about instanceof Message) n.message = (Message) about;
        if (about instanceof Polls.Poll) n.poll = (Polls.Poll) about;
        if (n.comment != null) n.poll = server.polls.byId(n.comment.pollId);
        switch (type) {
            case "reply":
                n.text = from.screenName + " replied to your comment: " + n.comment.text;
                break;
            case "like":
                n.text = from.screenName + " liked your comment: " + n.comment.text;
                break;
            case "follow":
                n.text = from.screenName + " is now following you";
                break;
            case "message":
                n.text = from.screenName + " sent you a message";
                break;
            default:
                n.text = from.screenName + " published a new poll: " + n.poll.question;
        }
        notices.add(n);
        String[] kind = KINDS.get(type);
        if (to.flag(kind[3])) {
            for (Device d : devices) {
                if (d.user != to) continue;
                Push p = new Push();
                p.device = d;
                p.message = n.text;
                p.ntype = kind[2];
                // A new-poll push names the poll itself; the others name the notification.
                p.nid = String.valueOf(type.equals("poll") ? n.poll.id : n.id);
                pushes.add(p);
            }
        }
        return n;
    }

    /** The conversation roots u takes part in with a message u still sees, latest activity first. */
    List<Message> conversations(Accounts.User u) {
        List<Message> roots = new ArrayList<>();
        for (Message m : messages) {
            if (m.parentId == 0 && thread(m).stream().anyMatch(x -> x.visibleTo(u))) roots.add(m);
        }
        roots.sort(Comparator.comparingInt((Message root) -> -last(root).id));
        return roots;
    }

    /** The root of message id's conversation, if u is one of its two parties; else 404. */
    Message root(int id, Accounts.User u) {
        Message m = id > 0 && id <= messages.size() ? messages.get(id - 1) : null;
        if (m != null && m.parentId > 0) m = messages.get(m.parentId - 1);
        if (m == null || (m.sender != u && m.recipient != u)) throw new StubServer.Status(404, "no such conversation");
        return m;
    }

    /** The root and its replies, oldest first. */
    List<Message> thread(Message root) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages) {
            if (m == root || m.parentId == root.id) list.add(m);
        }
        return list;
    }

    Message last(Message root) {
        List<Message> t = thread(root);
        return t.get(t.size() - 1);
    }

    /** MESSAGE as the viewer sees it (following: the viewer follows the other party). */
    JSONObject json(Message m, Accounts.User viewer) throws Exception {
        Accounts.User other = m.sender == viewer ? m.recipient : m.sender;
        return StubServer.json("id", m.id, "parent_id", m.parentId,
                "following", server.people.follows(viewer, other) ? 1 : 0,
                "sender_screen_name", m.sender.screenName, "recipient_screen_name", m.recipient.screenName,
                "sender_avatar_url", m.sender.text("avatar_url"), "recipient_avatar_url", m.recipient.text("avatar_url"),
                "message", m.text, "created", Polls.date(m.created));
    }

    /** NOTIFICATION: a row of the notification list. */
    JSONObject json(Notice n) throws Exception {
        String[] kind = KINDS.get(n.type);
        return StubServer.json("id", n.id, "entity", kind[0], "reference_type", kind[1],
                "poll_id", n.poll == null ? 0 : n.poll.id, "entity_id", entityId(n), "candidate_id", 0,
                "created", Polls.date(n.created), "message", n.text);
    }

    static int entityId(Notice n) {
        if (n.comment != null) return n.comment.id;
        if (n.message != null) return n.message.id;
        if (n.poll != null) return n.poll.id;
        return n.from.id;
    }

    /** The notification's target: the poll, the message (while the reader keeps it) or the profile. */
    JSONObject detail(Notice n) throws Exception {
        JSONObject o = StubServer.json("entity_id", entityId(n));
        if (n.poll != null) o.put("poll", server.polls.json(n.poll, n.to));
        if (n.message != null && n.message.visibleTo(n.to)) o.put("message", json(n.message, n.to));
        if ("follow".equals(n.type)) o.put("profile_screen_name", n.from.screenName);
        return o;
    }
}
