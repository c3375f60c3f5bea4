// Stand-in for the vendored sliding (reveal) menu widget that the UI kit imports: only the members the kit calls.
// Written from the kit's call sites (CKRevealViewController); not the public library.
package com.obnovia.appcorekit.vendors.SlidingMenu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * A menu view on the left, behind a content view. Showing the menu shifts the content right by
 * the behind width (translationX) and makes the menu visible; showing the content puts it back
 * and hides the menu (GONE). Changes are immediate (no animation).
 */
public class SlidingMenu extends FrameLayout
{
	private View mMenu;
	private View mContent;
	private int mBehindWidth;
	private boolean mMenuShowing;

	public SlidingMenu(Context context)
	{
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Menu width in pixels; may be changed at any time. */
	public void setBehindWidth(int width)
	{
		mBehindWidth = width;
		if (mMenu != null)
		{
			ViewGroup.LayoutParams lp = mMenu.getLayoutParams();
			if (lp != null)
			{
				lp.width = width;
				mMenu.setLayoutParams(lp);
			}
		}
		applyState();
	}

	/** Replaces the menu (behind) view; null only detaches the current one. */
	public void setMenu(View menu)
	{
		if (mMenu != null && mMenu != menu)
		{
			removeView(mMenu);
			mMenu.setVisibility(VISIBLE);
		}
		mMenu = menu;
		if (menu != null)
		{
			detach(menu);
			addView(menu, 0, new FrameLayout.LayoutParams(mBehindWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP));
		}
		applyState();
	}

	/** Replaces the content (above) view; null only detaches the current one. */
	public void setContent(View content)
	{
		if (mContent != null && mContent != content)
		{
			removeView(mContent);
			mContent.setTranslationX(0);
		}
		mContent = content;
		if (content != null)
		{
			detach(content);
			addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		applyState();
	}

	public void showMenu()
	{
		mMenuShowing = true;
		applyState();
	}

	public void showContent()
	{
		showContent(true);
	}

	/** Closes the menu; {@code animate} is accepted but the change is always immediate. */
	public void showContent(boolean animate)
	{
		mMenuShowing = false;
		applyState();
	}

	public void toggle()
	{
		if (mMenuShowing) showContent();
		else showMenu();
	}

	public boolean isMenuShowing()
	{
		return mMenuShowing;
	}

	private void applyState()
	{
		if (mContent != null) mContent.setTranslationX(mMenuShowing ? mBehindWidth : 0);
		if (mMenu != null) mMenu.setVisibility(mMenuShowing ? VISIBLE : GONE);
	}

	/** Removes the view from its current parent (this one included) so it can be (re)added. */
	private void detach(View view)
	{
		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
	}
}
