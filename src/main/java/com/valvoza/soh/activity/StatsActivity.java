/*
 * Builds the "I AGREE WITH" screen, which has two tabs. The groups tab is a WebView loading the
 * server's stats page with the stored access token. The users tab is a list of profiles parsed
 * from the majorityData JSON of the locally stored UserProfile. onCreate reads the profile, fills
 * profiles, binds the list, and ends by calling showAgreeGroups, so the web page is shown first.
 * showAgreeUsers and showAgreeGroups swap which view is visible and which button looks selected.
 * Tapping a row opens ProfileDetailActivity, and the help icon opens StatsHelpActivity.
 */
package com.valvoza.soh.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valvoza.soh.R;
import com.valvoza.soh.activity.profile.ProfileDetailActivity;
import com.valvoza.soh.adapter.ProfileAgreeListAdapter;
import com.valvoza.soh.helper.NavigationHelper;
import com.valvoza.soh.helper.NotificationHelper;
import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StatsActivity extends AppCompatActivity {

    /**
     * Static, and overwritten on each onCreate with the profile read from SohDataProvider.
     */
    public static UserProfile up;
    /**
     * Filled once in onCreate. Both the adapter and the row click handler index this same list, so
     * a row's position matches its element.
     */
    public List<JSONObject> profiles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, and setFeatureInt after it, or the
        // custom title is not applied.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_stats);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.view_style_b_title);

        NavigationHelper.setupLeftNav(this, "I AGREE WITH");

        SohDataProvider sohDataProvider = new SohDataProvider(getBaseContext());
        up = sohDataProvider.getUserProfile();
        // The provider is closed right after the single read, so up is the only copy used
        // afterwards.
        sohDataProvider.close();

        final ImageView right_button = ((ImageView)findViewById(R.id.right_button));
        right_button.setImageResource(R.drawable.question_nav);
        right_button.setClickable(true);
        right_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(StatsActivity.this, StatsHelpActivity.class);
                startActivity(intent);
            }
        });


        ((TextView)(findViewById(R.id.page_title))).setText("I AGREE WITH");

        WebView browser=(WebView)findViewById(R.id.browser);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //If you will not use this method url links are opeen in new browser not in webview
                view.loadUrl(url);
                return false;
            }
        });

        String token = SettingsHelper.accessToken;
        // The token is read from SettingsHelper at this moment and sent as a query parameter.
        browser.loadUrl(BaseService.kServerBaseAddress + "/profiles/stats?access_token="+token);

        
        final Button users_button = (Button) findViewById(R.id.users_button);
        users_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgreeUsers();
            }
        });

    	final Button groups_button = (Button) findViewById(R.id.groups_button);
        groups_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgreeGroups();
            }
        });

        // Paints the groups button as unselected. showAgreeGroups at the end of onCreate repaints
        // it as selected.
        groups_button.setBackgroundColor(Color.parseColor("#6c6c6c"));
        groups_button.setTextColor(Color.parseColor("#a9a9a9"));
        
        final ListView profileList = (ListView) findViewById(R.id.agree_list);
        profiles = new ArrayList<JSONObject>();

        // Any parsing failure, such as a non-array value or malformed JSON, is swallowed. profiles
        // then keeps the rows added before the failure and may be empty.
        try {
            if (up.majorityData != null) {
                // Strings of length 0 or 1 are skipped without parsing. A string such as
                // "[{...},{...}]" yields two rows.
                if (up.majorityData.length() > 1) {
                    JSONArray array = (JSONArray) new JSONTokener(up.majorityData).nextValue();
                    for (int i = 0, l = array.length(); i < l; i++) {
                        JSONObject obj = array.getJSONObject(i);
                        profiles.add(obj);
                        if (i == 0) {
                            up.isSubscribed();
                        }
                    }
                }
            }
        } catch (Exception e) {}

        LinearLayout noAgreeMessage = (LinearLayout) findViewById(R.id.no_agree_message);
        // This setting is overridden by showAgreeGroups at the end of onCreate. showAgreeUsers
        // re-applies the same check when the users tab is chosen.
        if (profiles.size() > 0) {
            noAgreeMessage.setVisibility(View.INVISIBLE);
        } else {
            noAgreeMessage.setVisibility(View.VISIBLE);
        }

        
        profileList.setAdapter(new ProfileAgreeListAdapter(this, profiles));
        profileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                try {
                    Intent intent = new Intent(StatsActivity.this, ProfileDetailActivity.class);
                    // optString returns an empty string when the key is absent. Any exception
                    // while starting the activity is ignored.
                    intent.putExtra("screen_name", profiles.get(position).optString("profile_screen_name"));
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

        // Makes the web stats page the starting tab.
        showAgreeGroups();
    }

     @Override
    public void onResume() {
        super.onResume();
        NotificationHelper.checkPendingNotifications(this);
    }  

    /**
     * Shows the "no agree" message only when profiles is empty, highlights the users button, and
     * hides the WebView behind the list.
     */
    public void showAgreeUsers() {
        LinearLayout noAgreeMessage = (LinearLayout) findViewById(R.id.no_agree_message);
        if (profiles.size() > 0) {
            noAgreeMessage.setVisibility(View.INVISIBLE);
        } else {
            noAgreeMessage.setVisibility(View.VISIBLE);
        }
        final Button users_button = (Button) findViewById(R.id.users_button);
    	final Button groups_button = (Button) findViewById(R.id.groups_button);

    	users_button.setBackgroundColor(Color.parseColor("#a9a9a9"));
        users_button.setTextColor(Color.parseColor("#000000"));
        groups_button.setBackgroundColor(Color.parseColor("#6c6c6c"));
        groups_button.setTextColor(Color.parseColor("#a9a9a9"));

        ((WebView)findViewById(R.id.browser)).setVisibility(View.INVISIBLE);
        ((ListView)findViewById(R.id.agree_list)).setVisibility(View.VISIBLE);
    }

    /**
     * The message belongs to the users list only, so it is hidden here whatever profiles contains.
     */
    public void showAgreeGroups() {
        LinearLayout noAgreeMessage = (LinearLayout) findViewById(R.id.no_agree_message);
        noAgreeMessage.setVisibility(View.INVISIBLE);


    	final Button users_button = (Button) findViewById(R.id.users_button);
    	final Button groups_button = (Button) findViewById(R.id.groups_button);
        groups_button.setBackgroundColor(Color.parseColor("#a9a9a9"));
        groups_button.setTextColor(Color.parseColor("#000000"));
    	users_button.setBackgroundColor(Color.parseColor("#6c6c6c"));
        users_button.setTextColor(Color.parseColor("#a9a9a9"));

        ((WebView)findViewById(R.id.browser)).setVisibility(View.VISIBLE);
        ((ListView)findViewById(R.id.agree_list)).setVisibility(View.INVISIBLE);
    }
}
