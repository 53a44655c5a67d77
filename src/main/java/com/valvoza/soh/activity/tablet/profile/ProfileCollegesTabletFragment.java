/*
 * Lets the user mark colleges on their profile from a searchable list and save the choices. A
 * background task fetches every college into colleges and also into displayList, which is the list
 * the adapter shows. The search box rebuilds displayList as a filtered subset of colleges. Both
 * lists hold the same JSONObject instances, so tapping a row sets the "selected" flag on the
 * object in colleges as well. Saving sends colleges, including rows hidden by the current filter.
 * When the save completes, a toast is shown and the activity's back action runs.
 */
package com.valvoza.soh.activity.tablet.profile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.valvoza.soh.R;
import com.valvoza.soh.adapter.profile.ProfileCollegesAdapter;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProfileCollegesTabletFragment extends Fragment {
	
	UserProfile up;

	List<JSONObject> colleges;
	List<JSONObject> displayList;

	ProfileCollegesAdapter adapter;
	
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	 Bundle savedInstanceState) {
	 View view = inflater.inflate(R.layout.fragment_profile_colleges_tablet, container, false);
	 SohDataProvider sdp = new SohDataProvider(getActivity());
	 up = sdp.getUserProfile();
	 sdp.close();

	 colleges = new ArrayList<JSONObject>();
	 displayList = new ArrayList<JSONObject>();

	 
		 ImageView save_button = (ImageView)view.findViewById(R.id.save_button);
		 save_button.setClickable(true);
		 save_button.setImageResource(R.drawable.en_save_button);

		 
		 save_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveData();
				
			}
			 
		 });
		 
		 ListView collegesList = (ListView) view.findViewById(R.id.colleges_list);
		 collegesList.setDivider(getResources().getDrawable(android.R.color.black));
		
		 adapter = new ProfileCollegesAdapter(getActivity(), displayList);
	 	 collegesList.setAdapter(adapter);
		 
		 collegesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			 @Override
			 public void onItemClick(AdapterView<?> parent, View v, 
			     int position, long id) {
				
				 Log.d("EditColleges","clicked item " + position);
				 
				 try {
					 
					 // position indexes displayList, the filtered list on screen. The flag toggles
					 // between 1 and 0. optInt returns 0 for a missing key, so an unmarked college
					 // becomes selected on its first tap.
					 if (displayList.get( position ).optInt("selected") == 1) {
						displayList.get(position).put("selected", 0);
					 }
					 else {
						 displayList.get(position).put("selected", 1);
					 }
				 }
				 catch(Exception e) {
					 e.printStackTrace();
				 }
				 adapter.notifyDataSetChanged();
				 
	    	}
	     });
		 
		 
		 EditText search_text = (EditText)view.findViewById(R.id.search_text);
		 search_text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String filter = s.toString(); 
				// An empty search box restores the full list in fetch order.
				if (filter.length() < 1) {
					displayList.clear();
					displayList.addAll(colleges);
			 		adapter.notifyDataSetChanged();
				}
				else {
					displayList.clear();
			 		adapter.notifyDataSetChanged();
			 		
					//filter
			 		for(JSONObject college: colleges) {
			 			// The match is a case-insensitive substring test on the name: "sta"
			 			// matches both "State University" and "Upstate College". A college without
			 			// a name yields "", so it matches only the empty filter handled above.
			 			if (college.optString("name").toLowerCase().contains(filter.toLowerCase())) {
			 				displayList.add(college);
			 			}
			 		}
			 		
					
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			 
		 });
		 new GetCollegesTask().execute();
	 return view;
	 }
	
	 @Override
	 public void onResume() {
		 super.onResume();
	 }  
	 
	 private class GetCollegesTask extends AsyncTask<Void, Void, List<JSONObject>> {
			@Override
			protected void onPostExecute(List<JSONObject> result) {
				// Both lists receive the fetched items, so the first render shows every college.
				// Text typed before the fetch returns is not applied until the next edit.
				colleges.addAll(result);
				displayList.addAll(result);
				adapter.notifyDataSetChanged();
				
			}
			@Override
			protected List<JSONObject> doInBackground(Void... params) {
				return SohService.getProfileColleges();
			}
			
		}
	 

	 
	 public void saveData() {
		 
		 new SaveCollegesTask().execute();
		 
	 }
	 
	 private class SaveCollegesTask extends AsyncTask<Void, Void, Void> {
			
		 @Override
		 protected void onPostExecute(Void v) {
			 // The save can finish after the fragment has left the screen. With no activity or
			 // view there is nothing to toast or navigate from.
			 if (getActivity() == null || getView() == null) {
				 return;
			 }
			 Toast.makeText(getActivity().getApplicationContext(), "Colleges Updated", Toast.LENGTH_SHORT).show();
			 getActivity().onBackPressed();
		 }
		
		 
		 protected Void doInBackground(Void... params) {
			 
			 SohService.saveProfileColleges(colleges);
			 return null;
			  
		  }
	 }

}
