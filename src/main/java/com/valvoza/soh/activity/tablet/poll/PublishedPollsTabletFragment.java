/*
 * Lists the polls a given user has published and shows a chosen poll's results page in a WebView
 * beside the list. onCreateView reads the screen name, loads the signed-in user's profile from
 * local storage, starts a background fetch and binds the polls list to the adapter. The fetch
 * later appends to that same list. showResults relies on onCreateView having run first, because it
 * uses the loaded profile's state code. resultsView and screenName are static, so every instance
 * shares the values set by the most recently created one.
 */
package com.valvoza.soh.activity.tablet.poll;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.valvoza.soh.R;
import com.valvoza.soh.adapter.PollQuestionsAdapter;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PublishedPollsTabletFragment extends Fragment {
	
	List<JSONObject> polls = new ArrayList<JSONObject>();
	
	PollQuestionsAdapter adapter;
	public static WebView resultsView;
	
	DialogInterface dialog;
	public static String screenName;
	
	UserProfile up;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
			 View view = inflater.inflate(R.layout.fragment_published_polllist_tablet, container, false);

			 // getArguments() is null when the fragment was created without arguments, and this
			 // line then throws, so the caller must supply "screen_name".
			 screenName = getArguments().getString("screen_name");
			 SohDataProvider sdp = new SohDataProvider(getActivity().getBaseContext());
			 up = sdp.getUserProfile();
			 sdp.close();
			 
			 polls = new ArrayList<JSONObject>();
			 ListView pollList = (ListView)view.findViewById(R.id.polllist);
			 
			 polls.clear();
			 
			 // Starting the task before the adapter exists works because onPostExecute runs on the
			 // main thread only after onCreateView has returned, so adapter is set by then.
			 new LoadPublishedPollsTask().execute();
				
			 adapter = new PollQuestionsAdapter(getActivity(), polls);
			 adapter.fragment = this;
				    
			 pollList.setAdapter(adapter);
			 
			 resultsView = (WebView)view.findViewById(R.id.resultsview);
			 resultsView.getSettings().setJavaScriptEnabled(true);

	 		 // Loads an empty page, so the results pane stays blank until showResults loads a
	 		 // poll.
	 		 resultsView.loadData("<html><body></body></html>", "text/html", "utf-8");

			 return view;
		 }
	
	 public void showResults(JSONObject poll) {
		
		 // The state code is lowercased and appended as a query parameter, so a state code "CA"
		 // turns results_url R into "R?state=ca". A missing results_url gives "" and leaves only
		 // "?state=ca".
		 resultsView.loadUrl(poll.optString("results_url") + "?state=" + up.stateCode.toLowerCase());
		 // Each call installs a new client that replaces the previous one. When the page finishes
		 // loading, it dismisses the dialog held statically by PollQuestionsAdapter, if one is
		 // set.
		 resultsView.setWebViewClient(new WebViewClient() {
			    @Override
			    public void onPageFinished(WebView view, String url) {
			    	if (PollQuestionsAdapter.dialog != null) {
			    		PollQuestionsAdapter.dialog.dismiss();
			    	}
			    }
			});
		
		 
	 }
	 
	 private class LoadPublishedPollsTask extends AsyncTask<Void, Void, List<JSONObject>> {
		 
		  protected List<JSONObject> doInBackground(Void...v) {
			  return SohService.loadPublishedPolls(screenName);
		  }

		  protected void onPostExecute(List<JSONObject> result) {        
			
			  
			  // A null result leaves the list as it was and shows no error.
			  if (result != null) {
				  polls.addAll(result);    
				  adapter.notifyDataSetChanged();
			  	
			  }
			  
		   }	
 }
}
