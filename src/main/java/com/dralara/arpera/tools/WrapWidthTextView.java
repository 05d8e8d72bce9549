package com.dralara.arpera.tools;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView as wide as its longest laid-out line plus padding, where a plain TextView takes the
 * whole width it is given as soon as its text wraps.
 */
public class WrapWidthTextView extends TextView {

    public WrapWidthTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Layout layout = getLayout();
        if (layout == null)
            return;
        float longest = 0;
        for (int i = 0; i < layout.getLineCount(); i++)
            longest = Math.max(longest, layout.getLineMax(i));
        int width = (int) Math.ceil(longest) + getCompoundPaddingLeft() + getCompoundPaddingRight();
        if (width < getMeasuredWidth())
            setMeasuredDimension(width, getMeasuredHeight());
    }
}
