/*
 * Widens EditText by forwarding every selection change, after the default handling, to an optional
 * listener set through setOnSelectorChangeListener.
 */
package com.dralara.arpera.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that reports each selection change to its listener.
 */
public class BetterEditText extends EditText {

    private OnSelectorChangeListener onSelectorChangeListener;

    public BetterEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnSelectorChangeListener {
        void onSelectionChange(int selStart, int selEnd);
    }

    public void setOnSelectorChangeListener(OnSelectorChangeListener listener) {
        onSelectorChangeListener = listener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // The listener is optional; with none set, selection changes are only handled by EditText.
        if (onSelectorChangeListener != null)
            onSelectorChangeListener.onSelectionChange(selStart, selEnd);
    }
}
