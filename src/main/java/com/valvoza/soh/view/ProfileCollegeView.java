/*
 * Fills one college row from a JSON object. The checkmark is shown only when "selected" is 1 and
 * is otherwise made INVISIBLE, so the row keeps its layout space. Name and location are read with
 * optString, so a missing key shows empty text. The activity is kept in mContext.
 */
package com.valvoza.soh.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvoza.soh.R;
import com.valvoza.soh.adapter.profile.ProfileCollegesAdapter;
import com.valvoza.soh.model.UserProfile;

import org.json.JSONObject;

public class ProfileCollegeView {

    Activity mContext;

    public void setupView(JSONObject aCollege, View collegeView, Activity context, ProfileCollegesAdapter adapter, UserProfile userProfile) {

        ImageView checkmark = (ImageView)  collegeView.findViewById(R.id.checkmark);

        if (aCollege.optInt("selected") == 1) {
            checkmark.setVisibility(View.VISIBLE);
        } else {
            checkmark.setVisibility(View.INVISIBLE);
        }

        TextView collegeName = (TextView) collegeView.findViewById(R.id.college_name_label);
        collegeName.setText(aCollege.optString("name"));

        TextView locationName = (TextView) collegeView.findViewById(R.id.college_location_label);
        locationName.setText(aCollege.optString("location"));

        mContext = context;
    }

}
