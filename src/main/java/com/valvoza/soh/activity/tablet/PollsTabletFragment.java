/*
 * Shows a paged list of poll questions next to a web pane with one poll's results, plus a pivot
 * panel that compares how voters of that poll's two answers answered each of the user's favorite
 * polls. The category buttons and a device shake first reset the static paging state in
 * PollQuestions and then call fetchPolls. fetchPolls runs FetchPollsTask in the background, which
 * fills the adapter when it finishes. showResults remembers the chosen poll, and the more button
 * then calls setupPivot, which loads favorites with GetPivotFavoritesTask and hands off to
 * updateUI. updateUI draws one favorite and prefetches the next favorite's pivot data with
 * LoadPivotTask. The fetching flows share the isfetching flag, and the fetch and pivot flows share
 * the dialog field.
 */
package com.valvoza.soh.activity.tablet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.adapter.PollQuestionsAdapter;
import com.valvoza.soh.helper.ProfileHelper;
import com.valvoza.soh.model.PollQuestions;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PollsTabletFragment extends Fragment {

	/**
	 * Read once in onCreateView. Its screenName feeds the poll fetch and its stateCode feeds the
	 * results URL; when it is null, FetchPollsTask skips loading.
	 */
	UserProfile up;
	public static int viewedQuestionIndex;
	public static ImageView commentBubble;
	public static TextView commentCount;
	PollQuestionsAdapter adapter;
	/**
	 * Index into favorites of the favorite that updateUI shows. The pivot buttons keep it between
	 * 0 and size-1, or at 0 when favorites is empty.
	 */
	int currentFavorite = 0;
	/**
	 * One field holds whichever progress dialog was shown last, by setupPivot or by fetchPolls.
	 * updateUI and FetchPollsTask dismiss whatever it refers to at that moment.
	 */
	DialogInterface dialog;
	/**
	 * Rebuilt by setupPivot and filled on a background thread by GetPivotFavoritesTask.
	 * LoadPivotTask can later add a "pivot_result" object to any entry.
	 */
	List<JSONObject> favorites;
	/**
	 * Static, so it refers to the WebView of the fragment instance created most recently.
	 */
	private static WebView resultsView;

	/**
	 * Created on the thread that constructs the fragment. checkSystemStatus uses it to post work
	 * back to that thread.
	 */
	private Handler handler = new Handler();
	String systemMessage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.polllist_tablet, container, false);

		// The provider is closed as soon as the profile is read, and up is not read again after
		// this.
		SohDataProvider sdp = new SohDataProvider(getActivity()
				.getBaseContext());
		up = sdp.getUserProfile();
		sdp.close();

		// Registered here and again in onResume; onPause unregisters it.
		mSensorManager = (SensorManager) getActivity().getSystemService(
				Context.SENSOR_SERVICE);
		mSensorManager.registerListener(mSensorListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);

		// The pivot panel and its more button start hidden. showResults reveals the button only
		// for polls whose "pivot" value is 1.
		FrameLayout pivotLayout = (FrameLayout) v
				.findViewById(R.id.pivot_layout);
		pivotLayout.setVisibility(View.INVISIBLE);

		ImageView moreButton = (ImageView) v.findViewById(R.id.more_button);
		moreButton.setClickable(true);
		moreButton.setVisibility(View.INVISIBLE);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setupPivot();
			}
		});

		ListView pollList = (ListView) v.findViewById(R.id.polllist);

		// Resets the static paging state so this fragment starts at page 0 with an empty list. The
		// adapter is given this same list object, so the button handlers that clear it empty the
		// adapter's data as well.
		PollQuestions.currentPage = 0;
		PollQuestions.getPollQuestionsList().clear();

		adapter = new PollQuestionsAdapter(getActivity(),
				PollQuestions.getPollQuestionsList());
		PollQuestionsAdapter.imageLoader = ImageLoader.getInstance();

		adapter.fragment = this;

		pollList.setAdapter(adapter);
		PollQuestionsAdapter.imageLoader = ImageLoader.getInstance();

		// The two true flags make the image loader pause while the list scrolls and while it
		// flings.
		PauseOnScrollListener listener = new PauseOnScrollListener(
				PollQuestionsAdapter.imageLoader, true, true);
		pollList.setOnScrollListener(listener);

		// The pane starts as an empty HTML page. JavaScript is enabled for the results pages that
		// showResults loads later.
		resultsView = (WebView) v.findViewById(R.id.resultsview);
		resultsView.getSettings().setJavaScriptEnabled(true);
		String summary = "<html><body></body></html>";
		resultsView.loadData(summary, "text/html", "utf-8");

		Button previousPivot = (Button) v
				.findViewById(R.id.previous_pivot_button);
		previousPivot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stepping back stops at index 0.
				currentFavorite--;
				if (currentFavorite < 0) {
					currentFavorite = 0;
				}
				updateUI();
			}
		});

		Button nextPivot = (Button) v.findViewById(R.id.next_pivot_button);
		nextPivot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stepping forward stops at the last index, for example size 3 and index 3 becomes
				// 2. When favorites is empty, the index becomes 0.
				currentFavorite++;
				if (currentFavorite >= favorites.size()) {
					currentFavorite = Math.max(favorites.size() - 1, 0);
				}
				updateUI();
			}
		});

		// Every category button runs the same steps: clear the shared list and notify the adapter
		// so old rows vanish, reset paging, set listType, fetch, recolor the buttons and log the
		// event. The list types are 0 all, 1 soh, 2 new, 5 favorites, 8 hot and 6 comments.
		// fetchPolls returns early while a fetch runs, but the list is cleared and listType
		// changed before that check.
		Button allPolls = (Button) v.findViewById(R.id.all_polls);
		allPolls.setClickable(true);
		allPolls.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PollQuestions.getPollQuestionsList().clear();
				adapter.notifyDataSetChanged();

				PollQuestions.moreQuestions = true;
				PollQuestions.currentPage = 0;
				PollQuestions.listType = 0;
				fetchPolls();
				updatePollButtons();
				((GlobalState) getActivity().getApplication()).trackEvent(
						"ui_action", "button_press", "all polls", 0L);
			}
		});

		Button sohPolls = (Button) v.findViewById(R.id.soh_polls);
		sohPolls.setClickable(true);
		sohPolls.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PollQuestions.getPollQuestionsList().clear();
				adapter.notifyDataSetChanged();

				PollQuestions.moreQuestions = true;
				PollQuestions.currentPage = 0;
				PollQuestions.listType = 1;
				fetchPolls();
				updatePollButtons();
				((GlobalState) getActivity().getApplication()).trackEvent(
						"ui_action", "button_press", "soh polls", 0L);
			}
		});

		Button newPolls = (Button) v.findViewById(R.id.new_polls);
		newPolls.setClickable(true);
		newPolls.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PollQuestions.getPollQuestionsList().clear();
				adapter.notifyDataSetChanged();

				PollQuestions.moreQuestions = true;
				PollQuestions.currentPage = 0;
				PollQuestions.listType = 2;
				fetchPolls();
				updatePollButtons();
				((GlobalState) getActivity().getApplication()).trackEvent(
						"ui_action", "button_press", "new polls", 0L);
			}
		});

		Button favPolls = (Button) v.findViewById(R.id.fav_polls);
		favPolls.setClickable(true);
		favPolls.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PollQuestions.getPollQuestionsList().clear();
				adapter.notifyDataSetChanged();

				PollQuestions.moreQuestions = true;
				PollQuestions.currentPage = 0;
				PollQuestions.listType = 5;
				fetchPolls();
				updatePollButtons();
				((GlobalState) getActivity().getApplication()).trackEvent(
						"ui_action", "button_press", "favorite polls", 0L);
			}
		});

		Button hotPolls = (Button) v.findViewById(R.id.hot_polls);
		hotPolls.setClickable(true);
		hotPolls.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PollQuestions.getPollQuestionsList().clear();
				adapter.notifyDataSetChanged();

				PollQuestions.moreQuestions = true;
				PollQuestions.currentPage = 0;
				PollQuestions.listType = 8;
				fetchPolls();
				updatePollButtons();
				((GlobalState) getActivity().getApplication()).trackEvent(
						"ui_action", "button_press", "hot polls", 0L);
			}
		});

		Button commentPolls = (Button) v.findViewById(R.id.comment_polls);
		commentPolls.setClickable(true);
		commentPolls.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PollQuestions.getPollQuestionsList().clear();
				adapter.notifyDataSetChanged();

				PollQuestions.moreQuestions = true;
				PollQuestions.currentPage = 0;
				PollQuestions.listType = 6;
				fetchPolls();
				updatePollButtons();
				((GlobalState) getActivity().getApplication()).trackEvent(
						"ui_action", "button_press", "comment polls", 0L);
			}
		});

		Button createPoll = (Button) v.findViewById(R.id.create_poll_button);

		createPoll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GlobalState) getActivity().getApplication()).trackEvent(
						"ui_action", "button_press", "ask question", 0L);

				// submitPoll is called only when checkGuestStatus returns false. The cast requires
				// the host activity to be a TabletActivity.
				if (!ProfileHelper.checkGuestStatus(getActivity()))
					((TabletActivity) getActivity()).submitPoll();
			}
		});

		return v;
	}

	/**
	 * Set by showResults. setupPivot reads its answer labels, GetPivotFavoritesTask sends it to
	 * getPivotFavorites, and updateUI passes its "id" to LoadPivotTask.
	 */
	private JSONObject pivotPoll;

	/**
	 * Must run after showResults has set pivotPoll. It fills the panel labels, hides the stats and
	 * shows the not-enough image until data arrives, then shows a dialog that updateUI later
	 * dismisses.
	 */
	public void setupPivot() {

		// The list is replaced on every open, so favorites from an earlier pivot poll never carry
		// over, and the view starts again at the first favorite.
		favorites = new ArrayList<JSONObject>();
		currentFavorite = 0;

		TextView pivotLeftAnswer = (TextView) getActivity().findViewById(
				R.id.pivot_left_answer);
		if (pivotPoll == null) {
			Log.d("PollsTabletFragment", "pivot poll is null");
		}
		pivotLeftAnswer.setText(pivotPoll.optString("pivot_left_answer")
				+ " vs " + pivotPoll.optString("pivot_right_answer"));

		// These views are looked up on the activity rather than on the view this fragment
		// inflated.
		ImageView nofavorites = (ImageView) getActivity().findViewById(
				R.id.nofavorites_image);
		nofavorites.setVisibility(View.INVISIBLE);

		LinearLayout stats = (LinearLayout) getActivity().findViewById(
				R.id.stats_layout);
		ImageView notenough = (ImageView) getActivity().findViewById(
				R.id.notenough_image);
		stats.setVisibility(View.INVISIBLE);
		notenough.setVisibility(View.VISIBLE);

		TextView leftAnswer = (TextView) getActivity().findViewById(
				R.id.left_answer_group_label);
		leftAnswer.setText(pivotPoll.optString("pivot_left_answer")
				+ " answered");

		TextView rightAnswer = (TextView) getActivity().findViewById(
				R.id.right_answer_group_label);
		rightAnswer.setText(pivotPoll.optString("pivot_right_answer")
				+ " answered");

		// The dialog is stored in the shared field so that updateUI, reached through
		// GetPivotFavoritesTask, can dismiss it.
		dialog = ProgressDialog.show(getActivity(), "",
				"Loading... Please wait...", true);

		// load pivot data asynchronously
		// then when we get all that data from the API, call 'updateUI'
		new GetPivotFavoritesTask().execute();
	}

	/**
	 * Called by PollQuestionsAdapter through its fragment reference. It closes any open pivot
	 * panel and shows the more button only when "pivot" is 1. It then loads results_url with the
	 * user's state code, lowercased, as the state query parameter; for example, a state code of
	 * "CA" gives "?state=ca".
	 */
	public void showResults(JSONObject poll) {

		FrameLayout pivotLayout = (FrameLayout) getActivity().findViewById(
				R.id.pivot_layout);
		pivotLayout.setVisibility(View.INVISIBLE);

		ImageView moreButton = (ImageView) getActivity().findViewById(
				R.id.more_button);
		if (poll.optInt("pivot") == 1) {
			moreButton.setVisibility(View.VISIBLE);
		} else {
			moreButton.setVisibility(View.INVISIBLE);
		}

		pivotPoll = poll;

		// up must be non-null here, since stateCode is read from it.
		resultsView
				.loadUrl(poll.optString("results_url") + "?state="
						+ up.stateCode.toLowerCase());
		resultsView.setWebViewClient(new WebViewClient() {
			// Dismisses the adapter's static dialog when the results page finishes loading.
			public void onPageFinished(WebView view, String url) {
				if (PollQuestionsAdapter.dialog != null)
					PollQuestionsAdapter.dialog.dismiss();
			}
		});

		((GlobalState) getActivity().getApplication()).trackEvent("ui_action",
				"button_press", "showing results pane", 0L);
	}

	@Override
	public void onPause() {
		// Unregistering stops shake events while the fragment is paused; onResume registers the
		// listener again.
		super.onPause();
		mSensorManager.unregisterListener(mSensorListener);
	}

	/**
	 * The status call runs on a new thread. The result is stored in systemMessage and then checked
	 * on the handler's thread through post.
	 */
	public void checkSystemStatus() {

		Thread t = new Thread() {
			public void run() {

				systemMessage = SohService.getSystemStatus();

				handler.post(new Runnable() {
					public void run() {
						if (systemMessage != null && systemMessage.length() > 1) {
							if (!"Ok".equals(systemMessage)) {
							}
						}
					}
				});

			}
		};
		t.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume fetches using the current static listType and currentPage. After a
		// successful fetch, currentPage has already moved to the next page.
		fetchPolls();
		mSensorManager.registerListener(mSensorListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);

		((GlobalState) getActivity().getApplication())
				.trackScreen("Main Polls View");
	}

	/**
	 * doInBackground appends to favorites off the main thread. onPostExecute runs on the main
	 * thread, shows the no-favorites image and hides the favorites layout when the list is empty,
	 * then calls updateUI, which dismisses the dialog.
	 */
	private class GetPivotFavoritesTask extends AsyncTask<Void, Void, Void> {
		protected void onPostExecute(Void v) {
			ImageView nofavorites = (ImageView) getActivity().findViewById(
					R.id.nofavorites_image);

			LinearLayout favoriteslayout = (LinearLayout) getActivity()
					.findViewById(R.id.favorites_layout);

			if (favorites.size() < 1) {
				nofavorites.setVisibility(View.VISIBLE);
				favoriteslayout.setVisibility(View.INVISIBLE);
			}

			updateUI();
		}

		protected Void doInBackground(Void... params) {
			Log.d("PollsTabletFragment", "getting favorites");
			List<JSONObject> pfavorites = SohService
					.getPivotFavorites(pivotPoll);

			favorites.addAll(pfavorites);
			Log.d("PollsTabletFragment", "favorites is done");
			return null;
		}
	}

	/**
	 * Parameters are the pivot poll id, the favorite's id and the favorite's index. The result is
	 * attached to that entry, and the screen is redrawn only if that index is still current. For
	 * example, if the user moves to index 2 before 2's data arrives, updateUI first shows the
	 * not-enough image, and the redraw fills in the stats once the data lands.
	 */
	private class LoadPivotTask extends AsyncTask<Integer, Void, Integer> {
		protected void onPostExecute(Integer updatedIndex) {
			if (updatedIndex == currentFavorite) {
				updateUI();
			}
		}

		protected Integer doInBackground(Integer... params) {
			JSONObject pivotData = SohService.getPivot(params[0], params[1]);
			// When getPivot returns null, the entry gets no result and updateUI keeps its stats
			// hidden.
			if (pivotData != null) {
				try {
					favorites.get(params[2]).put("pivot_result", pivotData);
				} catch (Exception e) {
				}
			}
			return params[2];
		}
	}

	public void fetchPolls() {
		// Prevents overlapping fetches. The flag is set before the dialog is shown and cleared in
		// FetchPollsTask.onPostExecute.
		if (isfetching) {
			return;
		}

		Log.d("PollsTabletActivity", "fetching more polls");
		isfetching = true;
		dialog = ProgressDialog.show(getActivity(), "",
				"Fetching Polls ...", true);

		new FetchPollsTask().execute();
	}

	/**
	 * Loads the page in the background; the list, the flag and the dialog are updated once it has
	 * arrived.
	 */
	private class FetchPollsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * The loaded page is not returned. onPostExecute reads it from the static
		 * PollQuestions.newPollQuestions field instead.
		 */
		protected Void doInBackground(Void... params) {
			if (up != null) {
				SohService.loadPollQuestions(up.screenName, "all",
						PollQuestions.currentPage, PollQuestions.listType, false);
			}
			return null;
		}

		protected void onPostExecute(Void v) {
			// getActivity returns null once the fragment is detached, and no views are touched in
			// that case.
			if (getActivity() == null) return;
			if (up != null && PollQuestions.newPollQuestions != null) {
				// a shake (random) list is a single batch; fall back to the new list
				if (PollQuestions.listType == 4) {
					PollQuestions.moreQuestions = false;
					PollQuestions.listType = 2;
				}
				((GlobalState) getActivity().getApplication()).adInterval = PollQuestions.adInterval;
				adapter.setListItems(PollQuestions.newPollQuestions);
				Log.d("PollsTabletActivity", "Data set changed");
				adapter.notifyDataSetChanged();
				PollQuestions.currentPage++;
			}
			// The flag is cleared whether or not anything was loaded, so the next button press or
			// resume can fetch again.
			isfetching = false;
			dialog.dismiss();
		}
	}

	/**
	 * Sets every button to grey, then makes the one matching listType white. Type 4, the shake
	 * list, highlights New, because FetchPollsTask switches type 4 to 2 once its batch arrives.
	 */
	public void updatePollButtons() {

		Button allPolls = (Button) getActivity().findViewById(R.id.all_polls);
		Button sohPolls = (Button) getActivity().findViewById(R.id.soh_polls);
		Button newPolls = (Button) getActivity().findViewById(R.id.new_polls);
		Button hotPolls = (Button) getActivity().findViewById(R.id.hot_polls);
		Button favPolls = (Button) getActivity().findViewById(R.id.fav_polls);
		Button commentPolls = (Button) getActivity().findViewById(
				R.id.comment_polls);

		allPolls.setTextColor(Color.parseColor("#343434"));
		sohPolls.setTextColor(Color.parseColor("#343434"));
		newPolls.setTextColor(Color.parseColor("#343434"));
		hotPolls.setTextColor(Color.parseColor("#343434"));
		favPolls.setTextColor(Color.parseColor("#343434"));
		commentPolls.setTextColor(Color.parseColor("#343434"));

		if (PollQuestions.listType == 0) {
			allPolls.setTextColor(Color.parseColor("#FFFFFF"));
		}

		if (PollQuestions.listType == 1) {
			sohPolls.setTextColor(Color.parseColor("#FFFFFF"));
		}

		if (PollQuestions.listType == 2
				|| PollQuestions.listType == 4) {
			newPolls.setTextColor(Color.parseColor("#FFFFFF"));
		}

		if (PollQuestions.listType == 8) {
			hotPolls.setTextColor(Color.parseColor("#FFFFFF"));
		}

		if (PollQuestions.listType == 5) {
			favPolls.setTextColor(Color.parseColor("#FFFFFF"));
		}

		if (PollQuestions.listType == 6) {
			commentPolls.setTextColor(Color.parseColor("#FFFFFF"));
		}
	}

	/**
	 * Set by fetchPolls and cleared by FetchPollsTask.onPostExecute. The shake listener also reads
	 * it before starting a fetch.
	 */
	boolean isfetching;

	/**
	 * Dismisses the dialog and shows the pivot panel. When currentFavorite is in range, it fills
	 * the question and answer texts. If favorites is empty, only the panel is shown, with the
	 * no-favorites state set by GetPivotFavoritesTask.
	 */
	public void updateUI() {

		dialog.dismiss();

		FrameLayout pivotLayout = (FrameLayout) getActivity().findViewById(
				R.id.pivot_layout);
		pivotLayout.setVisibility(View.VISIBLE);

		if (currentFavorite < favorites.size()) {
			JSONObject favorite = favorites.get(currentFavorite);

			TextView favoriteText = (TextView) getActivity().findViewById(
					R.id.favorite_swipe_instructions_text);
			favoriteText.setText("Favorite " + (currentFavorite + 1) + " of "
					+ favorites.size() + ". ");

			TextView question = (TextView) getActivity().findViewById(
					R.id.question_text);
			question.setText(favorite.optString("question"));

			TextView rightAnswer = (TextView) getActivity().findViewById(
					R.id.right_answer_text);
			rightAnswer.setText(favorite.optString("right_answer"));

			TextView leftAnswer = (TextView) getActivity().findViewById(
					R.id.left_answer_text);
			leftAnswer.setText(favorite.optString("left_answer"));

			LinearLayout stats = (LinearLayout) getActivity().findViewById(
					R.id.stats_layout);
			ImageView notenough = (ImageView) getActivity().findViewById(
					R.id.notenough_image);

			// The stats stay hidden behind the not-enough image unless this favorite has a
			// "pivot_result".
			stats.setVisibility(View.INVISIBLE);
			notenough.setVisibility(View.VISIBLE);

			if (favorite.optJSONObject("pivot_result") != null) {

				int ll = favorite.optJSONObject("pivot_result").optInt("LL");
				int lr = favorite.optJSONObject("pivot_result").optInt("LR");
				int rl = favorite.optJSONObject("pivot_result").optInt("RL");
				int rr = favorite.optJSONObject("pivot_result").optInt("RR");

				// totall sums the "LL" and "LR" counts, and totalr sums "RL" and "RR". Each pair
				// is drawn as two bars that share 300 dip.
				int totall = ll + lr;
				int totalr = rl + rr;

				LinearLayout leftleftbox = (LinearLayout) getActivity()
						.findViewById(R.id.left_answer_left_bar);
				TextView leftleftpercent = (TextView) getActivity()
						.findViewById(R.id.left_answer_left_percent);
				LinearLayout leftrightbox = (LinearLayout) getActivity()
						.findViewById(R.id.left_answer_right_bar);
				TextView leftrightpercent = (TextView) getActivity()
						.findViewById(R.id.left_answer_right_percent);

				LinearLayout rightleftbox = (LinearLayout) getActivity()
						.findViewById(R.id.right_answer_left_bar);
				TextView rightleftpercent = (TextView) getActivity()
						.findViewById(R.id.right_answer_left_percent);
				LinearLayout rightrightbox = (LinearLayout) getActivity()
						.findViewById(R.id.right_answer_right_bar);
				TextView rightrightpercent = (TextView) getActivity()
						.findViewById(R.id.right_answer_right_percent);

				// A zero total shows 0% on both sides with equal 150 dip bars, which also avoids
				// dividing by zero.
				if (totall < 1) {
					leftleftpercent.setText("0%");
					leftrightpercent.setText("0%");

					leftleftbox.getLayoutParams().width = convertDipToPixel(150);
					leftrightbox.getLayoutParams().width = convertDipToPixel(150);

				} else {

					// Integer division truncates, and the other side is 100 minus that value, so
					// the two labels always add to 100. For example, ll=1 and totall=3 give 33%
					// and 67%, and bars of 100 and 200 dip.
					leftleftpercent.setText((ll * 100 / totall) + "%");
					leftrightpercent
							.setText((100 - (ll * 100 / totall)) + "%");

					// bar width clamped to 50..250 of the 300 dip total
					int leftbox = ((int) ((300 * (1.0 * ll / totall)) < 50 ? 50
							: (300 * (1.0 * ll / totall)) > 250 ? 250
									: (300 * (1.0 * ll / totall))));

					Log.d("PollPivotActivity", "leftbox is " + leftbox
							+ " ll " + ll + " totall " + totall + " math "
							+ (300 * (1.0 * ll / totall)));

					leftleftbox.getLayoutParams().width = convertDipToPixel(leftbox);
					leftrightbox.getLayoutParams().width = convertDipToPixel(300 - leftbox);
				}

				if (totalr < 1) {
					rightleftpercent.setText("0%");
					rightrightpercent.setText("0%");

					rightleftbox.getLayoutParams().width = convertDipToPixel(150);
					rightrightbox.getLayoutParams().width = convertDipToPixel(150);
				} else {

					rightleftpercent.setText((rl * 100 / totalr) + "%");
					rightrightpercent
							.setText((100 - (rl * 100 / totalr)) + "%");

					int leftbox = ((int) ((300 * (1.0 * rl / totalr)) < 50 ? 50
							: (300 * (1.0 * rl / totalr)) > 250 ? 250
									: (300 * (1.0 * rl / totalr))));

					rightleftbox.getLayoutParams().width = convertDipToPixel(leftbox);
					rightrightbox.getLayoutParams().width = convertDipToPixel(300 - leftbox);
				}

				// The overall split among all voters comes from "right_poll_raw" and uses the same
				// zero case, percentages and bar limits.
				int rleft = favorite.optJSONObject("pivot_result")
						.optJSONObject("right_poll_raw").optInt("left");
				int rright = favorite.optJSONObject("pivot_result")
						.optJSONObject("right_poll_raw").optInt("right");
				int rtotal = rleft + rright;

				LinearLayout rawLeft = (LinearLayout) getActivity()
						.findViewById(R.id.all_voters_left_bar);
				TextView rawLeftPercent = (TextView) getActivity()
						.findViewById(R.id.all_voters_left_percent);

				LinearLayout rawRight = (LinearLayout) getActivity()
						.findViewById(R.id.all_voters_right_bar);
				TextView rawRightPercent = (TextView) getActivity()
						.findViewById(R.id.all_voters_right_percent);

				if (rtotal < 1) {
					rawLeftPercent.setText("0%");
					rawRightPercent.setText("0%");
					rawLeft.getLayoutParams().width = convertDipToPixel(150);
					rawRight.getLayoutParams().width = convertDipToPixel(150);
				} else {

					rawLeftPercent
							.setText((rleft * 100 / rtotal) + "%");
					rawRightPercent.setText((100 - (rleft * 100 / rtotal))
							+ "%");

					int leftbox = ((int) ((300 * (1.0 * rleft / rtotal)) < 50 ? 50
							: (300 * (1.0 * rleft / rtotal)) > 250 ? 250
									: (300 * (1.0 * rleft / rtotal))));

					rawLeft.getLayoutParams().width = convertDipToPixel(leftbox);
					rawRight.getLayoutParams().width = convertDipToPixel(300 - leftbox);
				}

				// The stats are revealed only after all three pairs of bars have been set.
				stats.setVisibility(View.VISIBLE);
				notenough.setVisibility(View.INVISIBLE);
			}

			// prefetch pivot data for the next favorite
			if (currentFavorite + 1 < favorites.size()) {
				// Data is requested only when the next favorite has no result yet, so going back
				// and forth does not fetch it again.
				if (favorites.get(currentFavorite + 1).optJSONObject(
						"pivot_result") == null) {
					new LoadPivotTask()
							.execute(
									pivotPoll.optInt("id"),
									favorites.get(currentFavorite + 1).optInt(
											"id"), currentFavorite + 1);
				}
			}
		}
	}

	/**
	 * Converts dip to whole pixels using the display density. For example, at density 2.0, 150 dip
	 * becomes 300 px, and fractions are rounded to the nearest pixel.
	 */
	public int convertDipToPixel(int dip) {
		Resources r = getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				r.getDisplayMetrics());
		return Math.round(px);

	}

	/**
	 * Used to register the listener in onCreateView and onResume and to unregister it in onPause.
	 */
	private SensorManager mSensorManager;
	private float mAccel; // acceleration apart from gravity
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // last acceleration including gravity

	private final SensorEventListener mSensorListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent se) {
			float x = se.values[0];
			float y = se.values[1];
			float z = se.values[2];
			mAccelLast = mAccelCurrent;
			// Magnitude of the acceleration vector. A device at rest reads roughly gravity, about
			// 9.8.
			mAccelCurrent = (float) Math.sqrt((x * x + y * y + z * z));
			float delta = mAccelCurrent - mAccelLast;
			// Each reading adds its change to 0.9 times the previous value, so steady readings
			// decay toward 0 while a sudden jump stands out. For example, going from 9.8 to 40
			// adds about 30, which crosses the threshold of 25.
			mAccel = mAccel * 0.9f + delta;

			if (mAccel > 25.0f) {
				Log.d("PollListActivity", "THERE'S SOME SHAKING GOING ON "
						+ mAccel);

				// A shake is ignored while a fetch is running. Otherwise it loads the random list,
				// type 4, which FetchPollsTask treats as a single batch and then switches to the
				// new list.
				if (!isfetching) {
					PollQuestions.moreQuestions = true;
					PollQuestions.currentPage = 0;
					PollQuestions.listType = 4;
					PollQuestions.getPollQuestionsList().clear();
					adapter.notifyDataSetChanged();
					fetchPolls();
					updatePollButtons();
					((GlobalState) getActivity().getApplication()).trackEvent(
							"ui_action", "device_motion", "random poll", 0L);
				}
			}
		}

		// Accuracy changes are not used.
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
}
