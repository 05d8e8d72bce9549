/*
 * Detects when horizontal scrolling has come to rest by polling. startScrollerTask records the
 * scroll offset and posts a check for later. If the offset has not changed, the check notifies the
 * registered listener. Otherwise it records the new offset and posts itself again.
 */
package com.dralara.arpera.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ArperaHorizontalScrollView extends HorizontalScrollView {

    /**
     * Polling interval in milliseconds, passed to postDelayed.
     */
    private int newCheck = 100;

    private OnScrollStoppedListener onScrollStoppedListener;

    public ArperaHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollStoppedListener(OnScrollStoppedListener listener) {
        this.onScrollStoppedListener = listener;
    }

    public static interface OnScrollStoppedListener {
        void onScrollStopped();
    }

    private Runnable scrollerTask = new Runnable() {
        public void run() {
            // Equal offsets one interval apart count as stopped: 240 then 240 fires the listener,
            // while 240 then 310 schedules another check.
            int newPosition = getScrollX();
            if (initialPosition - newPosition == 0) {//has stopped
                if (onScrollStoppedListener != null) {
                    onScrollStoppedListener.onScrollStopped();
                }
            } else {
                initialPosition = getScrollX();
                ArperaHorizontalScrollView.this.postDelayed(scrollerTask, newCheck);
            }
        }
    };
    private int initialPosition;

    public void startScrollerTask() {
        initialPosition = getScrollX();
        ArperaHorizontalScrollView.this.postDelayed(scrollerTask, newCheck);
    }
}
