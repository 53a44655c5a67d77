/*
 * Tablet shell screen: a row of navigation buttons beside one detail pane (detail_container) whose
 * fragment is swapped as the user moves around. The static selected label records which button is
 * highlighted, and updateNavigation repaints all buttons from it after each switch. On every
 * resume the stored profile is re-read and the access token checked; without one a guest profile
 * is created on the server and the app restarts. With one, any pending push notification kept in
 * ShowOfHands static fields is routed to the poll list, a comment thread, a message or a profile.
 * Network and database work runs in AsyncTasks whose onPostExecute swaps the fragment on the main
 * thread.
 */
package com.valvoza.soh.activity.tablet;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.EmbeddedBrowserActivity;
import com.valvoza.soh.activity.tablet.comments.AddCommentTabletFragment;
import com.valvoza.soh.activity.tablet.comments.CommentsTabletFragment;
import com.valvoza.soh.activity.tablet.messages.ComposeMessageTabletFragment;
import com.valvoza.soh.activity.tablet.messages.MessagesTabletFragment;
import com.valvoza.soh.activity.tablet.poll.PollEntryTabletFragment;
import com.valvoza.soh.activity.tablet.poll.PollsTabletFragment;
import com.valvoza.soh.activity.tablet.poll.PublishedPollsTabletFragment;
import com.valvoza.soh.activity.tablet.profile.EditProfileTabletFragment;
import com.valvoza.soh.activity.tablet.profile.ProfileCollegesTabletFragment;
import com.valvoza.soh.activity.tablet.profile.ProfileDetailTabletFragment;
import com.valvoza.soh.activity.tablet.profile.ProfileListTabletFragment;
import com.valvoza.soh.helper.ProfileHelper;
import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.helper.billing.SohBilling;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;
import com.valvoza.soh.service.WakeLocker;

import org.json.JSONObject;

public class TabletActivity extends AppCompatActivity {

    /**
     * Static, so it outlives this activity instance and keeps its value across recreation.
     * updateNavigation compares it to eight fixed labels; any other value, such as "AGREE",
     * highlights no button.
     */
    public static String selected = "POLLS";
    /**
     * Cached copy of the stored profile, re-read in onCreate and onResume; here it is only used to
     * pick the avatar image.
     */
    UserProfile up;
    public static boolean profileComplete = false;

    /**
     * Cancelled in onDestroy when non-null.
     */
    AsyncTask<Void, Void, Void> mRegisterTask;

