/*
 * Launches the ShowOfHands entry activity under Robolectric and checks which screen it starts
 * next. The choice depends on whether a token is stored, on the smallest screen width, and on any
 * push extras, which the launcher records in static fields. Sign-in and the per-test reset of
 * token and notification fields come from ServerTestBase.
 */
package com.valvoza.soh;

import android.content.Intent;

import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.activity.profile.SetupNewProfileActivity;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.activity.tablet.profile.SetupNewProfileTabletActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends ServerTestBase {

    /**
     * Runs create, start and resume, then takes the first screen started; that is null if none
     * started, so the callers' getComponent() would throw.
     */
    private Intent launch(Intent intent) {
        ShowOfHands a = Robolectric.buildActivity(ShowOfHands.class, intent).setup().get();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void withNoTokenGoesToSetup() {
        Intent next = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(SetupNewProfileActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withTokenAndPushExtrasGoesToPollList() throws Exception {
        signIn("alice", "secret1");
        // trustServer resets the notification fields to "" and "0" before each test, so both
        // asserts see this launch's extras.
        Intent next = launch(new Intent(Intent.ACTION_MAIN).putExtra("ntype", "POLL").putExtra("nid", "42"));
        assertEquals(PollListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("POLL", ShowOfHands.lastNotificationType);
        assertEquals("42", ShowOfHands.lastNotificationId);
    }

    @Test
    public void tabletGoesToTabletScreens() throws Exception {
        // The sw600dp qualifier must be set before the first launch for it to pick the tablet
        // screens.
        RuntimeEnvironment.setQualifiers("sw600dp");
        assertEquals(SetupNewProfileTabletActivity.class.getName(),
                launch(new Intent(Intent.ACTION_MAIN)).getComponent().getClassName());
        // The first launch saw the cleared token; signing in here gives the second launch a stored
        // token.
        signIn("bob", "secret2");
        assertEquals(TabletActivity.class.getName(),
                launch(new Intent(Intent.ACTION_MAIN)).getComponent().getClassName());
    }
}
