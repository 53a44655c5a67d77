/*
 * Robolectric tests for the phone PollListActivity: the slide-out menu that picks a list type,
 * paging and pull-to-refresh, a list chosen while another loads, searching, shake-to-random and
 * reading the device location. A LocationManager shadow, applied to every test here through
 * @Config, makes getLastKnownLocation throw without the coarse location permission. The location
 * test therefore shows latitude is stored only once permission exists. Helpers open the activity,
 * choose a menu item and wait for its row count, or read a menu row's background color.
 */
package com.valvoza.soh.polls;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.server.Polls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PollListPhoneTest.DeviceLocationManager.class)
public class PollListPhoneTest extends PollsTestBase {

    /** As on a device: reading the last location without a location permission throws. */
    @Implements(LocationManager.class)
    public static class DeviceLocationManager extends ShadowLocationManager {
        @Implementation
        protected Location getLastKnownLocation(String provider) {
            Context c = RuntimeEnvironment.getApplication();
            // Only ACCESS_COARSE_LOCATION is checked. With it granted, the call falls through to
            // Robolectric's shadow, which returns the last simulated location.
            if (c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("no location permission");
            }
            return super.getLastKnownLocation(provider);
        }
    }

    static PollListActivity open() {
        return open(PollListActivity.class, R.id.poll_list);
    }

    /** Picks a list from the menu; returns the questions once the expected count is listed. */
    static List<String> click(PollListActivity a, int button, int expected) {
        settle();
        // The menu must open on the menu button and be gone as soon as a choice is made, before
        // the list finishes loading.
        a.findViewById(R.id.menu_button).performClick();
        assertEquals(View.VISIBLE, shown(a, R.id.menu_layout));
        a.findViewById(button).performClick();
        assertEquals(View.GONE, shown(a, R.id.menu_layout));
        ListView list = a.findViewById(R.id.poll_list);
        waitFor(() -> questions(list).size() == expected);
        return questions(list);
    }

    static int shade(PollListActivity a, int layout) {
        // The layout's background must be a ColorDrawable; a selected menu row reads 0xFF555555.
        return ((ColorDrawable) a.findViewById(layout).getBackground()).getColor();
    }

    @Test
    public void menuSwitchesListTypes() throws Exception {
        // photo gets two votes and a comment by me, and standard gets a favorite and an upvote
        // from bob. Hot lists photo first; thetap and favorites list only standard; comments lists
        // only photo; new lists five of the six polls.
        signInMe("alice", "comment_count", 1, "following_count", 1);
        standard.favoritedBy.add(me.id);
        server.comments.add(photo, me, "Both are fine", 0);
        standard.upvotes.put(bob.id, 1);
        photo.votes.put(bob.id, 0);
        photo.votes.put(me.id, 1);
        PollListActivity a = open();

        assertEquals(appPolls(), click(a, R.id.menu_soh_button, 4));
        assertEquals(photo.question, click(a, R.id.menu_hot_button, 6).get(0));
        assertEquals(List.of(standard.question), click(a, R.id.menu_thetap_button, 1));
        assertEquals(0xFF555555, shade(a, R.id.menu_thetap_layout));
        assertEquals(5, click(a, R.id.menu_new_button, 5).size());
        assertEquals(List.of(standard.question), click(a, R.id.menu_favorite_button, 1));
        assertEquals(List.of(photo.question), click(a, R.id.menu_comment_button, 1));
        assertEquals(6, click(a, R.id.menu_all_button, 6).size());
        assertEquals(0xFF555555, shade(a, R.id.menu_all_layout));
    }

