package com.valvoza.soh.accounts;

import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.profile.SetupNewProfileActivity;
import com.valvoza.soh.activity.profile.SetupReturningUserActivity;
import com.valvoza.soh.activity.tablet.profile.SetupNewProfileTabletActivity;
import com.valvoza.soh.activity.tablet.profile.SetupReturningUserTabletActivity;
import com.valvoza.soh.server.Accounts;

import org.junit.Before;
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

    @Before
    public void reset() {
        Ui.reset();
    }

    private void assertSignedInAs(Accounts.User u) {
        assertEquals(u.screenName, Ui.stored().screenName);
        assertTrue(Ui.stored().hasPassword);
        assertSame(u, server.accounts.byToken(Ui.savedToken()));
    }

    @Test
    public void phoneReturningUserSignsIn() {
        Accounts.User gina = server.accounts.create("gina", "secret7", false);
        SetupNewProfileActivity start = Robolectric.buildActivity(SetupNewProfileActivity.class).setup().get();
        Ui.tap(start, R.id.returning_button);
        SetupReturningUserActivity login = Ui.next(start, SetupReturningUserActivity.class);
        Ui.type(login, R.id.screenNameEdit, "gina");
        Ui.type(login, R.id.passwordEdit, "secret8");
        Ui.tap(login, R.id.right_button);
        assertEquals("Screen Name / Password not recognized", Ui.dialog());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", Ui.savedToken());

        Ui.type(login, R.id.passwordEdit, "secret7");
        Ui.tap(login, R.id.right_button);
        Ui.nextIntent(login, ShowOfHands.class);
        assertSignedInAs(gina);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletReturningUserSignsIn() {
        Accounts.User hugo = server.accounts.create("hugo", "secret9", false);
        SetupNewProfileTabletActivity start = Robolectric.buildActivity(SetupNewProfileTabletActivity.class).setup().get();
        Ui.tap(start, R.id.returning_button);
        SetupReturningUserTabletActivity login = Ui.next(start, SetupReturningUserTabletActivity.class);
        Ui.type(login, R.id.screenNameEdit, "hugo2");
        Ui.type(login, R.id.passwordEdit, "secret9");
        Ui.tap(login, R.id.right_button);
        assertEquals("Screen Name / Password not recognized", Ui.dialog());

        Ui.type(login, R.id.screenNameEdit, "Hugo");
        Ui.tap(login, R.id.right_button);
        Ui.nextIntent(login, ShowOfHands.class);
        assertSame(hugo, server.accounts.byToken(Ui.savedToken()));
        assertEquals("Hugo", Ui.stored().screenName);
    }
}
