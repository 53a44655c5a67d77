/*
 * Renders a conversation as chat rows. Messages whose sender_screen_name matches the current
 * user's screenName use the right-side layout, and all others use the left-side layout. Two view
 * types keep the ListView from handing a left row to a right message. Each row shows the formatted
 * send time, the message text, the sender's name and the sender's avatar.
 */
package com.valvoza.soh.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valvoza.soh.R;
import com.valvoza.soh.model.UserProfile;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

public class MessageDetailAdapter extends ArrayAdapter<JSONObject> {

    private final Activity context;

    /**
     * Must be set before the list binds any row, since both getItemViewType and getView compare
     * against up.screenName.
     */
    public UserProfile up;

    public MessageDetailAdapter(Activity context, List<JSONObject> items) {
        super(context, R.layout.row_messageitem, items);
        this.context = context;
    }

    public void setListItems(List<JSONObject> messageItems) {
        for (int i = 0; i < messageItems.size(); i += 1) {
            add(messageItems.get(i));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 marks the user's own messages and type 1 marks everyone else's. This split must
        // match the layout choice in getView for recycling to work.
        return up.screenName.equals(getItem(position).optString("sender_screen_name")) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = null;
        try {
            final JSONObject message = getItem(position);
            if (up.screenName.equals(message.optString("sender_screen_name"))) {
                // The id check guards against a recycled view of the other layout, inflating a
                // fresh row instead.
                if (view == null || view.getId() != R.id.right_messageitem) {
                    rowView = inflater.inflate(R.layout.row_right_messageitem, null);
                } else {
                    rowView = view;
                }
            } else {
                if (view == null || view.getId() != R.id.left_messageitem) {
                    rowView = inflater.inflate(R.layout.row_left_messageitem, null);
                } else {
                    rowView = view;
                }
            }
            // A message without "created" falls back to the fixed default timestamp. The strict
            // no-millis ISO parser throws on fractional seconds, and the catch then turns the row
            // into an empty View.
            String dateValue = message.optString("created", "2012-09-09T11:00:00Z");
            DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
            Date d = parser.parseDateTime(dateValue).toDate();
            // The parsed instant is formatted in the device's default time zone and locale.
            Format formatter = new SimpleDateFormat("dd-MMM hh:mma");
            TextView messageDate = (TextView) rowView.findViewById(R.id.messageDate);
            messageDate.setText(formatter.format(d));

            TextView message_text = (TextView) rowView.findViewById(R.id.message_summary);
            // getString throws when "message" is missing, and the row then becomes an empty View.
            message_text.setText(message.getString("message"));

            TextView screenName = (TextView) rowView.findViewById(R.id.screenName);
            ImageView avatarImage = (ImageView) rowView.findViewById(R.id.avatarImage);

            screenName.setText(message.optString("sender_screen_name"));
            if (message.optString("sender_avatar_url", "").length() > 5) {
                // Clears the recycled image first so an old avatar is not shown while Glide loads
                // the new one.
                avatarImage.setImageResource(0);
                Glide.with(context)
                        .load(message.optString("sender_avatar_url"))
                        .into(avatarImage);
            } else {
                // Cancels a load a recycled row may still have pending for another sender.
                Glide.with(context).clear(avatarImage);
                avatarImage.setImageResource(R.drawable.default_avatar);
            }
        } catch (Exception e) {
            e.printStackTrace();
            rowView = new View(context);
        }
        return rowView;
    }
}
