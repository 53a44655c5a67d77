/*
 * Checks screen-name and password sign-in reached through the setup screen's returning button, on
 * phone and tablet. A wrong password or an unknown name shows one shared message and starts
 * nothing; on phone, no token is saved. The right pair returns to the launcher with the saved
 * token mapped to the server's account; on tablet the name matches in any case and the stored
 * profile keeps it as typed.
 */
package com.valvoza.soh.accounts;

import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.profile.SetupNewProfileActivity;
import com.valvoza.soh.activity.profile.SetupReturningUserActivity;
import com.valvoza.soh.activity.tablet.profile.SetupNewProfileTabletActivity;
import com.valvoza.soh.activity.tablet.profile.SetupReturningUserTabletActivity;
import com.valvoza.soh.server.Accounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: a returning user signs in with screen name and password, phone and tablet. */
@RunWith(RobolectricTestRunner.class)
public class ReturningUserTest extends ServerTestBase {

    /**
     * Signed in means the stored name equals the account's, the profile has a password and the
     * saved token maps to this very User object.
     */
    private void assertSignedInAs(Accounts.User u) {
        assertEquals(u.screenName, stored().screenName);
        assertTrue(stored().hasPassword);
        assertSame(u, server.accounts.byToken(savedToken()));
    }

    @Test
    public void phoneReturningUserSignsIn() {
        Accounts.User gina = server.accounts.create("gina", "secret7", false);
        SetupNewProfileActivity start = Robolectric.buildActivity(SetupNewProfileActivity.class).setup().get();
        tap(start, R.id.returning_button);
        SetupReturningUserActivity login = next(start, SetupReturningUserActivity.class);
        // Right name, wrong password.
        enter(login, "gina", "secret8");
        assertEquals("Screen Name / Password not recognized", shownMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed sign-in saves no token.
        assertEquals("", savedToken());

        type(login, R.id.passwordEdit, "secret7");
        tap(login, R.id.right_button);
        started(login, ShowOfHands.class);
        assertSignedInAs(gina);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletReturningUserSignsIn() {
        Accounts.User hugo = server.accounts.create("hugo", "secret9", false);
        SetupNewProfileTabletActivity start = Robolectric.buildActivity(SetupNewProfileTabletActivity.class).setup().get();
        tap(start, R.id.returning_button);
        SetupReturningUserTabletActivity login = next(start, SetupReturningUserTabletActivity.class);
        // An unknown name gets the same message as a wrong password.
        enter(login, "hugo2", "secret9");
        assertEquals("Screen Name / Password not recognized", shownMessage());

        // Differs from the account's name only in case, yet signs in with the same password.
        type(login, R.id.screenNameEdit, "Hugo");
        tap(login, R.id.right_button);
        started(login, ShowOfHands.class);
        assertSame(hugo, server.accounts.byToken(savedToken()));
        // The stored profile keeps the capitalisation typed, not the server's.
        assertEquals("Hugo", stored().screenName);
    }
}
