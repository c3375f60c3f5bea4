package com.obnovia.appcorekit.ui.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Base controller that owns one lazily loaded root view and forwards lifecycle steps to optional
 * handlers. Its window and context must be set before the view is first loaded.
 */
public class CKViewController{

    public interface ViewDidLoadHandler
    {
        public abstract void viewDidLoad(CKViewController viewController, Context c);
    }

    public interface ViewDidUnloadHandler
    {
        public abstract void viewDidUnload(CKViewController viewController);
    }

    public interface ViewWillAppearHandler
    {
        public abstract void viewWillAppear(CKViewController viewController, boolean animated);
    }

    public interface ViewDidAppearHandler
    {
        public abstract void viewDidAppear(CKViewController viewController, boolean animated);
    }

    public interface ViewWillDisappearHandler
    {
        public abstract void viewWillDisappear(CKViewController viewController, boolean animated);
    }

    public interface ViewDidDisappearHandler
    {
        public abstract void viewDidDisappear(CKViewController viewController, boolean animated);
    }

    private Context context = null;
    private CKWindow window = null;
    //Identifier of the xml layout if used
    protected int layoutIdentifier = -1;
    private CKNavigationItem navigationItem = null;
    //true if the ViewController is displayed
    protected boolean isViewDisplayed = false;
    //Store the root view for this view controller.
    protected android.view.View view = null;
    //indicate how many times this view has been displayed. If this value does not exceed 1, this means that it is the first time
    private int numberOfAppearance = 0;

    /**
     * The parent viewcontroller
     */
    protected CKViewController parentViewController = null;

    /**
     * The handler invoked when the view is loaded
     */
    protected ViewDidLoadHandler onViewDidLoadHandler;
    /**
     * The handler invoked when the view is being unloaded
     */
    protected ViewDidUnloadHandler onViewDidUnloadHandler;
    /**
     * The handler invoked before the view will appear
     */
    protected ViewWillAppearHandler onViewWillAppearHandler;
    /**
     * The handler invoked as soon as the view appears
     */
    protected ViewDidAppearHandler onViewDidAppearHandler;
    /**
     * The handler invoked before the view disappears
     */
    protected ViewWillDisappearHandler onViewWillDisappearHandler;
    /**
     * The handler invoked as soon as the view disappears
     */
    protected ViewDidDisappearHandler onViewDidDisappearHandler;

    /**
     * Changed only through setEditing, which notifies the navigation controller.
     */
    protected boolean editing = false;
    
    /**
     * When false, onBackPressed reports the back event as handled, so it is swallowed.
     */
    protected boolean backButtonEnabled = true;
    
    /////////////////////////
    // MAIN INITIALIZATION //
    /////////////////////////

    /**
     * Create a CKViewController without layout identifier
     */
    public CKViewController()
    {
        super();
    }

    //set the context View associated to this view
    protected void setWindowAndContextContext(CKWindow window, Context context)
    {
        this.context = context;
        this.window = window;
        // The navigation item is created on demand. Assigning here keeps an item created earlier,
        // possibly with a null context, in step with the new context.
        getNavigationItem().context = context;
    }


    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable
    {
        context = null;
        window = null;
        // References are cleared so that views and handlers held by this controller are not kept
        // reachable through it.
        view = null;
        navigationItem = null;
        onViewDidLoadHandler = null;
        onViewDidUnloadHandler = null;
        onViewWillAppearHandler = null;
        onViewDidAppearHandler = null;
        onViewWillDisappearHandler = null;
        onViewDidDisappearHandler = null;
        super.finalize();
    }

    public CKWindow getWindow()
    {
        return window;
    }

    /**
     * Returns a context object this ViewController can use to access the Android runtime.
     */
    public Context getContext()
    {
        return context;
    }

    /**
     * Create a CKViewController with a layout resource identifier
     * @param layoutResID the layout resource identifier
     */
    public CKViewController(int layoutResID)
    {
        this();
        layoutIdentifier = layoutResID;
    }

    public CKNavigationItem getNavigationItem()
    {
        if (navigationItem == null)
        {
            // When this runs before setWindowAndContextContext, the item is created with a null
            // context.
            navigationItem = new CKNavigationItem(getContext());
        }
        return navigationItem;
    }

    /**
     * True if the view has been loaded, false otherwise
     * @return
     */
    public boolean isViewLoaded()
    {
        return view != null;
    }

    /**
     * True if the view is displayed, false otherwise
     * @return
     */
    public boolean isViewDisplayed()
    {
        return isViewDisplayed;
    }

