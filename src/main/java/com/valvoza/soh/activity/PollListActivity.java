/*
 * Shows a scrolling list of polls held in the shared static PollQuestions list. Pages are loaded
 * through SohService on a background thread and handed to the adapter on the UI thread. Tabs,
 * pull-to-refresh, a shake gesture and a reload flag checked on resume each clear the shared list,
 * set PollQuestions.currentPage and PollQuestions.listType, and start a new load; listType must be
 * set before the load starts because the load reads it. fetchPolls and refreshData share
 * isfetching so that one fetchPolls thread runs at a time, and GetDataTask uses doingbackground in
 * the same way for swipe refresh. The activity also stores location fixes in ShowOfHands, sets up
 * billing, banner and interstitial ads (unless the profile has noads), and GCM push registration.
 */
package com.valvoza.soh.activity;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.os.Bundle;
import android.os.Handler;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.polls.PollEntryActivity;
import com.valvoza.soh.adapter.PollQuestionsAdapter;
import com.valvoza.soh.helper.NavigationHelper;
import com.valvoza.soh.helper.NotificationHelper;
import com.valvoza.soh.helper.ProfileHelper;
import com.valvoza.soh.helper.billing.SohBilling;
import com.valvoza.soh.model.PollQuestions;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;
import com.valvoza.soh.service.WakeLocker;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class PollListActivity extends ListActivity implements LocationListener {
	private LocationManager locationManager;
	private String provider;
	/**
	 * Static, so it outlives this instance. onCreate and GetDataTask.onPostExecute each assign a
	 * new adapter bound to the shared PollQuestions list, and the click, shake and refresh
	 * handlers call notifyDataSetChanged on whichever adapter is current.
	 */
	public static PollQuestionsAdapter adapter;
	/**
	 * Read from SohDataProvider in onCreate, and again in onResume when a reload is requested. Its
	 * screenName is sent with every load, and its noads flag gates the banner and interstitial
	 * ads.
	 */
	UserProfile up;
	AdView adView;
	int currentPage;
	/**
	 * True from the start of fetchPolls until the posted UI-thread callback either restarts the
	 * load or reaches refreshData. Swipe refresh and the shake handler also check it before
	 * starting their own loads.
	 */
	boolean isfetching;
	TextView lblMessage;
	List<JSONObject> newPolls;
	private InterstitialAd interstitial = null;
	/**
	 * Set in GetDataTask.doInBackground and cleared in onPostExecute. A task that runs while it is
	 * true skips the load but still rebuilds the adapter from whatever batch is present.
	 */
	private boolean doingbackground;
	/**
	 * Self reference, assigned near the end of onCreate, which GetDataTask uses to set the list
	 * adapter.
	 */
	PollListActivity activity;
	SwipeRefreshLayout swipeLayout;
	AsyncTask<Void, Void, Void> mRegisterTask;

	// sensor state used to detect device shake
	private SensorManager mSensorManager;
	private float mAccel; // acceleration apart from gravity
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // last acceleration including gravity

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.doingbackground = false;

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.polllist_pull_to_refresh);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.polls_window_title);
		
		NavigationHelper.setupLeftNav(this, "HOME");

		SohBilling.setupBilling(this);
		SohBilling.context = this;

		// setup sensor listeners to handle shaking
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// onResume registers this listener again after onPause removes it, so shakes are only
		// detected while the activity is in the foreground.
		mSensorManager.registerListener(mSensorListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);

		mAccel = 0.00f;
		// Both readings start at resting gravity, so a device at rest gives a first delta near
		// zero. Starting from zero would instead give a jump of about 9.8 on the first reading.
		mAccelCurrent = SensorManager.GRAVITY_EARTH;
		mAccelLast = SensorManager.GRAVITY_EARTH;

		adView = (AdView) this.findViewById(R.id.ad);

		// Get the location manager
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Define the criteria how to select the location provider -> use
		// default
		Criteria criteria = new Criteria();
		// With enabledOnly set to false, this can return a provider that is currently disabled.
		// The same provider is used for updates in onResume.
		provider = locationManager.getBestProvider(criteria, false);
		Location location = locationManager.getLastKnownLocation(provider);

		// Initialize the location fields
		if (location != null) {
			// Passes the last known fix straight to onLocationChanged, so the ShowOfHands
			// coordinates are set before any live update arrives.
			this.onLocationChanged(location);
		}

		// Lastly, let's try to show some ads!
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.container);
		SohDataProvider sdp = new SohDataProvider(this.getBaseContext());

		up = sdp.getUserProfile();
		// The provider is closed as soon as the profile is read; only the UserProfile object is
		// kept.
		sdp.close();
		currentPage = 1;
		// With noads set, no banner request is ever made here. onResume can only hide the view
		// later; it does not load one.
		if (!up.noads) {

			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);

		} else {
			Log.d("PollListActivity", "this account has no ads");
		}

		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A fetchPolls load still running already loads page 0 of this list. A second load
				// would write the same shared batch at the same time.
				if (isfetching) {
					swipeLayout.setRefreshing(false);
					return;
				}
				// Fetch the stream 
				swipeLayout.setRefreshing(true);
				// The shared list is emptied and the adapter notified before the task starts, so
				// the list shows empty while the spinner runs.
				PollQuestions.getPollQuestionsList().clear();
				adapter.notifyDataSetChanged();

				new GetDataTask().execute();
				
			}
		});

		this.getListView().setCacheColorHint(0);
		// A 20x20 blank view is used as top and bottom spacing for the list, one view each, since
		// a short list shows both at once.
		View v = new View(getApplicationContext());
		v.setLayoutParams(new AbsListView.LayoutParams(20, 20));
		// Header and footer are added before setListAdapter further down, which older ListView
		// versions require.
		this.getListView().addHeaderView(v);
		View f = new View(getApplicationContext());
		f.setLayoutParams(new AbsListView.LayoutParams(20, 20));
		this.getListView().addFooterView(f);

		// get rid of the ugly grey highlight color
		this.getListView().setSelector(new ColorDrawable(0));
		this.getListView().setDivider(
				getResources().getDrawable(android.R.color.black));

		ImageView gotoSubmitPollQuestion = (ImageView) this
				.findViewById(R.id.goto_submit_poll);
		gotoSubmitPollQuestion.setClickable(true);
		gotoSubmitPollQuestion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// PollEntryActivity opens, and the event is tracked, only when
				// ProfileHelper.checkGuestStatus returns false.
				if (!ProfileHelper.checkGuestStatus(PollListActivity.this)) {

					// send to analytics
					((GlobalState) getApplication()).trackEvent("ui_action",
							"button_press", "ask question", 0);

					Intent i = new Intent(PollListActivity.this,
							PollEntryActivity.class);
					startActivity(i);

				}
			}

		});

		// When the shared list is empty but an earlier load left a batch in newPollQuestions, that
		// batch becomes the list and the page advances. For example, a leftover page 0 batch is
		// moved in and currentPage becomes 1, so the next load asks for page 1.
		if (PollQuestions.getPollQuestionsList().size() < 1) {
			if (PollQuestions.newPollQuestions != null
					&& PollQuestions.newPollQuestions.size() > 0) {
				// load at least one page of polls to start us off
				((GlobalState) getApplication()).adInterval = PollQuestions.adInterval;
				PollQuestions.getPollQuestionsList().addAll(
						PollQuestions.newPollQuestions);
				PollQuestions.newPollQuestions.clear();
				PollQuestions.currentPage++;
			}
		}

		((GlobalState) getApplication()).adInterval = PollQuestions.adInterval;
		adapter = new PollQuestionsAdapter(this,
				PollQuestions.getPollQuestionsList());
		// If the list is still empty, any leftover batch is discarded and a load starts from page
		// 0 of the current listType.
		if (PollQuestions.getPollQuestionsList() != null) {
			if (PollQuestions.getPollQuestionsList().size() < 1) {
				if (PollQuestions.newPollQuestions != null)
					PollQuestions.newPollQuestions.clear();
				PollQuestions.currentPage = 0;
				this.fetchPolls();
			}
		}
		PollQuestionsAdapter.imageLoader = ImageLoader.getInstance();
		setListAdapter(adapter);
		// Passing true for both flags pauses image loading while the list scrolls and while it
		// flings.
		PauseOnScrollListener listener = new PauseOnScrollListener(
				PollQuestionsAdapter.imageLoader, true, true);
		this.getListView().setOnScrollListener(listener);
		activity = this;

		Button sohPolls = (Button) this.findViewById(R.id.soh_polls);
		sohPolls.setClickable(true);
		sohPolls.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Each tab repeats the same steps with its own listType code: 1 here, 0 for All, 8
				// for Hot, 2 for New and 5 for Favorites, with 4 used by the shake handler.
				// listType is set before fetchPolls because fetchPolls captures it. If a load is
				// already running, fetchPolls returns at once, and the running load restarts
				// itself when its callback sees the changed type.
				PollQuestions.getPollQuestionsList().clear();
				adapter.notifyDataSetChanged();
				

				PollQuestions.moreQuestions = true;
				PollQuestions.currentPage = 0;
				PollQuestions.listType = 1;
				PollListActivity.this.fetchPolls();
				PollListActivity.this.updatePollButtons();

				((GlobalState) getApplication()).trackEvent("ui_action",
						"button_press", "soh polls", 0);
			
			}

		});

		Button allPolls = (Button) this.findViewById(R.id.all_polls);
		allPolls.setClickable(true);
		allPolls.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				PollQuestions.getPollQuestionsList().clear();
				adapter.notifyDataSetChanged();

				
				PollQuestions.moreQuestions = true;
				PollQuestions.currentPage = 0;
				PollQuestions.listType = 0;
				PollListActivity.this.fetchPolls();

				PollListActivity.this.updatePollButtons();

				((GlobalState) getApplication()).trackEvent("ui_action",
						"button_press", "all polls", 0);
			
			}

		});

		Button hotPolls = (Button) this.findViewById(R.id.hot_polls);
		hotPolls.setClickable(true);
		hotPolls.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				PollQuestions.getPollQuestionsList().clear();
				adapter.notifyDataSetChanged();

				

				PollQuestions.moreQuestions = true;
				PollQuestions.currentPage = 0;
				PollQuestions.listType = 8;
				PollListActivity.this.fetchPolls();

				PollListActivity.this.updatePollButtons();

				((GlobalState) getApplication()).trackEvent("ui_action",
						"button_press", "hot polls", 0);
			
			}

		});

		Button newPolls = (Button) this.findViewById(R.id.new_polls);
		newPolls.setClickable(true);
		newPolls.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				PollQuestions.getPollQuestionsList().clear();
				adapter.notifyDataSetChanged();

				

				PollQuestions.moreQuestions = true;
				PollQuestions.currentPage = 0;
				PollQuestions.listType = 2;
				PollListActivity.this.fetchPolls();

				PollListActivity.this.updatePollButtons();

				((GlobalState) getApplication()).trackEvent("ui_action",
						"button_press", "new polls", 0);
			
			}

		});

		Button favPolls = (Button) this.findViewById(R.id.fav_polls);
		favPolls.setClickable(true);
		favPolls.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				PollQuestions.getPollQuestionsList().clear();
				adapter.notifyDataSetChanged();

				

				PollQuestions.moreQuestions = true;
				PollQuestions.currentPage = 0;
				PollQuestions.listType = 5;
				PollListActivity.this.fetchPolls();

				PollListActivity.this.updatePollButtons();

				((GlobalState) getApplication()).trackEvent("ui_action",
						"button_press", "favorite polls", 0);
				
			}

		});

		this.updatePollButtons();

		// Make sure the device has the proper dependencies.
		try {
			GCMRegistrar.checkDevice(this);
			// Make sure the manifest was properly set
			GCMRegistrar.checkManifest(this);

			registerReceiver(mHandleMessageReceiver, new IntentFilter(
					"com.valvoza.soh.DISPLAY_MESSAGE"));

			// Get GCM registration id
			final String regId = GCMRegistrar.getRegistrationId(this);
			// Check if regid already presents
			if (regId.equals("")) {

				// Registration is not present, register now with GCM
				System.out.println("No registering device....");
				GCMRegistrar.register(this, ShowOfHands.push_sender_id);

			} else {
				// Device is already registered on GCM
				if (GCMRegistrar.isRegisteredOnServer(this)) {
					// Skips registration.
					System.out.println("Already registered....");
					Toast.makeText(getApplicationContext(),
							"Already registered with GCM", Toast.LENGTH_LONG)
							.show();

				} else {

					// Try to register again, but not in the UI thread.
					// It's also necessary to cancel the thread onDestroy(),
					// hence the use of AsyncTask instead of a raw thread.
					System.out.println("Trying reregister.....");
					final Context context = this;
					mRegisterTask = new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							// Register on our server
							SohService.register_for_push_notifications(context,
									regId, up);
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							mRegisterTask = null;
						}

					};
					mRegisterTask.execute(null, null, null);
				}
			}
		} catch (Exception e) {
			// No GCM available
			Log.v("PollListActivity", "Unable to register device with GCM");
		}

	}

	/**
	 * Every tab is reset to dark text, and then the tab matching listType turns white. Code 4
	 * lights the New tab just as 2 does, because refreshData turns 4 into 2 after the first random
	 * batch. Any other code leaves all five tabs dark.
	 */
	public void updatePollButtons() {

		Button allPolls = (Button) this.findViewById(R.id.all_polls);
		Button sohPolls = (Button) this.findViewById(R.id.soh_polls);
		Button newPolls = (Button) this.findViewById(R.id.new_polls);
		Button hotPolls = (Button) this.findViewById(R.id.hot_polls);
		Button favPolls = (Button) this.findViewById(R.id.fav_polls);

		allPolls.setTextColor(Color.parseColor("#343434"));
		sohPolls.setTextColor(Color.parseColor("#343434"));
		newPolls.setTextColor(Color.parseColor("#343434"));
		hotPolls.setTextColor(Color.parseColor("#343434"));
		favPolls.setTextColor(Color.parseColor("#343434"));

		if (PollQuestions.listType == 0)
			allPolls.setTextColor(Color.parseColor("#FFFFFF"));

		if (PollQuestions.listType == 1)
			sohPolls.setTextColor(Color.parseColor("#FFFFFF"));

		if (PollQuestions.listType == 2 || PollQuestions.listType == 4)
			newPolls.setTextColor(Color.parseColor("#FFFFFF"));

		if (PollQuestions.listType == 8)
			hotPolls.setTextColor(Color.parseColor("#FFFFFF"));

		if (PollQuestions.listType == 5)
			favPolls.setTextColor(Color.parseColor("#FFFFFF"));

	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d("PollListActivity", "resuming");

		// Asks for fixes at most every 400 ms or every 1 m of movement; onPause removes these
		// updates.
		locationManager.requestLocationUpdates(provider, 400, 1, this);
		mSensorManager.registerListener(mSensorListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);

		NotificationHelper.checkPendingNotifications(this);

		// send to analytics
		((GlobalState) getApplication()).trackScreen("Main Polls View");

		// check to see if we should remind that the user is a guest
		if (((GlobalState) getApplication()).shouldShowGuestReminder) {
			((GlobalState) getApplication()).shouldShowGuestReminder = false;
			// The flag is cleared before the reminder is shown, so the reminder appears once per
			// time the flag is set.
			ProfileHelper.guestStatusReminder(PollListActivity.this);
		}

		// A full reload clears the list and starts again from page 0 of the current listType,
		// after re-reading the profile so that a change to noads takes effect.
		if (((GlobalState) getApplication()).shouldReloadPolls) {
			Log.d("PollListActivity", "reloading");
			((GlobalState) getApplication()).shouldReloadPolls = false;
			SohDataProvider sdp = new SohDataProvider(this.getBaseContext());

			up = sdp.getUserProfile();
			sdp.close();
			if (up.noads) {

				adView.setVisibility(View.INVISIBLE);
			}


			PollQuestions.getPollQuestionsList().clear();
			adapter.notifyDataSetChanged();

			PollQuestions.moreQuestions = true;
			PollQuestions.currentPage = 0;

			this.fetchPolls();
			
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		locationManager.removeUpdates(this);

		mSensorManager.unregisterListener(mSensorListener);

	}

	@Override
	public void onLocationChanged(Location location) {
		// The coordinates are stored in static ShowOfHands fields, where the rest of the app can
		// read them; this activity does not use them itself.
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		ShowOfHands.latitude = lat;
		ShowOfHands.longitude = lng;

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {
		Toast.makeText(this, "Enabled new provider " + provider,
				Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted by
	 * fetchPolls run on the UI thread.
	 */
	private Handler handler = new Handler();

	// listener that loads a random poll list when the device is shaken
	private final SensorEventListener mSensorListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent se) {
			float x = se.values[0];
			float y = se.values[1];
			float z = se.values[2];
			mAccelLast = mAccelCurrent;
			mAccelCurrent = (float) Math.sqrt((double) (x * x + y * y + z * z));
			float delta = mAccelCurrent - mAccelLast;
			mAccel = mAccel * 0.9f + delta; // perform low-cut filter

			// Worked example: starting at rest (9.81), a reading of magnitude 30 gives delta
			// 20.19, so mAccel is 20.19 and a shake fires. The next reading back at 9.81 gives
			// delta -20.19, so mAccel is 0.9 × 20.19 − 20.19 ≈ −2.02 and the shake stops.
			if (mAccel > 15) {
				Log.d("PollListActivity", "THERE'S SOME SHAKING GOING ON "+mAccel);
					// A shake asks for a random list (code 4) from page 0, and only when no
					// fetchPolls load is running.
					if (!isfetching) {
						PollQuestions.moreQuestions = true;
						PollQuestions.currentPage = 0;
						PollQuestions.listType = 4;

						PollQuestions.getPollQuestionsList().clear();
						adapter.notifyDataSetChanged();

						PollListActivity.this.fetchPolls();
						PollListActivity.this.updatePollButtons();

						((GlobalState) getApplication()).trackEvent("ui_action",
								"device_motion", "random poll", 0);
					}

			}

		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	String TAG = "PollListActivity";

	public void fetchPolls() {

		// isfetching lets only one load thread run at a time. It is cleared in refreshData, or
		// when the load's list type is no longer the one asked for, both on the UI thread.
		if (!isfetching) {
			isfetching = true;
			// The type is captured before the thread starts, so the callback can compare it with
			// the type asked for by the time the load finishes.
			final int type = PollQuestions.listType;

			Thread t = new Thread() {

				public void run() {

					// Blocks on the worker thread. refreshData then reads the result back from
					// PollQuestions.newPollQuestions and PollQuestions.hasError.
					SohService.loadPollQuestions(up.screenName, "all",
							PollQuestions.currentPage, type,
							false);

					// Posted through handler so that the flag, the adapter and the shared list are
					// only changed on the UI thread.
					handler.post(new Runnable() {
						public void run() {
							// A tab or shake picked another list while this one loaded: its polls
							// are dropped and the list now asked for is loaded.
							if (type != PollQuestions.listType) {
								// Example: a load for All (0) is running and the user taps Hot
								// (8). Hot's call to fetchPolls returns early, so when the All
								// load returns, 0 differs from 8. The flag is then cleared and a
								// Hot load starts at the page Hot reset to 0.
								isfetching = false;
								PollListActivity.this.fetchPolls();
								return;
							}
							PollListActivity.this.refreshData();
						}
					});
				}
			};

			t.start();
		}

	}

	/**
	 * Runs on the UI thread once a fetchPolls load has finished, and releases isfetching whether
	 * or not any polls arrived.
	 */
	public void refreshData() {

		isfetching = false;

		if (PollQuestions.newPollQuestions != null
				&& PollQuestions.newPollQuestions.size() > 0) {
			//update paging info 
			PollQuestions.currentPage++;
			// A random list is a single batch. moreQuestions is cleared, and listType becomes 2,
			// so the New tab stays highlighted and later loads use list type 2.
			if (PollQuestions.listType == 4) {
				PollQuestions.moreQuestions = false;
				PollQuestions.listType = 2;
			}
			
			
			boolean refreshComplete = false;
			Log.v("PollListActivity","poll questions size: "+PollQuestions.getPollQuestionsList().size());
			if (PollQuestions.getPollQuestionsList().size() < 1)
				refreshComplete = true;
			((GlobalState) getApplication()).adInterval = PollQuestions.adInterval;

			// The batch is cleared only after the adapter has been given it, so the leftover check
			// in onCreate finds nothing the next time.
			adapter.setListItems(PollQuestions.newPollQuestions);
			adapter.notifyDataSetChanged();
			PollQuestions.newPollQuestions.clear();
			
			
			
			if (refreshComplete) {
				Log.d("PollListActivity","marking refresh complete");
			}
		} else {
			// we have no new questions to display
			if (PollQuestions.hasError) {
				Toast.makeText(this.getApplicationContext(),
						"There was error retrieving polls.  Try again later.",
						Toast.LENGTH_LONG).show();
			}

		}

	}

	@Override
	protected void onDestroy() {
		if (mRegisterTask != null) {
			// Cancels the server registration task if it is still running, so it does not finish
			// after the activity is gone.
			mRegisterTask.cancel(true);
		}

		try {
			// The receiver is registered inside the try block in onCreate. If that block failed
			// before registering, this call throws, and the exception is logged here.
			unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(this);

		} catch (Exception e) {
			Log.e("UnRegister Receive r Error", "> " + e.getMessage());
		}
		super.onDestroy();
	}

	/**
	 * Each broadcast on the display-message action acquires the wake lock through WakeLocker and
	 * releases it straight away.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			@SuppressWarnings("unused")
			String newMessage = intent.getExtras().getString("message");
			// Waking up mobile if it is sleeping
			WakeLocker.acquire(getApplicationContext());

			// Releasing wake lock
			WakeLocker.release();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);

		// The billing helper gets the first chance at every result; only results it does not
		// handle go on to the superclass.
		if (!SohBilling.mHelper.handleActivityResult(requestCode, resultCode,
				data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}

	}

	/**
	 * Creates and loads an interstitial only when none is pending, the profile allows ads, and
	 * adInterval seconds have passed since lastAd. For example, with adInterval 120, a request 100
	 * s after lastAd is skipped and one at 121 s goes ahead. The 1000L keeps the product in long
	 * arithmetic.
	 */
	public void loadInterstitial() {
		Date d = new Date();
		if (interstitial == null && up.noads != true) {
			if (d.getTime() - ((GlobalState) getApplication()).adInterval * 1000L > ((GlobalState) getApplication()).lastAd) {
				interstitial = new InterstitialAd(this);
				interstitial.setAdUnitId(ShowOfHands.admob_publisher_id);
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitial.loadAd(adRequest);
			}

		}
	}

	/**
	 * Uses the same interval check as loadInterstitial. An ad that has not loaded yet is kept for
	 * a later call. Once shown, lastAd is stamped and the reference dropped, so loadInterstitial
	 * can create the next ad.
	 */
	public void showInterstitial() {
		Date d = new Date();
		if (interstitial != null && up.noads != true) {
		if (d.getTime() - ((GlobalState) getApplication()).adInterval * 1000L > ((GlobalState) getApplication()).lastAd) {

				if (interstitial.isLoaded()) {
					((GlobalState) getApplication()).lastAd = d.getTime();
					interstitial.show();
					interstitial = null;
				}

			}
		}
	}

	/**
	 * Backs pull-to-refresh. It reloads page 0 of the current listType in the background, then
	 * binds a fresh adapter on the UI thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			
			if (!doingbackground) {
				doingbackground = true;
				// The page is reset here, on the background thread, so the load asks for page 0
				// whatever paging state came before.
				PollQuestions.currentPage = 0;
				PollQuestions.moreQuestions = true;
				
				SohService.loadPollQuestions(up.screenName, "all",
						PollQuestions.currentPage, PollQuestions.listType,
						false);

			}

			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			Log.v("PollListActivity-GetDataTask","in post execute");
			
			// Only null is tested here, so an empty batch still rebuilds the adapter and advances
			// the page.
			if (PollQuestions.newPollQuestions != null) {
				((GlobalState) getApplication()).adInterval = PollQuestions.adInterval;
			
				// The static adapter is replaced with a new one bound to the shared poll list, so
				// later calls on adapter use this one.
				adapter = new PollQuestionsAdapter(PollListActivity.this.activity,
						PollQuestions.getPollQuestionsList());
				activity.setListAdapter(adapter);
				
				adapter.setListItems(PollQuestions.newPollQuestions);
				adapter.notifyDataSetChanged();
				PollQuestions.newPollQuestions.clear();
				// After the page 0 batch, currentPage becomes 1, so the next fetchPolls load
				// continues from page 1.
				PollQuestions.currentPage++;
				
			} else {
				// we have no new questions to display
				if (PollQuestions.hasError) {
					Toast.makeText(PollListActivity.this.getApplicationContext(),
							"There was error retrieving polls.  Try again later.",
							Toast.LENGTH_LONG).show();
				}

			}
			
			// Cleared on every path, including when doInBackground skipped its load, so the next
			// swipe can load again and the spinner always stops.
			doingbackground = false;
			PollListActivity.this.swipeLayout.setRefreshing(false);
			super.onPostExecute(result);
		}

	}

}