    @Test
    public void pagesAsLastRowsBindAndRefreshes() throws Exception {
        signInMe("alice");
        // Twelve more polls make 18 in all, and the first page holds PAGE_SIZE. Selecting the last
        // row loads the next page until all 18 are listed. One more selection at the end leaves
        // lastPage equal to currentPage.
        for (int i = 1; i <= 12; i++) server.polls.add("Standard", "Question " + i + "?", "Yes", "No", "General", bob);
        PollListActivity a = open();
        ListView list = a.findViewById(R.id.poll_list);
        assertEquals(Polls.PAGE_SIZE, questions(list).size());
        list.setSelection(list.getCount() - 1);
        waitFor(() -> questions(list).size() == 18);
        list.setSelection(list.getCount() - 1);
        waitFor(() -> a.lastPage == a.currentPage);

        server.polls.add("Standard", "Brand new question?", "Yes", "No", "General", bob);
        settle();
        list.setSelection(0); // a pull starts at the top of the list
        settle();
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_container);
        // A pull reloads from the first page: the new poll comes first and the list drops back to
        // PAGE_SIZE rows.
        pullToRefresh(swipe);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals("Brand new question?", questions(list).get(0));
        assertEquals(Polls.PAGE_SIZE, questions(list).size());
    }

    @Test
    public void listChosenWhileAnotherLoadsIsShown() throws Exception {
        signInMe("alice");
        standard.upvotes.put(bob.id, 1);
        PollListActivity a = open();
        open();
        // soh is chosen, its load is seen running through doingbackground, and thetap is picked
        // before the block synchronized on server ends. The list must end with thetap's single
        // poll, keep it after settle, and have adapter and ListView counts that agree.
        synchronized (server) {
            a.findViewById(R.id.menu_soh_button).performClick();
            waitFor(() -> a.doingbackground);
            a.findViewById(R.id.menu_thetap_button).performClick();
        }
        ListView list = a.findViewById(R.id.poll_list);
        waitFor(() -> questions(list).equals(List.of(standard.question)));
        settle();
        assertEquals(List.of(standard.question), questions(list));
        assertEquals(list.getAdapter().getCount(), list.getCount());
    }

    @Test
    public void searchesFromTheSearchRow() throws Exception {
        signInMe("alice");
        ListView list = open().findViewById(R.id.poll_list);
        EditText text = list.getChildAt(0).findViewById(R.id.search_text);
        // "sp" has under three characters, so a toast asks for more and all six polls stay listed.
        text.setText("sp");
        list.getChildAt(0).findViewById(R.id.search_button).performClick();
        assertEquals("Please enter 3 characters for searches", ShadowToast.getTextOfLatestToast());
        assertEquals(6, questions(list).size());
        text.setText("SPEED");
        // Enter in the field submits the search just as the button does; "SPEED" leaves only the
        // standard poll.
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> questions(list).equals(List.of(standard.question)));
    }

    @Test
    public void shakeShowsARandomPoll() throws Exception {
        signInMe("alice");
        // me has answered four polls before the shake; the test expects photo to be the poll
        // shown.
        for (Polls.Poll p : List.of(standard, multi, showdown, control)) p.votes.put(me.id, 1);
        ShadowSensorManager shadow = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadow.addSensor(accel);
        PollListActivity a = open();
        ListView list = a.findViewById(R.id.poll_list);

        // A reading of (0, 3, 11) has a length of about 11.4, near gravity, and leaves
        // pollListType at 0. The later (20, 20, 9.8), about 29.9 long, counts as a shake, lists
        // one poll and sets pollListType to 4.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {0, 3, 11}).build());
        idle();
        assertEquals(0, ((GlobalState) a.getApplication()).pollListType);

        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {20, 20, 9.8f}).build());
        waitFor(() -> questions(list).equals(List.of(photo.question)));
        assertEquals(4, ((GlobalState) a.getApplication()).pollListType);
    }

    @Test
    public void readsLocationOnlyWithPermission() throws Exception {
        signInMe("alice");
        // latitude is static, so it is zeroed first. Opening without the permission must survive
        // the shadow's SecurityException and leave latitude at 0.
        ShowOfHands.latitude = 0;
        open();
        assertEquals(0, ShowOfHands.latitude, 0);

        // Granting the permission and simulating a location at latitude 30.27 makes the next open
        // store that latitude in ShowOfHands.latitude.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(lm.getBestProvider(new Criteria(), false));
        l.setLatitude(30.27);
        shadowOf(lm).simulateLocation(l);
        open();
        assertEquals(30.27, ShowOfHands.latitude, 0.001);
    }
}
