/*
 * Rebuilds the USER_PROFILE table as it would have looked at database versions 7 down to 4 and
 * checks that SohDataProvider upgrades each one to a profile it can read and save. The current
 * schema is read from a freshly created database. ADDED_AFTER then strips the columns added at
 * each later step, and the removals accumulate, so each pass builds an older table than the last.
 * After every pass the verified flag is saved and read back through stored(), and finally the
 * dashboard is opened on the data that the version-4 pass left.
 */
package com.valvoza.soh.profile;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.activity.profile.MyProfileActivity;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 7: a profile stored by an older app version (database versions 4 to 7) stays readable after the upgrade. */
@RunWith(RobolectricTestRunner.class)
public class StoredProfileTest extends ServerTestBase {

    /** From the ALTERs: the columns version 8 lacked, then those versions 7, 6, 5 and 4 lacked beyond the next one. */
    static final String[][] ADDED_AFTER = {
            {"ACCEPTEDRULES", "VERIFIED", "NOTIFYPOLLCLOSE", "COLLEGES", "NOTIFYUSERPOLLCOMMENTS", "ADMINISTRATOR",
                    "NOTIFYMENTION", "NOTIFYCANDIPOLLS", "NOTIFYCANDICOMMENTS", "NOTIFYCANDINEWS"},
            {"MODERATOR", "RATEAPPYES", "RATEAPPNO", "ABOUTURL", "NOTIFYMESSAGE", "NOTIFYREASK"},
            {"NOTIFYAGREE"},
            {"GUEST", "NOTIFYNEWUSERPOLL"},
            {"PRO", "POWER", "ENTERPRISE", "FILTERS", "AVATARLARGEURL", "MYPOLLUPVOTES", "MYPOLLDOWNVOTES",
                    "TOTALPOLLUPVOTES", "TOTALPOLLDOWNVOTES", "PUBLISHEDPOLLS"}};

    @Test
    public void olderDatabasesUpgradeToAReadableProfile() {
        // Reading a profile once creates soh.db at the current version, and its column list is the
        // starting point for every older table.
        Context c = RuntimeEnvironment.getApplication();
        File db = c.getDatabasePath("soh.db");
        SohDataProvider created = new SohDataProvider(c);
        created.getUserProfile();
        created.close();
        List<String> columns = new ArrayList<>();
        try (SQLiteDatabase current = SQLiteDatabase.openDatabase(db.getPath(), null, 0);
             Cursor info = current.rawQuery("PRAGMA table_info(USER_PROFILE)", null)) {
            while (info.moveToNext()) columns.add(info.getString(1));
        }
        columns.removeAll(Arrays.asList(ADDED_AFTER[0]));
        for (int version = 7; version >= 4; version--) {
            // The row for version v is ADDED_AFTER[8 - v], so version 7 drops index 1 (MODERATOR
            // to NOTIFYREASK) and version 4 drops index 4 (PRO to PUBLISHEDPOLLS); because
            // removals accumulate, the version-4 table lacks every listed column.
            columns.removeAll(Arrays.asList(ADDED_AFTER[8 - version]));
            // The file is deleted so that the table is created from scratch with only the
            // remaining columns.
            c.deleteDatabase("soh.db");
            try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(db, null)) {
                old.execSQL("CREATE TABLE USER_PROFILE (" + String.join(", ", columns).replace("_id", "_id integer primary key") + ")");
                old.execSQL("INSERT INTO USER_PROFILE (UID, SCREENNAME, USERLOCATION) VALUES ('u1', 'olduser', 'Reno')");
                // This version number is what the next SohDataProvider finds when it opens the
                // file.
                old.setVersion(version);
            }

            SohDataProvider sdp = new SohDataProvider(c);
            UserProfile up = sdp.getUserProfile();
            assertEquals("olduser", up.screenName);
            // VERIFIED is in the first ADDED_AFTER row, so it is absent from every table built
            // here until the upgrade adds it.
            up.verified = true;
            sdp.saveUserProfile(up);
            sdp.close();
            assertTrue("version " + version, stored().verified);
        }
        // The dashboard reads the row inserted in the version-4 table, including its location and
        // the verified flag just saved.
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        assertEquals("olduser", text(profile, R.id.page_title));
        assertEquals("Reno", text(profile, R.id.profile_location));
        assertEquals("VERIFIED", text(profile, R.id.verified_label));
    }
}
