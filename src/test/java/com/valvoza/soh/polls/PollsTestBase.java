package com.valvoza.soh.polls;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.server.Accounts;
import com.valvoza.soh.server.Polls;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Seeds the stub server with polls of every row type (two by bob, four of the app's), and finds rows. */
public abstract class PollsTestBase extends ServerTestBase {

    Accounts.User me, bob;
    Polls.Poll standard, photo, showdown, control, multi, announcement;

    @Before
    public void seed() {
        server.polls.polls.clear();
        bob = server.accounts.create("bob" + server.accounts.users.size(), "pw1234", false);
        standard = server.polls.add("Standard", "Should the speed limit rise?", "Yes", "No", "Transport", bob);
        photo = server.polls.add("Photo", "Which beach is nicer?", "North", "South", "General", bob);
        showdown = server.polls.addMany("Showdown", "Best season?", "General", null, "Spring", "Summer", "Autumn");
        control = server.polls.add("StandardControl", "Hide this poll?", "Hide", "Keep", "General", null);
        control.leftControl = "HIDECONTROL";
        control.rightControl = "GOTOELECTION";
        multi = server.polls.addMany("MultiControl", "Where to next?", "General", null, "GOTOHOTPOLLS", "GOTOSOHPOLLS");
        announcement = server.polls.add("Announcement", "We have a new look", "", "", "General", null);
    }

    /** Signs in a user from Texas; extra profile keys (e.g. comment_count) go to the stored profile. */
    void signInMe(String name, Object... profile) throws Exception {
        me = signIn(name, "pw1234");
        me.fields.put("state_code", "TX");
        JSONObject json = server.accounts.profileJson(me);
        for (int i = 0; i + 1 < profile.length; i += 2) json.put((String) profile[i], profile[i + 1]);
        store(json);
    }

    /** Starts the screen and waits until its poll list (listId) shows polls and is done loading. */
    static <T extends Activity> T open(Class<T> screen, int listId) {
        T a = Robolectric.buildActivity(screen).setup().get();
        waitFor(() -> questions(a.findViewById(listId)).size() > 0);
        settle();
        return a;
    }

    /** Waits for queued background tasks and their results, as a user waits for a list to load. */
    static void settle() {
        for (int i = 0; i < 3; i++) {
            try {
                finishTasks();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The questions of the app's own polls, newest first. */
    List<String> appPolls() {
        return List.of(announcement.question, multi.question, control.question, showdown.question);
    }

    static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    static int shown(View v, int id) {
        return v.findViewById(id).getVisibility();
    }

    /** The row of the poll with this question, bound as the list binds it. */
    static View row(ListView list, String question) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof JSONObject
                    && question.equals(((JSONObject) list.getAdapter().getItem(i)).optString("question"))) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no row " + question);
    }

    /** The visible answer button of a Showdown or MultiControl row that shows the text. */
    static Button answer(View row, String text) {
        for (int i = 0; i < 10; i++) {
            Button b = row.findViewById(row.getResources().getIdentifier("answer" + i + "_button", "id", "com.valvoza.soh"));
            if (b.getVisibility() == View.VISIBLE && text.equals(b.getText().toString())) return b;
        }
        throw new AssertionError("no answer " + text);
    }
}
