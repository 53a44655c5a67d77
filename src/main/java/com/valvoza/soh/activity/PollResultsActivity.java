/*
 * Shows the results page of one poll, passed as a JSON string in the "poll" extra, in a WebView,
 * along with its comment count, an ad banner and buttons leading to the poll's pivot view and
 * comments. onCreate parses the poll, reads the stored user profile for its ad flag and state
 * code, builds the views, then loads the poll's results_url with that state appended. Both buttons
 * forward the same poll JSON to the next activity. onResume checks pending notifications and
 * records the screen view each time the activity comes to the front.
 */
package com.valvoza.soh.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.activity.polls.PollPivotActivity;
import com.valvoza.soh.helper.JsonDataHelper;
import com.valvoza.soh.helper.NotificationHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;

import org.json.JSONObject;

public class PollResultsActivity extends Activity {
	
	WebView resultsWebView;
	JSONObject pollQuestion;
	UserProfile up;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this comes before the layout
		// is set; the custom title itself is applied further down.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pollQuestion = JsonDataHelper.fromString(getIntent().getExtras().getString("poll"));
		}
		// Without a poll, or with one that fails to parse, there is nothing to show.
		if (pollQuestion == null) {
			finish();
			return;
		}
		
		SohDataProvider sdp = new SohDataProvider(getBaseContext());
        // The profile is read once and the provider is closed at once; up is then used for the ad
        // check and for the state in the results URL.
        up = sdp.getUserProfile(); 
        sdp.close();
		
		setContentView(R.layout.pollresult);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		AdView adView = (AdView)this.findViewById(R.id.ad);
		AbsoluteLayout layout = (AbsoluteLayout) this.findViewById(R.id.results_layout);
		
		// Ads are requested only when the profile's noads flag is false; otherwise the banner view
		// stays in place but never loads.
		if (!up.noads) { 
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.poll_results_window_title);
		
		TextView comment_count_label = (TextView) this.findViewById(R.id.comment_count_label);
		// optInt gives 0 when comment_count is missing, so the label then reads "0".
		comment_count_label.setText(pollQuestion.optInt("comment_count") + "");
		
		Button moreButton = (Button)this.findViewById(R.id.more_button);
		// Only a pivot value of exactly 1 enables the button; a missing key reads as 0 and hides
		// it, and INVISIBLE keeps its space in the layout.
		if(pollQuestion.optInt("pivot") == 1) {
			moreButton.setOnClickListener( new View.OnClickListener() {
			        public void onClick( View v ) {
			            Intent i = new Intent(PollResultsActivity.this, PollPivotActivity.class);
			            i.putExtra("poll", pollQuestion.toString());
			            startActivity( i );
			        }
			    });
		} else {
			// not visible
			moreButton.setVisibility(View.INVISIBLE);
		}
		

		ImageView gotoComments = (ImageView)this.findViewById(R.id.goto_comments); 
		gotoComments.setClickable(true);
		gotoComments.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				Intent i = new Intent(PollResultsActivity.this, PollCommentsActivity.class);
	            i.putExtra("poll", pollQuestion.toString());
	            startActivity( i );
			}
		});
		
		if(pollQuestion != null){
			try {
				resultsWebView = ((WebView)this.findViewById(R.id.pollresultswebview));
				resultsWebView.getSettings().setJavaScriptEnabled(true);
				resultsWebView.setWebViewClient(new WebViewClient() {
				    public boolean shouldOverrideUrlLoading(WebView view, String url) {
				        view.loadUrl(url);
				        return false;
				   }
	
				});
				
				final Activity activity = this;
				resultsWebView.setWebChromeClient(new WebChromeClient() {
					
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);
						return false;
					}
					
					public void onProgressChanged(WebView view, int progress) 
					{               
						// progress runs from 0 to 100 while Activity.setProgress expects 0 to
						// 10000, so it is scaled by 100; for example 45 becomes 4500.
						activity.setProgress(progress * 100);
					}
				});
				// The state code is lowercased into a query parameter, so a stateCode of "TX"
				// requests results_url?state=tx. getString throws if results_url is missing, and
				// the empty catch then leaves the page blank.
				resultsWebView.loadUrl("" + pollQuestion.getString("results_url") + "?state=" + up.stateCode.toLowerCase());
			} catch (Exception err) {
				
			}
		}
	} 
    
    @Override
    public void onResume(){
    	super.onResume();
    	NotificationHelper.checkPendingNotifications(this);
    	GlobalState globalState = ((GlobalState)getApplication());
		globalState.trackScreen("Poll Results View");
    }
}
