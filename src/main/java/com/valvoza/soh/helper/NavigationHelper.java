/*
 * Builds the left navigation drawer for an activity and routes taps on its nine entries to the
 * matching screens. setupLeftNav has to run first: it stores the activity, the drawer layout and
 * the list in static fields that selectItem, setLastSelected and the profile refresh task read
 * later, so each activity that calls it replaces the previous references. A tap goes from
 * DrawerItemClickListener to selectItem. Depending on the entry, selectItem starts a screen in a
 * cleared task and finishes the current activity, shows a sign-in prompt to guests, or refreshes
 * the profile in the background before navigating.
 */
package com.valvoza.soh.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.valvoza.soh.R;
import com.valvoza.soh.activity.EmbeddedBrowserActivity;
import com.valvoza.soh.activity.NotificationActivity;
import com.valvoza.soh.activity.ProfileListActivity;
import com.valvoza.soh.activity.messages.MessagesListActivity;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.activity.profile.MyProfileActivity;
import com.valvoza.soh.activity.profile.ProfileActivity;
import com.valvoza.soh.adapter.HomeAdapter;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NavigationHelper {

    /**
     * Shared by every static method here and set only in setupLeftNav, so they always refer to the
     * activity that most recently set up its drawer.
     */
    private static DrawerLayout mDrawerLayout;
    private static ListView mDrawerList;
    private static Activity context;

    /**
     * Fills the drawer list with fixed entry labels and hands the stored user profile to the
     * adapter. It then installs the item click listener and makes the drawer button toggle the
     * drawer.
     */
    public static void setupLeftNav(Activity context, String selectedOption) {
        NavigationHelper.context = context;

        mDrawerLayout = (DrawerLayout) context.findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) NavigationHelper.context.findViewById(R.id.left_drawer);

        // selectItem switches on list position, so this order is the mapping between labels and
        // actions; for example position 3 is RATE US. Adding or reordering an entry here needs the
        // same change in selectItem's cases.
        List<String> drawerTags = new ArrayList<>();
        drawerTags.add("MY PROFILE");
        drawerTags.add("POLLS");
        drawerTags.add("PEOPLE");
        drawerTags.add("RATE US");
        drawerTags.add("MESSAGES");
        drawerTags.add("NOTIFICATIONS");
        drawerTags.add("RULES");
        drawerTags.add("PRIVACY");
        drawerTags.add("SOH INFO");

        HomeAdapter adapter = new HomeAdapter(NavigationHelper.context, drawerTags);
        // The profile is read once and the provider closed before the adapter receives it through
        // its up field.
        SohDataProvider dp = new SohDataProvider(NavigationHelper.context);
        UserProfile up = dp.getUserProfile();
        dp.close();
        adapter.up = up;

        // Set the adapter for the list view
        mDrawerList.setAdapter(adapter);
        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        ImageView drawerButton = NavigationHelper.context.findViewById(R.id.drawer_button);
        drawerButton.setClickable(true);
        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("NavigationHelper", "Pressing drawer button");
                // The button toggles the drawer: an open drawer closes and a closed one opens.
                if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                    mDrawerLayout.closeDrawer(mDrawerList);
                } else {
                    mDrawerLayout.openDrawer(mDrawerList);
                }
            }
        });
    }

    /**
     * Sets the highlighted label on the adapter and redraws the list. It needs setupLeftNav to
     * have run, because mDrawerList is null before that and the cast assumes the HomeAdapter
     * installed there.
     */
    public static void setLastSelected(String last) {
        ((HomeAdapter) mDrawerList.getAdapter()).setLastSelected(last);
        ((HomeAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
    }

    private static class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Maps a drawer position to an action. Most branches start the target with NEW_TASK and
     * CLEAR_TASK, so it becomes the only activity in its task, and then finish the current
     * activity. After the switch the row is checked and the drawer closed. Guest-blocked branches
     * return early and skip that step.
     */
    private static void selectItem(int position) {
        switch (position) {
            // The profile entry does not navigate here; RefreshProfileToProfileTask navigates
            // after the server refresh finishes.
            case 0:
                (new RefreshProfileToProfileTask()).execute();
                break;
            case 1:
                Intent intent1 = new Intent(context, PollListActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                setLastSelected("POLLS");
                context.startActivity(intent1);
                context.finish();
                break;
            case 2:
                // For a guest, checkGuestStatus shows a sign-in dialog and returns true. The
                // drawer then closes with no navigation, and the early return leaves the row
                // unchecked.
                if (ProfileHelper.checkGuestStatus(context)) {
                    mDrawerLayout.closeDrawer(mDrawerList);
                    return;
                }
                Intent intent2 = new Intent(context, ProfileListActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                setLastSelected("PEOPLE");
                context.startActivity(intent2);
                context.finish();
                break;
            // Rating keeps the user on the current screen: there is no finish and no
            // setLastSelected.
            case 3:
                mDrawerLayout.closeDrawer(mDrawerList);
                SettingsHelper.rateApp(context);
                break;
            case 4:
                if (ProfileHelper.checkGuestStatus(context)) {
                    mDrawerLayout.closeDrawer(mDrawerList);
                    return;
                }
                Intent intent3 = new Intent(context, MessagesListActivity.class);
                intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                setLastSelected("MESSAGES");
                context.startActivity(intent3);
                context.finish();
                break;
            case 5:
                if (ProfileHelper.checkGuestStatus(context)) {
                    mDrawerLayout.closeDrawer(mDrawerList);
                    return;
                }
                Intent intent4 = new Intent(context, NotificationActivity.class);
                intent4.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                setLastSelected("NOTIFICATIONS");
                context.startActivity(intent4);
                context.finish();
                break;
            case 6:
                // Web pages open in the embedded browser at the server base address plus a page
                // path. No task-clearing flags are set here, unlike the other screen branches.
                Intent intent5 = new Intent(context, EmbeddedBrowserActivity.class);
                intent5.putExtra("url", SohService.kServerBaseAddress + "/rules.html");
                intent5.putExtra("isroot", true);
                setLastSelected("RULES");
                context.startActivity(intent5);
                context.finish();
                break;
            case 7:
                Intent intent6 = new Intent(context, EmbeddedBrowserActivity.class);
                intent6.putExtra("url", SohService.kServerBaseAddress + "/privacy.html");
                intent6.putExtra("isroot", true);
                setLastSelected("PRIVACY");
                context.startActivity(intent6);
                context.finish();
                break;
            case 8:
                Intent intent7 = new Intent(context, EmbeddedBrowserActivity.class);
                intent7.putExtra("url", SohService.kServerBaseAddress + "/info.html");
                intent7.putExtra("isroot", true);
                setLastSelected("INFO");
                context.startActivity(intent7);
                context.finish();
                break;
        }
        mDrawerList.setItemChecked(position, true);

        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * Fetches the profile off the UI thread, merges the response into the stored profile and saves
     * it. It then opens ProfileActivity for guests or MyProfileActivity for members, in a cleared
     * task. It reads the static context when it finishes, so it acts on whichever activity last
     * ran setupLeftNav.
     */
    private static class RefreshProfileToProfileTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            return SohService.refreshProfile();
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            SohDataProvider dp = new SohDataProvider(context.getBaseContext());
            UserProfile up = dp.getUserProfile();
            up.loadDataFromServer(json);
            dp.saveUserProfile(up);
            dp.close();
            // The guest check runs after the save, so it reads the profile as just stored.
            if (ProfileHelper.isGuestProfile(context)) {
                Intent i = new Intent(context, ProfileActivity.class);
                i.putExtra("isroot", true);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);
            } else {
                Intent i = new Intent(context, MyProfileActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);
            }
            
            // Runs after either start, so the screen that launched the refresh always closes.
            context.finish();
        }
    }
}
