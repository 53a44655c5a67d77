/*
 * Shows poll categories as a list the user can tick on and off. Each choice is written into the
 * selected flag of the matching JSON object in the shared Categories.data list. Whenever the
 * activity pauses, a background thread saves the categories and then reloads poll questions for
 * the stored screen name.
 */
package com.valvoza.soh.activity.tablet;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.valvoza.soh.R;
import com.valvoza.soh.adapter.CategoriesAdapter;
import com.valvoza.soh.model.Categories;
import com.valvoza.soh.model.PollQuestions;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import org.json.JSONObject;

public class CategoriesTabletActivity extends ListActivity 
{
	UserProfile up;
	CategoriesAdapter categoriesAdapter;
	DialogInterface dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);		
		setContentView(R.layout.ad_list);
		
        //load user profile
        SohDataProvider sdp = new SohDataProvider(getBaseContext());
    	up = sdp.getUserProfile();
    	sdp.close();
		
    	getListView().setDivider(getResources().getDrawable(android.R.color.black));

    	//load poll categories for the list
		SohService.loadPollCategories();
		// The adapter wraps Categories.data itself, so the click handler below changes the same
		// objects the adapter displays.
		categoriesAdapter = new CategoriesAdapter(this, Categories.data);
		setListAdapter(categoriesAdapter);
		
		//toggle the selection of a category
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
    		@Override
			public void onItemClick(AdapterView<?> parent, final View view,
									int position, long id)
    		{
    			try 
    			{
    				JSONObject category = Categories.data.get(position);
		    		ImageView checkedImage = (ImageView) view.findViewById(R.id.checkedimage);
	    			// Flips the flag between 1 and 0; for example, 1 becomes 0 and the row shows
	    			// the off image. If the object has no numeric selected value, getInt throws
	    			// and the click changes nothing.
	    			if (category.getInt("selected") == 1)
	    			{
	    				checkedImage.setImageResource(R.drawable.cat_off);
	    				category.put("selected", 0);
	    			}
	    			else
	    			{	
	    				checkedImage.setImageResource(R.drawable.cat_on);
	    				category.put("selected", 1);
	    			}
    			}
    			catch (Exception e) {}
			}
		});
		
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.categories_window_title);
    }

    private class SaveThread extends Thread
    {
		/**
		 * Created in the field initializer, so it binds to the looper of the thread that
		 * constructs SaveThread, which in onPause is the main thread.
		 */
		private Handler handler = new Handler()
    	{
    		@Override
    		public void handleMessage(Message msg)
    		{
    		}
    	};

    	public SaveThread()
    	{
    	}
    	
		@Override
		public void run() 
		{
			SohService.savePollCategories();
			// Runs only after savePollCategories returns, on the same thread. It reads up, which
			// is set in onCreate, from this worker thread.
			SohService.loadPollQuestions(up.screenName, "all", 0, PollQuestions.listType,false);
			handler.sendEmptyMessage(0);
		}
    }
    
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d("CategoriesTabletActivity","Pausing");

		// A new thread is started on every pause, so the save and reload stay off the UI thread.
		SaveThread savethread = new SaveThread();
		savethread.start();
	}
}
