// Stand-in for Android-PullToRefresh's base view (com.handmark.pulltorefresh.library): the served
// 2.1.1 has no autoRefresh(), which the app calls, so this replaces it with the members called.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Holds a refreshable view under a pull indicator; a refresh calls the listener. */
public class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    protected final TextView indicator;
    private OnRefreshListener<T> listener;
    private boolean refreshing;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        indicator = new TextView(context);
        indicator.setText("下拉刷新");
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }

    /** Starts a refresh after the current call returns. */
    public void autoRefresh() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                startRefresh();
            }
        });
    }

    protected void startRefresh() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        indicator.setText("正在刷新…");
        if (listener != null) {
            listener.onRefresh(this);
        }
    }

    /**
     * Only clears the flag and the text here; the library's onRefreshComplete acts only while a
     * refresh is running and scrolls its header back out of sight.
     */
    public void onRefreshComplete() {
        refreshing = false;
        indicator.setText("下拉刷新");
    }
}
