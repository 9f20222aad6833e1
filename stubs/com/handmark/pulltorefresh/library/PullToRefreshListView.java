// Stand-in for Android-PullToRefresh's list (see PullToRefreshBase): a ListView with one header
// row for the pull indicator; a pull down at the top of the list refreshes.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    private final ListView list;
    private float downY;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new ListView(context);
        list.addHeaderView(indicator, null, false);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Nothing follows the finger in this stub: a release more than the indicator's height plus
        // 50dp below the press, with row 0 showing, refreshes, whereas the library slides its
        // header out during the pull.
        list.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP && list.getFirstVisiblePosition() == 0
                        && event.getY() - downY > indicator.getHeight() + 50 * getResources().getDisplayMetrics().density) {
                    startRefresh();
                }
                return false;
            }
        });
    }

    public void setAdapter(ListAdapter adapter) {
        list.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        list.setOnItemClickListener(listener);
    }
}
