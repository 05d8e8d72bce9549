// Small replacement for the SlidingMenu library (old package com.slidingmenu.lib): a ViewGroup
// with a left and/or right menu behind a sliding above view. attachToActivity moves the window's
// content into the above view and puts the SlidingMenu into the decor view.
package com.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SlidingMenu extends ViewGroup {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;
	public static final int SLIDING_WINDOW = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnCloseListener {
		void onClose();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final CustomViewAbove above;
	private View menu, secondary;
	private Drawable shadow, secondaryShadow;
	private int mode = LEFT, touchMode, offset, shadowWidth;
	/** Target side: 1 left menu open, -1 right menu open, 0 closed; pos is the current fraction. */
	private int side;
	private float pos;
	private ValueAnimator anim;
	private OnOpenListener openListener;
	private OnOpenedListener openedListener;
	private OnCloseListener closeListener;
	private OnClosedListener closedListener;

	public SlidingMenu(Context context) {
		super(context);
		above = new CustomViewAbove(context, this);
		addView(above);
	}

	/**
	 * The slideStyle argument is ignored, so the decor view's first child is always moved and the
	 * whole window slides. In the library, SLIDING_CONTENT moves only the content view and leaves
	 * the action bar in place.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		Drawable background = a.getDrawable(0);
		a.recycle();
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View content = decor.getChildAt(0);
		if (background != null)
			content.setBackgroundDrawable(background);
		decor.removeView(content);
		above.addView(content);
		decor.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public CustomViewAbove getCustomViewAbove() {
		return above;
	}

	public void setMode(int mode) {
		this.mode = mode;
		requestLayout();
		applyPos();
	}

	public int getMode() {
		return mode;
	}

	public void setMenu(int res) {
		menu = replace(menu, res);
	}

	public void setSecondaryMenu(int res) {
		secondary = replace(secondary, res);
	}

	public View getSecondaryMenu() {
		return secondary;
	}

	private View replace(View old, int res) {
		if (old != null)
			removeView(old);
		View v = LayoutInflater.from(getContext()).inflate(res, null);
		addView(v, 0);
		applyPos();
		return v;
	}

	public void setTouchModeAbove(int touchMode) {
		this.touchMode = touchMode;
	}

	public void setBehindScrollScale(float scale) {
		// The menus never scroll with the above view here.
	}

	public void setBehindOffset(int offset) {
		this.offset = offset;
		requestLayout();
	}

	public void setShadowWidth(int width) {
		shadowWidth = width;
		invalidate();
	}

	public void setShadowDrawable(int res) {
		shadow = getResources().getDrawable(res);
		invalidate();
	}

	public void setSecondaryShadowDrawable(int res) {
		secondaryShadow = getResources().getDrawable(res);
		invalidate();
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	public boolean isMenuShowing() {
		return side != 0;
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (isMenuShowing())
			showContent(animate);
		else
			showMenu(animate);
	}

	public void showMenu(boolean animate) {
		open(mode == RIGHT ? -1 : 1, animate);
	}

	public void showSecondaryMenu(boolean animate) {
		if (mode == LEFT_RIGHT && secondary != null)
			open(-1, animate);
	}

	public void showContent(boolean animate) {
		open(0, animate);
	}

	/** A horizontal drag on the above view: opens the menu on that side, or closes. */
	boolean drag(float dx) {
		// Only full-screen mode lets a drag open or close a menu here. In the library's margin
		// mode a drag that starts near the screen edge also works, but in this stub it does
		// nothing.
		if (touchMode != TOUCHMODE_FULLSCREEN)
			return false;
		int to;
		if (side != 0)
			to = (dx > 0) == (side < 0) ? 0 : side;
		else if (dx > 0)
			to = leftView() != null ? 1 : 0;
		else
			to = rightView() != null ? -1 : 0;
		if (to == side)
			return false;
		open(to, true);
		return true;
	}

	private void open(int to, boolean animate) {
		if (to == side)
			return;
		side = to;
		if (to != 0 && openListener != null)
			openListener.onOpen();
		if (to == 0 && closeListener != null)
			closeListener.onClose();
		if (anim != null) {
			anim.removeAllListeners();
			anim.cancel();
			anim = null;
		}
		if (!animate || getWidth() == 0) {
			pos = to;
			applyPos();
			settled();
			return;
		}
		anim = ValueAnimator.ofFloat(pos, to).setDuration(250);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				pos = (Float) animation.getAnimatedValue();
				applyPos();
			}
		});
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				anim = null;
				settled();
			}
		});
		anim.start();
	}

	private void settled() {
		if (side != 0) {
			if (openedListener != null)
				openedListener.onOpened();
		} else if (closedListener != null) {
			closedListener.onClosed();
		}
	}

	private View leftView() {
		return mode == RIGHT ? null : menu;
	}

	private View rightView() {
		return mode == RIGHT ? menu : mode == LEFT_RIGHT ? secondary : null;
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - offset);
	}

	private void applyPos() {
		above.setTranslationX(pos * menuWidth());
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			if (c != above)
				c.setVisibility((c == leftView() && pos > 0) || (c == rightView() && pos < 0) ? VISIBLE : INVISIBLE);
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = getDefaultSize(0, widthSpec), h = getDefaultSize(0, heightSpec);
		setMeasuredDimension(w, h);
		int hs = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		int ms = MeasureSpec.makeMeasureSpec(Math.max(0, w - offset), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			c.measure(c == above ? MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY) : ms, hs);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l, h = b - t, mw = Math.max(0, w - offset);
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			if (c == above)
				c.layout(0, 0, w, h);
			else if (c == rightView())
				c.layout(w - mw, 0, w, h);
			else
				c.layout(0, 0, mw, h);
		}
		applyPos();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int x = (int) above.getTranslationX();
		Drawable d = x > 0 ? (mode == RIGHT ? null : shadow) : x < 0 ? (mode == RIGHT ? shadow : secondaryShadow) : null;
		if (d != null) {
			int edge = x > 0 ? x : getWidth() + x;
			d.setBounds(x > 0 ? edge - shadowWidth : edge, 0, x > 0 ? edge : edge + shadowWidth, getHeight());
			d.draw(canvas);
		}
	}
}
