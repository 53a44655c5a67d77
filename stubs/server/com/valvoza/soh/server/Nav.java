package com.valvoza.soh.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * The stub server's representatives, system status and the rules, privacy and info pages.
 * Representatives come from legislators.txt (beside this file), by the state of the zip as
 * Accounts' zip table gives it.
 */
public class Nav {

    /** LEGISLATOR keys, in the order of the columns after the state in legislators.txt. */
    static final String[] KEYS = {"govtrack_id", "title", "first_name", "last_name", "party", "phone", "fax",
            "website", "youtube_url", "twitter_id"};

    final StubServer server;
    private List<String[]> legislators;
    /** What /api/v2/status answers: "Ok", or a message for the users. */
    public String status = "Ok";

    Nav(StubServer server) {
        this.server = server;
    }

    void register() {
        server.route("GET", "/api/v2/representatives", r -> {
            r.user();
            String[] state = server.accounts.stateForZip(r.get("zip", ""));
            JSONArray list = new JSONArray();
            for (String[] row : legislators()) {
                if (state == null || !row[0].equals(state[0])) continue;
                JSONObject o = new JSONObject();
                for (int i = 0; i < KEYS.length; i++) o.put(KEYS[i], row[i + 1]);
                list.put(o);
            }
            return StubServer.json("representatives", list);
        });
        server.route("GET", "/api/v2/status", r -> StubServer.json("status", status));
        server.route("GET", "/rules.html", r -> page("Rules",
                "<p>Be civil. Argue with ideas, not with people: no insults, threats or slurs.</p>"
                        + "<p>Ask real questions with two clear answers. No spam, ads or duplicate polls.</p>"
                        + "<p>Comments and polls that break these rules are removed, and repeat offenders lose "
                        + "the right to comment.</p>"));
        server.route("GET", "/privacy.html", r -> page("Privacy",
                "<p>We keep your screen name, password, zip code and the profile answers you give.</p>"
                        + "<p>Votes are shown only as totals and breakdowns, never with your name. Your messages "
                        + "are seen only by you and the person you write to.</p>"
                        + "<p>We do not sell your data. You can change your profile at any time.</p>"));
        server.route("GET", "/info.html", r -> page("Info",
                "<p>Vote on the questions of the day and see how people like you answered: by state, party, "
                        + "age and more.</p><p>Ask your own questions, follow people and send them messages.</p>"
                        + "<p>System status: " + status + "</p>"));
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    /** {state, govtrack_id, title, first_name, ...} rows of legislators.txt, in file order. */
    List<String[]> legislators() throws Exception {
        if (legislators == null) legislators = StubServer.table("/legislators.txt", "\t", 0);
        return legislators;
    }
}
