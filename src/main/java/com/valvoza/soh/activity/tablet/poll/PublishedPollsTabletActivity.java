package com.valvoza.soh.activity.tablet.poll;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.adapter.PollQuestionsAdapter;
import com.valvoza.soh.helper.billing.SohBilling;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PublishedPollsTabletActivity extends AppCompatActivity {
    
    String TAG = "PublishedPollsTabletActivity";
    
    PollQuestionsAdapter adapter;
    List<JSONObject> polls;
    DialogInterface dialog;
    boolean isfetching;

    /** include currently viewing report and ability for comments  **/
    public static int viewedQuestionIndex;
    public static String screenName;
    public static TextView commentCount;
	public static ImageView commentBubble;
	public static WebView resultsView;
	UserProfile up;

	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);        
        
        setContentView(R.layout.published_polls_tablet);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.tablet_window_control);
        
        // initialize the SohBilling class  and set context 
        SohBilling.setupBilling(this);
        SohBilling.context = this;
        
        
        // get user profile info
        SohDataProvider sdp = new SohDataProvider(this.getBaseContext());
        up = sdp.getUserProfile();
        sdp.close();
        
        this.polls = new ArrayList<JSONObject>();
        
        
        resultsView = (WebView)findViewById(R.id.pollresultswebview);
    	resultsView.getSettings().setJavaScriptEnabled(true);
    	
    	resultsView.setWebViewClient(new WebViewClient() {  
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {  
    			view.loadUrl(url);  
    			return false;
    		}  
    	});  
        
        /*******
         * get bundled parameters
         ******/
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
        	screenName =  extras.getString("screen_name");
        	String result =  extras.getString("result");
        	if (isWebUrl(result))
	    		resultsView.loadUrl(result);
	    	String filter = extras.getString("filter");
	    	int pollposition = extras.getInt("pollposition");
        }
        
        /*** poll list view **/
        ListView pollList = (ListView)findViewById(R.id.polllist);
        
        /*****
         * admob BANNER
         *****/
        // create a new instance of AdView
        AdView adView = new AdView(this);

        // we set the ad unit id for the adview
    	adView.setAdUnitId(ShowOfHands.admob_publisher_id);

    	// We set the size of the adview
    	adView.setAdSize(AdSize.BANNER);

    	// Now we need to add the AdView to our layout so it appears to the user
    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.ad);
    	layout.addView(adView);

    	// We need to define a AdRequest objects, this objects will take care of the ad request
    	// Once the AdView gets this request, will display a ad, you only need to define the request once
    	// And set it for the AdView
    	
        // check if it is an ad free app
    	if(!up.noads)
    	{
	    	AdRequest adRequest = new AdRequest.Builder().build();
	
	    	// Now we define the ad request for the adview
	    	adView.loadAd(adRequest);
    	}

    	adapter = new PollQuestionsAdapter(this, polls);
        pollList.setAdapter(adapter);
        
        /** fetch polls **/
        fetchPolls();
        
        PollQuestionsAdapter.imageLoader = ImageLoader.getInstance();
        PauseOnScrollListener listener = new PauseOnScrollListener(PollQuestionsAdapter.imageLoader, true, true);
        pollList.setOnScrollListener(listener);


        pollList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                try{
                    // get individual poll question 
                    JSONObject pollQuestion = polls.get(position);
                    if("Announcement".equals(pollQuestion.optString("type")))
                    {
                	String question = pollQuestion.optString("question");
                	if(question.matches(".*http.*"))
                	{
                		int start = question.indexOf("http");
                		int end = question.indexOf(" ",start);
                		if(end>question.length()-1 || end ==-1)
                			end = question.length();
                	
                		dialog = ProgressDialog.show(PublishedPollsTabletActivity.this, "", "Loading Results", true);
                		// launch the web view
                		resultsView.loadUrl(question.substring(start,end));
                		resultsView.setWebViewClient(new WebViewClient() {  
					            		public boolean shouldOverrideUrlLoading(WebView view, String url) {  
					            			view.loadUrl(url);  
					            			return false;
					            		} 
					            		public void onPageFinished(WebView view, String url) {
					            			dialog.dismiss();
									    	return;
									    }
                    			});
                	}
                    }
                }
                catch(Exception e)
               {
            	   e.printStackTrace();
               }

            }
            
        });

    }
    
    private static boolean isWebUrl(String url) {
        if (url == null)
            return false;
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public void onResume() {  
    	super.onResume();
        SohDataProvider sdp = new SohDataProvider(this.getBaseContext());
        up = sdp.getUserProfile();
        sdp.close();
        fetchPolls();
    }
  
 
    protected void onPause()
    {
        super.onPause(); 
    }

    
    
    /**
     * 
     * Function to fetch the published polls for the current screen name.
     * 
     */
    public void validfetchPolls() {
    	fetchPolls();
    }
    
    public void fetchPolls() {
        if( isfetching == false )
        {
        	isfetching = true;
	        // display loading dialog
		    dialog = ProgressDialog.show(this, "", "Fetching Polls ...", true);
		        
    		// fetch the published poll questions for the screen name in the background; the list,
    		// the flag and the dialog are updated once they have arrived
			if( up != null){
				new AsyncTask<Void, Void, List<JSONObject>>() {
				protected List<JSONObject> doInBackground(Void... v) {
					return SohService.loadPublishedPolls(screenName);
				}
				protected void onPostExecute(List<JSONObject> result) {
				polls.clear();
				polls.addAll(result);
	            ListView pollList = (ListView)findViewById(R.id.polllist);
	            adapter = new PollQuestionsAdapter(PublishedPollsTabletActivity.this, polls);
	            pollList.setAdapter(adapter);
	            isfetching = false;
	            dialog.dismiss();
				}
				}.execute();
				return;
			}
            
	        // closing dialog
	        isfetching = false;
	        dialog.dismiss();       
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /*****
     * OnActivityResult Hander
     * Handling of purchase notifications from in-app billing
     */
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (SohBilling.mHelper.handleActivityResult(requestCode, resultCode, data) == true) { 
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        } else {
            // not handled by billing, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
      }


   
}
