/*
 * Stand-in for SlidingMenu's com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (the menu that
 * BaseActivity slides in from the left): a FrameLayout holding the menu view behind the content
 * view. Showing the menu moves the content aside (translationX); a tap on the moved content slides
 * it back. setTouchModeAbove picks where a rightward swipe on the content opens the menu.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** Swipe from the left margin only, or from anywhere on the content. */
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private View mMenu;
	private View mContent;
	private boolean mMenuShowing;
	private boolean mTapToClose;
	private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;
	private float mDownX, mDownY;
	private final int mTouchSlop;
	// Width of the left edge that starts a swipe in margin mode, and of the content left in sight.
	private final int mMargin;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMargin = (int) (48 * context.getResources().getDisplayMetrics().density);
	}

	public void setMenu(View menu) {
		if (mMenu != null) {
			removeView(mMenu);
		}
		mMenu = menu;
		mMenu.setVisibility(mMenuShowing ? VISIBLE : INVISIBLE);
		addView(mMenu, 0);
	}

	public void setContent(View content) {
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = content;
		addView(mContent);
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void showMenu() {
		mMenuShowing = true;
		mMenu.setVisibility(VISIBLE);
		mContent.animate().translationX(getWidth() - mMargin);
	}

	public void showContent() {
		mMenuShowing = false;
		mContent.animate().translationX(0).withEndAction(new Runnable() {
			@Override
			public void run() {
				if (!mMenuShowing) {
					mMenu.setVisibility(INVISIBLE);
				}
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			// With the menu shown, a touch on the moved content belongs to this view, not to the content.
			mTapToClose = mMenuShowing && mDownX >= mContent.getTranslationX();
			return mTapToClose;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			boolean swipeStart = mTouchModeAbove == TOUCHMODE_FULLSCREEN
					|| (mTouchModeAbove == TOUCHMODE_MARGIN && mDownX < mMargin);
			if (!mMenuShowing && swipeStart && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				showMenu();
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mTapToClose && ev.getActionMasked() == MotionEvent.ACTION_UP) {
			mTapToClose = false;
			showContent();
		}
		return mMenuShowing;
	}
}
