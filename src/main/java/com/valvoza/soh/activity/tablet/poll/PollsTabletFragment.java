/*
 * A tablet fragment that shows a paged list of poll questions, a web page with the chosen poll's
 * results and, for pivot polls, a panel that compares how each pivot answer's voters split on the
 * user's favorite polls. The filter buttons, search and a shake of the device all reset the paging
 * fields, store a list type in the shared GlobalState and call fetchPolls. fetchPolls shows a
 * progress dialog and starts GetPollsDataTask, which loads one page through SohService; its
 * onPostExecute appends the page and moves currentPage and lastPage. For the pivot panel,
 * setupPivot starts GetPivotFavoritesTask, then updateUI draws one favorite and starts
 * LoadPivotTask to load the next one's pivot result.
 */
package com.valvoza.soh.activity.tablet.poll;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.adapter.PollQuestionsAdapter;
import com.valvoza.soh.helper.ProfileHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PollsTabletFragment extends Fragment {

	/**
	 * Backs the adapter's rows. Every reset puts the search object back as the first row before
	 * any polls are appended.
	 */
	public List<JSONObject> pollQuestions = new ArrayList();
	PollQuestionsAdapter adapter;
	/**
	 * Holds whichever progress dialog was shown last, by fetchPolls or by setupPivot, so the
	 * dismiss calls in updateUI and GetPollsDataTask act on that one.
	 */
	DialogInterface dialog;
	/**
	 * The poll last passed to showResults. setupPivot reads its pivot answers, and LoadPivotTask
	 * uses its id.
	 */
	private JSONObject pivotPoll;
	/**
	 * Filled by GetPivotFavoritesTask on a worker thread. LoadPivotTask later adds a pivot_result
	 * object to single entries in place.
	 */
	List<JSONObject> favorites;
	/**
	 * Index into favorites of the favorite shown in the pivot panel. LoadPivotTask compares its
	 * result against it.
	 */
	int currentFavorite = 0;
	/**
	 * Paging state: when lastPage equals currentPage the list is at its end, and fetchPolls and
	 * GetPollsDataTask stop. Resets set lastPage to -1 so that a fetch from page 0 can go ahead.
	 */
	public int currentPage = 0;
	public int lastPage = -1;
	/**
	 * The first row of the list, marked with type Search. The same object is added back after each
	 * clear.
	 */
	JSONObject search = new JSONObject();
	/**
	 * Set on the UI thread when a fetch starts and cleared in GetPollsDataTask.onPostExecute. It
	 * blocks a second fetch and blocks the shake reset while a page loads.
	 */
	boolean isfetching;
	/**
	 * Static, so it points at the WebView from the most recent onCreateView.
	 */
	private static WebView resultsView;
	UserProfile up;
	String systemMessage;
	private Handler handler = new Handler();
	// To comment on specific question, position
	public static TextView commentCount;
	public static ImageView commentBubble;
	public static int viewedQuestionIndex;
	/**
	 * Second guard, set inside GetPollsDataTask.doInBackground so that a second task started
	 * before the first finishes returns SKIP.
	 */
	boolean doingbackground = false;
	/**
	 * Receives each page from SohService. It is cleared after the page is copied into
	 * pollQuestions, and early OK returns leave it empty.
	 */
	List<JSONObject> newpolls = new ArrayList<JSONObject>();

	/**
	 * Builds the view and wires every button. It also reads the user profile once, which later
	 * supplies the state code for the results URL and gates loading in fetchPolls, and it starts
	 * shake detection.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_polllist_tablet,
				container, false);

		try {
			search.put("type", "Search");
		} catch (Exception err) {
		}

		// Profile store setup
		SohDataProvider sdp = new SohDataProvider(getActivity().getBaseContext());
		up = sdp.getUserProfile();
		sdp.close();

		// Accelerometer setup for shake detection
		mSensorManager = (SensorManager) getActivity().getSystemService(
				Context.SENSOR_SERVICE);
		// The same listener is unregistered in onPause and registered again in onResume.
		mSensorManager.registerListener(mSensorListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_NORMAL);

		// Pivot setup
		((FrameLayout) view.findViewById(R.id.pivot_layout))
				.setVisibility(View.INVISIBLE);

		ImageView moreButton = (ImageView) view.findViewById(R.id.more_button);
		moreButton.setClickable(true);
		moreButton.setVisibility(View.INVISIBLE);
		moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				setupPivot();
			}
		});

		// Polllist adapter
		final ListView polllist = (ListView) view.findViewById(R.id.polllist);

		// Added before the adapter is created, so the adapter's first item is the search object.
		pollQuestions.add(search);

		adapter = new PollQuestionsAdapter(getActivity(), pollQuestions);
		// Gives the adapter a back reference to this fragment, next to the list it already shares.
		adapter.fragment = this;
		polllist.setAdapter(adapter);

		// Footer view trick
		View footerView = new View(getActivity());
		// The height is 30 × density × 2 pixels, which is 60 dp of blank space below the last row.
		// For example, density 2.0 gives 120 px.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(10, (int)(30 * getResources().getDisplayMetrics().density * 2)); 
		footerView.setLayoutParams(lp);
		polllist.addFooterView(footerView);

		// Results view
		resultsView = (WebView) view.findViewById(R.id.resultsview);
		// JavaScript is enabled because showResults loads each poll's results_url into this view.
		// The empty page clears the view until a poll is chosen.
		resultsView.getSettings().setJavaScriptEnabled(true);
		resultsView.loadData("<html><body></body></html>", "text/html", "utf-8");

		((Button) view.findViewById(R.id.previous_pivot_button))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index stops at 0 instead of going negative, and updateUI redraws the panel
				// and dismisses the dialog field again.
				currentFavorite--;
				if (currentFavorite < 0) {
					currentFavorite = 0;
				}
				updateUI();
			}
		});

		((Button) view.findViewById(R.id.next_pivot_button))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				currentFavorite++;
				// Keeps the index on the last favorite, or on 0 when there is none.
				if (currentFavorite >= favorites.size()) {
					currentFavorite = Math.max(favorites.size() - 1, 0);
				}
				updateUI();
			}
		});

		// All polls button onclick listener
		final Button allpolls = (Button) view.findViewById(R.id.all_polls);

		allpolls.setClickable(true);
		allpolls.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Every list switch follows the same order: clear the rows, put the search row
				// back, refresh the adapter, and set lastPage to -1 and currentPage to 0 so that
				// the end check in fetchPolls cannot match. Then it stores the type in GlobalState
				// before fetchPolls, because GetPollsDataTask reads the type from there, and
				// recolors the buttons.
				pollQuestions.clear();
				pollQuestions.add(search);
				adapter.notifyDataSetChanged();
				lastPage = -1;
				currentPage = 0;
				((GlobalState) getActivity().getApplication()).pollListType = 0;
				fetchPolls();
				updatePollButtons();

			}
		});

		final Button showsohpolls = (Button) view.findViewById(R.id.soh_polls);

		showsohpolls.setClickable(true);
		showsohpolls.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showSohPolls();
			}
		});

		// New polls button onclick listener
		final Button newpolls = (Button) view.findViewById(R.id.new_polls);

		newpolls.setClickable(true);
		newpolls.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				pollQuestions.clear();
				pollQuestions.add(search);
				adapter.notifyDataSetChanged();
				lastPage = -1;
				currentPage = 0;
				((GlobalState) getActivity().getApplication()).pollListType = 2;
				fetchPolls();
				updatePollButtons();

			}
		});
		final Button favpolls = (Button) view.findViewById(R.id.fav_polls);

		favpolls.setClickable(true);
		favpolls.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				pollQuestions.clear();
				pollQuestions.add(search);
				adapter.notifyDataSetChanged();
				lastPage = -1;
				currentPage = 0;
				((GlobalState) getActivity().getApplication()).pollListType = 5;
				fetchPolls();
				updatePollButtons();
			}
		});

		final Button hotpolls = (Button) view.findViewById(R.id.hot_polls);

		hotpolls.setClickable(true);
		hotpolls.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showHotPolls();
			}
		});

		final Button thetappolls = (Button) view.findViewById(R.id.thetap_polls);

		thetappolls.setClickable(true);
		thetappolls.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showTapPolls();
			}
		});

		final Button commentpolls = (Button) view
				.findViewById(R.id.comment_polls);

		commentpolls.setClickable(true);
		commentpolls.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				pollQuestions.clear();
				pollQuestions.add(search);
				adapter.notifyDataSetChanged();
				lastPage = -1;
				currentPage = 0;
				((GlobalState) getActivity().getApplication()).pollListType = 6;
				fetchPolls();
				updatePollButtons();
			}
		});

		// Create Poll button functionality
		((Button) view.findViewById(R.id.create_poll_button))
		.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A guest stops here, before the activity is asked to submit a poll.
				if (ProfileHelper.checkGuestStatus(getActivity())) {
					return;
				}
				((TabletActivity) getActivity()).submitPoll();

			}
		});

		return view;
	}

	/**
	 * Starts the pivot panel for pivotPoll. It sets the answer labels, hides the stats and shows
	 * the not-enough image until data arrives, then shows a dialog and loads the favorites in the
	 * background. The task's onPostExecute calls updateUI, which dismisses the dialog.
	 */
	public void setupPivot() {
		// A new list is created for each pivot, so favorites from an earlier pivot poll are not
		// mixed in, and the view starts again at the first favorite.
		favorites = new ArrayList<JSONObject>();
		currentFavorite = 0;
		TextView pivotDesc = (TextView) getActivity().findViewById(
				R.id.pivot_left_answer);
		if (pivotPoll == null) {
			Log.d("PollsTabletFragment", "pivot poll is null");
		}
		pivotDesc.setText(pivotPoll.optString("pivot_left_answer") + " vs "
				+ pivotPoll.optString("pivot_right_answer"));
		ImageView noFavorites = (ImageView) getActivity().findViewById(
				R.id.nofavorites_image);
		noFavorites.setVisibility(View.INVISIBLE);
		LinearLayout favLayout = (LinearLayout) getActivity().findViewById(
				R.id.stats_layout);
		ImageView tooFewVotes = (ImageView) getActivity().findViewById(
				R.id.notenough_image);
		favLayout.setVisibility(View.INVISIBLE);
		tooFewVotes.setVisibility(View.VISIBLE);
		TextView leftboxtext = (TextView) getActivity().findViewById(
				R.id.left_answer_group_label);
		leftboxtext.setText(pivotPoll.optString("pivot_left_answer")
				+ " answered");
		TextView rightboxtext = (TextView) getActivity().findViewById(
				R.id.right_answer_group_label);
		rightboxtext.setText(pivotPoll.optString("pivot_right_answer")
				+ " answered");
		// Dismissed in updateUI, which GetPivotFavoritesTask.onPostExecute always reaches.
		dialog = ProgressDialog.show(getActivity(), "",
				"Loading... Please wait...", true);
		(new GetPivotFavoritesTask()).execute();
	}

	/**
	 * Called with the poll whose results should be shown. It hides any open pivot panel, shows the
	 * more button only when the poll's pivot field is 1, and records the poll so that setupPivot
	 * can use it.
	 */
	public void showResults(JSONObject poll) {
		((FrameLayout) getActivity().findViewById(R.id.pivot_layout))
		.setVisibility(View.INVISIBLE);
		ImageView moreButton = (ImageView) getActivity().findViewById(
				R.id.more_button);
		if (poll.optInt("pivot") == 1) {
			moreButton.setVisibility(View.VISIBLE);
		} else {
			moreButton.setVisibility(View.INVISIBLE);
		}
		pivotPoll = poll;
		// The user's state code is lowercased and appended as a query, for example results_url
		// followed by ?state=ca when stateCode is CA.
		resultsView.loadUrl(poll.optString("results_url") + "?state="
				+ up.stateCode.toLowerCase());
		resultsView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// The dialog waited on here is the adapter's static one, so it closes once the
				// results page has finished loading.
				if (PollQuestionsAdapter.dialog != null) {
					PollQuestionsAdapter.dialog.dismiss();
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops accelerometer events while the fragment is paused, so a shake then cannot reset
		// the list.
		mSensorManager.unregisterListener(mSensorListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume asks for the next page. If the list is already at its end, fetchPolls
		// returns without doing anything.
		fetchPolls();
		mSensorManager.registerListener(mSensorListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Starts loading the next page unless the list is at its end, the list is the single-page type
	 * 4 past its first page, or a fetch is already running. The dialog is shown before the profile
	 * check, so when no profile exists it is dismissed again at once and isfetching is cleared.
	 */
	public void fetchPolls() {

		if (lastPage == currentPage) {
			Log.d("PollListActivity", "EOL");
			return;
		}
		Log.d("PollListActivity",
				"checking call for more polls."
						+ ((GlobalState) getActivity().getApplication()).pollListType
						+ " cp " + currentPage);
				// Type 4 is set by showRandomPoll and gets only one page. Once currentPage is
				// above 0, no more are requested.
				if (((GlobalState) getActivity().getApplication()).pollListType == 4
						&& currentPage > 0) {
					Log.d("PollListActivity",
							"random list, no more "
									+ ((GlobalState) getActivity().getApplication()).pollListType
									+ " cp " + currentPage);
					return;
				}

				if (isfetching == true) {
					return;
				}
				Log.d("PollsTabletActivity", "fetching more polls");
				isfetching = true;
				dialog = ProgressDialog.show(getActivity(), "",
						"Fetching Polls ...", true);

				// Load up table only if a profile is available. The task clears the flag and the
				// dialog when it ends.
				if (up != null) {
					new GetPollsDataTask().execute();
					return;
				}

				// Set done flag
				isfetching = false;
				dialog.dismiss();
	}

	/**
	 * Paints all seven filter buttons gray (#343434) and then paints white the one that matches
	 * pollListType. Types 2 and 4 both light the new button, and types not tested here, such as 3
	 * or 10, leave every button gray.
	 */
	public void updatePollButtons() {
		final Button allpolls = (Button) getActivity().findViewById(
				R.id.all_polls);
		final Button showsohpolls = (Button) getActivity().findViewById(
				R.id.soh_polls);
		final Button newpolls = (Button) getActivity().findViewById(
				R.id.new_polls);
		final Button hotpolls = (Button) getActivity().findViewById(
				R.id.hot_polls);
		final Button thetappolls = (Button) getActivity().findViewById(
				R.id.thetap_polls);
		final Button favpolls = (Button) getActivity().findViewById(
				R.id.fav_polls);
		final Button commentpolls = (Button) getActivity().findViewById(
				R.id.comment_polls);
		allpolls.setTextColor(Color.parseColor("#343434"));
		showsohpolls.setTextColor(Color.parseColor("#343434"));
		newpolls.setTextColor(Color.parseColor("#343434"));
		hotpolls.setTextColor(Color.parseColor("#343434"));
		thetappolls.setTextColor(Color.parseColor("#343434"));
		favpolls.setTextColor(Color.parseColor("#343434"));
		commentpolls.setTextColor(Color.parseColor("#343434"));
		if (((GlobalState) getActivity().getApplication()).pollListType == 0) {
			allpolls.setTextColor(Color.parseColor("#FFFFFF"));
		}
		if (((GlobalState) getActivity().getApplication()).pollListType == 1) {
			showsohpolls.setTextColor(Color.parseColor("#FFFFFF"));
		}
		if ((((GlobalState) getActivity().getApplication()).pollListType == 2)
				|| (((GlobalState) getActivity().getApplication()).pollListType == 4)) {
			newpolls.setTextColor(Color.parseColor("#FFFFFF"));
		}
		if (((GlobalState) getActivity().getApplication()).pollListType == 8) {
			hotpolls.setTextColor(Color.parseColor("#FFFFFF"));
		}
		if (((GlobalState) getActivity().getApplication()).pollListType == 5) {
			favpolls.setTextColor(Color.parseColor("#FFFFFF"));
		}
		if (((GlobalState) getActivity().getApplication()).pollListType == 6) {
			commentpolls.setTextColor(Color.parseColor("#FFFFFF"));
		}

		if (((GlobalState) getActivity().getApplication()).pollListType == 13) {
			thetappolls.setTextColor(Color.parseColor("#FFFFFF"));
		}
	}

	/**
	 * Dismisses the current dialog, shows the pivot panel and, when a favorite exists at
	 * currentFavorite, fills in its text and vote bars. It then starts loading the next favorite's
	 * pivot result when that is still missing. With no favorites it returns after showing the
	 * panel.
	 */
	public void updateUI() {
		dialog.dismiss();
		((FrameLayout) getActivity().findViewById(R.id.pivot_layout))
		.setVisibility(View.VISIBLE);
		if (currentFavorite >= favorites.size()) {
			return;
		}
		JSONObject favorite = favorites.get(currentFavorite);
		// TO DO: figure out if available, left nav button, or all the way
		// right nav button

		// TO DO: figure out ui
		// available, right aligned overly percent if greater than 50%, smaller
		// round borders, display orientation
		((TextView) getActivity().findViewById(
				R.id.favorite_swipe_instructions_text)).setText("Favorite "
						+ (currentFavorite + 1) + " of " + favorites.size() + ". ");

		((TextView) getActivity().findViewById(R.id.question_text))
		.setText(favorite.optString("question"));

		((TextView) getActivity().findViewById(R.id.right_answer_text))
		.setText(favorite.optString("right_answer"));

		((TextView) getActivity().findViewById(R.id.left_answer_text))
		.setText(favorite.optString("left_answer"));

		LinearLayout favLayout = (LinearLayout) getActivity().findViewById(
				R.id.stats_layout);
		ImageView tooFewVotes = (ImageView) getActivity().findViewById(
				R.id.notenough_image);
		// The stats start hidden with the not-enough image shown. They are swapped only when the
		// favorite already holds a pivot_result.
		favLayout.setVisibility(View.INVISIBLE);
		tooFewVotes.setVisibility(View.VISIBLE);
		if (favorite.optJSONObject("pivot_result") == null) {

		} else {
			// The keys are read as two letters: the first is the pivot answer side and the second
			// is the favorite's answer. leftcount is therefore how many left-pivot voters answered
			// this favorite.
			int leftleft = favorite.optJSONObject("pivot_result").optInt("LL");
			int leftright = favorite.optJSONObject("pivot_result").optInt("LR");

			int rightleft = favorite.optJSONObject("pivot_result").optInt("RL");
			int rightright = favorite.optJSONObject("pivot_result")
					.optInt("RR");

			int leftcount = leftleft + leftright;
			int rightcount = rightleft + rightright;

			LinearLayout leftbarleftbox = (LinearLayout) getActivity()
					.findViewById(R.id.left_answer_left_bar);
			TextView leftbarlefttext = (TextView) getActivity().findViewById(
					R.id.left_answer_left_percent);
			LinearLayout leftbarrightbox = (LinearLayout) getActivity()
					.findViewById(R.id.left_answer_right_bar);
			TextView leftbarrighttext = (TextView) getActivity().findViewById(
					R.id.left_answer_right_percent);
			LinearLayout rightbarleftbox = (LinearLayout) getActivity()
					.findViewById(R.id.right_answer_left_bar);
			TextView rightbarlefttext = (TextView) getActivity().findViewById(
					R.id.right_answer_left_percent);
			LinearLayout rightbarrightbox = (LinearLayout) getActivity()
					.findViewById(R.id.right_answer_right_bar);
			TextView rightbarrighttext = (TextView) getActivity().findViewById(
					R.id.right_answer_right_percent);

			// LEFT ANSWER
			if (leftcount < 1) {
				leftbarlefttext.setText("0%");
				leftbarrighttext.setText("0%");

				leftbarleftbox.getLayoutParams().width = convertDipToPixel(150);
				leftbarrightbox.getLayoutParams().width = convertDipToPixel(150);

			} else {
				// Integer percent, with the second bar taking the rest. For example, LL=1 and LR=2
				// give 33% and 67%. For LL=3 and LR=1, math is 0.75 × 300 = 225, so the left bar
				// gets 225 dp and the right bar gets 75 dp.
				int leftpercent = ((leftleft * 100) / leftcount);

				leftbarlefttext.setText(leftpercent + "%");
				leftbarrighttext.setText((100 - leftpercent) + "%");
				double math = ((leftleft * 1.0 / leftcount) * 300);
				// bar width is clamped to 50..250 dp
				int leftbox = (int) (math < 50 ? 50 : math > 250 ? 250 : math);
				Log.d("PollPivotActivity", "leftbox is " + leftbox + " ll "
						+ leftleft + " totall " + leftcount + " math " + math);
				leftbarleftbox.getLayoutParams().width = convertDipToPixel(leftbox);
				leftbarrightbox.getLayoutParams().width = convertDipToPixel(300
						- leftbox);

			}

			if (rightcount < 1) {
				rightbarlefttext.setText("0%");
				rightbarrighttext.setText("0%");
				rightbarleftbox.getLayoutParams().width = convertDipToPixel(150);
				rightbarrightbox.getLayoutParams().width = convertDipToPixel(150);

			} else {

				// Same split for right-pivot voters, with the same 300 dp total and 50..250 dp
				// clamp. For example, RL=1 and RR=19 give 5%, math 15 is raised to 50, and the
				// other bar gets 250 dp.
				int rightpercent = ((rightleft * 100) / rightcount);

				rightbarlefttext.setText(rightpercent + "%");
				rightbarrighttext.setText((100 - rightpercent) + "%");
				double math = rightleft * 1.0 / rightcount * 300;
				if (math < 50f) {
					math = 50f;
				}
				if (math > 250) {
					math = 250;
				}
				int rightbox = (int) math;
				rightbarleftbox.getLayoutParams().width = convertDipToPixel(rightbox);
				rightbarrightbox.getLayoutParams().width = convertDipToPixel(300
						- rightbox);

			}

			// The all-voters bar comes from right_poll_raw inside pivot_result and uses the same
			// percent and clamp rules as the two bars above.
			int allleft = favorite.optJSONObject("pivot_result")
					.optJSONObject("right_poll_raw").optInt("left");
			int allright = favorite.optJSONObject("pivot_result")
					.optJSONObject("right_poll_raw").optInt("right");
			int allcount = allleft + allright;
			// pivot_result get + right_poll_raw + get + left and right

			LinearLayout allvotersleftbox = (LinearLayout) getActivity()
					.findViewById(R.id.all_voters_left_bar);
			TextView allvoterslefttext = (TextView) getActivity().findViewById(
					R.id.all_voters_left_percent);
			LinearLayout allvotersrightbox = (LinearLayout) getActivity()
					.findViewById(R.id.all_voters_right_bar);
			TextView allvotersrighttext = (TextView) getActivity().findViewById(
					R.id.all_voters_right_percent);

			// With no votes, both labels show 0% and the bar splits evenly at 150 dp each, which
			// also keeps the division below from running with a zero count.
			if (allcount < 1) {
				allvoterslefttext.setText("0%");
				allvotersrighttext.setText("0%");
				allvotersleftbox.getLayoutParams().width = convertDipToPixel(150);
				allvotersrightbox.getLayoutParams().width = convertDipToPixel(150);

			} else {
				int perc = ((allleft * 100) / allcount);

				allvoterslefttext.setText(perc + "%");
				allvotersrighttext.setText((100 - perc) + "%");
				double math = allleft * 1.0 / allcount * 300;
				if (math < 50f) {
					math = 50f;
				}
				if (math > 250) {
					math = 250;
				}
				int allbox = (int) math;
				allvotersleftbox.getLayoutParams().width = convertDipToPixel(allbox);
				allvotersrightbox.getLayoutParams().width = convertDipToPixel(300
						- allbox);

			}

			favLayout.setVisibility(View.VISIBLE);
			tooFewVotes.setVisibility(View.INVISIBLE);
		}

		// Prefetches only the next favorite. Its result is stored in favorites, so moving forward
		// finds it ready, and a favorite that already has pivot_result is not loaded again.
		if (currentFavorite + 1 < favorites.size()) {
			if (favorites.get(currentFavorite + 1).optJSONObject("pivot_result") == null) {
				new LoadPivotTask().execute(pivotPoll.optInt("id"), favorites
						.get(currentFavorite + 1).optInt("id"),
						currentFavorite + 1);
			}
		}

	}

	/**
	 * Converts dp to whole pixels for the current display. For example, 150 dp at density 2.0
	 * gives 300 px.
	 */
	public int convertDipToPixel(int dip) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dip, getResources().getDisplayMetrics()));
	}

	/**
	 * The parameter hides the search field, so this.search is the row object, while the parameter
	 * becomes pollSearchValue. List type 10 together with that value goes to SohService through
	 * GetPollsDataTask.
	 */
	public void searchPolls(String search) {

		Log.d("PollListActivity", "going to search polls");
		pollQuestions.clear();
		pollQuestions.add(this.search);
		adapter.notifyDataSetChanged();
		currentPage = 0;
		lastPage = -1;
		((GlobalState) getActivity().getApplication()).pollListType = 10;
		((GlobalState) getActivity().getApplication()).pollSearchValue = search;
		fetchPolls();

	}

	/**
	 * JSONObject does not override equals, so only the same object instance is removed.
	 */
	public void removePoll(JSONObject poll) {
		pollQuestions.remove(poll);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Appends the pivot favorites for pivotPoll to the list that setupPivot just created, off the
	 * UI thread, and then draws the first favorite.
	 */
	private class GetPivotFavoritesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			ImageView noFavorites = (ImageView) getActivity().findViewById(
					R.id.nofavorites_image);
			LinearLayout favLayout = (LinearLayout) getActivity().findViewById(
					R.id.favorites_layout);
			// An empty result shows the no-favorites image. updateUI still runs afterwards, to
			// dismiss the dialog and show the panel.
			if (favorites.size() < 1) {
				noFavorites.setVisibility(View.VISIBLE);
				favLayout.setVisibility(View.INVISIBLE);
			}
			// updateUI also turns off the throbber
			updateUI();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("PollsTabletFragment", "getting favorites");

			favorites.addAll(SohService.getPivotFavorites(pivotPoll));

			Log.d("PollsTabletFragment", "favorites is done");
			return null;
		}
	}

	/**
	 * Takes the pivot poll id, the favorite's id and the favorite's index, and stores the loaded
	 * pivot result on that favorite.
	 */
	private class LoadPivotTask extends AsyncTask<Integer, Void, Integer> {

		@Override
		protected void onPostExecute(Integer result) {
			// Update UI only if the favorite shown onscreen has been updated
			if (result.intValue() == currentFavorite) {
				updateUI();
			}

		}

		@Override
		protected Integer doInBackground(Integer... data) {

			// A null result leaves the favorite without pivot_result, so it still shows the
			// not-enough image when viewed.
			JSONObject results = SohService.getPivot(data[0], data[1]);
			if (results != null) {
				try {
					favorites.get(data[2]).put("pivot_result", results);
				} catch (Exception err) {
				}
			}

			// The index is returned whether or not the load worked, so onPostExecute can compare
			// it with currentFavorite.
			return data[2];
		}
	}

	/**
	 * Same reset and fetch as the filter buttons, with type 8. showTapPolls and showSohPolls below
	 * do the same with types 13 and 1.
	 */
	public void showHotPolls() {
		pollQuestions.clear();
		pollQuestions.add(search);
		adapter.notifyDataSetChanged();
		lastPage = -1;
		currentPage = 0;
		((GlobalState) getActivity().getApplication()).pollListType = 8;
		fetchPolls();
		updatePollButtons();
	}

	public void showTapPolls() {
		pollQuestions.clear();
		pollQuestions.add(search);
		adapter.notifyDataSetChanged();
		lastPage = -1;
		currentPage = 0;
		((GlobalState) getActivity().getApplication()).pollListType = 13;
		fetchPolls();
		updatePollButtons();
	}

	public void showSohPolls() {
		pollQuestions.clear();
		pollQuestions.add(search);
		adapter.notifyDataSetChanged();
		lastPage = -1;
		currentPage = 0;
		((GlobalState) getActivity().getApplication()).pollListType = 1;
		fetchPolls();
		updatePollButtons();
	}

	/**
	 * Called on a shake. It sets the single-page type 4, so fetchPolls stops after one page until
	 * another list type resets paging.
	 */
	public void showRandomPoll() {
		lastPage = -1;
		currentPage = 0;
		((GlobalState) getActivity().getApplication()).pollListType = 4;

		pollQuestions.clear();
		pollQuestions.add(search);
		adapter.notifyDataSetChanged();

		fetchPolls();
		updatePollButtons();

	}

	/**
	 * Loads one page for the current GlobalState list type and search value. A SKIP result leaves
	 * the list and paging untouched, while OK makes onPostExecute append newpolls and advance
	 * paging.
	 */
	private class GetPollsDataTask extends
	AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			if (doingbackground == true) {
				Log.d("PollsTabletFragment", "already fetching");
				return "SKIP";
			}
			// This guard is cleared in onPostExecute, and here when no load can be made. A SKIP
			// result leaves the list and paging untouched.
			doingbackground = true;

			// An early OK carries the empty newpolls list, so onPostExecute appends nothing and
			// sets lastPage equal to currentPage, which ends paging. Type 3 past page 0 ends the
			// same way.
			if (lastPage == currentPage) {
				Log.d("PollsTabletFragment", "end of list");
				return "OK";
			}
			if ((getActivity() == null)
					|| (getActivity().getApplication() == null)) {
				doingbackground = false;
				return "SKIP";
			}
			if (currentPage > 0
					&& ((GlobalState) getActivity().getApplication()).pollListType == 3) {
				Log.d("PollListActivity", "no more on list type 3");
				return "OK";
			}
			if (getActivity() != null
					&& getActivity().getApplication() != null
					&& ((GlobalState) getActivity().getApplication()).pollListType == 4
					&& currentPage > 0) {
				Log.d("PollListActivity", "no more on list type 4");

				return "OK";

			}
			try {

				// Runs on the worker thread with the fragment's activity as context. An exception
				// clears the guard and turns into SKIP, so a later fetch can retry the same page.
				newpolls = SohService.loadPollQuestions(
						currentPage,
						((GlobalState) getActivity().getApplication()).pollListType,
						((GlobalState) getActivity().getApplication()).pollSearchValue,
						getActivity());
				return "OK";

			} catch (Exception err) {
				err.printStackTrace();
				doingbackground = false;
				return "SKIP";
			}

		}

		/**
		 * Runs on the UI thread. isfetching is cleared for every result, including SKIP, so a new
		 * fetch can start.
		 */
		protected void onPostExecute(String result) {
			Log.v("PollTabletFragment", "in post execute");
			// The screen may be gone by now, so a failed dismiss is ignored.
			isfetching = false;
			try {
				dialog.dismiss();
			} catch (Exception err) {
			}
			if ("SKIP".equals(result)) {
				return;
			}
			// A null page from SohService clears the guard but leaves paging as it was, so the
			// next fetchPolls asks for the same page again.
			if (newpolls == null) {
				doingbackground = false;
				return;
			}
			// update page items
			pollQuestions.addAll(newpolls);
			adapter.notifyDataSetChanged();
			// Paging trace: starting at cp 0 and lp -1, a first page of polls gives lp 0 and cp 1.
			// A later empty page gives lp 1 and cp 1, which fetchPolls treats as the end.
			lastPage = currentPage;
			if (newpolls.size() > 0) {
				currentPage++;
			}
			newpolls.clear();
			Log.v("PollTabletFragment", "cp: " + currentPage + " lp: "
					+ lastPage);

			doingbackground = false;
			super.onPostExecute(result);
		}
	}

	/**
	 * Shake detection state: mAccelCurrent is the latest magnitude of the acceleration vector,
	 * mAccelLast the one before it, and mAccel a decaying sum of their differences.
	 */
	private float mAccel;
	private float mAccelCurrent;
	private float mAccelLast;
	private SensorManager mSensorManager;
	private final SensorEventListener mSensorListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent se) {
			float x = se.values[0];
			float y = se.values[1];
			float z = se.values[2];
			mAccelLast = mAccelCurrent;
			mAccelCurrent = (float) Math.sqrt((double) (x * x + y * y + z * z));
			// While the device rests, the magnitude stays near gravity, delta is about 0 and
			// mAccel decays by 0.9 per event. The first event after creation has mAccelLast 0, so
			// delta is about 9.8, which stays under the threshold.
			float delta = mAccelCurrent - mAccelLast;
			mAccel = mAccel * 0.9f + delta; // perform low-cut filter
			// A sudden jump of more than 25 in the decayed sum counts as a shake. For example,
			// from rest (mAccel ≈ 0), a change from 9.8 to 40 gives mAccel ≈ 30.2 and triggers the
			// reset.
			if (mAccel > 25) {

				Log.d("PollListActivity", "THERE'S SOME SHAKING GOING ON "
						+ mAccel);
				// Ignored while a page is loading, so a shake cannot clear the list under a
				// running fetch.
				if (isfetching == true) {
					return;
				}

				showRandomPoll();

			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

}
