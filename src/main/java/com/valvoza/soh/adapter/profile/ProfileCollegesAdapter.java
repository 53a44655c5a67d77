/*
 * Supplies list rows for a list of college JSON objects. Each row is a view_profile_college
 * layout, and a fresh ProfileCollegeView fills it from the item, the activity, this adapter and
 * whatever up holds when the row is drawn.
 */
package com.valvoza.soh.adapter.profile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.Fragment;

import com.valvoza.soh.R;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.view.ProfileCollegeView;

import java.util.List;

import org.json.JSONObject;

public class ProfileCollegesAdapter extends ArrayAdapter<JSONObject> {
    private final Activity context;
    public Fragment fragment = null;
    public UserProfile up;

    public ProfileCollegesAdapter(Activity context, List<JSONObject> colleges) {
        super(context, R.layout.view_profile_college, colleges);
        this.context = context;
    }

    /**
     * Appends to the current items rather than replacing them, so passing the same list twice
     * shows each entry twice.
     */
    public void setListItems(List<JSONObject> colleges) {
        for (int i = 0; i < colleges.size(); i++) {
            this.add(colleges.get(i));
        }
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View inView, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView;

        try {
            // A recycled view is reused only if it is a college row. The blank fallback view below
            // has no such id, so it is replaced by a fresh inflation the next time around.
            if (inView == null || inView.getId() != R.id.view_profile_college) {
                rowView = inflater.inflate(R.layout.view_profile_college, null);
            } else {
                rowView = inView;
            }
            JSONObject obj = getItem(position);

            ProfileCollegeView pcview = new ProfileCollegeView();
            pcview.setupView(obj, rowView, context, this, up);

            return rowView;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in setup returns an empty view, so one bad item leaves a blank row
            // instead of letting getView throw.
            rowView = new View(context);
            return rowView;
        }
    }
}
