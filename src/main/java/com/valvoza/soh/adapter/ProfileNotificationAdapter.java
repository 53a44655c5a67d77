/*
 * Shows one checkbox row per notification preference key, and writes each toggle back into the
 * static EditNotificationsProfileActivity.notify_preferences map. getView reads the key's current
 * Boolean from that map to set the checkbox, then replaces the raw key with a readable label. The
 * change listener works in reverse: it maps the label back to its key and stores true or false.
 * Because that round trip goes through the label text, a key gets written back only if its label
 * in getView matches a label tested in the listener.
 */
package com.valvoza.soh.adapter;

import android.app.Activity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.valvoza.soh.R;
import com.valvoza.soh.activity.profile.EditNotificationsProfileActivity;
import com.valvoza.soh.model.SohDataProvider;

import java.util.List;

/**
 * Items are preference keys such as "notify_like", and the shared map holds their on or off
 * values.
 */
public class ProfileNotificationAdapter extends ArrayAdapter<String> {
	private final Activity context;

	public ProfileNotificationAdapter(final Activity context, final List<String> data) {
		super(context, R.layout.row_profile_edit_notifications, data);
		this.context = context;
	}

    /**
     * Appends the keys to whatever is already in the adapter without clearing it, so calling this
     * twice with the same list shows each row twice.
     */
    public void setListItems(List<String> data) {
        for (int i = 0; i < data.size(); i++) {
            add(data.get(i));
        }
        notifyDataSetChanged();
    }

	@Override
	public View getView(final int position, final View inputView, final ViewGroup parent) {
		final LayoutInflater inflater = context.getLayoutInflater();
		final SohDataProvider profile_data_provider = new SohDataProvider(context);
		profile_data_provider.getUserProfile();
		profile_data_provider.close();
		View view = null;
		try {
			// A new row is inflated on every call and the recycled inputView is ignored, so a
			// listener never carries over from another position.
			view = inflater.inflate(R.layout.row_profile_edit_notifications, null, true);
			final Display display = context.getWindowManager().getDefaultDisplay();
			final int width = display.getWidth();

			final String notification_preference = getItem(position);
			final CheckBox checkbox = ((CheckBox) view
					.findViewById(R.id.profile_notification_checkbox));

			// If the map has no entry for this key, get returns null and booleanValue throws. The
			// catch below then turns the row into an empty View.
			final boolean notifyPref = EditNotificationsProfileActivity.notify_preferences.get(
					notification_preference).booleanValue();
			checkbox.setChecked(notifyPref);
			// Each known key gets a fixed label, for example "notify_like" becomes "Notify Comment
			// Likes". An unknown key keeps the layout's default text, and its checkbox changes
			// nothing in the map.
			if ("notify_new_poll".equals(notification_preference)) {
				checkbox.setText("Notify New SOH Polls");
			}
			if ("notify_new_user_poll".equals(notification_preference)) {
				checkbox.setText("Notify New User Polls");
			}
			if ("notify_reply".equals(notification_preference)) {
				checkbox.setText("Notify Comment Replies");
			}
			if ("notify_like".equals(notification_preference)) {
				checkbox.setText("Notify Comment Likes");
			}
			if ("notify_follower".equals(notification_preference)) {
				checkbox.setText("Notify New Follower");
			}
			if ("notify_agree".equals(notification_preference)) {
				checkbox.setText("Notify I agree with");
			}
			if ("notify_message".equals(notification_preference)) {
				checkbox.setText("Notify New Messages");
			}

			if ("notify_reask".equals(notification_preference)) {
				checkbox.setText("Notify Poll Sharing");
			}

			if ("notify_candidate_news".equals(notification_preference)) {
				checkbox.setText("Notify Candidate News");
			}

			if ("notify_candidate_polls".equals(notification_preference)) {
				checkbox.setText("Notify Candidate Polls");
			}

			if ("notify_candidate_comments".equals(notification_preference)) {
				checkbox.setText("Notify Candidate Comments");
			}

			if ("notify_mention".equals(notification_preference)) {
				checkbox.setText("Notify Poll/Comment Mentions");
			}

			if ("notify_user_poll_comments".equals(notification_preference)) {
				checkbox.setText("Notify User Poll Comments");
			}

			if ("notify_poll_close".equals(notification_preference)) {
				checkbox.setText("Notify User Poll Closing");
			}



			// The listener is attached after setChecked, so setting the initial state from the map
			// does not write that same value back.
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The label text identifies the key, for example unchecking "Notify Comment
					// Likes" stores false under "notify_like". These strings must stay identical
					// to the ones set above, or toggles are silently dropped. The checked branch
					// is handled first; the unchecked branch follows the same pairs with false.
					if (buttonView.isChecked()) {
						if ("Notify New SOH Polls".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_new_poll",
									Boolean.valueOf(true));
						}
						if ("Notify New User Polls".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_new_user_poll",
									Boolean.valueOf(true));
						}
						if ("Notify Comment Replies".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_reply",
									Boolean.valueOf(true));
						}
						if ("Notify Comment Likes".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_like",
									Boolean.valueOf(true));
						}
						if ("Notify New Follower".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_follower",
									Boolean.valueOf(true));
						}
						if ("Notify I agree with".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_agree",
									Boolean.valueOf(true));
						}
						if ("Notify New Messages".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_message",
									Boolean.valueOf(true));
						}
						if ("Notify Poll Sharing".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_reask",
									Boolean.valueOf(true));
						}
						if ("Notify Candidate News".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_candidate_news",
									Boolean.valueOf(true));
						}
						if ("Notify Candidate Polls".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_candidate_polls",
									Boolean.valueOf(true));
						}
						if ("Notify Candidate Comments".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_candidate_comments",
									Boolean.valueOf(true));
						}
						if ("Notify Poll/Comment Mentions".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_mention",
									Boolean.valueOf(true));
						}
						if ("Notify User Poll Comments".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_user_poll_comments",
									Boolean.valueOf(true));
						}
						if ("Notify User Poll Closing".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_poll_close",
									Boolean.valueOf(true));
						}

					} else {
						if ("Notify New SOH Polls".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_new_poll",
									Boolean.valueOf(false));
						}
						if ("Notify New User Polls".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_new_user_poll",
									Boolean.valueOf(false));
						}
						if ("Notify Comment Replies".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_reply",
									Boolean.valueOf(false));
						}
						if ("Notify Comment Likes".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_like",
									Boolean.valueOf(false));
						}
						if ("Notify New Follower".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_follower",
									Boolean.valueOf(false));
						}
						if ("Notify I agree with".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_agree",
									Boolean.valueOf(false));
						}
						if ("Notify New Messages".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_message",
									Boolean.valueOf(false));
						}
						if ("Notify Poll Sharing".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_reask",
									Boolean.valueOf(false));
						}
						if ("Notify Candidate News".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_candidate_news",
									Boolean.valueOf(false));
						}
						if ("Notify Candidate Polls".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_candidate_polls",
									Boolean.valueOf(false));
						}
						if ("Notify Candidate Comments".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_candidate_comments",
									Boolean.valueOf(false));
						}
						if ("Notify Poll/Comment Mentions".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_mention",
									Boolean.valueOf(false));
						}
						if ("Notify User Poll Comments".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_user_poll_comments",
									Boolean.valueOf(false));
						}
						if ("Notify User Poll Closing".equals(buttonView.getText())) {
							EditNotificationsProfileActivity.notify_preferences.put("notify_poll_close",
									Boolean.valueOf(false));
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			view = new View(context);
		}
		return view;
	}
}
