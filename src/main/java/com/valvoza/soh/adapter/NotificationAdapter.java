/*
 * Binds JSON notification objects to list rows showing a formatted creation time and the message
 * text. Rows are reused only when the recycled view carries the notification row id. A parse
 * failure or a missing field is printed, and an empty View stands in for that row.
 */
package com.valvoza.soh.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valvoza.soh.R;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

public class NotificationAdapter extends ArrayAdapter<JSONObject> {

  private final Activity context;

  public NotificationAdapter(Activity context, List<JSONObject> notifications) {
    super(context, R.layout.row_notificationitem, notifications);
    this.context = context;
  }

  /**
   * Appends after any rows already present, so calling it twice with the same list shows each
   * notification twice.
   */
  public void setListItems(List<JSONObject> notifications) {
    for (int i = 0; i < notifications.size(); i++)
    {
      add(notifications.get(i));
    }
    notifyDataSetChanged();
  }

  @Override
  public View getView(int position, View  convertView, ViewGroup parent) {
    LayoutInflater inflater = context.getLayoutInflater();
    try
    {
      View rowView = convertView;
      if (rowView == null || rowView.getId() != R.id.notificationitem) {
        rowView = inflater.inflate(R.layout.row_notificationitem, null);
      }
      JSONObject item = getItem(position);

      // date
      DateTime dateTime = ISODateTimeFormat.dateTimeNoMillis().parseDateTime(item.optString("created", "2012-09-09T11:00:00Z"));
      Date date = dateTime.toDate();
      Format df = new SimpleDateFormat("dd-MMM hh:mma");
      TextView tv = (TextView)rowView.findViewById(R.id.notificationDate);
      tv.setText(df.format(date));

      tv = (TextView)rowView.findViewById(R.id.notification);
      // getString throws when message is absent, unlike the optString calls above, so such a row
      // falls back to the empty View.
      tv.setText(item.getString("message"));

       return rowView;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    return new View(context);
  }
}
