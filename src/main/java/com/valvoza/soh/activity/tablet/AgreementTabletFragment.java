/*
 * Builds a tablet screen with two tabs over the stored user profile. The individual tab lists the
 * profile's majority data in rows of two, and the group tab shows a server stats page in a
 * WebView. onCreateView parses the data, loads the page and wires both tab buttons, then leaves
 * the group tab selected. Switching tabs only flips the visibility of the list and the browser and
 * swaps the colours of the two tab buttons; nothing is reloaded.
 */
package com.valvoza.soh.activity.tablet;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valvoza.soh.R;
import com.valvoza.soh.adapter.AgreementAdapter;
import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AgreementTabletFragment extends Fragment {
    /**
     * Rows handed to AgreementAdapter; each is a JSONObject with an "l" entry and, except possibly
     * the last, an "r" entry.
     */
    List<JSONObject> agreements = new ArrayList<>();
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agreement_tablet, container, false);

        ListView agreeList = view.findViewById(R.id.agree_list);
        // The provider is closed as soon as the profile is read; later code uses only the
        // UserProfile object.
        SohDataProvider dataProvider = new SohDataProvider(getActivity());
        UserProfile userProfile = dataProvider.getUserProfile();
        dataProvider.close();
        
        // With no majority data the list gets no adapter and stays empty.
        if (userProfile.majorityData != null && userProfile.majorityData.length() > 0) {
            try {
                // The cast throws if the stored text is not a JSON array. That and any other
                // failure in this block lands in the catch before setAdapter is reached, so the
                // list shows no rows.
                JSONArray majorityData = (JSONArray) new JSONTokener(userProfile.majorityData).nextValue();
                JSONObject majority = new JSONObject();
                int index = 0;
                
                // Pair entries into rows with a left ("l") and right ("r") item
                while (index < majorityData.length()) {
                    // Example with entries A, B and C: A fills "l"; B fills "r", the pair is added
                    // and a fresh object is started; C fills "l" of the new one, and the loop ends
                    // with that row still pending.
                    if (majority.optJSONObject("l") == null) {
                        majority.put("l", majorityData.getJSONObject(index));
                    } else if (majority.optJSONObject("r") == null) {
                        majority.put("r", majorityData.getJSONObject(index));
                        agreements.add(majority);
                        majority = new JSONObject();
                    } else if (majority.optJSONObject("l") != null) {
                        agreements.add(majority);
                        majority = new JSONObject();
                    }
                    index++;
                }
                
                // An odd count leaves a last row holding only "l", and it is added here, so [A, B,
                // C] yields two rows, {l:A, r:B} and {l:C}.
                if (majority.optJSONObject("l") != null) {
                    agreements.add(majority);
                }
                
                agreeList.setAdapter(new AgreementAdapter(getActivity(), agreements));
            } catch (Exception ex) {
            
            }
        }
        
        WebView browser = view.findViewById(R.id.browser);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.setWebViewClient(new WebViewClient() {
            // The clicked URL is loaded into this same WebView, so links stay inside the group
            // tab.
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                webview.loadUrl(url);
                return false;
            }
        });
        
        String baseUrl = BaseService.kServerBaseAddress + "/profiles/stats";
        // The stats page is requested with the current SettingsHelper.accessToken as a query
        // parameter, read once when the view is created.
        String authenticatedUrl = baseUrl + "?access_token=" + SettingsHelper.accessToken;
        
        browser.loadUrl(authenticatedUrl);
        browser.setVisibility(View.INVISIBLE);
        
        LinearLayout groupButtonBg = view.findViewById(R.id.group_button_bg);
        groupButtonBg.setBackgroundColor(Color.WHITE);
        TextView groupButtonText = view.findViewById(R.id.group_button_text);
        groupButtonText.setTextColor(Color.parseColor("#AAAAAA"));
        
        LinearLayout groupButton = view.findViewById(R.id.group_button);
        groupButton.setClickable(true);
        groupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showGroupAgree();
            }
        });

        LinearLayout individualButton = view.findViewById(R.id.individual_button);
        individualButton.setClickable(true);
        individualButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Lookups go through the activity, which finds these views only after the
                // fragment's view is attached; by the time a click arrives, it is.
                WebView browser = (WebView) getActivity().findViewById(R.id.browser);
                browser.setVisibility(View.INVISIBLE);
                
                ListView agreeList = (ListView) getActivity().findViewById(R.id.agree_list);
                agreeList.setVisibility(View.VISIBLE);
                
                LinearLayout groupButtonBg = (LinearLayout) getActivity().findViewById(R.id.group_button_bg);
                groupButtonBg.setBackgroundColor(Color.WHITE);
                TextView groupButtonText = (TextView) getActivity().findViewById(R.id.group_button_text);
                groupButtonText.setTextColor(Color.parseColor("#AAAAAA"));
                
                LinearLayout individualButtonBg = (LinearLayout) getActivity().findViewById(R.id.individual_button_bg);
                individualButtonBg.setBackgroundColor(Color.BLACK);
                TextView individualButtonText = (TextView) getActivity().findViewById(R.id.individual_text);
                individualButtonText.setTextColor(Color.parseColor("#FFFFFF"));
            }
        });
        
        // This initial state repeats showGroupAgree's styling but goes through the inflated view.
        // While onCreateView runs, the fragment's view is not yet in the activity's hierarchy, so
        // getActivity().findViewById would not find these views.
        browser.setVisibility(View.VISIBLE);
        agreeList.setVisibility(View.INVISIBLE);
        groupButtonBg.setBackgroundColor(Color.BLACK);
        groupButtonText.setTextColor(Color.parseColor("#FFFFFF"));
        LinearLayout individualButtonBg = view.findViewById(R.id.individual_button_bg);
        individualButtonBg.setBackgroundColor(Color.WHITE);
        TextView individualButtonText = view.findViewById(R.id.individual_text);
        individualButtonText.setTextColor(Color.parseColor("#AAAAAA"));

        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * The selected tab gets a black background and white text; the other gets white with grey
     * #AAAAAA text. The individual click handler applies the reverse.
     */
    public void showGroupAgree() {
        // As in the individual handler, these lookups need the fragment's view to be attached to
        // the activity; calling this from onCreateView would find nothing.
        WebView browser = (WebView) getActivity().findViewById(R.id.browser);
        browser.setVisibility(View.VISIBLE);
        
        ListView agreeList = (ListView) getActivity().findViewById(R.id.agree_list);
        agreeList.setVisibility(View.INVISIBLE);
        
        LinearLayout groupButtonBg = (LinearLayout) getActivity().findViewById(R.id.group_button_bg);
        groupButtonBg.setBackgroundColor(Color.BLACK);
        TextView groupButtonText = (TextView) getActivity().findViewById(R.id.group_button_text);
        groupButtonText.setTextColor(Color.parseColor("#FFFFFF"));
        
        LinearLayout individualButtonBg = (LinearLayout) getActivity().findViewById(R.id.individual_button_bg);
        individualButtonBg.setBackgroundColor(Color.WHITE);
        TextView individualButtonText = (TextView) getActivity().findViewById(R.id.individual_text);
        individualButtonText.setTextColor(Color.parseColor("#AAAAAA"));
    }
}
