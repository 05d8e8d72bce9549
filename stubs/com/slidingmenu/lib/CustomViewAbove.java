// Small replacement for SlidingMenu's CustomViewAbove (old package com.slidingmenu.lib): the
// sliding view holding the activity's content. Each touch goes first to the MenuTouchEvent
// listener; when it returns true the menu does not drag for that touch.
package com.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class CustomViewAbove extends FrameLayout {

	public interface MenuTouchEvent {
		boolean onSetMenuTouchEvent(MotionEvent ev);
	}

	private final SlidingMenu menu;
	private final int slop;
	private MenuTouchEvent menuTouchEvent;
	private float downX, downY;
	private boolean dragged;

	CustomViewAbove(Context context, SlidingMenu menu) {
		super(context);
		this.menu = menu;
		slop = ViewConfiguration.get(context).getScaledTouchSlop() * 3;
	}

	public void setOnMenuTouchEvent(MenuTouchEvent menuTouchEvent) {
		this.menuTouchEvent = menuTouchEvent;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean own = menuTouchEvent != null && menuTouchEvent.onSetMenuTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			dragged = false;
		}
		boolean showing = menu.isMenuShowing();
		if (!own && !dragged && action == MotionEvent.ACTION_MOVE) {
			float dx = ev.getX() - downX;
			if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(ev.getY() - downY) && menu.drag(dx)) {
				dragged = true;
				if (!showing) {
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				}
			}
		}
		if (dragged)
			return true;
		if (showing) {
			// The uncovered strip of content only closes the menu on a tap.
			if (!own && action == MotionEvent.ACTION_UP)
				menu.showContent(true);
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}
