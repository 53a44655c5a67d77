/*
 * Lets the user choose colleges for their profile. The list is fetched from SohService, can be
 * filtered by name, and each entry's "selected" flag flips when it is tapped. colleges holds every
 * fetched entry and displayList holds the filtered subset that the adapter shows. Both lists hold
 * the same JSONObject instances, so a tap made in a filtered view also changes the entry in
 * colleges. Loading and saving each run in an AsyncTask, and a finished save shows a toast and
 * closes the screen.
 */
package com.valvoza.soh.activity.profile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valvoza.soh.R;
import com.valvoza.soh.adapter.profile.ProfileCollegesAdapter;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EditCollegesProfileActivity extends AppCompatActivity {

    /**
     * Read in onCreate; nothing else in this class uses it.
     */
    UserProfile up;
    ProfileCollegesAdapter adapter;
    /**
     * Full fetched list; it is also the list that gets saved.
     */
    List<JSONObject> colleges;
    /**
     * The adapter's backing list; filtering clears and refills it in place rather than replacing
     * it.
     */
    List<JSONObject> displayList;



	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_profile_edit_colleges);
        colleges = new ArrayList<JSONObject>();
        displayList = new ArrayList<JSONObject>();

        TextView tv = (TextView) findViewById(R.id.page_title);
        // The title is left blank on this screen.
        tv.setText("");

        ImageView holder = (ImageView)findViewById(R.id.right_button);
        holder.setClickable(true);
        holder.setImageResource(R.drawable.en_save_button);

        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveData();
            }
        });

        SohDataProvider sdp = new SohDataProvider(getBaseContext());
		up = sdp.getUserProfile();
        sdp.close();

        ListView lv = (ListView)findViewById(R.id.colleges_list);

        lv.setDivider(getResources().getDrawable(android.R.color.black));
        adapter = new ProfileCollegesAdapter(this, displayList);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("EditColleges", "clicked item " + position);
                try {
                    // optInt gives 0 for an entry with no "selected" field, so the first tap sets
                    // it to 1. The entry is changed in place and so is also changed in colleges.
                    if (displayList.get(position).optInt("selected") ==1) {
                        displayList.get(position).put("selected", 0);
                    } else {
                        displayList.get(position).put("selected", 1);
                    }
                } catch (Exception e) {
                    // put is declared to throw JSONException, which is why the toggle sits in a
                    // try.
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
            }
        });

        EditText searchText = (EditText)findViewById(R.id.search_text);
        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String searchText = s.toString();
                // An empty query restores the full list.
                if (searchText.length() < 1) {
                    displayList.clear();
                    displayList.addAll(colleges);
                    adapter.notifyDataSetChanged();
                } else {
                    displayList.clear();
                    adapter.notifyDataSetChanged();

                    for(JSONObject college : colleges) {
                        // The match is a case-insensitive substring test, so "tech" matches "State
                        // Tech Institute". Entries with no "name" compare as an empty string and
                        // match nothing.
                        if (college.optString("name").toLowerCase().contains(searchText.toLowerCase())) {
                            displayList.add(college);
                        }
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Started after the adapter and listeners exist, so the results can be shown as soon as
        // they arrive.
        new GetCollegesTask().execute();
    }

    @Override
    public void onResume() {
		super.onResume();

        adapter.notifyDataSetChanged();
    }


    private void saveData() {
        new SaveCollegesTask().execute();
    }

    private class SaveCollegesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(final Void nothing) {
            Toast.makeText(getApplicationContext(), "Colleges Updated", Toast.LENGTH_SHORT).show();
            // The screen closes once the call returns; doInBackground reports no outcome, so the
            // toast appears in every case.
            EditCollegesProfileActivity.this.finish();
        }

        @Override
        protected Void doInBackground(final Void... pargs) {
            // Sends the full colleges list, so entries hidden by the current filter are saved too,
            // with their selected flags.
            SohService.saveProfileColleges(colleges);
            return null;
        }
    }

    private class GetCollegesTask extends AsyncTask<Void, Void, List<JSONObject>> {

        @Override
        protected void onPostExecute(final List<JSONObject> resultObject) {

            // Both lists start empty, so appending fills them and the whole fetched list is shown.
            colleges.addAll(resultObject);
            displayList.addAll(resultObject);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected List<JSONObject> doInBackground(final Void... pargs) {
            return SohService.getProfileColleges();
        }
    }
}
