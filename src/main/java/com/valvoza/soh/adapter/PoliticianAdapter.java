/*
 * Binds JSON records of legislators to list rows, choosing a tablet or phone layout. getView reads
 * items from the politicians field, while the row count comes from the adapter's own copy made in
 * the constructor or setListItems, so both must hold the same entries. Tablets get a full title
 * with a party suffix, contact fields, and clickable twitter and website links opened through
 * TabletActivity. Phones get name, party and position on striped rows. Every row loads a photo
 * built from govtrack_id with Glide, and a missing required field turns the row into an empty
 * View.
 */
package com.valvoza.soh.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.tablet.TabletActivity;

import java.util.List;

import org.json.JSONObject;

public class PoliticianAdapter extends ArrayAdapter<JSONObject> {

  private final Activity context;
  private List<JSONObject> politicians;
  public static ImageLoader imageLoader;

  public PoliticianAdapter(Activity context, List<JSONObject> politicians) {
    // The superclass gets a copy, so later changes to the caller's list leave the row count
    // unchanged until setListItems is called.
    super(context, R.layout.row_politicianitem, new java.util.ArrayList<JSONObject>(politicians));
    this.context = context;
    this.politicians = politicians;
  }

  /**
   * Swaps the list getView reads and the adapter's own rows, so the row count follows and the
   * list refreshes.
   */
  public void setListItems(List<JSONObject> politicians) {
    this.politicians = politicians;
    clear();
    addAll(politicians);
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = context.getLayoutInflater();
    try
    {
      View rowView;
      if (ShowOfHands.isTablet()) {
        rowView = inflater.inflate(R.layout.row_politicianitem_tablet, null, true);
      }
      else {
        rowView = inflater.inflate(R.layout.row_politicianitem, null, true);
      }

      context.getWindowManager().getDefaultDisplay().getWidth();

      // Phones stripe rows by position parity: even positions get the first color and odd
      // positions the second.
      if (!ShowOfHands.isTablet()) {
        if ((position % 2) == 0)
          rowView.setBackgroundColor(Color.parseColor("#BDBFC2"));
        else
          rowView.setBackgroundColor(Color.parseColor("#D1D6D6"));
      }


      final JSONObject item = politicians.get(position);
      if (ShowOfHands.isTablet()) {
        TextView tv = (TextView) rowView.findViewById(R.id.politician_name);

        String name = "";
        // Any title other than Sen becomes Representative. For example, title Sen, first_name A,
        // last_name B and party D give "Senator A B (D)".
        if ("Sen".equals(item.getString("title")))
          name += "Senator ";
        else
          name += "Representative ";

        name += item.getString("first_name") + " " + item.getString("last_name");

        LinearLayout li = (LinearLayout) rowView.findViewById(R.id.politician_image_bg);

        if ("D".equals(item.getString("party")))
        {
          name += " (D)";
          li.setBackgroundColor(Color.parseColor("#0000fe"));
        }
        else if ("R".equals(item.getString("party"))) {
          name += " (R)";
          li.setBackgroundColor(Color.parseColor("#fe0000"));
        }
        else if ("I".equals(item.getString("party")))
        {
          name += " (I)";
        }

        tv.setText(name);

        tv = (TextView) rowView.findViewById(R.id.politician_phone);
        tv.setText(item.getString("phone"));

        tv = (TextView) rowView.findViewById(R.id.politician_fax);
        tv.setText(item.optString("fax", ""));

        tv = (TextView) rowView.findViewById(R.id.politician_twitter);
        Log.d("PoliticiansAdapter", "twitter is " + item.optString("twitter_id", ""));
        // The literal text null counts as no handle, so the field is blank and the link opens the
        // site root without a handle.
        tv.setText("null".equals(item.optString("twitter_id", "")) ? "" : item.optString("twitter_id", ""));
        tv.setClickable(true);
        // The listener casts context to TabletActivity, so a tablet row needs the adapter to be
        // hosted by that activity.
        tv.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View arg0) {
            ((TabletActivity) context).gotoLink("https://www.twitter.com/" + ("null".equals(item.optString("twitter_id", "")) ? "" : item.optString("twitter_id", "")));
          }
        });

        tv = (TextView) rowView.findViewById(R.id.politician_website);
        tv.setText(item.getString("website"));
        tv.setClickable(true);
        tv.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View arg0) {
            ((TabletActivity) context).gotoLink(item.optString("website"));
          }
        });
      }
      else {
        TextView tv = (TextView) rowView.findViewById(R.id.PoliticianName);
        tv.setText(item.getString("first_name") + " " + item.getString("last_name"));

        tv = (TextView) rowView.findViewById(R.id.PoliticianParty);
        if ("D".equals(item.getString("party")))
          tv.setText("Democrat");
        else if ("R".equals(item.getString("party")))
          tv.setText("Republican");
        else if ("I".equals(item.getString("party")))
          tv.setText("Independent");
        else
          tv.setText("Other");

        tv = (TextView) rowView.findViewById(R.id.PoliticianPosition);
        if ("Sen".equals(item.getString("title")))
          tv.setText("Senator");
        else
          tv.setText("Representative");
      }

      ImageView iv = (ImageView) rowView.findViewById(R.id.politicianPicture);
      // govtrack_id is required here. getString throws when it is missing, and the whole row
      // becomes an empty View.
      String url = "https://www.govtrack.us/data/photos/" + item.getString("govtrack_id") + "-200px.jpeg";
      Log.d("PoliticiansAdapater", "loading image " + url);
      Glide.with(context).load(url).into(iv);

      return rowView;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    return new View(context);
  }
}
