/*
 * Turns a list of poll JSON objects into list rows, picking a layout by each object's "type"
 * string and handing binding to a matching poll view helper. setListItems appends polls, adding a
 * Search row and an empty row first when the adapter starts empty. getView first settles any
 * inline result animator stored for the position, then asks the hosting screen for more polls near
 * the end of the list, then reuses or inflates the row and binds it. The user profile is read from
 * SohDataProvider in the constructor and passed to every helper, and helpers also receive this
 * adapter and the row position.
 */
package com.valvoza.soh.adapter;

import android.animation.Animator;
import android.app.Activity;
import android.app.Service;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.polls.CategoryPollsActivity;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.activity.polls.PublishedPollsActivity;
import com.valvoza.soh.activity.tablet.poll.PollsTabletFragment;
import com.valvoza.soh.activity.tablet.poll.PublishedPollsTabletFragment;
import com.valvoza.soh.helper.InlineResultAnimation;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.view.poll.PollAnnouncementView;
import com.valvoza.soh.view.poll.PollMultiControlView;
import com.valvoza.soh.view.poll.PollPhotoView;
import com.valvoza.soh.view.poll.PollShowdownView;
import com.valvoza.soh.view.poll.PollStandardControlView;
import com.valvoza.soh.view.poll.PollStandardView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PollQuestionsAdapter extends ArrayAdapter<JSONObject> {
	public Activity mContext;
	public Animator mCurrentAnimator = null;
	public Map<Integer,InlineResultAnimation> inlineAnimators;
	public boolean privateList = false;
	private LayoutInflater inflater;
	public Fragment fragment = null;
	/**
	 * Static, so every instance shares it and each new adapter replaces the profile for all of
	 * them.
	 */
	private static UserProfile up;
	public static DialogInterface dialog;
	public static ImageLoader imageLoader;

	/**
	 * Loads the user profile once here; later binds reuse it until another adapter is built.
	 */
	public PollQuestionsAdapter(Activity context, List<JSONObject> pollQuestions) {
		super(context, R.layout.view_standard_poll, pollQuestions);
		Log.d("PollQuestionsAdapater",context==null ? "Nnull context" : "not null");
		mContext = context;
		SohDataProvider dp = new SohDataProvider(mContext);
		up = dp.getUserProfile();
		dp.close();
		inflater = context.getLayoutInflater();
		Log.d("PollQuestionsAdapater",context!=null ? "not null" : "Nnull context");
		// Keyed by list position; getView reads and clears entries for positions it rebinds.
		inlineAnimators = new HashMap<>();
	}
	
	/**
	 * Appends rows and does not clear existing ones. For example, an empty adapter given 20 polls
	 * ends with 22 rows: Search at 0, an empty object at 1, and polls at 2 to 21. A second call
	 * with 20 more adds no headers and gives 42 rows. An empty list adds nothing, not even the
	 * headers.
	 */
	public void setListItems(List<JSONObject> pollQuestions) {
		
		if (pollQuestions.size() > 0) {
			if (this.getCount() < 1) {
				JSONObject jsonSearch = new JSONObject();
				try {
					// putOpt failures are swallowed, so the row is added even if the key was not
					// set.
					jsonSearch.putOpt("type", "Search");
				}catch(Exception e) {}
				this.add(jsonSearch);
				// This object has no "type", so getItemViewType gives it 0 and getView returns a
				// blank View for it.
				this.add(new JSONObject());
			}
		}
		
		for (int i = 0 ; i < pollQuestions.size(); i++) {
			this.add(pollQuestions.get(i));
			
		}
	}
	
	@Override
	public int getViewTypeCount() {
		// The values getItemViewType returns all lie in 0 to 9, below this count as ListView
		// requires.
		return 10;
	}
	
	@Override
	public int getItemViewType(int pos) {
		// Positions past the end fall back to type 0 instead of reading a missing item.
		if (pos >= this.getCount()) {
			return 0;
		}
		
		JSONObject rowData = this.getItem(pos);
		// A missing or unknown "type" falls through to 0, the same type as the empty header row.
		if ("Photo".equals(rowData.optString("type"))) {
			return 1;
		} else if ("Announcement".equals(rowData.optString("type"))) {
			return 2;
		} else if ("Standard".equals(rowData.optString("type"))) {
			return 3;
		} else if ("StandardControl".equals(rowData.optString("type"))) {
			return 8;
		} else if ("MultiControl".equals(rowData.optString("type"))) {
			return 9;
		} else if ("rupdescription".equals(rowData.optString("type"))) {
			return 5;
		} else if ("Showdown".equals(rowData.optString("type"))) {
			return 6;
		} else if ("Search".equals(rowData.optString("type"))) {
			return 7;
		}
		
		return 0;
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A position past the end gets an empty placeholder View rather than an item lookup.
		if (position >= this.getCount()) {
			return new View(mContext);
		}
		
		try {
			// When a row is rebound, any animator stored for its position has both step counters
			// set to 2000. The entry is then set to null, so this happens once per stored
			// animator.
			if (inlineAnimators.get(position) != null) {
				InlineResultAnimation ira = inlineAnimators.get(position);
				ira.leftCurrentStep = 2000;
				ira.rightCurrentStep = 2000;
				inlineAnimators.put(position, null);
			}
			
			
			JSONObject rowData = this.getItem(position);
			
			// Defaults to "" so a row without a type matches no branch below and ends as a blank
			// View.
			String pollType = rowData.optString("type","");
			// Load more polls when nearing the end of the list
			if (position >= this.getCount()-5) {
				// Runs each time one of the last five rows is bound. With 30 rows, binding any of
				// positions 25 to 29 calls fetchPolls, so one scroll can call it more than once.
				// Published-poll lists and the preview never fetch more. On tablets, only a
				// PollsTabletFragment fetches.
				if (ShowOfHands.isTablet()) {
					if (fragment instanceof PollsTabletFragment) {
						((PollsTabletFragment)fragment).fetchPolls();
					}
				} else {
					// On phones, only a CategoryPollsActivity or a PollListActivity fetches.
					if (!(mContext instanceof PublishedPollsActivity)) {
						if (mContext instanceof CategoryPollsActivity) {
							((CategoryPollsActivity)mContext).fetchPolls();
						} else if (mContext instanceof PollListActivity) {
							((PollListActivity)mContext).fetchPolls();
						}
					}
				}
			}
			
			if (pollType.equals("Photo")) {
				PollPhotoView ppv;
				// A recycled view is reused only when its root id matches this type's layout;
				// otherwise a fresh one is inflated without a parent.
				if (convertView == null || convertView.getId() != R.id.view_photo_poll) {
					convertView = inflater.inflate(R.layout.view_photo_poll, null);
					
				}
				
				// A new helper is made on every bind; it receives the adapter, position and shared
				// profile along with the row data.
				ppv = new PollPhotoView();
				ppv.setupView(rowData, convertView, mContext, position, this, up);
				return convertView;
			}
			
			if (pollType.equals("Announcement")) {
				PollAnnouncementView ppv;
				if (convertView == null || convertView.getId() != R.id.view_announcement_poll) {
					convertView = inflater.inflate(R.layout.view_announcement_poll, null);
				}
				
				ppv = new PollAnnouncementView();
				ppv.setupView(rowData, convertView, mContext, position, this, up);
				return convertView;
			}
			
			
			// This row type is static content and needs no binding beyond inflation.
			if (pollType.equals("rupdescription")) {
				if (convertView == null || convertView.getId() != R.id.poll_row_rup) {
					convertView = inflater.inflate(R.layout.poll_row_rup, null, true);
				}
				
				return convertView;
			}
			
			
			if (pollType.equals("Showdown")) {
				if (convertView == null || convertView.getId() != R.id.view_showdown_poll) {
					convertView = inflater.inflate(R.layout.view_showdown_poll, null);
				}
				
				PollShowdownView psv = new PollShowdownView();
				psv.setupView(rowData, convertView, mContext, position, this, up);
				return convertView;
			}
			
			
			if (pollType.equals("Search")) {
				if (convertView == null || convertView.getId() != R.id.poll_row_search) {
					convertView = inflater.inflate(R.layout.poll_row_search, null);
				}
				
				// The row itself is not clickable, so only the search button and text field react
				// to input.
				convertView.setClickable(false);
				ImageView searchImage = (ImageView)convertView.findViewById(R.id.search_button);
				searchImage.setClickable(true);
				final EditText searchText = (EditText)convertView.findViewById(R.id.search_text);
				
				// Re-registered on every bind, replacing the previous listener on a recycled row.
				// Enter on key-down with under 3 characters shows a toast and returns false,
				// leaving the event unconsumed. Otherwise the keyboard is hidden and the query
				// goes to PollListActivity on phones or the PollsTabletFragment on tablets, and
				// true is returned.
				searchText.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View view, int keyCode, KeyEvent event) {
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							String searchStr = searchText.getText().toString();
							if (searchStr != null && searchStr.toString().length() < 3) {
								Toast.makeText(mContext, "Please enter 3 characters for searches", Toast.LENGTH_SHORT).show();
								return false;
							}
							
			        		// The keyboard is hidden both by window mode and by an explicit hide
			        		// on the field's window token.
			        		mContext.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
							InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Service.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
							
			        		if (!ShowOfHands.isTablet()) {
			        			((PollListActivity)mContext).searchPolls(searchText.getText().toString() );
			        		} else {
			        			((PollsTabletFragment)fragment).searchPolls(searchText.getText().toString());
			        		}
							
							return true;
						}
						return false;
					}
				});
				
				
				// Same threshold as the Enter key: a length above 2 means at least 3 characters,
				// so "ab" gets the toast and "abc" searches.
				searchImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						LinearLayout ll = (LinearLayout)view.getParent();
						if (searchText.getText().toString().length() > 2) {

			        		mContext.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
							InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Service.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
							
			        		if (!ShowOfHands.isTablet()) {
			        			((PollListActivity)mContext).searchPolls(searchText.getText().toString() );
			        		} else {
			        			((PollsTabletFragment)fragment).searchPolls(searchText.getText().toString());
			        		}
						} else {
							Toast.makeText(mContext, "Please enter 3 characters for searches", Toast.LENGTH_SHORT).show();
						}
					}
				});
				
				return convertView;
			}
			
			
			if (pollType.equals("StandardControl")) {
				// If the helper does not accept the row's controls, control falls through; the
				// type is not "Standard", so the row ends as a blank View.
				if (PollStandardControlView.understandsControls(rowData)) {
					if (convertView == null || convertView.getId() != R.id.view_standardcontrol_poll) {
						convertView = inflater.inflate(R.layout.view_standardcontrol_poll, null);
					}
					PollStandardControlView psv = new PollStandardControlView();
					
					psv.setupView(rowData, convertView, mContext, position, this, up);
				return convertView;
				}
			}
			if (pollType.equals("MultiControl")) {
				// Same gate as StandardControl; rows this helper rejects also end as a blank View.
				if (PollMultiControlView.understandsControls(rowData)) {
					if (convertView == null || convertView.getId() != R.id.view_multicontrol_poll) {
						convertView = inflater.inflate(R.layout.view_multicontrol_poll, null);
					}
					PollMultiControlView psv = new PollMultiControlView();
					
					psv.setupView(rowData, convertView, mContext, position, this, up);
					return convertView;
				}
			}

			if (pollType.equals("Standard")) {
				if (convertView == null || convertView.getId() != R.id.view_standard_poll) {
					convertView = inflater.inflate(R.layout.view_standard_poll, null);
				}
				
				PollStandardView psv = new PollStandardView();
				
				psv.setupView(rowData, convertView, mContext, position, this, up);
				return convertView;
			}
			
		} catch (Exception e) {
			// Any failure while binding is logged and the row becomes a blank View instead of
			// propagating.
			Log.e(logTag(),"Unable to build view",e);
			e.printStackTrace();
		}
		
		
		
		return new View(mContext);

	}

	private String logTag() {
		// Uses the runtime class name, so a subclass logs under its own name.
		return getClass().getSimpleName();
	}
}
