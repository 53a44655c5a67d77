/*
 * Runs the upgrade screens on phone and tablet with PaidBilling installed as a Robolectric shadow
 * over the com.valvoza.soh.helper.billing package; its static owned set decides which products
 * count as bought. buyUnpaidThenPaid first taps buy with nothing owned and expects an alert and no
 * purchase. It then adds the power product to owned and taps again, expecting the server to record
 * one purchase and set the power, noads and filters flags. Another test shows that the phone
 * screen records an already owned plan as it opens, without any tap.
 */
package com.valvoza.soh.profile;

import android.app.ListActivity;
import android.view.View;
import android.widget.ListView;

import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.activity.profile.MyProfileActivity;
import com.valvoza.soh.activity.profile.ProfileUpgradeActivity;
import com.valvoza.soh.activity.tablet.profile.ProfileUpgradeTabletActivity;
import com.valvoza.soh.helper.billing.PaidBilling;
import com.valvoza.soh.server.Accounts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 6: upgrades with the billing stand-in, unpaid, then made paid here through the test-only PaidBilling. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaidBilling.class, instrumentedPackages = "com.valvoza.soh.helper.billing")
public class UpgradeTest extends ServerTestBase {

    /**
     * Product id of the power plan; adding it to PaidBilling.owned makes it count as bought.
     */
    static final String POWER = "com.valvoza.soh.power";

    Accounts.User user;

    @Before
    public void setUp() throws Exception {
        // owned is static and shared by every test in the run, so it is emptied before each one.
        PaidBilling.owned.clear();
        user = signIn("liam", "secret1");
    }

    private List<String> purchases() {
        // Matches purchases by identity with this test's user object and keeps only their type
        // strings.
        return server.profiles.purchases.stream().filter(p -> p.user == user).map(p -> p.type).collect(Collectors.toList());
    }

    /**
     * Row 0 holds the power plan in every test here; a fresh row view is built from the adapter
     * each time, so visibility changes show up.
     */
    private View powerRow(ListActivity screen) {
        waitFor(() -> true);
        return screen.getListAdapter().getView(0, null, screen.getListView());
    }

    /** Taps buy while unpaid (alert, nothing recorded), then pays and taps again. */
    private void buyUnpaidThenPaid(ListActivity screen) {
        powerRow(screen).findViewById(R.id.upgradeButton).performClick();
        // With nothing owned the purchase fails and its error text is shown verbatim in an alert.
        assertEquals("Error: Error purchasing: IabResult: User canceled. (response: -1005)", awaitDialog());
        assertTrue(purchases().isEmpty());
        assertFalse(stored().power);

        PaidBilling.owned.add(POWER);
        powerRow(screen).findViewById(R.id.upgradeButton).performClick();
        waitFor(() -> user.flag("power"));
        assertEquals(List.of("power"), purchases());
        // One power purchase also turns on noads and filters on the server.
        assertTrue(user.flag("noads") && user.flag("filters"));
        assertTrue(stored().power);
        assertEquals(View.VISIBLE, powerRow(screen).findViewById(R.id.alreadyHaveLabel).getVisibility());
    }

    @Test
    public void phoneUpgradeFromTheOlderProfileList() {
        com.valvoza.soh.activity.ProfileActivity list = Robolectric.buildActivity(
                com.valvoza.soh.activity.ProfileActivity.class).setup().get();
        ListView rows = list.getListView();
        // Row 1 of the older profile list opens ProfileUpgradeActivity, where the power row shows
        // a $25.00 price.
        tapRow(rows, 1);
        ProfileUpgradeActivity upgrades = awaitNext(list, ProfileUpgradeActivity.class);
        assertEquals("$25.00", text(powerRow(upgrades), R.id.upgradePrice));
        buyUnpaidThenPaid(upgrades);
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        assertEquals("Power user", text(profile, R.id.profile_type_label));
    }

    @Test
    public void ownedPlanIsRecordedWhenThePhoneScreenOpens() {
        // Owning the product before the screen opens is enough for the purchase to be recorded.
        PaidBilling.owned.add(POWER);
        ProfileUpgradeActivity upgrades = Robolectric.buildActivity(ProfileUpgradeActivity.class).setup().get();
        waitFor(() -> user.flag("power"));
        assertEquals(List.of("power"), purchases());
        assertEquals(View.VISIBLE, powerRow(upgrades).findViewById(R.id.alreadyHaveLabel).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletUpgradeBuysThroughTheSameAdapter() {
        ProfileUpgradeTabletActivity upgrades = Robolectric.buildActivity(ProfileUpgradeTabletActivity.class).setup().get();
        buyUnpaidThenPaid(upgrades);
    }
}