    /**
     * Return the view associated to this view controller and load
     * it if there's no one created yet
     * @return the embedded root view
     */
    public android.view.View getView()
    {
        // loadView uses the stored context, so setWindowAndContextContext must have run before the
        // first call.
        if (!isViewLoaded())
        {
            //if the view is not loaded yet, load it
            loadView();
            // viewDidLoad runs only on the call that loads the view, not on later calls.
            viewDidLoad(context);
        }
        return view;
    }

    /**
     * Load the view hierarchy
     */
    protected void loadView()
    {
        //if there's a layout resource identifier, then use it to create the view
        if (layoutIdentifier > 0)
        {
            // Only a positive identifier is inflated. The default of -1, or zero, produces the
            // vertical LinearLayout instead.
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = li.inflate(layoutIdentifier, null);
        }
        else //otherwise, create a default view
        {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view = linearLayout;
        }
    }

    /**
     * Unload the view hierarchy
     */
    protected void unloadView()
    {
        // Nothing happens if the view is not loaded. Otherwise the view is removed from its parent
        // before the reference is dropped, so the next getView builds a fresh one. isViewDisplayed
        // is left unchanged.
        if (view != null)
        {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
            {
                parent.removeView(view);
            }
            view = null;
            viewDidUnload();
        }
    }

    /**
     * Sets the handler to be invoked whenever the view is loaded
     *
     * @param handler the handler to be invoked
     */
    public void setViewDidLoadHandler(ViewDidLoadHandler handler)
    {
        onViewDidLoadHandler = handler;
    }

    /**
     * Called when the view is loaded
     * @param context The context associated to the view
     */
    protected void viewDidLoad(Context context)
    {
        if (onViewDidLoadHandler != null)
        {
            onViewDidLoadHandler.viewDidLoad(this, context);
        }
    }

    /**
     * Sets the handler to be invoked whenever the view is unloaded
     *
     * @param handler the handler to be invoked
     */
    public void setViewDidUnloadHandler(ViewDidUnloadHandler handler)
    {
        onViewDidUnloadHandler = handler;
    }

    /**
     * Called when the view is unloaded
     */
    protected void viewDidUnload()
    {
        if (onViewDidUnloadHandler != null)
        {
            onViewDidUnloadHandler.viewDidUnload(this);
        }
    }

    /**
     * Is this the first appearance ?
     * @return true if this view has appeared (or is about to) for the first time
     */
    public boolean isAppearingForTheFirstTime()
    {
        // The counter is incremented in viewWillAppear, so the result is still true during the
        // first appearance. Before any appearance the count is 0, during the first it is 1, and
        // from the second on it is 2 or more, giving false.
        return (numberOfAppearance <= 1);
    }

    /**
     * Sets the handler to be invoked whenever the view will appear
     *
     * @param handler the handler to be invoked
     */
    public void setViewWillAppearHandler(ViewWillAppearHandler handler)
    {
        onViewWillAppearHandler = handler;
    }

    /**
     * Called when the view controller's view is about to be added to a view hierarchy.
     * @param animated true if the view is about to be displayed with an animation, false otherwise
     */
    protected void viewWillAppear(boolean animated)
    {
        // The displayed flag turns on at viewWillAppear and off at viewDidDisappear. Between
        // viewWillDisappear and viewDidDisappear it is still true.
        isViewDisplayed = true;
        ++numberOfAppearance;

        if (onViewWillAppearHandler != null)
        {
            onViewWillAppearHandler.viewWillAppear(this, animated);
        }
    }

    /**
     * Sets the handler to be invoked whenever the view did appear
     *
     * @param handler the handler to be invoked
     */
    public void setViewDidAppearHandler(ViewDidAppearHandler handler)
    {
        onViewDidAppearHandler = handler;
    }

    /**
     * Called when the view controller's view has been added to a view hierarchy.
     * @param animated true if the view is about to be displayed with an animation, false otherwise
     */
    protected void viewDidAppear(boolean animated)
    {
        if (onViewDidAppearHandler != null)
        {
            onViewDidAppearHandler.viewDidAppear(this, animated);
        }
    }

    /**
     * Sets the handler to be invoked whenever the view will disappear
     *
     * @param handler the handler to be invoked
     */
    public void setViewWillDisappearHandler(ViewWillDisappearHandler handler)
    {
        onViewWillDisappearHandler = handler;
    }

