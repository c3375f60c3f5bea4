package com.obnovia.appcorekit.ui.controller;

import android.content.Context;
import android.view.View;

/**
 * Per-controller bar configuration. The bar and controller move these views into their own
 * containers, detaching them from any previous parent, so each view should be used by one item
 * only.
 */
public class CKNavigationItem
{
    /**
     * Interface notified when navigation events occur.
     */
    public interface NavigationDelegate
    {
        /**
         * Called to notify the processing of a push view controller operation is about to start.
         * 
         * @param viewController The associated view controller to be pushed.
         * @param animated Whether or not the push operation is animated.
         */
        void willPushToViewController(CKViewController viewController, boolean animated);
    
        /**
         * Called to notify the processing of a push view controller operation has just finished.
         * 
         * @param viewController The associated view controller to be pushed.
         * @param animated Whether or not the push operation is animated.
         */
        void didPushToViewController(CKViewController viewController, boolean animated);
    
        /**
         * Called to notify the processing of a pop view controller operation is about to start.
         * 
         * @param viewController The associated view controller to be popped.
         * @param animated Whether or not the pop operation is animated.
         */
        void willPopToViewController(CKViewController viewController, boolean animated);
    
        /**
         * Called to notify the processing of a pop view controller operation has just finished.
         * 
         * @param viewController The associated view controller to be popped.
         * @param animated Whether or not the pop operation is animated.
         */
        void didPopToViewController(CKViewController viewController, boolean animated);
    }
    
    /**
     * Delegate notified when navigation events occur.
     */
    protected NavigationDelegate navigationDelegate = null;
    /**
     * Back button view.
     */
    protected View backButtonView = null;
    /**
     * Left view.
     */
    protected View leftView = null;
    /**
     * Right view.
     */
    protected View rightView = null;
    /**
     * Title view.
     */
    protected View titleView = null;
    /**
     * Toolbar view.
     */
    protected View toolbar = null;
    /**
     * Editing navigation bar view.
     */
    protected View editingNavigationBar = null;
    /**
     * View title.
     */
    protected String title = null;
    /**
     * Title identifier.
     */
    protected int titleIdentifier = -1;
    /**
     * Context associated with this navigation item.
     */
    protected Context context = null;
    
    /**
     * Constructor.
     * 
     * @param context The context associated with this navigation item.
     */
    public CKNavigationItem(Context context)
    {
        // Used only to resolve titleIdentifier into a string in getTitle.
        this.context = context;
    }
    
    @Override
    protected void finalize() throws Throwable 
    {
        backButtonView = null;
        leftView = null;
        rightView = null;
        titleView = null;
        toolbar = null;
        title = null;
        navigationDelegate = null;
        editingNavigationBar = null;
        super.finalize();
    }
    
    /**
     * Sets the delegate to be notified when navigation events occur.
     * 
     * @param delegate The delegate to be notified when navigation events occur.
     */
    public void setNavigationDelegate(NavigationDelegate delegate)
    {
        // Called by the navigation controller for transitions leaving the controller that owns
        // this item.
        this.navigationDelegate = delegate;
    }
    
    /**
     * Retrieves the delegate to be notified when navigation events occur.
     * 
     * @return The delegate to be notified when navigation events occur.
     */
    public NavigationDelegate getNavigationDelegate()
    {
        return this.navigationDelegate;
    }
    
    /**
     * Sets the back button view.
     * 
     * @param backButtonView The back button view to set.
     */
    public void setBackButton(View backButtonView)
    {
        // The navigation controller also sets this when it creates a default back button, and
        // reuses it on later updates.
        this.backButtonView = backButtonView;
    }
    
    /**
     * Retrieves the back button view.
     * 
     * @return The back button view or null
     */
    public View getBackButtonView()
    {
        return this.backButtonView;
    }
    
    /**
     * Sets the left view.
     * 
     * @param leftView The left view to set.
     */
    public void setLeftView(View leftView)
    {
        // When set, takes precedence over the back button. It receives id 3 if its own id is not
        // positive.
        this.leftView = leftView;
    }
    
    /**
     * Retrieves the left view.
     * 
     * @return The left view or null
     */
    public View getLeftView()
    {
        return this.leftView;
    }
    
    /**
     * Sets the right view.
     * 
     * @param rightView The right view to set.
     */
    public void setRightView(View rightView)
    {
        // Receives id 4 if its own id is not positive.
        this.rightView = rightView;
    }

    /**
     * Retrieves the right view.
     * 
     * @return The right view or null
     */
    public View getRightView()
    {
        return this.rightView;
    }

    /**
     * Sets the title view.
     * 
     * @param titleView The title view to set.
     */
    public void setTitleView(View titleView)
    {
        this.titleView = titleView;
    }
    
    /**
     * Retrieves the title view.
     * 
     * @return The title view or null.
     */
    public View getTitleView()
    {
        return this.titleView;
    }
    
    /**
     * Sets the toolbar view.
     * 
     * @param toolbar The toolbar view to set.
     */
    public void setToolbar(View toolbar)
    {
        // Moved into the navigation controller's toolbar container whenever this item's controller
        // is on top.
        this.toolbar = toolbar;
    }
    
    /**
     * Retrieves the toolbar view.
     * 
     * @return The toolbar view or null.
     */
    public View getToolbar()
    {
        return this.toolbar;
    }
    
    /**
     * Sets the view title.
     * 
     * @param title The view title to set.
     */
    public void setTitle(String title)
    {
        this.title = title;
    }
    
    /**
     * Retrieves the view title.
     * 
     * @return The view title or null.
     */
    public String getTitle()
    {
        // An explicit title wins. Otherwise an identifier above 0 is looked up as a string
        // resource, and 0 or the default -1 gives null.
        return this.title != null ? this.title : this.titleIdentifier > 0 ? this.context.getResources().getString(this.titleIdentifier) : null;
    }
    
    /**
     * Sets the title identifier (use to identify a string resource).
     * 
     * @param titleIdentifier The title identifier to configure.
     */
    public void setTitleIdentifier(int titleIdentifier)
    {
        this.titleIdentifier = titleIdentifier;
    }
    
    /**
     * Retrieves the title identifier.
     * 
     * @return The title identifier or -1
     */
    public int getTitleIdentifier()
    {
        // -1 means no resource title has been set.
        return this.titleIdentifier;
    }

    /**
     * Sets the editing navigation bar view.
     * 
     * @param editingNavigationBar The editing navigation bar view to set.
     */
    public void setEditingNavigationBar(View editingNavigationBar)
    {
        // Swapped in place of the current navigation bar when the owning controller enters
        // editing, and swapped back when it leaves editing.
        this.editingNavigationBar = editingNavigationBar;
    }
    
    /**
     * Retrieves the editing navigation bar view.
     * 
     * @return The editing navigation bar view or null
     */
    public View getEditingNavigationBar()
    {
        return this.editingNavigationBar;
    }
}
