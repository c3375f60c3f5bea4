/*
 * Splits a controller's screen between a content child and a behind (menu) child, hosted in a
 * SlidingMenu that is built when this controller's view loads. Window/context hand-off, unloading
 * and every appear/disappear callback are forwarded to whichever children are set. Child views are
 * placed into the menu on viewWillAppear and cleared from it on viewDidDisappear. The setters swap
 * a child mid-display by tearing the old one down and, if this controller is showing, inserting
 * and appearing the new one. Back presses go to the content child first, then open the menu.
 */
package com.obnovia.appcorekit.ui.controller;

import android.content.Context;
import android.widget.LinearLayout;

import com.obnovia.appcorekit.vendors.SlidingMenu.SlidingMenu;

/**
 * <b>CKViewController Implementation for the <u>Reveal Mecanism</u></b>
 * Contains two view controllers :
 * <ul>
 * <li>content view controller displayed from the 0x position
 * <li>behind view controller displayed from the (-content_width) to the 0x position
 * </ul>
 */
public class CKRevealViewController extends CKViewController
{
	CKViewController behindViewController = null;
	CKViewController contentViewController = null;
	private SlidingMenu mSlidingMenu;
	/**
	 * Menu width in pixels handed to SlidingMenu.setBehindWidth; kept here so a width set before
	 * the view loads is applied in viewDidLoad.
	 */
	private int mWidth;

    /**
     * constructor
     * @param _behindViewController the view controller displayed from the (-content_width) to the 0x position
     * @param _contentViewController the view controller displayed from the 0x position
     */
	public CKRevealViewController(CKViewController _behindViewController, CKViewController _contentViewController)
	{
		super();
		behindViewController = _behindViewController;
		contentViewController = _contentViewController;
        mWidth = 500;
		// At this point the base window and context are still unset, so the children get real
		// values only once the window calls the override below.
		if (behindViewController != null)
		{
			behindViewController.setWindowAndContextContext(getWindow(), getContext());
			behindViewController.parentViewController = this;
		}
		if (contentViewController != null)
		{
			contentViewController.setWindowAndContextContext(getWindow(), getContext());
			contentViewController.parentViewController = this;
		}
	}

	@Override
	protected void setWindowAndContextContext(CKWindow window, Context context) {
		// Passes the same window and context down, so children added in the constructor pick them
		// up when the window attaches this controller.
		super.setWindowAndContextContext(window, context);
		if (behindViewController != null)
        {
			behindViewController.setWindowAndContextContext(window, context);
        }
		if (contentViewController != null)
        {
			contentViewController.setWindowAndContextContext(window, context);
        }
	}
	
	@Override
	protected void unloadView()
	{
		super.unloadView();
		if (behindViewController != null)
        {
			behindViewController.unloadView();
        }
		if (contentViewController != null)
        {
			contentViewController.unloadView();
        }
	}
	
    /* (non-Javadoc)
     * @see com.obnovia.appcorekit.ui.controller.CKViewController#finalize()
     */
    @Override
    protected void finalize() throws Throwable
    {
        behindViewController = null;
        contentViewController = null;
        super.finalize();
    }
    
    @Override
    protected void viewDidLoad(Context context)
    {
        // mSlidingMenu exists only from here on, so toggle, showContent and showMenu need
        // getView() to have run first.
        mSlidingMenu = new SlidingMenu(context);
        mSlidingMenu.setBehindWidth(mWidth);
        // The cast holds because no layout id is passed to the base constructor, leaving
        // layoutIdentifier at -1, so the base loadView builds a LinearLayout.
        LinearLayout v = (LinearLayout) view;
		v.addView(mSlidingMenu);
        // Starts with the content panel in front, without animation.
        mSlidingMenu.showContent(false);
    }
    
	/**
	 * Set the view controller displayed behind (hidden) by the content controller 
	 * @param bvc
	 */
	public void setBehindViewController(CKViewController bvc)
	{
        // The old child is torn down only if it is on screen; a child that was set but never shown
        // is just dropped.
        if (behindViewController != null && behindViewController.isViewDisplayed())
        {
            behindViewController.viewWillDisappear(false);
            behindViewController.viewDidDisappear(false);
            behindViewController.unloadView();
        }
		behindViewController = null;
		behindViewController = bvc;
		if (behindViewController != null)
		{
			behindViewController.setWindowAndContextContext(getWindow(), getContext());
			behindViewController.parentViewController = this;
		}
        // When this controller is not on screen, the new child's view is placed into the menu on
        // the next viewWillAppear instead.
        if (isViewDisplayed() && behindViewController != null)
        {
            mSlidingMenu.setMenu(behindViewController.getView());
            behindViewController.viewWillAppear(false);
            behindViewController.viewDidAppear(false);
        }
	}
	