    /**
     * Called when the view controller's view is about to be removed from a view hierarchy.
     * @param animated true if the view is about to be hidden with an animation, false otherwise
     */
    protected void viewWillDisappear(boolean animated)
    {
        if (onViewWillDisappearHandler != null)
        {
            onViewWillDisappearHandler.viewWillDisappear(this, animated);
        }
    }

    /**
     * Sets the handler to be invoked whenever the view did disappear
     *
     * @param handler the handler to be invoked
     */
    public void setViewDidDisappearHandler(ViewDidDisappearHandler handler)
    {
        onViewDidDisappearHandler = handler;
    }

    /**
     * Called when the view controller's view has been removed from a view hierarchy.
     * @param animated true if the view is about to be hidden with an animation, false otherwise
     */
    protected void viewDidDisappear(boolean animated)
    {
        isViewDisplayed = false;
        if (onViewDidDisappearHandler != null)
        {
            onViewDidDisappearHandler.viewDidDisappear(this, animated);
        }
    }

    /**
     * this method returns the first parent that is CKNavigationController class,
     * otherwise returns null if no parent navigation controller is found
     * @return
     */
    public CKNavigationController getNavigationController()
    {
        //find the parent CKNavigationController
        CKViewController parent = parentViewController;
        // The walk stops at the nearest ancestor that is a CKNavigationController. The result is
        // null when no ancestor is one.
        while (parent != null)
        {
            if (parent instanceof CKNavigationController)
            {
                break;
            }
            parent = parent.parentViewController;
        }
        return (parent instanceof CKNavigationController) ? (CKNavigationController) parent : null;
    }
    
    public enum ModalPresentationMode
    {
        FullScreen,
        Page,
        Dialog
    }

    /**
     * present the modal view controller modally
     * @param vc
     * @param animated
     */
    public CKModalViewController presentModalViewController(CKViewController vc, ModalPresentationMode mode, boolean animated)
    {
        return presentModalViewController(vc, mode, animated, null);
    }

    /**
     * present the modal view controller modally
     * @param vc
     * @param mode
     * @param animated
     * @param delegate
     */
    public CKModalViewController presentModalViewController(CKViewController vc, ModalPresentationMode mode, boolean animated, ModalPresentationDelegate delegate)
    {
        // The parent, window and context are set before present, so the modal has them while it
        // presents. The delegate may be null.
        CKModalViewController modalVC = new CKModalViewController(vc, mode);
        modalVC.delegate = delegate;
        modalVC.parentViewController = this;
        modalVC.setWindowAndContextContext(window, context);
        modalVC.present(animated);
        return modalVC;
    }

    /**
     * dismiss the modal view controller
     * @param animated
     */
    public void dismissModalViewController(boolean animated)
    {
        //get the topmost modal view of the window that displays us
        CKModalViewController topMostModalVC = window.topModalViewController();
        //dismiss it
        if (topMostModalVC != null)
        {
            // This dismisses the window's topmost modal, not necessarily one presented by this
            // controller. The window must be set.
            topMostModalVC.dismiss(animated);
        }
    }

    /**
     * Edit Mode Handling
     * 
     * @param editing
     */
    public void setEditing(boolean editing)
    {
        setEditing(editing, false);
    }

    public void setEditing(boolean editing, boolean animated)
    {
        // Setting the current value again does nothing, so no notification is sent.
        if (this.editing != editing)
        {
            this.editing = editing;
            
            //get the parent NavigationController
            CKNavigationController navigationController = getNavigationController();
            //notify the parent navigation controller that the editing mode changed
            if (navigationController != null)
            {
                navigationController.onChildViewControllerEditingChange(this, editing, animated);
            }
        }
    }

    public boolean isEditing()
    {
        return editing;
    }

    public void setBackButtonEnabled(boolean enabled){
		backButtonEnabled = enabled;
	}
	
	public boolean isBackButtonEnabled(){
		return backButtonEnabled;
	}
	
	/*
	Event called when user press the back button.
	Returns true if event is handled, otherwise returns false.
	(little hack : if the back buttons must be disabled, returns always true)
	*/
	public boolean onBackPressed(){
		// Returning true marks the event as consumed. False lets the caller fall back to its own
		// handling.
		return !backButtonEnabled;
	}

    public interface ModalPresentationDelegate
    {
        abstract public void willPresentModalViewController(CKViewController viewController, boolean animated);

        abstract public void didPresentModalViewController(CKViewController viewController, boolean animated);

        abstract public void willDismissModalViewController(CKViewController viewController, boolean animated);

        abstract public void didDismissModalViewController(CKViewController viewController, boolean animated);
    }
}
