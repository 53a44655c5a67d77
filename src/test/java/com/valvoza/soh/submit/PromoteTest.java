/*
 * Checks poll promotion on a tablet against the test server, with the billing helper replaced by
 * the PaidBilling shadow. Setup signs in a user, creates one poll and builds a tablet host; each
 * test then calls purchasePollPromotion and counts or reads the purchases the server recorded.
 */
package com.valvoza.soh.submit;

import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.helper.billing.PaidBilling;
import com.valvoza.soh.helper.billing.SohBilling;
import com.valvoza.soh.server.Accounts;
import com.valvoza.soh.server.Polls;
import com.valvoza.soh.server.Profiles;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Promoting a poll through the billing helper, which answers unpaid unless a test owns the item. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp", shadows = PaidBilling.class, instrumentedPackages = "com.valvoza.soh.helper.billing")
public class PromoteTest extends SubmitTestBase {

    private TabletActivity host;
    private JSONObject poll;
    private Polls.Poll mine;

    @Before
    public void pollAndHost() throws Exception {
        // owned is static and shared across tests, so it is emptied before and after each one to
        // keep a paid item from leaking into the unpaid case.
        PaidBilling.owned.clear();
        Accounts.User me = signIn("promoter", "secret1");
        mine = server.polls.add("Standard", "Best pizza topping?", "Cheese", "Olives", null, me);
        poll = server.polls.json(mine, me);
        host = Robolectric.buildActivity(TabletActivity.class).setup().get();
    }

    @After
    public void unpaid() {
        PaidBilling.owned.clear();
    }

    private long promotions() {
        // Counts only purchases of type promote, so other recorded purchases don't affect the
        // comparison.
        return server.profiles.purchases.stream().filter(p -> "promote".equals(p.type)).count();
    }

    @Test
    public void unpaidPromotionRecordsNothing() {
        long before = promotions();
        SohBilling.purchasePollPromotion(host, poll);
        assertTrue(awaitAlert().startsWith("Error: Error purchasing"));
        assertEquals(before, promotions());
    }

    @Test
    public void paidPromotionIsRecordedForThePoll() {
        // Owning this item is what makes the shadowed billing answer as paid.
        PaidBilling.owned.add("com.valvoza.soh.promote100");
        SohBilling.purchasePollPromotion(host, poll);
        assertEquals("Poll Promoted!", awaitAlert());
        Profiles.Purchase bought = server.profiles.purchases.get(server.profiles.purchases.size() - 1);
        assertEquals("promote", bought.type);
        assertEquals(mine, bought.poll);
        assertEquals(server.accounts.byName("promoter"), bought.user);
    }
}
