/*
 * Renders category rows, each showing the category name and an on or off check image depending on
 * whether "selected" equals 1. Every call inflates a new row without reusing the recycled view. A
 * missing "name" or "selected" key makes getString or getInt throw. That exception is caught, and
 * an empty View is returned for the row.
 */
package com.valvoza.soh.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvoza.soh.R;

import java.util.List;

import org.json.JSONObject;

public class CategoriesAdapter extends ArrayAdapter<JSONObject> {

    private final Activity context;

    public CategoriesAdapter(Activity context, List<JSONObject> items) {
        super(context, R.layout.row_categoryitem, items);
        this.context = context;
    }

    /**
     * Appends the given categories after any already held.
     */
    public void setListItems(List<JSONObject> categories) {
        for (int i = 0; i < categories.size(); i += 1) {
            add(categories.get(i));
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = null;
        try {
            rowView = inflater.inflate(R.layout.row_categoryitem, null, true);

            context.getWindowManager().getDefaultDisplay().getWidth();


            JSONObject item = getItem(position);

            TextView title = (TextView) rowView.findViewById(R.id.category_name);
            title.setText(item.getString("name"));

            ImageView checkedImage = (ImageView) rowView.findViewById(R.id.checkedimage);
            // Only the value 1 counts as checked; any other number shows the off image.
            boolean checked = item.getInt("selected")==1;
            if(checked){
                checkedImage.setImageResource(R.drawable.cat_on);
            }else{
                checkedImage.setImageResource(R.drawable.cat_off);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An empty placeholder View stands in for a row that failed to bind.
            rowView = new View(context);
        }
        return rowView;
    }
}
