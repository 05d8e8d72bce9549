/*
 * List view that scrolls smoothly toward its end whenever its size changes.
 * enableSizeChanged(false) turns this off, and enableOneSkipOfSizeChanged skips it for a single
 * change.
 */
package com.dralara.arpera.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ArperaListView extends ListView {

    boolean enableSizeChanged = true;
    boolean enableOneSkipOfSizeChanged = false;

    public ArperaListView(Context context) {
        super(context);
    }

    public ArperaListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArperaListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {

        // The skip flag is cleared on the next size change even when scrolling is disabled, so it
        // covers exactly one change; getCount() is one past the last index.
        if (enableSizeChanged && !enableOneSkipOfSizeChanged){
            super.onSizeChanged(xNew, yNew, xOld, yOld);
            smoothScrollToPosition(getCount());
        }else {
            enableOneSkipOfSizeChanged = false;
            super.onSizeChanged(xNew, yNew, xOld, yOld);
        }
    }

    public void enableSizeChanged(boolean value){
        enableSizeChanged = value;
    }

    public void enableOneSkipOfSizeChanged(){
        enableOneSkipOfSizeChanged = true;
    }
}