	/**
	 * Set the view controller displayed by the reveal controller 
	 * @param cvc
	 */
	public void setContentViewController(CKViewController cvc)
	{
        if (contentViewController != null && contentViewController.isViewDisplayed())
        {
            contentViewController.viewWillDisappear(false);
            contentViewController.viewDidDisappear(false);
            contentViewController.unloadView();
        }
		contentViewController = null;
		contentViewController = cvc;
		if (contentViewController != null)
		{
			contentViewController.setWindowAndContextContext(getWindow(), getContext());
			contentViewController.parentViewController = this;
		}
        if (isViewDisplayed() && contentViewController != null)
        {
            mSlidingMenu.setContent(contentViewController.getView());
            contentViewController.viewWillAppear(false);
            contentViewController.viewDidAppear(false);
        }
	}

	@Override
	protected void viewWillAppear(boolean animated)
	{
		super.viewWillAppear(animated);
		
		if (contentViewController != null)
		{
            // getView() loads the child's view lazily, so the child is loaded before its
            // viewWillAppear runs.
            mSlidingMenu.setContent(contentViewController.getView());
			contentViewController.viewWillAppear(animated);	
		}
		if (behindViewController != null)
		{
            mSlidingMenu.setMenu(behindViewController.getView());
            behindViewController.viewWillAppear(animated);
        }
	}

	@Override
	protected void viewDidAppear(boolean animated)
	{
		super.viewDidAppear(animated);
		if (contentViewController != null)
        {
			contentViewController.viewDidAppear(animated);
        }
		if (behindViewController != null)
        {
			behindViewController.viewDidAppear(animated);
        }
	}
	
	@Override
	protected void viewWillDisappear(boolean animated)
	{
		super.viewWillDisappear(animated);

		if (contentViewController != null)
        {
			contentViewController.viewWillDisappear(animated);
        }
		if (behindViewController != null)
        {
			behindViewController.viewWillDisappear(animated);
        }
	}
	
	@Override
	protected void viewDidDisappear(boolean animated)
	{
		super.viewDidDisappear(animated);
        if (contentViewController != null)
        {
            contentViewController.viewDidDisappear(animated);
            // Emptying the menu's slots here pairs with the setContent/setMenu calls in
            // viewWillAppear, which put the views back on the next appearance.
            mSlidingMenu.setContent(null);
        }
        if (behindViewController != null)
        {
            behindViewController.viewDidDisappear(animated);
            mSlidingMenu.setMenu(null);
        }
	}

    /**
     * Toogle between content view and menu view
     */
    public void toggle() {
        mSlidingMenu.toggle();
    }

    /**
     * Show the content view
     */
    public void showContent() {
        mSlidingMenu.showContent();
    }

    /**
     * Show the menu view
     */
    public void showMenu() {
        mSlidingMenu.showMenu();
    }

    /**
     * Set the width of menu in pixels
     */
    public void setMenuWidth(int width) {
        mWidth = width;
        // Before viewDidLoad the width is only stored; viewDidLoad applies it.
        if(mSlidingMenu != null) {
            mSlidingMenu.setBehindWidth(mWidth);
        }
    }

    public CKViewController getContentViewController() {
        return contentViewController;
    }

    public CKViewController getBehindViewController() {
        return behindViewController;
    }

	@Override
	public boolean onBackPressed() {
		// The content child gets the first chance; the behind child is never asked.
		boolean handled = (contentViewController != null) ? contentViewController.onBackPressed() : false;
		if(!handled) {
			// Back disabled on this controller swallows the press even if the content child did
			// not handle it.
			if (!backButtonEnabled) {
				handled = true;
			} else if (!mSlidingMenu.isMenuShowing()) {
				showMenu();
				handled = true;
			}
		}
		
		return handled;
	}
}
