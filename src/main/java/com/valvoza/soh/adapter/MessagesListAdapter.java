/*
 * Binds JSON message objects to inbox rows, each showing a formatted creation time, the message
 * text and the other party's screen name and avatar loaded with Glide. getView decides who the
 * other party is by comparing the sender with up, and on tablets it asks mtf which message is
 * selected. Any exception while binding a row is printed, and an empty View is returned for that
 * position.
 */
package com.valvoza.soh.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.tablet.messages.MessagesTabletFragment;
import com.valvoza.soh.model.UserProfile;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

public class MessagesListAdapter extends ArrayAdapter<JSONObject> {

  private final Activity context;
  /**
   * getView reads up.screenName on every row, so up must be assigned before the list first draws.
   */
  public UserProfile up;
  /**
   * Only read on tablets. The row whose id equals selectedMessage's id shows the indicator, and
   * other rows keep its space hidden.
   */
  public MessagesTabletFragment mtf = null;

  public MessagesListAdapter(Activity context, List<JSONObject> messages) {
    super(context, R.layout.row_messageitem, messages);
    this.context = context;
  }

  public void setListItems(List<JSONObject> messages) {
    for (int i = 0; i < messages.size(); i++)
    {
      add(messages.get(i));
    }
    notifyDataSetChanged();
  }

  @Override
  public View getView(int position, View  convertView, ViewGroup parent) {
    LayoutInflater inflater = context.getLayoutInflater();
    try
    {
      View rowView = convertView;
      // A recycled view is reused only if its id matches the message row; any other view is
      // replaced by a fresh inflation.
      if (rowView == null || rowView.getId() != R.id.messageitem) {
        rowView = inflater.inflate(R.layout.row_messageitem, null);
      }
      JSONObject item = getItem(position);

      // The created field must be ISO-8601 without milliseconds. A value with fractional seconds
      // throws here, and the row becomes the empty View from the catch.
      DateTime dateTime = ISODateTimeFormat.dateTimeNoMillis().parseDateTime(item.optString("created", "2012-09-09T11:00:00Z"));
      Date date = dateTime.toDate();
      Format df = new SimpleDateFormat("dd-MMM hh:mma");

      TextView tv = (TextView)rowView.findViewById(R.id.messageDate);
      tv.setText(df.format(date));
      View sv = rowView.findViewById(R.id.selected_indicator);
      if (!ShowOfHands.isTablet()) {
        sv.setVisibility(View.GONE);
      }
      else {
        sv.setVisibility(View.INVISIBLE);
        if (mtf.selectedMessage != null && mtf.selectedMessage.optInt("id") == item.optInt("id"))
          sv.setVisibility(View.VISIBLE);
      }

      tv = (TextView)rowView.findViewById(R.id.message_summary);
      tv.setText(item.getString("message"));

      tv = (TextView)rowView.findViewById(R.id.screenName);

      ImageView iv = (ImageView)rowView.findViewById(R.id.avatarImage);
      // Resets the avatar first, cancelling any load still pending for the previous row, so a
      // recycled row never keeps or later gets the previous row's picture.
      Glide.with(context).clear(iv);
      iv.setImageResource(R.drawable.default_avatar);

      // A top-level message (parent_id 0) sent by the current user shows its recipient. Replies
      // and messages from others show the sender.
      if (up.screenName.equals(item.optString("sender_screen_name")) && item.optInt("parent_id") == 0) {
        // This is me.  Load the recipient
        Log.d("MessageListAdapater", "show recipient " + item.optString("recipient_avatar_url", "").length());

        tv.setText(item.optString("recipient_screen_name"));

        // URLs of five characters or fewer count as absent and keep the default avatar. Otherwise
        // the placeholder is cleared before Glide fills the view.
        if (item.optString("recipient_avatar_url", "").length() > 5) {
          iv.setImageResource(0);
          Glide.with(context).load(item.optString("recipient_avatar_url")).into(iv);
        }
        else {
          iv.setImageResource(R.drawable.default_avatar);
        }
      }
      else {
        tv.setText(item.optString("sender_screen_name"));
        if (item.optString("sender_avatar_url", "").length() > 5) {
          iv.setImageResource(0);
          Glide.with(context).load(item.optString("sender_avatar_url")).into(iv);
        }
        else {
          iv.setImageResource(R.drawable.default_avatar);
        }
      }

      return rowView;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    return new View(context);
  }
}
