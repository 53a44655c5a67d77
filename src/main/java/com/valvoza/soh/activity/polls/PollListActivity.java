/*
 * Shows a paged, scrollable list of polls and lets the user switch list kinds from a slide-down
 * menu, run a search, pull to refresh, or shake the device for a random list. Every switch cuts
 * pollQuestions back to the search header row, resets currentPage and lastPage, and stores the
 * list kind (and search text) in the shared GlobalState before calling fetchPolls. fetchPolls
 * starts GetPollsDataTask, whose worker step loads one page into newpolls. Its UI step then
 * appends that page, advances the page counters and clears the doingbackground busy flag. Location
 * and shake listeners are registered in onResume and removed in onPause, and the last known
 * location is copied into static ShowOfHands fields.
 */
package com.valvoza.soh.activity.polls;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.adapter.PollQuestionsAdapter;
import com.valvoza.soh.helper.InlineResultScrollListener;
import com.valvoza.soh.helper.MultiScrollListener;
import com.valvoza.soh.helper.NavigationHelper;
import com.valvoza.soh.helper.NotificationHelper;
import com.valvoza.soh.helper.ProfileHelper;
import com.valvoza.soh.helper.billing.SohBilling;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;
import com.valvoza.soh.service.WakeLocker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PollListActivity extends AppCompatActivity implements LocationListener {

    /**
     * Provider is null when getBestProvider finds none; location lookups and update requests are
     * then skipped.
     */
    private LocationManager locationManager;
    private String provider;

    /**
     * Menu slide and button rotation animations, loaded in onCreate after the toggle listener is
     * set, which is fine because that listener only reads them when clicked.
     */
    private Animation rotateUp;
    private Animation rotateDown;
    private Animation animUp;
    private Animation animDown;

    /**
     * Renders pollQuestions and must be notified after every change to that list.
     */
    public PollQuestionsAdapter adapter;

    /**
     * Counts down once per location callback: from 10, the eleventh call brings it to -1 and
     * removes location updates; it is not reset when onResume requests updates again.
     */
    private int maxUpdates = 10;

    /**
     * currentPage is the next page to load and lastPage the last page loaded, with -1 meaning
     * none. fetchPolls starts a load only while they differ. Example: a fresh list is 0/-1; page 0
     * returns 20 rows, giving lastPage 0 and currentPage 1; page 1 returns none, giving lastPage 1
     * and currentPage 1, so further fetches log EOL.
     */
    public int currentPage = 0;
    public int lastPage = -1;
    /**
     * Written by the task's worker thread and read, then emptied, on the UI thread in
     * onPostExecute.
     */
    List<JSONObject> newpolls;
    /**
     * After any reset its first element is the search header object, and loaded poll rows follow
     * it.
     */
    public List<JSONObject> pollQuestions = new ArrayList<>();

    /**
     * Marker row with type "Search", filled in onCreate and put at the head of each fresh list.
     */
    JSONObject search = new JSONObject();

    PollListActivity activity;
    /**
     * Reloaded in onCreate and onResume; its comment and following counts decide which menu
     * entries updatePollButtons shows, so it must be loaded before that method runs.
     */
    UserProfile up;
    /**
     * Busy flag set by the worker step of GetPollsDataTask and cleared only in its onPostExecute.
     */
    public boolean doingbackground;

    SwipeRefreshLayout swipeLayout;

    AsyncTask<Void, Void, Void> mRegisterTask;
    /**
     * Calls WakeLocker acquire and then release for each broadcast; onDestroy unregisters it and
     * logs any failure.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras().getString("message");
            WakeLocker.acquire(getApplicationContext());
            WakeLocker.release();
        }
    };

    private float mAccel; // acceleration apart from gravity
    private float mAccelCurrent; // current acceleration including gravity
    private float mAccelLast; // last acceleration including gravity
    private SensorManager mSensorManager;
    private final SensorEventListener mSensorListener = new SensorEventListener() {

        // Takes the magnitude of the acceleration vector, and mAccel keeps 90% of its old value
        // plus the change since the last event. Example: at rest the magnitude stays near 9.81 and
        // mAccel decays toward 0; a jump from 9.8 to 30 gives delta 20.2 and mAccel about 20.2,
        // above 15, so a random list loads. Every further event that keeps mAccel above 15
        // triggers another reset.
        public void onSensorChanged(SensorEvent se) {
            float x = se.values[0];
            float y = se.values[1];
            float z = se.values[2];
            mAccelLast = mAccelCurrent;
            mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = mAccelCurrent - mAccelLast;
            mAccel = mAccel * 0.9f + delta; // perform low-cut filter

            // a shake of the device loads a random poll
            if (mAccel > 15.0) {
                Log.d("PollListActivity", "THERE'S SOME SHAKING GOING ON " + mAccel);
                showRandomPoll();
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    String TAG = "PollListActivity";

    /**
     * Loads one page for the list kind held in GlobalState. With execute() tasks run one after
     * another on the default serial executor, so a second task's worker step can run before the
     * first task's onPostExecute and return "SKIP".
     */
    private class GetPollsDataTask extends AsyncTask<Void, Void, String> {
        // The page and list this task loads. Choosing or refreshing a list before it ends makes
        // its rows stale.
        String loading;

        /**
         * Key of the page and list a load is for, e.g. page 1 of list kind 2 searched for "cats"
         * gives "1 2 cats"; onPostExecute compares it with loading to spot a switch made during
         * the load.
         */
        String list() {
            return currentPage + " " + ((GlobalState) getApplication()).pollListType + " " + ((GlobalState) getApplication()).pollSearchValue;
        }

        /**
         * Check and set of the busy flag both happen on the worker thread. Each early "OK" leaves
         * newpolls as the earlier onPostExecute emptied it, so that pass appends nothing and ends
         * the list. Kinds 3, 8 and 4 only ever load page 0.
         */
        @Override
        protected String doInBackground(Void... params) {

            // check to see if already fetching polls
            if (doingbackground == true) {
                Log.d("PollListActivity", "already fetching");
                return "SKIP";
            }

            // Recorded before any early return so that the stale check in onPostExecute covers
            // every "OK" path.
            doingbackground = true;
            loading = list();
            if (lastPage == currentPage) {
                Log.d("PollListActivity", "end of list");
                return "OK";
            }
            if ((currentPage > 0) && ((((GlobalState) getApplication()).pollListType == 3) || (((GlobalState) getApplication()).pollListType == 8))) {
                Log.d("PollListActivity", "no more on list type 3");
                return "OK";
            }
            if ((((GlobalState) getApplication()).pollListType == 4) && currentPage > 0) {
                Log.d("PollListActivity", "no more on list type 4");
                return "OK";
            }
            // Blocking network load on the worker thread; a null result is handled in
            // onPostExecute.
            newpolls = SohService.loadPollQuestions(currentPage, ((GlobalState) getApplication()).pollListType, ((GlobalState) getApplication()).pollSearchValue, PollListActivity.this);
            return "OK";
        }

        /**
         * A "SKIP" result leaves doingbackground untouched because that flag belongs to the task
         * still running.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if("SKIP".equals(result))
                return;

            Log.v("PollListActivity-Get", "in post execute");
            // A list chosen or refreshed meanwhile was skipped as "already fetching": it loads now
            // instead of these rows.
            if (!list().equals(loading)) {
                doingbackground = false;
                fetchPolls();
                return;
            }
            // No list arrived: the busy flag and spinner are cleared, but the page counters stay
            // as they were, so a later fetch retries the same page.
            if (newpolls == null) {
                doingbackground = false;
                swipeLayout.setRefreshing(false);
                return;
            }
            pollQuestions.addAll(newpolls);
            adapter.notifyDataSetChanged();
            // Marking this page loaded before advancing means an empty page leaves currentPage
            // equal to lastPage, which fetchPolls and doInBackground treat as the end of the list.
            lastPage = currentPage;
            if (newpolls.size() > 0) {
                currentPage++;
            }
            // Emptied rather than set to null, so an early "OK" from the next run appends nothing
            // instead of reaching the null branch.
            newpolls.clear();
            Log.v("PollListActivity-Get", "cp: " + currentPage + " lp: " + lastPage);
            // The busy flag is cleared here and on a failed or stale load, so a new fetch can start
            // only after this point.
            doingbackground = false;
            swipeLayout.setRefreshing(false);
        }
    }


    /**
     * Builds the menu, sensor, location, list and button wiring, and starts the first page load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        doingbackground=false;

        setContentView(R.layout.activity_poll_list);

        // Any exception from put is ignored; the header row would then lack its type.
        try {
            search.put("type", "Search");
        } catch (Exception e) {
        }

        LinearLayout menu = (LinearLayout) findViewById(R.id.menu_layout);
        // main menu ==========================
        NavigationHelper.setupLeftNav(this, "HOME");
        // The menu starts hidden. The button keeps a rotation of 180, and both rotate animations
        // set it back to 180 when they end.
        menu.setVisibility(View.GONE);

        final ImageView menubtn = (ImageView) findViewById(R.id.menu_button);
        menubtn.setClickable(true);
        menubtn.setRotation(180);
        menubtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout menu = (LinearLayout) findViewById(R.id.menu_layout);
                // Hiding starts animUp before GONE. Showing sets VISIBLE first so animDown has a
                // visible view to play on.
                if (menu.getVisibility() == View.VISIBLE) {
                    menu.startAnimation(animUp);
                    menu.setVisibility(View.GONE);
                    v.startAnimation(rotateDown);
                } else {
                    menu.setVisibility(View.VISIBLE);
                    menu.startAnimation(animDown);
                    v.startAnimation(rotateUp);
                }
            }
        });
        animUp = AnimationUtils.loadAnimation(this, R.anim.anim_up);
        animDown = AnimationUtils.loadAnimation(this, R.anim.anim_down);

        rotateDown = AnimationUtils.loadAnimation(this, R.anim.rotate_m180);
        rotateDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                ImageView menubtn = (ImageView) findViewById(R.id.menu_button);
                menubtn.setRotation(180);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        rotateUp = AnimationUtils.loadAnimation(this, R.anim.rotate_180);
        rotateUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ImageView menubtn = (ImageView) findViewById(R.id.menu_button);
                menubtn.setRotation(180);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        // Starting both readings at gravity keeps the first event's delta near zero for a device
        // at rest.
        mAccel = 0.00f;
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;

        // ----------------------------------------
        // on Location Change
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Criteria is used for selecting appropriate provider for current
        // location
        Criteria criteria = new Criteria();

        // Getting the name of the best provider
        provider = locationManager.getBestProvider(criteria, false);

        // From Android M, the last known location is read only after a runtime check finds fine or
        // coarse location granted; on older versions it is read directly. A found location goes
        // through onLocationChanged and counts toward maxUpdates.
        if (provider != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    Location location = locationManager.getLastKnownLocation(provider);

                    if (location != null) {
                        onLocationChanged(location);
                    }
                }
            }
            else {
                // Getting Current Location From GPS
                Location location = locationManager.getLastKnownLocation(provider);

                if (location != null) {
                    onLocationChanged(location);
                }
            }
        }
        // ------------------------------------------

        SohDataProvider dp = new SohDataProvider(getBaseContext());

        // The profile is read once and the provider closed at once; onResume repeats this.
        up = dp.getUserProfile();
        dp.close();

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // Pull to refresh keeps the current list kind but resets to the header row and page 0/-1
        // before fetching. The spinner stops in onPostExecute, or in onResume.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeLayout.setRefreshing(true);
                pollQuestions.clear();
                pollQuestions.add(search);
                currentPage = 0;
                lastPage = -1;
                adapter.notifyDataSetChanged();
                fetchPolls();
            }
        });

        ListView listView = (ListView) findViewById(R.id.poll_list);

         listView.setCacheColorHint(0);
        View v = new View(getApplicationContext());
        v.setVisibility(View.INVISIBLE);

        ListView.LayoutParams lp = new ListView.LayoutParams(20, 20);
        v.setLayoutParams(lp);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Black dividers on a transparent selector with cache hint 0.
        listView.setDivider(getResources().getDrawable(android.R.color.black));

         ImageView submitpollbtn = (ImageView) findViewById(R.id.goto_submit_poll);
         submitpollbtn.setClickable(true);
         submitpollbtn.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {

                 // When the guest check returns true, the poll entry screen is not opened.
                 if(ProfileHelper.checkGuestStatus(PollListActivity.this))
                     return;

                 Intent i = new Intent(PollListActivity.this, PollEntryActivity.class);
                 startActivity(i);
             }
         });

         // Each instance has its own adapter, bound to its own pollQuestions list.
         adapter = new PollQuestionsAdapter(this, pollQuestions);
         // The list is empty on a new instance, so the first load starts here. The header added
         // here also keeps the size check in onResume from starting a second load.
         if (pollQuestions.size() < 1) {
                 currentPage = 0;
                 pollQuestions.add(search);
                 fetchPolls();
         }
         listView.setAdapter(adapter);

         // The inline result listener is attached through MultiScrollListener, the list's single
         // scroll listener.
         InlineResultScrollListener inlineResultScrollListener = new InlineResultScrollListener();
         MultiScrollListener multiScrollListener = new MultiScrollListener();
         multiScrollListener.addScrollListener(inlineResultScrollListener);
         listView.setOnScrollListener(multiScrollListener);

         View footer = new View(this);

         // Footer height is 30 × density × 2 pixels, e.g. 120 px at density 2.0, leaving blank
         // space below the last row.
         AbsListView.LayoutParams footerLayoutParams = new AbsListView.LayoutParams(10, (int) (30 * getResources().getDisplayMetrics().density * 2));
         footer.setLayoutParams(footerLayoutParams);

        listView.addFooterView(footer);
        activity = this;


        // menu of poll type
        Button menupollbtn = (Button) findViewById(R.id.menu_soh_button);
        menupollbtn.setClickable(true);
        menupollbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Loads list kind 1; like every menu entry, it then hides the menu and rotates the
                // button back.
                showSohPolls();
                LinearLayout menu = (LinearLayout) findViewById(R.id.menu_layout);
                menu.startAnimation(animUp);
                menu.setVisibility(View.GONE);
                ImageView menubtn = (ImageView) findViewById(R.id.menu_button);

                menubtn.startAnimation(rotateDown);
            }
        });

        menupollbtn = (Button) findViewById(R.id.menu_all_button);
        menupollbtn.setClickable(true);
        menupollbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // List kind 0 is reset inline with the same steps the show methods use.
                pollQuestions.clear();
                pollQuestions.add(search);
                adapter.notifyDataSetChanged();
                currentPage = 0;
                lastPage = -1;
                ((GlobalState) getApplication()).pollListType = 0;
                fetchPolls();
                updatePollButtons();

                LinearLayout menu = (LinearLayout) findViewById(R.id.menu_layout);
                menu.startAnimation(animUp);
                menu.setVisibility(View.GONE);
                ImageView menubtn = (ImageView) findViewById(R.id.menu_button);

                menubtn.startAnimation(rotateDown);
            }
        });

        menupollbtn = (Button) findViewById(R.id.menu_hot_button);
        menupollbtn.setClickable(true);
        menupollbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // List kind 8 loads a single page.
                showHotPolls();
                LinearLayout menu = (LinearLayout) findViewById(R.id.menu_layout);
                menu.startAnimation(animUp);
                menu.setVisibility(View.GONE);
                ImageView menubtn = (ImageView) findViewById(R.id.menu_button);

                menubtn.startAnimation(rotateDown);
            }
        });

        menupollbtn = (Button) findViewById(R.id.menu_thetap_button);
        menupollbtn.setClickable(true);
        menupollbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Loads list kind 13.
                showTapPolls();
                LinearLayout menu = (LinearLayout) findViewById(R.id.menu_layout);
                menu.startAnimation(animUp);
                menu.setVisibility(View.GONE);
                ImageView menubtn = (ImageView) findViewById(R.id.menu_button);

                menubtn.startAnimation(rotateDown);
            }
        });


        menupollbtn = (Button) findViewById(R.id.menu_new_button);
        menupollbtn.setClickable(true);
        menupollbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Loads list kind 2; random list kind 4 highlights this same button.
                pollQuestions.clear();
                pollQuestions.add(search);
                adapter.notifyDataSetChanged();
                currentPage = 0;
                lastPage = -1;
                ((GlobalState) getApplication()).pollListType = 2;
                fetchPolls();
                updatePollButtons();

                LinearLayout menu = (LinearLayout) findViewById(R.id.menu_layout);
                menu.startAnimation(animUp);
                menu.setVisibility(View.GONE);
                ImageView menubtn = (ImageView) findViewById(R.id.menu_button);

                menubtn.startAnimation(rotateDown);
            }
        });

        menupollbtn = (Button) findViewById(R.id.menu_favorite_button);
        menupollbtn.setClickable(true);
        menupollbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Loads list kind 5.
                pollQuestions.clear();
                pollQuestions.add(search);
                adapter.notifyDataSetChanged();
                currentPage = 0;
                lastPage = -1;
                ((GlobalState) getApplication()).pollListType = 5;
                fetchPolls();
                updatePollButtons();

                LinearLayout menu = (LinearLayout) findViewById(R.id.menu_layout);

                menu.startAnimation(animUp);
                menu.setVisibility(View.GONE);
                ImageView menubtn = (ImageView) findViewById(R.id.menu_button);

                menubtn.startAnimation(rotateDown);
            }
        });

        menupollbtn = (Button) findViewById(R.id.menu_comment_button);
        menupollbtn.setClickable(true);
        menupollbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Loads list kind 6; this entry is hidden when the profile has no comments.
                pollQuestions.clear();
                pollQuestions.add(search);
                adapter.notifyDataSetChanged();
                currentPage = 0;
                lastPage = -1;
                ((GlobalState) getApplication()).pollListType = 6;
                fetchPolls();
                updatePollButtons();

                LinearLayout menu = (LinearLayout) findViewById(R.id.menu_layout);

                menu.startAnimation(animUp);
                menu.setVisibility(View.GONE);
                ImageView menubtn = (ImageView) findViewById(R.id.menu_button);

                menubtn.startAnimation(rotateDown);
            }
        });

        // Runs after up is loaded, which updatePollButtons needs.
        updatePollButtons();

    }

    /**
     * Uses list kind 10. The search text is part of the task's list() key, so searching during a
     * load makes that load's rows stale and starts a reload for the search.
     */
    public void searchPolls(String searchText) {
        Log.d("PollListActivity", "going to search polls");

        pollQuestions.clear();
        pollQuestions.add(search);
        adapter.notifyDataSetChanged();
        currentPage = 0;
        lastPage = -1;
        ((GlobalState) getApplication()).pollListType = 10;
        ((GlobalState) getApplication()).pollSearchValue=searchText;
        fetchPolls();

    }

    /**
     * Greys every entry, hides the comment and all entries when their profile counts are below 1,
     * then darkens the entry for the current kind: 0 all, 1 soh, 2 or 4 new, 8 hot, 5 favorite, 6
     * comment, 13 tap. Kinds 3 and 10 highlight none.
     */
    public void updatePollButtons() {

        FrameLayout btn1;

        btn1 = (FrameLayout) findViewById(R.id.menu_all_layout);
        FrameLayout btn2 = (FrameLayout) findViewById(R.id.menu_soh_layout);
        FrameLayout btn3 = (FrameLayout) findViewById(R.id.menu_new_layout);
        FrameLayout btn4 = (FrameLayout) findViewById(R.id.menu_hot_layout);
        FrameLayout btn5 = (FrameLayout) findViewById(R.id.menu_thetap_layout);

        FrameLayout btn6 = (FrameLayout) findViewById(R.id.menu_favorite_layout);
        FrameLayout btn7 = (FrameLayout) findViewById(R.id.menu_comment_layout);

        btn1.setBackgroundColor(Color.parseColor("#B9B9B9"));
        btn2.setBackgroundColor(Color.parseColor("#B9B9B9"));
        btn3.setBackgroundColor(Color.parseColor("#B9B9B9"));
        btn4.setBackgroundColor(Color.parseColor("#B9B9B9"));
        btn5.setBackgroundColor(Color.parseColor("#B9B9B9"));
        btn6.setBackgroundColor(Color.parseColor("#B9B9B9"));
        btn7.setBackgroundColor(Color.parseColor("#B9B9B9"));

        if (up.commentCount < 1) {
            btn7.setVisibility(View.GONE);
        } else {
            btn7.setVisibility(View.VISIBLE);
        }

        if (up.followingCount < 1) {
            btn1.setVisibility(View.GONE);
        } else {
            btn1.setVisibility(View.VISIBLE);
        }

        if (((GlobalState) getApplication()).pollListType == 0) {

            btn1.setBackgroundColor(Color.parseColor("#555555"));
        }
        if (((GlobalState) getApplication()).pollListType == 1) {
            btn2.setBackgroundColor(Color.parseColor("#555555"));
        }
        if (((GlobalState) getApplication()).pollListType == 2||((GlobalState) getApplication()).pollListType == 4) {
            btn3.setBackgroundColor(Color.parseColor("#555555"));
        }

        if (((GlobalState) getApplication()).pollListType == 8) {
            btn4.setBackgroundColor(Color.parseColor("#555555"));
        }

        if (((GlobalState) getApplication()).pollListType == 5) {
            btn6.setBackgroundColor(Color.parseColor("#555555"));
        }
        if (((GlobalState) getApplication()).pollListType == 6) {
            btn7.setBackgroundColor(Color.parseColor("#555555"));
        }

        if (((GlobalState) getApplication()).pollListType == 13) {
            btn5.setBackgroundColor(Color.parseColor("#555555"));
        }
    }


    /**
     * Copies the coordinates into static ShowOfHands fields and counts down maxUpdates; at that
     * point only this listener's updates are removed.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Getting latitude of the current location
        double latitude = location.getLatitude();

        // Getting longitude of the current location
        double longitude = location.getLongitude();

        ShowOfHands.latitude = latitude;
        ShowOfHands.longitude = longitude;
        maxUpdates -= 1;
        if (maxUpdates < 0)
            locationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Shows a short toast naming the provider that was enabled.
     */
    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(this, "Enabled new provider " + provider,
                Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Reapplies the profile to the menu and re-requests location updates every 400 ms or 1 m,
     * logging a SecurityException when permission is missing. It also registers the shake listener
     * again and checks pending notifications.
     */
    @Override
    public void onResume() {
        super.onResume();

        swipeLayout.setRefreshing(false);

        SohDataProvider dp = new SohDataProvider(getBaseContext());

        up = dp.getUserProfile();
        dp.close();

        updatePollButtons();

        if (provider != null) {
            try {
                locationManager.requestLocationUpdates(provider, 400, 1, this);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        Log.d("ShowOfHands", "notification type is " + ShowOfHands.lastNotificationType);

        NotificationHelper.checkPendingNotifications(this);

        // (re)check if need to show reminder for guests
        if (((GlobalState) getApplication()).shouldShowGuestReminder) {
            ((GlobalState) getApplication()).shouldShowGuestReminder = false;
            ProfileHelper.guestStatusReminder(this);
        }


        // polls updated while we are away... lets reset the poll list for now
        if ((pollQuestions.size() < 1) || ((GlobalState) getApplication()).shouldReloadPolls) {

            Log.d("PollListActivity", "reloading");
            ((GlobalState) getApplication()).shouldReloadPolls = false;
            pollQuestions.clear();
            pollQuestions.add(search);
            adapter.notifyDataSetChanged();
            lastPage = -1;
            currentPage = 0;
            fetchPolls();
        }

    }

    /**
     * Stops location and shake handling while the activity is not in front, so a shake cannot
     * reset the list from the background.
     */
    protected void onPause() {
        super.onPause();
        locationManager.removeUpdates(this);
        mSensorManager.unregisterListener(mSensorListener);
    }

    /**
     * Starts a task only while lastPage and currentPage differ, and for random list kind 4 only on
     * page 0. Example: after page 0 of a random list, currentPage is 1, so nothing loads.
     * doInBackground repeats these checks for tasks already queued.
     */
    public void fetchPolls() {
        Log.d("PollListActivity", "size: " + pollQuestions.size() + " list: " + ((GlobalState) getApplication()).pollListType + " cp: " + currentPage + " lp: " + lastPage);
        if ((lastPage != currentPage)) {
            Log.d("PollListActivity", "checking call for more polls." + ((GlobalState) getApplication()).pollListType + " cp " + currentPage);

            if ((((GlobalState) getApplication()).pollListType != 4) || currentPage == 0) {
                new GetPollsDataTask().execute();
            } else {
                Log.d("PollListActivity", "random list, no more " + ((GlobalState) getApplication()).pollListType + " cp " + currentPage);
            }
        } else {
            Log.d("PollListActivity", "EOL");
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the registration task if one is set, then unregisters the receiver, catching any
        // failure.
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
            Log.e("UnRegister Receive r Error", "> " + e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * The billing helper sees results first; only when it returns false does the default handling
     * run.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (!SohBilling.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }


    /**
     * JSONObject does not override equals, so only that same instance is removed, and the adapter
     * is refreshed.
     */
    public void removePoll(JSONObject poll) {
        pollQuestions.remove(poll);
        adapter.notifyDataSetChanged();
    }


    /**
     * Same reset as the other show methods, for list kind 8, which doInBackground limits to page
     * 0.
     */
    public void showHotPolls() {

        pollQuestions.clear();
        pollQuestions.add(search);
        adapter.notifyDataSetChanged();
        currentPage = 0;
        lastPage = -1;
        ((GlobalState) getApplication()).pollListType = 8;
        fetchPolls();
        updatePollButtons();
    }

    /**
     * Reset and load for list kind 1, then the highlight is updated.
     */
    public void showSohPolls() {

        pollQuestions.clear();
        pollQuestions.add(search);
        adapter.notifyDataSetChanged();
        currentPage = 0;
        lastPage = -1;
        ((GlobalState) getApplication()).pollListType = 1;
        fetchPolls();
        updatePollButtons();
    }

    /**
     * Reset and load for list kind 13, then the highlight is updated.
     */
    public void showTapPolls() {

        pollQuestions.clear();
        pollQuestions.add(search);
        adapter.notifyDataSetChanged();
        currentPage = 0;
        lastPage = -1;
        ((GlobalState) getApplication()).pollListType = 13;
        fetchPolls();
        updatePollButtons();
    }

    /**
     * Called from the shake listener. Kind 4 loads only page 0, and updatePollButtons highlights
     * the new entry for it.
     */
    public void showRandomPoll() {
        pollQuestions.clear();
        pollQuestions.add(search);
        adapter.notifyDataSetChanged();
        currentPage = 0;
        lastPage = -1;
        ((GlobalState) getApplication()).pollListType = 4;
        fetchPolls();
        updatePollButtons();
    }
}
