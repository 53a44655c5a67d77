package com.valvoza.soh.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.server.Accounts;
import com.valvoza.soh.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the message and notification screens, and what other users do meanwhile. */
final class Ui {

    static void reset() {
        ShowOfHands.lastNotificationType = "";
        ShowOfHands.lastNotificationId = "0";
        ShowOfHands.lastNotificationPollId = "0";
    }

    /** Makes u the user signed in on the device (token and stored profile), as sign-in does. */
    static void useAccount(StubServer server, Accounts.User u) throws Exception {
        SettingsHelper.accessToken = server.accounts.signIn(u);
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("SOHPreferences", 0).edit()
                .putString(SettingsHelper.kSettingsAccessTokenKey, SettingsHelper.accessToken).commit();
        UserProfile up = new SohDataProvider(c).getUserProfile();
        up.loadDataFromServer(server.accounts.profileJson(u));
        new SohDataProvider(c).saveUserProfile(up);
    }

    /** Runs the app's REST calls as another user (their own token), then restores the device's. */
    static void as(StubServer server, Accounts.User u, Runnable calls) {
        String mine = SettingsHelper.accessToken;
        SettingsHelper.accessToken = server.accounts.signIn(u);
        calls.run();
        SettingsHelper.accessToken = mine;
    }

    /** The drawer row at position on the poll list: the screen it starts, or null. */
    static Intent drawer(int position) {
        PollListActivity polls = Robolectric.buildActivity(PollListActivity.class).setup().get();
        ((ListView) polls.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        return shadowOf(polls).getNextStartedActivity();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Row i of a list as drawn. */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    static void tapRow(ListView list, int i) {
        list.performItemClick(row(list, i), i, i);
    }

    /** Picks item i of the list dialog on screen. */
    static void pick(int i) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
    }

    /** Taps Yes on the confirmation on screen. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The next screen the activity started, checked to be the expected one. */
    static Intent started(Activity from, Class<?> expected) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), i);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Waits for the activity to start a screen, then checks it as started() does. */
    static Intent awaitStarted(Activity from, Class<?> expected) {
        ServerTestBase.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return started(from, expected);
    }

    /** Pulls the list down to refresh, as the user's swipe does. */
    static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
