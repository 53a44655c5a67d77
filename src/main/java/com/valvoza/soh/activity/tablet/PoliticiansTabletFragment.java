/*
 * Builds the tablet politicians view from the stored user profile. It warns when the profile has
 * no usable zip code and lists the representatives the service returns for that zip. Each resume
 * reports a screen view through the application's GlobalState.
 */
package com.valvoza.soh.activity.tablet;

import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.adapter.PoliticianAdapter;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import org.json.JSONObject;

public class PoliticiansTabletFragment extends Fragment
{
	public static WebView resultsView;
	UserProfile up;
	PoliticianAdapter politicianAdapter;
	DialogInterface dialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.politicians_tablet, container, false);

        //load user profile
        SohDataProvider sdp = new SohDataProvider(getActivity());
    	up = sdp.getUserProfile();
    	sdp.close();

		// A zip of fewer than 4 characters, such as 123, counts as no location. The alert does not
		// stop the lookup below, which still runs with that zip.
		if (up.zipCode == null || up.zipCode.length() < 4)
		{
			ShowOfHands.showGenericAlert("Before continuing, please specify your location so we can show your politician information.", getActivity());
		}
		
    	ListView politicianList = (ListView) view.findViewById(R.id.politicianlist);

    	//load representatives for the user's zip code
    	JSONObject[] politicians = SohService.loadRepresentatives(up.zipCode); 
		// With a null result no adapter is set, and the list stays empty.
		if (politicians != null)
		{
			politicianAdapter = new PoliticianAdapter(getActivity(), java.util.Arrays.asList(politicians));
			politicianAdapter.imageLoader = ImageLoader.getInstance();
			politicianList.setAdapter(politicianAdapter);
		}

		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// This runs on every resume, so returning to this fragment reports the screen again.
		GlobalState gs = (GlobalState) (getActivity().getApplication());
        gs.trackScreen("Politicians View");
	}
}