    /**
     * Passed to showDialog and matched in onCreateDialog to build the no-network alert.
     */
    static final int DIALOG_NO_NETWORK_ID = 2;
    /**
     * Static, so the block guarded by it in onCreate runs at most once per process rather than
     * once per activity instance.
     */
    static boolean registeredIntent = false;

    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newMessage = intent.getExtras().getString("message");
            // Takes the wake lock and drops it straight away, so the lock is held only for the
            // span between the two calls.
            WakeLocker.acquire(getApplicationContext());
            WakeLocker.release();
        }
    };

    String TAG = "TabletActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before every findViewById below and before the fragment is added, since
        // detail_container and the buttons come from this layout.
        setContentView(R.layout.activity_tablet);

        //setup the in app billing version
        SohBilling.setupBilling(this);
        // Billing is set up here so that onActivityResult can later hand purchase results to
        // SohBilling.mHelper.
        SohBilling.context = this;

        Log.d("TabletAcivity", "CREATING NEW");

        //add the first "detail" fragment
        PollsTabletFragment fragment = new PollsTabletFragment();
        // Whatever extras started this activity are handed to the first polls fragment as its
        // arguments; this is null when the intent carried no extras.
        fragment.setArguments(this.getIntent().getExtras());
        // add, not replace, because detail_container starts out empty; later switches use replace.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.detail_container, fragment)
                .commit();

        //load up the user profile info
        SohDataProvider dp = new SohDataProvider(getBaseContext());
        // The avatar code below reads up.avatarUrl without a null check on up, so getUserProfile
        // must return an object here.
        up = dp.getUserProfile();
        dp.close();

        // With the flag static and set inside, a second TabletActivity in the same process skips
        // this block.
        if (!registeredIntent) {
                try
                {
                    registeredIntent = true;
                    System.out.println("No registering device....");
                } catch (Exception e) {
                    Log.v("PollListActivity", "Unable to register device with GCM");
                }
        }

        //check and set the user's photo
        ImageView iv = (ImageView) findViewById(R.id.avatar_image);
        // URLs of five characters or fewer are treated as absent, so "" or "null" (4 chars) fall
        // through to the default image; longer strings are loaded by Glide asynchronously into the
        // view.
        if (up.avatarUrl != null && up.avatarUrl.length() > 5)
        {
            Glide.with(this).load(up.avatarUrl).into(iv);
        }
        else
        {
            iv.setImageResource(R.drawable.default_avatar);
        }

        //PROFILE
        final Button profileButton = (Button) findViewById(R.id.profile_button);
        // The profile screen is shown only after RefreshProfileTask has pulled fresh data from the
        // server, so selected and the highlight change when the task finishes, not on the tap.
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("TabletActivity", "profile pressed");
                RefreshProfileTask rt = new RefreshProfileTask();
                rt.execute();
            }
        });

        //POLLS
        final Button pollsButton = (Button) findViewById(R.id.polls_button);
        pollsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPolls();
            }
        });

        //PEOPLE
        final Button peopleButton = (Button) findViewById(R.id.people_button);
        peopleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //check it the user is in guest mode
                if (ProfileHelper.checkGuestStatus(TabletActivity.this))
                {
                    return;
                }

                // Set before updateNavigation runs, since that method reads it to choose the
                // highlighted button.
                selected = "PEOPLE";
                ProfileListTabletFragment fragment = new ProfileListTabletFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // Replace whatever is in the fragment_container view with this fragment
                transaction.replace(R.id.detail_container, fragment);

                // Commit the transaction
                transaction.commit();
                updateNavigation();
            }
        });

        //RATE US
        final Button rateusButton = (Button) findViewById(R.id.rateus_button);
        rateusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The detail pane is not changed here; only the highlight moves to RATE US.
                selected = "RATE US";
                SettingsHelper.rateApp(TabletActivity.this);
                updateNavigation();

            }
        });

        //MESSAGES
        final Button messagesButton = (Button) findViewById(R.id.messages_button);
        messagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //check if guest
                //check it the user is in guest mode
                if (ProfileHelper.checkGuestStatus(TabletActivity.this))
                {
                    return;
                }

                selected = "MESSAGES";
                MessagesTabletFragment fragment = new MessagesTabletFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // Replace whatever is in the fragment_container view with this fragment
                transaction.replace(R.id.detail_container, fragment);

                // Commit the transaction
                transaction.commit();
                updateNavigation();
            }
        });

        //INFO
        final Button infoButton = (Button) findViewById(R.id.info_button);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens a separate browser activity; because selected is static, INFO stays
                // highlighted when the user returns here.
                selected = "INFO";
                Intent i = new Intent(TabletActivity.this, EmbeddedBrowserActivity.class);
                // Page address is the service base address plus a fixed path, e.g. base +
                // "/info.html".
                i.putExtra("url", SohService.kServerBaseAddress + "/info.html");
                startActivity(i);

                updateNavigation();
            }
        });

        //RULES
        final Button rulesButton = (Button) findViewById(R.id.rules_button);
        rulesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selected = "RULES";
                Intent i = new Intent(TabletActivity.this, EmbeddedBrowserActivity.class);
                i.putExtra("url", SohService.kServerBaseAddress + "/rules.html");
                startActivity(i);

                updateNavigation();
            }
        });


        //NOTIFICATIONS
        final Button notificationsButton = (Button) findViewById(R.id.notifications_button);
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //check it the user is in guest mode
                if (ProfileHelper.checkGuestStatus(TabletActivity.this))
                {
                    return;
                }

                selected = "NOTIFICATIONS";
                // Same gate-then-replace pattern as PEOPLE and MESSAGES: guests are stopped before
                // selected changes.
                NotificationsTabletFragment fragment = new NotificationsTabletFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // Replace whatever is in the fragment_container view with this fragment
                transaction.replace(R.id.detail_container, fragment);

                // Commit the transaction
                transaction.commit();
                updateNavigation();
            }
        });


        // Paints the buttons for the current selected value, which starts as "POLLS" but, being
        // static, may still hold the section chosen in an earlier instance.
        updateNavigation();

    }


    /**
     * Opens the messages fragment on one conversation, passed as its JSON text under
     * "conversation". commitAllowingStateLoss lets this run from
     * LoadNotificationTask.onPostExecute even after the activity's state was saved, where a plain
     * commit would throw IllegalStateException. Neither selected nor the back stack is touched.
     */
    public void showSpecificMessage(JSONObject data)
    {
        MessagesTabletFragment fragment = new MessagesTabletFragment();
        Bundle args = new Bundle();
        args.putString("conversation", data.toString());
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();


        // Replace whatever is in the fragment_container view with this fragment
        transaction.replace(R.id.detail_container, fragment);


        // Commit the transaction
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows a fresh polls list and highlights POLLS. onResume calls this after setting
     * GlobalState's pollListType and shouldReloadPolls, so those must be set before the call to
     * take effect.
     */
    public void gotoPolls()
    {
        selected = "POLLS";

        // Any exception from the transaction is swallowed; selected is already "POLLS" by then,
        // but updateNavigation is skipped.
        try
        {
            PollsTabletFragment fragment = new PollsTabletFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Replace whatever is in the fragment_container view with this fragment
            transaction.replace(R.id.detail_container, fragment);


            // Commit the transaction
            transaction.commit();
            updateNavigation();
        }
        catch (Exception ex) {

        }
    }


    /**
     * Shows the polls published by screen_name; replaced without a back-stack entry and without
     * changing selected.
     */
    public void showPublishedPolls(String screen_name)
    {
        PublishedPollsTabletFragment fragment = new PublishedPollsTabletFragment();
        Bundle args = new Bundle();
        args.putString("screen_name", screen_name);
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment
        transaction.replace(R.id.detail_container, fragment);

        // Commit the transaction
        transaction.commit();
    }


    /**
     * Pushed onto the back stack so Back returns to the screen that opened the colleges list.
     */
    public void showProfileColleges() {

        //add a sub fragment and make sure we have one in the back stack
        ProfileCollegesTabletFragment fragment = new ProfileCollegesTabletFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.replace(R.id.detail_container, fragment);
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();
    }

    /**
     * Opens any URL in the in-app browser activity; the current fragment and highlight are left
     * unchanged.
     */
    public void gotoLink(String url)
    {
        Intent i = new Intent(this, EmbeddedBrowserActivity.class);
        i.putExtra("url", url);
        startActivity(i);
    }

    /**
     * Repaints the eight navigation buttons in two passes: first every button gets the gray
     * background and white text, then the one whose label equals selected is inverted to white
     * background with gray text. The labels are distinct, so at most one button is inverted; each
     * test is written constant.equals(selected), so a null selected matches none and leaves all
     * gray.
     */
    public void updateNavigation()
    {
        final Button pollsButton = (Button) findViewById(R.id.polls_button);
        final Button peopleButton = (Button) findViewById(R.id.people_button);
        final Button rateusButton = (Button) findViewById(R.id.rateus_button);
        final Button notificationsButton = (Button) findViewById(R.id.notifications_button);
        final Button rulesButton = (Button) findViewById(R.id.rules_button);
        final Button infoButton = (Button) findViewById(R.id.info_button);
        final Button profileButton = (Button) findViewById(R.id.profile_button);
        final Button messagesButton = (Button) findViewById(R.id.messages_button);

        final TextView pollsText = (TextView) findViewById(R.id.polls_button_text);
        final TextView peopleText = (TextView) findViewById(R.id.people_button_text);
        final TextView rateusText = (TextView) findViewById(R.id.rateus_button_text);
        final TextView notificationsText = (TextView) findViewById(R.id.notifications_button_text);
        final TextView rulesText = (TextView) findViewById(R.id.rules_button_text);
        final TextView infoText = (TextView) findViewById(R.id.info_button_text);
        final TextView profileText = (TextView) findViewById(R.id.profile_button_text);
        final TextView messagesText = (TextView) findViewById(R.id.messages_button_text);

        // Reset pass: clears the previous highlight before the matching button is marked below.
        pollsButton.setBackgroundColor(Color.parseColor("#6c6c6c"));
        peopleButton.setBackgroundColor(Color.parseColor("#6c6c6c"));
        rateusButton.setBackgroundColor(Color.parseColor("#6c6c6c"));
        notificationsButton.setBackgroundColor(Color.parseColor("#6c6c6c"));
        rulesButton.setBackgroundColor(Color.parseColor("#6c6c6c"));
        infoButton.setBackgroundColor(Color.parseColor("#6c6c6c"));
        profileButton.setBackgroundColor(Color.parseColor("#6c6c6c"));
        messagesButton.setBackgroundColor(Color.parseColor("#6c6c6c"));

        pollsText.setTextColor(Color.WHITE);
        rateusText.setTextColor(Color.WHITE);
        peopleText.setTextColor(Color.WHITE);
        notificationsText.setTextColor(Color.WHITE);
        rulesText.setTextColor(Color.WHITE);
        infoText.setTextColor(Color.WHITE);
        profileText.setTextColor(Color.WHITE);
        messagesText.setTextColor(Color.WHITE);

        // Highlight pass, e.g. selected = "PEOPLE" makes only the people button white with gray
        // text.
        if ("POLLS".equals(selected))
        {
            pollsButton.setBackgroundColor(Color.WHITE);
            pollsText.setTextColor(Color.parseColor("#6c6c6c"));
        }

        if ("PEOPLE".equals(selected))
        {
            peopleButton.setBackgroundColor(Color.WHITE);
            peopleText.setTextColor(Color.parseColor("#6c6c6c"));
        }

        if ("RATE US".equals(selected))
        {
            rateusButton.setBackgroundColor(Color.WHITE);
            rateusText.setTextColor(Color.parseColor("#6c6c6c"));
        }

        if ("NOTIFICATIONS".equals(selected))
        {
            notificationsButton.setBackgroundColor(Color.WHITE);
            notificationsText.setTextColor(Color.parseColor("#6c6c6c"));
        }

        if ("RULES".equals(selected))
        {
            rulesButton.setBackgroundColor(Color.WHITE);
            rulesText.setTextColor(Color.parseColor("#6c6c6c"));
        }

        if ("INFO".equals(selected))
        {
            infoButton.setBackgroundColor(Color.WHITE);
            infoText.setTextColor(Color.parseColor("#6c6c6c"));
        }

        if ("PROFILE".equals(selected))
        {
            profileButton.setBackgroundColor(Color.WHITE);
            profileText.setTextColor(Color.parseColor("#6c6c6c"));
        }

        if ("MESSAGES".equals(selected))
        {
            messagesButton.setBackgroundColor(Color.WHITE);
            messagesText.setTextColor(Color.parseColor("#6c6c6c"));
        }

    }

    /**
     * Runs after onCreate and on every return to this screen, so access and pending notifications
     * are checked each time the activity comes to the front.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // The profile is re-read because other screens and RefreshProfileTask may have saved
        // changes since onCreate.
        SohDataProvider dp = new SohDataProvider(getBaseContext());

        //get update profile
        up = dp.getUserProfile();
        dp.close();

        // No access token: with a network a guest profile is created, which ends by restarting
        // ShowOfHands and finishing this activity; without one a non-cancelable alert is shown
        // whose OK only logs, so no retry starts from here.
        if (!validAccess())
        {
            if (isNetworkAvailable()) {
                new GuestCreateTask().execute();
            }
            else
            {
                showDialog(DIALOG_NO_NETWORK_ID);
            }
        }
        else {

            // The flag is cleared before the reminder so it is shown once per time it is raised.
            if (((GlobalState)getApplication()).shouldShowGuestReminder)
            {
                //here we can show a prompt for guest mode
                ((GlobalState)getApplication()).shouldShowGuestReminder = false;
                ProfileHelper.guestStatusReminder(this);
            }

            Log.d("TabletAcivity", "notify: "+ShowOfHands.lastNotificationType);
            // Poll notifications ("NP" or "PS") reset the list to type 0; the type is cleared
            // first so a later resume does not route the same notification again.
            if ("NP".equals(ShowOfHands.lastNotificationType) || "PS".equals(ShowOfHands.lastNotificationType))
            {
                //new poll - show the list
                ShowOfHands.lastNotificationType = "";

                //set polls list type to default
                ((GlobalState)this.getApplication()).pollListType = 0;
                ((GlobalState) getApplication()).shouldReloadPolls = true;
                // Only a positive numeric poll id narrows the list: "123" parses to 123 > 0,
                // giving type 11 with search value "123"; "" or "0" keep type 0.
                if (ShowOfHands.lastNotificationPollId != null && ShowOfHands.lastNotificationPollId.length() > 0 && Long.parseLong(ShowOfHands.lastNotificationPollId) > 0) {
                    //filter by poll id
                    ((GlobalState) getApplication()).pollListType = 11;
                    ((GlobalState) getApplication()).pollSearchValue = ShowOfHands.lastNotificationPollId;;
                }

                gotoPolls();
            }

            // The type is not cleared here; LoadNotificationTask reads it in onPostExecute to pick
            // a destination and then clears it together with the id.
            if ("POLL".equals(ShowOfHands.lastNotificationType))
            {
                //new comment on a poll
                LoadNotificationTask nt = new LoadNotificationTask();
                nt.execute(Long.valueOf(ShowOfHands.lastNotificationId));
            }
            // Follower, "NA" and message notifications share one fetch; onPostExecute later splits
            // them into a profile or a conversation.
            if ("NF".equals(ShowOfHands.lastNotificationType) || "NA".equals(ShowOfHands.lastNotificationType) || "NM".equals(ShowOfHands.lastNotificationType))
            {
                //new follower - goto their profile or message
                LoadNotificationTask nt = new LoadNotificationTask();
                nt.execute(Long.valueOf(ShowOfHands.lastNotificationId));
            }

            if ("CANDIDATE".equals(ShowOfHands.lastNotificationType)) {
                //candidate notification - load its details
                LoadNotificationTask nt = new LoadNotificationTask();
                nt.execute(Long.valueOf(ShowOfHands.lastNotificationId));
            }

            // Redrawn on each resume so an avatar changed elsewhere shows up, with the same
            // more-than-five-characters rule as in onCreate.
            final ImageView iv = (ImageView) findViewById(R.id.avatar_image);
            if (up.avatarUrl != null && up.avatarUrl.length() > 5)
            {
                Glide.with(this).load(up.avatarUrl).into(iv);
            }
            else
            {
                iv.setImageResource(R.drawable.default_avatar);
            }
        }
    }

    /**
     * Returns true only when a non-empty access token is stored. Preferences are reloaded on every
     * call, so a token saved since the last check is seen.
     */
    public boolean validAccess()
    {
        SettingsHelper.loadPreferences(this);

        if (SettingsHelper.accessToken.length() < 1)
        {
            Log.v("ShowOfHands", "no access token");
            return false;
        }
        return true;
    }

    /**
     * Fetches one notification's details off the main thread and routes to a screen on it. The
     * branch is chosen from ShowOfHands.lastNotificationType as it stands when the fetch finishes,
     * not when it started.
     */
    private class LoadNotificationTask extends AsyncTask<Long, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Long... params) {
            return SohService.loadNotificationDetail(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            if ("POLL".equals(ShowOfHands.lastNotificationType))
            {
                Log.d("NotificationActivity", "going to a comment");
                if (result != null) {
                    // entity_id becomes the scroll target; optInt gives 0 when the key is missing,
                    // the same as the one-argument showComments.
                    showComments(result.optJSONObject("poll"), result.optInt("entity_id"));
                }
            }

            if ("NM".equals(ShowOfHands.lastNotificationType))
            {
                // Both the whole result and its "message" object must be present, otherwise
                // nothing is opened.
                if (result != null && result.optJSONObject("message") != null)
                {
                    showSpecificMessage(result.optJSONObject("message"));
                }
            }

            if ("NF".equals(ShowOfHands.lastNotificationType) || "NA".equals(ShowOfHands.lastNotificationType))
            {
                Log.d("NotificationActivity", "going to a profile");
                if (result != null) {
                    Log.d("NotificationActivity", "data wasn't null");
                    // optString gives "" when profile_screen_name is absent, so the profile
                    // fragment still opens, with an empty name.
                    showPublicProfile(result.optString("profile_screen_name"));
                }
                else
                {
                    Log.d("NotificationActivity", "data was null");
                }
            }

            // Cleared whatever the result, so the next onResume does not load this notification
            // again; the id goes back to "0".
            ShowOfHands.lastNotificationType = "";
            ShowOfHands.lastNotificationId = "0";
        }

    }

    /**
     * True only with an active, connected network; getActiveNetworkInfo returns null when there is
     * no active network.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }



    /**
     * Legacy showDialog callback: only DIALOG_NO_NETWORK_ID builds a dialog, any other id yields
     * null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;

        switch(id) {
            case DIALOG_NO_NETWORK_ID:
                builder = new AlertDialog.Builder(this);
                // setCancelable(false) means Back cannot dismiss the alert; only OK closes it.
                builder.setMessage("You're device appears to not have internet access.  Press OK when it does.")
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Log.v("PollsTabletActivity", "pressed OK");
                                    }
                                });
                dialog = builder.create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Stops a registration task still running so it does not outlive the activity.
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch logs it so destruction still reaches super.onDestroy.
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
            Log.e("UnRegister Receive r Error", "> " + e.getMessage());
        }
        super.onDestroy();
    }


    /**
     * Creates a guest profile for this device. The server call runs in the background with the
     * device's ANDROID_ID and an empty second argument; the result is merged into the stored
     * profile on the main thread.
     */
    private class GuestCreateTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {

            JSONObject result = SohService.createGuestProfileOnServer(Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID), "", TabletActivity.this);
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            SohDataProvider dp = new SohDataProvider(getBaseContext());
            UserProfile up = dp.getUserProfile();
            up.loadDataFromServer(result);

            //force access back to yes
            up.hasPassword = true;
            dp.saveUserProfile(up);
            dp.close();

            // CLEAR_TOP removes activities above an existing ShowOfHands in the task, and finish()
            // drops this one, so the app restarts from ShowOfHands with the new guest profile.
            Intent i = new Intent(getApplicationContext(), ShowOfHands.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();

        }
    }

    /**
     * Refreshes the stored profile from the server, then opens the profile editor. doInBackground
     * returns true in every case, so onPostExecute always switches screens.
     */
    private class RefreshProfileTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            // Server call and database write both run here, off the main thread; the merged
            // profile is saved before onPostExecute shows the editor that reads it.
            JSONObject data = SohService.refreshProfile();
            SohDataProvider dp = new SohDataProvider(getBaseContext());
            UserProfile up = dp.getUserProfile();
            up.loadDataFromServer(data);
            dp.saveUserProfile(up);
            dp.close();

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            //show the profile screen

            selected = "PROFILE";
            // The commit can throw if the activity's state was saved while the refresh ran; the
            // exception is printed and the pane stays unchanged.
            try
            {

                EditProfileTabletFragment fragment = new EditProfileTabletFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // Replace whatever is in the fragment_container view with this fragment
                transaction.replace(R.id.detail_container, fragment);

                // Commit the transaction
                transaction.commit();
                updateNavigation();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }


        }
    }

    /**
     * Same profile refresh as RefreshProfileTask, but it ends on the agreement fragment.
     */
    private class RefreshAgreeTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            JSONObject data = SohService.refreshProfile();
            SohDataProvider dp = new SohDataProvider(getBaseContext());
            UserProfile up = dp.getUserProfile();
            up.loadDataFromServer(data);
            dp.saveUserProfile(up);
            dp.close();

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            //show the agreement screen

            selected = "AGREE";
            try
            {

                AgreementTabletFragment fragment = new AgreementTabletFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // Replace whatever is in the fragment_container view with this fragment
                transaction.replace(R.id.detail_container, fragment);

                // Commit the transaction
                transaction.commit();
                updateNavigation();
            }
            catch (Exception ex)
            {

            }


        }
    }

    /**
     * Results are offered to the billing helper first; super.onActivityResult runs only when
     * handleActivityResult returns false, so SohBilling.mHelper must be set by then.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (!SohBilling.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            Log.d("TabletActivity", "calling super");
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }


    /**
     * Opens comments without a scroll target: same as showComments(poll, 0).
     */
    public void showComments(JSONObject poll)
    {
        showComments(poll, 0);
    }

    /**
     * Pushes the comment list for poll onto the back stack, passing the poll as JSON text and
     * scroll as the position to move to.
     */
    public void showComments(JSONObject poll, long scroll) {

        //add a sub fragment and make sure we have one in the back stack
        Fragment fragment = new CommentsTabletFragment();
        Bundle args = new Bundle();
        args.putString("poll", poll.toString());
        args.putLong("scroll", scroll);
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.replace(R.id.detail_container, fragment);
        transaction.addToBackStack(null);

        // Commit the transaction
        try {
            // Called from onPostExecute as well as directly; a failed commit is printed rather
            // than thrown, and the comments screen then does not appear.
            transaction.commit();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Opens the comment form for poll, as a reply when parent is non-null. Guests are stopped
     * first.
     */
    public void postComment(JSONObject poll, JSONObject parent) {


        //check it the user is in guest mode
        if (ProfileHelper.checkGuestStatus(this))
        {
            return;
        }

        // optInt gives 0 for a missing or zero "c_ok", so a poll must carry a non-zero value for
        // the form to open; otherwise an alert is shown.
        if (poll.optInt("c_ok") == 0)
        {
            ShowOfHands.showGenericAlert("New comments are disabled for this poll", this);
            return;
        }

        Fragment fragment = new AddCommentTabletFragment();
        Bundle args = new Bundle();
        args.putString("poll", poll.toString());
        if (parent != null) {
            Log.d("TabletActivity", "sending parent data");
            args.putString("parent", parent.toString());
        }
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.replace(R.id.detail_container, fragment);
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();
    }

    /**
     * Same form as postComment, keyed by "candidate" instead of "poll"; there is no c_ok check
     * here, only the guest check.
     */
    public void postCandidateComment(JSONObject candidate, JSONObject parent) {


        //check it the user is in guest mode
        if (ProfileHelper.checkGuestStatus(this))
        {
            return;
        }

        Fragment fragment = new AddCommentTabletFragment();
        Bundle args = new Bundle();
        args.putString("candidate", candidate.toString());
        if (parent != null) {
            Log.d("TabletActivity", "sending parent data");
            args.putString("parent", parent.toString());
        }
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.replace(R.id.detail_container, fragment);
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();
    }

    /**
     * Pushes an empty poll-entry form with no arguments; Back returns to the previous screen.
     */
    public void submitPoll()
    {
        PollEntryTabletFragment fragment = new PollEntryTabletFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.replace(R.id.detail_container, fragment);
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();
    }


    /**
     * Pushes the profile for screen_name. commitAllowingStateLoss is used because
     * LoadNotificationTask calls this from onPostExecute, which may run after the activity's state
     * was saved.
     */
    public void showPublicProfile(String screen_name)
    {
        //add a sub fragment and make sure we have one in the back stack
        Fragment fragment = new ProfileDetailTabletFragment();
        Bundle args = new Bundle();
        args.putString("screen_name", screen_name);
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.replace(R.id.detail_container, fragment);
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commitAllowingStateLoss();
    }


    /**
     * Pushes the message composer addressed to screen_name; guests are stopped before any fragment
     * is created.
     */
    public void showComposeMessage(String screen_name) {

        //check it the user is in guest mode
        if (ProfileHelper.checkGuestStatus(this))
        {
            return;
        }

        //add a sub fragment and make sure we have one in the back stack
        Fragment fragment = new ComposeMessageTabletFragment();
        Bundle args = new Bundle();
        args.putString("screen_name", screen_name);
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.replace(R.id.detail_container, fragment);
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();
    }
}
