package com.valvoza.soh;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.server.Accounts;

import com.valvoza.soh.server.StubServer;
import com.valvoza.soh.service.BaseService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stub server once per test class on a free port, points the app's base addresses at
 * it, and makes the app trust its certificate (the device's part). The README start uses it too.
 * Also what a user does on any screen (type, tap, read a text or a dialog, go to the next screen),
 * shared by the tests of every area.
 */
public abstract class ServerTestBase {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
        pointAppAt(server.start(0));
    }

    public static void pointAppAt(int port) throws Exception {
        BaseService.kServerBaseAddress = "https://localhost:" + port;
        BaseService.kServerBaseAddressB = "https://localhost:" + port;
        HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.clientContext().getSocketFactory());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Trusts the server, and clears the app's static state that one test could leave to the next. */
    @Before
    public void trustServer() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.clientContext().getSocketFactory());
        SettingsHelper.accessToken = "";
        SettingsHelper.nextFeedback = 0;
        SettingsHelper.acceptedTC = 0;
        ShowOfHands.lastNotificationType = "";
        ShowOfHands.lastNotificationId = "0";
        ShowOfHands.lastNotificationPollId = "0";
    }

    /** Lets the background tasks a test started end, so that their results reach no later test's screens. */
    @After
    public void finishTestTasks() throws Exception {
        finishTasks();
    }

    /**
     * Makes an account on the server, signs it in, and stores its token and profile on the device
     * as the sign-in screens do. A null password makes a guest.
     */
    public static Accounts.User signIn(String screenName, String password) throws Exception {
        Accounts.User u = server.accounts.create(screenName, password, password == null);
        useAccount(u);
        UserProfile up = stored();
        up.hasPassword = password != null;
        save(up);
        return u;
    }

    /** Makes u the user signed in on the device (token and stored profile), as sign-in does. */
    public static void useAccount(Accounts.User u) throws Exception {
        SettingsHelper.accessToken = server.accounts.signIn(u);
        RuntimeEnvironment.getApplication().getSharedPreferences("SOHPreferences", 0).edit()
                .putString(SettingsHelper.kSettingsAccessTokenKey, SettingsHelper.accessToken).commit();
        store(u);
    }

    /** The access token kept in the app's preferences. */
    public static String savedToken() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SOHPreferences", 0)
                .getString(SettingsHelper.kSettingsAccessTokenKey, "");
    }

    /** The profile stored on the device. */
    public static UserProfile stored() {
        SohDataProvider sdp = new SohDataProvider(RuntimeEnvironment.getApplication());
        UserProfile up = sdp.getUserProfile();
        sdp.close();
        return up;
    }

    public static void save(UserProfile up) {
        SohDataProvider sdp = new SohDataProvider(RuntimeEnvironment.getApplication());
        sdp.saveUserProfile(up);
        sdp.close();
    }

    /** Loads a profile as the server sends it into the stored profile, as a profile refresh does. */
    public static void store(JSONObject profile) {
        UserProfile up = stored();
        up.loadDataFromServer(profile);
        save(up);
    }

    /** Stores the server's profile of u on the device. */
    public static void store(Accounts.User u) throws Exception {
        store(server.accounts.profileJson(u));
    }

    /** Idles the main looper until the condition holds (background tasks run on real threads). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 2000; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds back the app's queued background tasks, as a slow network does, until the latch is counted down. */
    public static CountDownLatch holdTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return hold;
    }

    /** Waits for the background tasks started so far to end, then idles the main looper for their results. */
    public static void finishTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        idle();
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Types the screen name and password into an account screen and taps its right button. */
    public static void enter(Activity a, String screenName, String password) {
        type(a, R.id.screenNameEdit, screenName);
        type(a, R.id.passwordEdit, password);
        tap(a, R.id.right_button);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Row i of a list as drawn. */
    public static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /** Taps the row at the position (no row view passed). */
    public static void tapRow(ListView list, int position) {
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    /** Taps the row at the position with the list's own child view for it. */
    public static void tapShownRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
    }

    /** Taps row i with a freshly drawn row view (row()) and i as its id. */
    public static void tapBoundRow(ListView list, int i) {
        list.performItemClick(row(list, i), i, i);
    }

    /** The questions of the polls the list holds, in order. */
    public static List<String> questions(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof JSONObject && ((JSONObject) item).has("question")) out.add(((JSONObject) item).optString("question"));
        }
        return out;
    }

    /** Opens the poll list and taps the drawer row at the position. */
    public static PollListActivity tapDrawer(int position) {
        PollListActivity polls = Robolectric.buildActivity(PollListActivity.class).setup().get();
        ((ListView) polls.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        return polls;
    }

    /** The drawer row at position on the poll list: the screen it starts, or null. */
    public static Intent drawer(int position) {
        return shadowOf(tapDrawer(position)).getNextStartedActivity();
    }

    /** The fragment in the tablet's detail pane. */
    public static Fragment detail(TabletActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.detail_container);
    }

    /** Idles the main looper, then the fragment in the tablet's detail pane. */
    public static Fragment settledDetail(TabletActivity a) {
        idle();
        return detail(a);
    }

    /** Pulls the list down to refresh, as the user's swipe does. */
    public static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** The next screen the activity started, checked to be the expected one. */
    public static Intent started(Activity from, Class<?> expected) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), i);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Waits for the activity to start a screen (after its background work), then checks it as started() does. */
    public static Intent awaitStarted(Activity from, Class<?> expected) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return started(from, expected);
    }

    /** The screen started(), opened. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        return open(expected, started(from, expected));
    }

    /** The screen awaitStarted(), opened. */
    public static <T extends Activity> T awaitNext(Activity from, Class<T> expected) {
        return open(expected, awaitStarted(from, expected));
    }

    /** The message of a dialog. */
    public static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The message of the latest dialog, as it is (not waited for, not dismissed). */
    public static String latestMessage() {
        return message(ShadowDialog.getLatestDialog());
    }

    private static String dismissed(Dialog d) {
        String text = message(d);
        d.dismiss();
        return text;
    }

    /** The latest dialog on screen other than a progress dialog, or null when none shows. */
    public static Dialog shownDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && !(d instanceof ProgressDialog)) return d;
        }
        return null;
    }

    /** The message of shownDialog() (dismissed after reading), or null when none shows. */
    public static String shownMessage() {
        Dialog d = shownDialog();
        return d == null ? null : dismissed(d);
    }

    /** Waits for the latest dialog, of any kind, to show and returns its message (dismissing it). */
    public static String awaitDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return dismissed(ShadowDialog.getLatestDialog());
    }

    /** Waits for an alert to be the latest dialog and to show, and returns it. */
    public static AlertDialog awaitAlertDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for an alert on screen and returns its message (dismissing it). */
    public static String awaitAlert() {
        return dismissed(awaitAlertDialog());
    }

    /** Picks item i of the list dialog on screen. */
    public static void pick(int i) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
    }
}
