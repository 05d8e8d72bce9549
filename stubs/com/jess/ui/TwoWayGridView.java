// Small replacement for the TwoWayGridView library's grid (com.jess.ui.TwoWayGridView): lays out
// the adapter's cells as a GridView does and reports clicks to AdapterView.OnItemClickListener.
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;

public class TwoWayGridView extends TwoWayAbsListView {

	public TwoWayGridView(Context context) {
		super(context);
	}

	public TwoWayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoWayGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
