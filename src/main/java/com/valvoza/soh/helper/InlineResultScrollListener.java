/*
 * Pauses every inline result animation while its list is dragged or flung and resumes them once
 * scrolling stops, through the static shouldAnimate flag. Scroll position is ignored.
 */
package com.valvoza.soh.helper;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import java.util.ArrayList;
import java.util.List;

public class InlineResultScrollListener implements OnScrollListener {

    List<OnScrollListener> mListeners =
            new ArrayList<OnScrollListener>();

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (scrollState == SCROLL_STATE_IDLE) {
            InlineResultAnimation.shouldAnimate = true;
        } else {
            InlineResultAnimation.shouldAnimate = false;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
