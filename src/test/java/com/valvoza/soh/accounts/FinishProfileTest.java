package com.valvoza.soh.accounts;

import android.widget.EditText;

import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.profile.FinishProfileActivity;
import com.valvoza.soh.activity.tablet.profile.FinishProfileTabletActivity;
import com.valvoza.soh.server.Accounts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: a stored profile gets a password (and name) on the server, by its uid, phone and tablet. */
@RunWith(RobolectricTestRunner.class)
public class FinishProfileTest extends ServerTestBase {

    @Before
    public void reset() {
        Ui.reset();
    }

    @Test
    public void phoneGuestGetsNameAndPassword() throws Exception {
        server.accounts.create("pat", "secret14", false);
        Accounts.User guest = signIn("", null);
        assertEquals(guest.uid, Ui.stored().uid);
        FinishProfileActivity finish = Robolectric.buildActivity(FinishProfileActivity.class).setup().get();
        Ui.type(finish, R.id.screenNameEdit, "nina");
        Ui.type(finish, R.id.passwordEdit, "abc");
        Ui.tap(finish, R.id.right_button);
        assertEquals("Password entered is not valid", Ui.dialog());
        Ui.type(finish, R.id.screenNameEdit, "pat");
        Ui.type(finish, R.id.passwordEdit, "secret12");
        Ui.tap(finish, R.id.right_button);
        assertEquals("Screen name entered is already taken", Ui.dialog());
        assertNull(shadowOf(finish).getNextStartedActivity());

        Ui.type(finish, R.id.screenNameEdit, "nina");
        Ui.tap(finish, R.id.right_button);
        Ui.nextIntent(finish, ShowOfHands.class);
        assertEquals("nina", guest.screenName);
        assertEquals("secret12", guest.password);
        assertFalse(guest.guest);
        assertEquals("nina", Ui.stored().screenName);
        assertTrue(Ui.stored().hasPassword);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletKeepsStoredNameOrSignsInToTakenOne() throws Exception {
        Accounts.User pat = server.accounts.create("pat", "secret14", false);
        Accounts.User oscar = signIn("oscar", null);
        FinishProfileTabletActivity finish = Robolectric.buildActivity(FinishProfileTabletActivity.class).setup().get();
        assertEquals("oscar", ((EditText) finish.findViewById(R.id.screenNameEdit)).getText().toString());
        Ui.type(finish, R.id.screenNameEdit, "os car");
        Ui.type(finish, R.id.passwordEdit, "secret13");
        Ui.tap(finish, R.id.right_button);
        assertEquals("Screen name entered needs to be between 3 and 15 alphanumeric characters", Ui.dialog());
        Ui.type(finish, R.id.screenNameEdit, "oscar");
        Ui.tap(finish, R.id.right_button);
        Ui.nextIntent(finish, ShowOfHands.class);
        assertEquals("secret13", oscar.password);
        assertFalse(oscar.guest);

        FinishProfileTabletActivity again = Robolectric.buildActivity(FinishProfileTabletActivity.class).setup().get();
        Ui.type(again, R.id.screenNameEdit, "pat");
        Ui.type(again, R.id.passwordEdit, "secret14");
        Ui.tap(again, R.id.right_button);
        Ui.nextIntent(again, ShowOfHands.class);
        assertSame(pat, server.accounts.byToken(Ui.savedToken()));
        assertEquals(pat.uid, Ui.stored().uid);
        assertEquals("pat", Ui.stored().screenName);
    }
}
