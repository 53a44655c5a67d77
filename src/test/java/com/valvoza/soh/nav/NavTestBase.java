package com.valvoza.soh.nav;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.server.Accounts;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Resets the statics the nav screens read; signs people in at a zip code; reads the next screen and alerts. */
abstract class NavTestBase extends ServerTestBase {

    @Before
    public void resetStatics() {
        SettingsHelper.accessToken = "";
        SettingsHelper.nextFeedback = 0;
        ShowOfHands.lastNotificationType = "";
        ShowOfHands.lastNotificationPollId = "";
        TabletActivity.selected = "POLLS";
    }

    /** Signs in a member (a guest for a null password) whose profile, here and on the server, has the zip code. */
    static Accounts.User user(String name, String password, String zip) throws Exception {
        Accounts.User u = signIn(name, password);
        u.fields.put("zipcode", zip);
        UserProfile up = stored();
        up.zipCode = zip;
        save(up);
        return u;
    }

    static UserProfile stored() {
        SohDataProvider sdp = new SohDataProvider(RuntimeEnvironment.getApplication());
        UserProfile up = sdp.getUserProfile();
        sdp.close();
        return up;
    }

    static void save(UserProfile up) {
        SohDataProvider sdp = new SohDataProvider(RuntimeEnvironment.getApplication());
        sdp.saveUserProfile(up);
        sdp.close();
    }

    /** The next screen the activity starts (waiting for its background work), checked to be the expected one. */
    static Intent next(Activity from, Class<?> expected) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Waits for an alert on screen and returns its message (dismissing it). */
    static String alert() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.dismiss();
        return text;
    }
}
