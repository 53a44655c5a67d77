/*
 * Builds the navigation menu rows from string labels. Each row gets a dark background and light
 * text, then a per-label icon. The label equal to the static lastSelected is highlighted with a
 * white background, dark text and the "on" icon. The MY PROFILE row loads the user's avatar from
 * the public up field, and the SOH INFO row shows the app's version name. Any exception during
 * binding replaces the row with an empty View.
 */
package com.valvoza.soh.adapter;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valvoza.soh.R;
import com.valvoza.soh.model.UserProfile;

import java.util.List;

public class HomeAdapter extends ArrayAdapter<String> {

    private final Activity context;

    /**
     * Must be set before the MY PROFILE row is bound. Otherwise reading avatarUrl throws, and that
     * row becomes an empty View.
     */
    public UserProfile up;

    public HomeAdapter(Activity context, List<String> items) {
        super(context, R.layout.row_home, items);
        this.context = context;
    }

    public void setListItems(List<String> items) {
        for (int i = 0; i < items.size(); i += 1) {
            add(items.get(i));
        }
        notifyDataSetChanged();
    }

    /**
     * Static, so the highlight choice is shared by every HomeAdapter instance and persists across
     * them.
     */
    private static String lastSelected = "";

    public void setLastSelected(String lastSelected) {
        HomeAdapter.lastSelected = lastSelected;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = null;
        try {
            // A recycled view is reused only when its root id is home_row_layout.
            if (view == null || view.getId() != R.id.home_row_layout) {
                rowView = inflater.inflate(R.layout.row_home, null);
            } else {
                rowView = view;
            }

            context.getWindowManager().getDefaultDisplay().getWidth();


            String item = getItem(position);
            ImageView iconView = (ImageView) rowView.findViewById(R.id.homeRowImage);
            TextView item_labelView = (TextView) rowView.findViewById(R.id.homeRowLabel);
            item_labelView.setText(item);
            // Colors are reset on every bind so a recycled row that was highlighted does not stay
            // highlighted.
            rowView.setBackgroundColor(Color.parseColor("#404040"));
            item_labelView.setTextColor(Color.parseColor("#bbbbbb"));

            TextView versionView = (TextView) rowView.findViewById(R.id.versionLabel);
            // The version label is hidden by default so only the SOH INFO row shows it, even when
            // rows are recycled.
            versionView.setVisibility(View.GONE);

            if ("POLLS".equals(item)) {
                if ("POLLS".equals(lastSelected)) {
                    iconView.setImageResource(R.drawable.polls_on);
                    rowView.setBackgroundColor(Color.WHITE);
                    item_labelView.setTextColor(Color.parseColor("#404040"));
                } else {
                    iconView.setImageResource(R.drawable.polls_off);
                }
            }
            if ("PEOPLE".equals(item)) {
                if ("PEOPLE".equals(lastSelected)) {
                    iconView.setImageResource(R.drawable.people_on);
                    rowView.setBackgroundColor(Color.WHITE);
                    item_labelView.setTextColor(Color.parseColor("#404040"));
                } else {
                    iconView.setImageResource(R.drawable.people_off);
                }
            }
            if ("RATE US".equals(item)) {
                if ("RATE US".equals(lastSelected)) {
                    iconView.setImageResource(R.drawable.rateus_on);
                    rowView.setBackgroundColor(Color.WHITE);
                    item_labelView.setTextColor(Color.parseColor("#404040"));
                } else {
                    iconView.setImageResource(R.drawable.rateus_off);
                }
            }

            // This row never gets the highlighted look. Its avatar is loaded when avatarUrl is
            // longer than one character, and otherwise the default avatar is kept.
            if ("MY PROFILE".equals(item)) {
                iconView.setImageResource(R.drawable.default_avatar);
                item_labelView.setText("MY PROFILE");
                if (up.avatarUrl != null && up.avatarUrl.length() > 1) {
                    Glide.with(context)
                            .load(up.avatarUrl)
                            .into(iconView);
                } else {
                    iconView.setImageResource(R.drawable.default_avatar);
                }
            }

            if ("NOTIFICATIONS".equals(item)) {
                if ("NOTIFICATIONS".equals(lastSelected)) {
                    iconView.setImageResource(R.drawable.notifications_on);
                    rowView.setBackgroundColor(Color.WHITE);
                    item_labelView.setTextColor(Color.parseColor("#404040"));
                } else {
                    iconView.setImageResource(R.drawable.notifications_off);
                }
            }

            if ("MESSAGES".equals(item)) {
                if ("MESSAGES".equals(lastSelected)) {
                    // MESSAGES, RULES, SOH INFO and PRIVACY all use the same pair of info icons.
                    iconView.setImageResource(R.drawable.info_on);
                    rowView.setBackgroundColor(Color.WHITE);
                    item_labelView.setTextColor(Color.parseColor("#404040"));
                } else {
                    iconView.setImageResource(R.drawable.info_off);
                }
            }

            if ("RULES".equals(item)) {
                if ("RULES".equals(lastSelected)) {
                    iconView.setImageResource(R.drawable.info_on);
                    rowView.setBackgroundColor(Color.WHITE);
                    item_labelView.setTextColor(Color.parseColor("#404040"));
                } else {
                    iconView.setImageResource(R.drawable.info_off);
                }
            }

            if ("SOH INFO".equals(item)) {
                // getPackageInfo can throw NameNotFoundException, which the outer catch turns into
                // an empty row.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionView.setVisibility(View.VISIBLE);
                versionView.setText(pInfo.versionName);
                // This row is highlighted when lastSelected is "INFO", not when it matches the row
                // label "SOH INFO".
                if ("INFO".equals(lastSelected)) {
                    iconView.setImageResource(R.drawable.info_on);
                    rowView.setBackgroundColor(Color.WHITE);
                    item_labelView.setTextColor(Color.parseColor("#404040"));
                } else {
                    iconView.setImageResource(R.drawable.info_off);
                }
            }

            if ("PRIVACY".equals(item)) {
                if ("PRIVACY".equals(lastSelected)) {
                    iconView.setImageResource(R.drawable.info_on);
                    rowView.setBackgroundColor(Color.WHITE);
                    item_labelView.setTextColor(Color.parseColor("#404040"));
                } else {
                    iconView.setImageResource(R.drawable.info_off);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            rowView = new View(context);
        }
        return rowView;
    }
}
