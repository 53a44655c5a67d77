package com.valvoza.soh.accounts;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the account screens: type, tap, read the dialog, follow to the next screen. */
final class Ui {

    static void reset() {
        SettingsHelper.accessToken = "";
        SettingsHelper.acceptedTC = 0;
        ShowOfHands.lastNotificationType = "";
        ShowOfHands.lastNotificationId = "0";
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The next screen the activity started, checked to be the expected one. */
    static Intent nextIntent(Activity from, Class<?> expected) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), i);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    static <T extends Activity> T next(Activity from, Class<T> expected) {
        return Robolectric.buildActivity(expected, nextIntent(from, expected)).setup().get();
    }

    /** The latest alert on screen, or null when none shows. */
    static Dialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && !(d instanceof ProgressDialog)) return d;
        }
        return null;
    }

    /** The message of the latest alert on screen (dismissed after reading), or null when none shows. */
    static String dialog() {
        Dialog d = alert();
        if (d == null) return null;
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.dismiss();
        return text;
    }

    static UserProfile stored() {
        SohDataProvider sdp = new SohDataProvider(RuntimeEnvironment.getApplication());
        UserProfile up = sdp.getUserProfile();
        sdp.close();
        return up;
    }

    /** The access token kept in the app's preferences. */
    static String savedToken() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SOHPreferences", 0)
                .getString(SettingsHelper.kSettingsAccessTokenKey, "");
    }
}
