package com.obnovia.appcorekit.ui.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

/**
 * Activity that hosts one root view controller and a stack of modal controllers. The configuration
 * object is retained across configuration changes.
 */
public class CKWindow extends Activity
{
    /* Core implementation */
	
	//class that store some display and configuration object across configuration changes (such as rotations or device locale change)
	static class CKWindowConfiguration
    {
        /**
         * Both the root controller and the modal list survive configuration changes, because this
         * object is handed to the next instance.
         */
        protected CKViewController rootViewController = null;
        protected Vector<CKModalViewController> modalViewControllers = new Vector<CKModalViewController>();
    }
    //store the current windowConfiguration
    protected CKWindowConfiguration windowConfiguration;
    //current CKWindowView used as the content view
    protected CKWindowView view = null;
    //used to check if it's the first time onStart() method is called
    protected boolean _firstStart = false;
    
    // Override the onRetainNonConfigurationInstance() method on a CKWindow class to transmit its inner data.
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // The next instance gets this object back from getLastNonConfigurationInstance in
        // onCreate.
        return windowConfiguration;
    }
    
    /**
     * @return the CKWindow's rootViewController
     */
    public CKViewController getRootViewController()
    {
        return windowConfiguration.rootViewController;
    }
    
    //Method that must be overridden yo return the Window's root view controller
    protected CKViewController onCreateRootViewController()
    {
        return null;
    }
    
    protected void onEnterForeground(){
    	
    }
    
    protected void onEnterBackground(){
    	
    }
    
    protected void onWillExitWindow(){
    	
    }

    public ViewGroup getView(){
    	return view;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        //if the saved instance state contains the last config change info, then use it
        windowConfiguration = (CKWindowConfiguration) getLastNonConfigurationInstance();
        
        //if not, (first initialization after application start) reset the context root view
        if (windowConfiguration == null)
        {
            windowConfiguration = new CKWindowConfiguration();
            //call the user method that instantiates the rootViewController
            windowConfiguration.rootViewController = onCreateRootViewController();
            // Set only on a fresh start. A start after a configuration change leaves it false.
            _firstStart = true;
        }
        if (windowConfiguration.rootViewController != null)
        {
            // A retained root controller still refers to the previous activity, so it is rebound
            // to this one.
            windowConfiguration.rootViewController.setWindowAndContextContext(this,this);
        }
        //Create a RelativeLayout as the root view
        view = new CKWindowView(this);
        setContentView(view);
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        if (windowConfiguration.rootViewController == null)
        {
            // This warns once per start. Without a root controller nothing is displayed.
            Log.d("com.obnovia.appcorekit", "CKWindow '" + this + "' has no rootViewController. Please implements the onCreateRootViewController() method");
        }
        else
        {
            //get to main rootViewController
            android.view.View rootView = windowConfiguration.rootViewController.getView();
            //check if we must add the root view to the hierarchy
            if (rootView.getParent() == null || rootView.getParent() != view)
            {
                // The root view is added on a first start or after a configuration change, since
                // onDestroy unloaded it and getView rebuilt it. Appear events are sent and
                // retained modals are presented again.
                view.addView(rootView);
                //display the rootViewController if he's not currently displayed

                windowConfiguration.rootViewController.viewWillAppear(false);
                windowConfiguration.rootViewController.viewDidAppear(false);

                //Display the modalViewControllers if not displayed
                for (CKModalViewController c : windowConfiguration.modalViewControllers)
                {
                    c.setWindowAndContextContext(this,this);
                    if (!c.isViewDisplayed())
                    {
                        c.present(false);
                    }
                }
            }
            else{
            	//we come back from background
            	if(_firstStart == false)
                    onEnterForeground();
            }
        }
        _firstStart = false;
    }

    @Override
    protected void onResume(){
    	super.onResume();
    }
    
    @Override
    protected void onPause(){
    	super.onPause();	
    }
    
    @Override
    protected void onStop(){
    	super.onStop();
    	// onEnterBackground also runs on stops caused by configuration changes.
    	onEnterBackground();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        //destroy attached rootViewController
        if (windowConfiguration.rootViewController != null)
        {
            // onDestroy also runs on configuration changes. Unloading here makes the next instance
            // rebuild the views while keeping the controllers.
            windowConfiguration.rootViewController.viewWillDisappear(false);
            windowConfiguration.rootViewController.viewDidDisappear(false);
            windowConfiguration.rootViewController.unloadView();
        }
        //destroy attached modalViewControllers
        for (CKModalViewController c : windowConfiguration.modalViewControllers)
        {
            c.unloadView();
        }
    }

    /* Modal View Management */

    //get the topmost modalViewController
    protected CKModalViewController topModalViewController()
    {
        // The most recently added modal is on top. The result is null when none are registered.
        return windowConfiguration.modalViewControllers.size() > 0 ? windowConfiguration.modalViewControllers.lastElement() : null;
    }

    //add a modalViewController that must be managed
    protected void addModalViewController(CKModalViewController modalViewController)
    {
        // A modal is added only once, however often it is registered.
        if (!windowConfiguration.modalViewControllers.contains(modalViewController))
        {
            windowConfiguration.modalViewControllers.add(modalViewController);
        }
    }

    //remove a modalViewController
    protected void removeModalViewController(CKModalViewController modalViewController)
    {
        windowConfiguration.modalViewControllers.remove(modalViewController);
    }


    private Bitmap copyBitmap(Bitmap bmp)
    {
        Bitmap res = null;
        if (bmp != null)
        {
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            res = Bitmap.createBitmap(bmp, 0, 0, w, h);
        }
        return res;
    }

    public Bitmap snapshot()
    {
        // The cached bitmap belongs to the view and is only valid while caching is enabled. It is
        // copied before caching is turned off again, and null is returned when no cache was
        // produced.
        this.getView().setDrawingCacheEnabled(true);
        Bitmap orgBmp = this.getView().getDrawingCache();
        Bitmap cpyBmp = copyBitmap(orgBmp);
        this.getView().setDrawingCacheEnabled(false);
        return cpyBmp;
    }
    
    /**
     * The original method of Activity class has been overriden to forward the event to the current attached view controller. 
     * If no controller handles the event, onWillExitWindow() is called.
     */
    
    @Override
    public void onBackPressed(){
    	boolean handled = false;
    	CKModalViewController modalVC = topModalViewController();
    	if(modalVC != null){
    		// The topmost modal takes precedence over the root controller. Without modals a root
    		// controller must exist.
    		handled = modalVC.onBackPressed();
    	}
    	else{
    		CKViewController currentVC = getRootViewController();
    		handled = currentVC.onBackPressed(); 
    	}
    	
    	// Unhandled events call onWillExitWindow instead of the default Activity handling, so the
    	// activity is not finished here.
    	if(!handled)
    		onWillExitWindow();
    	
    }

    /**
     * hack for UIViewController
     * @param enabled true to enabled touch interaction, false to disable any further touch interaction
     */
    public void setTouchEnabled(boolean enabled)
    {
        view.setTouchEnabled(enabled);
    }
}
