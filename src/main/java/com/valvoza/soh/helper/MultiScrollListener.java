/*
 * Fans one AbsListView's scroll callbacks out to any number of listeners, in the order they were
 * added. This lets several listeners share a list that holds only one scroll listener itself.
 */
package com.valvoza.soh.helper;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import java.util.ArrayList;
import java.util.List;

public class MultiScrollListener implements OnScrollListener {

    List<OnScrollListener> mListeners =
            new ArrayList<OnScrollListener>();

    /**
     * There is no duplicate check, so a listener added twice is called twice per event. Each
     * removeListener call drops one copy.
     */
    public void addScrollListener(OnScrollListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(OnScrollListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        for (OnScrollListener l : mListeners) {
            try {
                // An exception from one listener is printed and skipped, so the listeners after it
                // still receive the event.
                l.onScrollStateChanged(view, scrollState);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        for (OnScrollListener l : mListeners) {
            try {
                l.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
