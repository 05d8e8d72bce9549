// Small replacement for the TwoWayGridView library's TwoWayAbsListView: the base of the grid,
// here a plain android.widget.GridView, with the cell LayoutParams the adapters use.
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

public abstract class TwoWayAbsListView extends GridView {

	public static class LayoutParams extends AbsListView.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}

	public TwoWayAbsListView(Context context) {
		super(context);
	}

	public TwoWayAbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoWayAbsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
