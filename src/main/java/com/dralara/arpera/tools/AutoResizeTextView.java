/*
 * Shrinks the text in 1 px steps during layout until it fits the view. Any text change or min-size
 * change sets needsResize and requests layout; onLayout then tries sizes from the inflated size
 * downward until fits accepts one or the min size is reached. All sizes are in pixels.
 */
package com.dralara.arpera.tools;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size it was inflated with down to the min size, until
 * the text fits its width, its height and its max lines.
 */
public class AutoResizeTextView extends TextView {

    private float maxTextSize;
    /**
     * The default floor is 20 px.
     */
    private float minTextSize = 20;
    private boolean needsResize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The size from inflation is the ceiling every resize starts from.
        maxTextSize = getTextSize();
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        needsResize = true;
        requestLayout();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        needsResize = true;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed || needsResize) {
            needsResize = false;
            int w = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int h = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
            // A view with no room yet is skipped; the next layout retries.
            if (w > 0 && h > 0) {
                float size = maxTextSize;
                // For example, from 30 px with a 20 px floor this tries 30, 29 and so on, and
                // stops at 20 even if the text still does not fit.
                while (size > minTextSize && !fits(size, w, h))
                    size = Math.max(minTextSize, size - 1);
                // The size is only set when it differs, because setting it requests another
                // layout.
                if (size != getTextSize())
                    super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    private boolean fits(float size, int w, int h) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(getText(), paint, w, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        int lines = layout.getLineCount();
        // getMaxLines counts only when it is positive.
        if (layout.getHeight() > h || (getMaxLines() > 0 && lines > getMaxLines()))
            return false;
        for (int i = 0; i < lines; i++)
            if (layout.getLineWidth(i) > w)
                return false;
        return true;
    }
}
