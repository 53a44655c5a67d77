package com.valvoza.soh;

import android.app.Application;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application object: state shared by the screens (poll list kind and search value, reload
 * flags, ad timing) and the screen/event tracking hooks, which only log.
 */
public class GlobalState extends Application {
    private static final String TAG = "GlobalState";

    public int pollListType = 0;
    public String pollSearchValue = "";
    public boolean shouldReloadPolls = false;
    public boolean shouldShowGuestReminder = false;
    public boolean shouldReloadComments = false;
    /** seconds between interstitial ads */
    public long adInterval;
    /** time of the last interstitial ad, in ms */
    public long lastAd;

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public void trackEvent(String category, String action, String label, long value) {
        Log.d(TAG, "event " + category + " " + action + " " + label + " " + value);
    }

    public void trackScreen(String screenName) {
        Log.d(TAG, "screen " + screenName);
    }
}
