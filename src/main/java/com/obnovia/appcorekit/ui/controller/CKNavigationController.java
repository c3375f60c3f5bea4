/*
 * Keeps a stack of child view controllers in viewControllers, whose last element is shown in the
 * content area. The root is added by the constructor, and none of the pop methods remove it. The
 * push and pop methods change the stack and, only while this controller's view is displayed, call
 * switchViewControllers. That method forwards appear and disappear callbacks to the children,
 * notifies the outgoing controller's navigation delegate and runs a CKViewTransition between the
 * two views. Every switch and every viewWillAppear also rebuilds the navigation bar from the top
 * controller's navigation item and installs that item's toolbar. loadView must run before the
 * lifecycle methods, because they use the container views it looks up.
 */
package com.obnovia.appcorekit.ui.controller;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zaltanex.android.R;
import com.obnovia.appcorekit.ui.CKSafeClickListener;
import com.obnovia.appcorekit.ui.CKViewTransition;

import java.util.Vector;

public class CKNavigationController extends CKViewController
{
    /**
     * Presentation mode.
     */
    public enum PresentationMode
    {
        PresentationModeNormal,
        PresentationModeDialog
    }

    /*
     * Navigation animation Types
     */
    enum EAnimationType
    {
         NONE,
         PUSH,
         POP,
         FADE
    }

    /**
     * Child view controllers (a stack).
     */
    protected Vector<CKViewController> viewControllers = new Vector <CKViewController>();
    /**
     * Navigation bar container.
     */
    protected ViewGroup navigationBarContainer = null;
    /**
     * Navigation bar.
     */
    protected CKNavigationBar navigationBar = null;
    /**
     * View content.
     */
    protected ViewGroup contentView = null;
    /**
     * View toolbar.
     */
    protected ViewGroup toolbar = null;
    /**
     * Animation duration in milliseconds.
     */
    protected int animationDuration = 250;
    /**
     * Presentation mode.
     */
    protected PresentationMode presentationMode = PresentationMode.PresentationModeNormal;
    
    /**
     * Constructor.
     * 
     * @param rootViewController The initial (root) view controller.
     */
    public CKNavigationController(CKViewController rootViewController)
    {
        // The root is linked to this controller before it goes on the stack. The
        // setWindowAndContextContext override below forwards later window and context values to
        // every stacked child, including the root.
        rootViewController.setWindowAndContextContext(this.getWindow(), this.getContext());
        rootViewController.parentViewController = this;
        viewControllers.add(rootViewController);
    }
    
    @Override
    protected void finalize() throws Throwable 
    {
        viewControllers = null;
        navigationBar = null;
        navigationBarContainer = null;
        contentView = null;
        toolbar = null;
        super.finalize();
    }

    /**
     * Sets the animation duration in millisecond.
     * 
     * @param duration The animation duration to set in millisecond.
     */
    public void setAnimationDuration(int duration)
    {
        this.animationDuration = duration;
    }

    /**
     * Retrieves the animation duration in millisecond.
     * 
     * @return The animation duration in millisecond.
     */
    public int getAnimationDuration()
    {
        return this.animationDuration;
    }

    /* (non-Javadoc)
     * @see com.obnovia.appcorekit.ui.controller.CKViewController#setWindowAndContextContext(com.obnovia.appcorekit.ui.controller.CKWindow, android.content.Context)
     */
    @Override
    protected void setWindowAndContextContext(CKWindow window, Context context) 
    {
        super.setWindowAndContextContext(window, context);
        
        // Forwarding to each stacked controller keeps the pushed controllers and the root on the
        // same window and context as this controller.
        for(CKViewController controller : viewControllers)
        {
            controller.setWindowAndContextContext(window, context);
        }
    }   

    /* (non-Javadoc)
     * @see com.obnovia.appcorekit.ui.controller.CKViewController#unloadView()
     */
    @Override
    protected void unloadView()
    {
        super.unloadView();
        
        // Every stacked child unloads its view, not just the visible top one.
        for(CKViewController controller : viewControllers)
        {
            controller.unloadView();
        }
    }

    /* (non-Javadoc)
     * @see com.obnovia.appcorekit.ui.controller.CKViewController#viewDidUnload()
     */
    @Override
    protected void viewDidUnload()
    {
        // Requires loadView to have populated these fields. Each container is emptied before its
        // reference is dropped, and the next loadView creates fresh ones.
        navigationBarContainer.removeAllViews();
        navigationBarContainer = null;
        navigationBar.removeAllViews();
        navigationBar = null;
        contentView.removeAllViews();
        contentView = null;
    }

    /**
     * Pushes the view controller on the top of the stack.
     * 
     * @param viewController The view controller to push
     * @param animated Ignored; the transition is never animated.
     */
    public void pushViewController(CKViewController viewController, boolean animated)
    {
        // The new controller gets its window, context and parent link before it joins the stack,
        // matching how the constructor prepares the root.
        viewController.setWindowAndContextContext(getWindow(), getContext());
        viewController.parentViewController = this;
        viewControllers.add(viewController);

        // When this controller's view is not displayed, only the stack changes; viewWillAppear
        // later places whichever controller is then on top.
        if(isViewDisplayed())
        {
            // The previous top is the element just below the new one. For example, after the add
            // makes the size 3, it is at index 1.
            switchViewControllers(viewControllers.elementAt(viewControllers.size() - 2), viewController, EAnimationType.NONE);
        }
    }

    /**
     * Pops the top-most view controller off the stack (if possible).
     * 
     * @param animated Ignored; the transition is never animated.
     */
    public void popViewController(boolean animated)
    {
        // With only the root left this is a no-op, so the root cannot be popped.
        if(viewControllers.size() > 1)
        {
            // The outgoing top is captured before removal so the switch receives both the leaving
            // controller and the newly exposed one.
            CKViewController toPop = viewControllers.lastElement();

            viewControllers.removeElementAt(viewControllers.size() - 1);
            CKViewController toPresent = viewControllers.lastElement();

            if(isViewDisplayed())
            {
                switchViewControllers(toPop, toPresent, EAnimationType.NONE);
            }
        }
    }

    /**
     * Pops view controllers until the specified view controller is at the top of the stack.
     * 
     * @param viewController The view controller to pop to.
     * @param animated Ignored; the transition is never animated.
     */
    public void popToViewController(CKViewController viewController, boolean animated)
    {
        // A controller that is not on the stack is ignored; contains and indexOf compare using
        // equals.
        if(viewControllers.contains(viewController))
        {
            CKViewController toPop = viewControllers.lastElement();

            int index = viewControllers.indexOf(viewController);
            // Everything above the target's index is removed. For example, size 5 with index 1
            // removes three controllers and leaves size 2. If the target is already on top,
            // nothing is removed and the switch runs with the same controller as both from and to.
            while(viewControllers.size() > index + 1)
            {
                viewControllers.removeElementAt(viewControllers.size() - 1);
            }
            
            CKViewController toPresent = viewControllers.lastElement();

            if(isViewDisplayed())
            {
                switchViewControllers(toPop, toPresent, EAnimationType.NONE);
            }
        }
    }

    /**
     * Pops view controllers until only the initial (root) view controller is left.
     * 
     * @param animated Ignored; the transition is never animated.
     */
    public void popToRootViewController(boolean animated)
    {
        if(viewControllers.size() > 1)
        {
            CKViewController toPop = viewControllers.lastElement();

            // Only the root survives. The outgoing top captured above is the only popped
            // controller passed to the switch, so intermediate controllers receive no disappear
            // callbacks.
            while(viewControllers.size() > 1)
            {
                viewControllers.removeElementAt(viewControllers.size() - 1);
            }
            
            CKViewController toPresent = viewControllers.lastElement();

            if(isViewDisplayed())
            {
                switchViewControllers(toPop, toPresent, EAnimationType.NONE);
            }
        }
    }

    /**
     * Retrieves the collection of view controllers in the stack.
     * 
     * @return The collection of view controllers.
     */
    public final Vector<CKViewController> getViewControllers()
    {
        // Returns the live Vector held in the field. Changes made through it alter the stack
        // directly without any view switch.
        return viewControllers;
    }

    /**
     * Retrieves the top view controller from the stack.
     * 
     * @return The top view controller.
     */
    public CKViewController getTopViewController()
    {
        return viewControllers.lastElement();
    }

    /* (non-Javadoc)
     * @see com.obnovia.appcorekit.ui.controller.CKViewController#loadView()
     */
    @Override
    protected void loadView()
    {
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // presentationMode is read here, so it must be set before the view is loaded. The four
        // container lookups below fill the fields that the lifecycle methods, the bar update and
        // viewDidUnload all depend on.
        view = li.inflate(presentationMode == PresentationMode.PresentationModeDialog ? R.layout.ck_navigation_view_controller_dialog : R.layout.ck_navigation_view_controller, null);
        navigationBarContainer = (ViewGroup)view.findViewById(R.id.navigation_bar_container);
        contentView = (ViewGroup)view.findViewById(R.id.content_view);
        navigationBar = (CKNavigationBar)view.findViewById(R.id.navigation_bar);
        toolbar = (ViewGroup)view.findViewById(R.id.toolbar_view);
    }

    /* (non-Javadoc)
     * @see com.obnovia.appcorekit.ui.controller.CKViewController#viewWillAppear(boolean)
     */
    @Override
    public void viewWillAppear(boolean animated)
    {
        super.viewWillAppear(animated);
        
        view.requestLayout();

        CKViewController viewController = getTopViewController();

        View topView = viewController.getView();
        // The content area is replaced only when its first child is not already the top view, so
        // repeated appear calls do not re-add the same view.
        if(contentView.getChildAt(0) != topView)
        {
            contentView.removeAllViews();
            contentView.addView(topView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // The top child is told it will appear before the bar is rebuilt, and the rebuild uses no
        // transition animation.
        viewController.viewWillAppear(animated);
        updateNavigationBarWithTopViewController(EAnimationType.NONE);
    }

    /* (non-Javadoc)
     * @see com.obnovia.appcorekit.ui.controller.CKViewController#viewDidAppear(boolean)
     */
    @Override
    public void viewDidAppear(boolean animated)
    {
        super.viewDidAppear(animated);
        // Only the top controller receives the forwarded callback; controllers lower in the stack
        // get none.
        CKViewController viewController = getTopViewController();
        viewController.viewDidAppear(animated);
    }

    /* (non-Javadoc)
     * @see com.obnovia.appcorekit.ui.controller.CKViewController#viewWillDisappear(boolean)
     */
    @Override
    public void viewWillDisappear(boolean animated)
    {
        super.viewWillDisappear(animated);
        CKViewController viewController = getTopViewController();
        viewController.viewWillDisappear(animated);
    }

    /* (non-Javadoc)
     * @see com.obnovia.appcorekit.ui.controller.CKViewController#viewDidDisappear(boolean)
     */
    @Override
    public void viewDidDisappear(boolean animated)
    {
        super.viewDidDisappear(animated);
        CKViewController viewController = getTopViewController();
        viewController.viewDidDisappear(animated);
    }

    /**
     * Switches view controllers and handles the view lifecycle.
     * 
     * @param from The originating view controller.
     * @param to The target view controller.
     * @param animationType The animation to use (none, push, pop).
     */
    protected void switchViewControllers(final CKViewController from, final CKViewController to, EAnimationType animationType)
    {
        View toView = to.getView();
        View fromView = from.getView();

        // Every caller in this class passes NONE, so the children's callbacks and the NONE branch
        // below all receive false.
        final boolean isAnimated = animationType != EAnimationType.NONE;

        // The will-callbacks fire before the bar and views change. The did-callbacks wait for the
        // transition delegate below, so they follow the end of the transition.
        to.viewWillAppear(isAnimated);
        from.viewWillDisappear(isAnimated);

        // The stack mutators have already updated the stack, so the bar is rebuilt for the
        // incoming controller.
        updateNavigationBarWithTopViewController(animationType);

        switch(animationType)
        {
            case PUSH:
                // The delegate is read from the outgoing controller's navigation item, and the
                // push branch reports animated as true.
                if(from.getNavigationItem().getNavigationDelegate() != null)
                {
                    from.getNavigationItem().getNavigationDelegate().willPushToViewController(to, true);
                }

                CKViewTransition.doTransition(fromView, toView, CKViewTransition.EViewTransitionAnimation.EViewTransitionAnimationPush, animationDuration, new CKViewTransition.TransitionDelegate()
                {
                    @Override
                    public void transitionDidFinish(View fromView, View toView) 
                    {
                        to.viewDidAppear(isAnimated);
                        from.viewDidDisappear(isAnimated);

                        if(from.getNavigationItem().getNavigationDelegate() != null)
                        {
                            from.getNavigationItem().getNavigationDelegate().didPushToViewController(to, true);
                        }
                    }
                });
                break;
            case POP:
                if(from.getNavigationItem().getNavigationDelegate() != null)
                {
                    from.getNavigationItem().getNavigationDelegate().willPopToViewController(to, true);
                }

                CKViewTransition.doTransition(fromView, toView, CKViewTransition.EViewTransitionAnimation.EViewTransitionAnimationPop, animationDuration, new CKViewTransition.TransitionDelegate()
                {
                    @Override
                    public void transitionDidFinish(View fromView, View toView) 
                    {
                        to.viewDidAppear(isAnimated);
                        from.viewDidDisappear(isAnimated);

                        if(from.getNavigationItem().getNavigationDelegate() != null)
                        {
                            from.getNavigationItem().getNavigationDelegate().didPopToViewController(to, true);
                        }
                    }
                });
                break;
            // This branch reports pop callbacks with animated false, even when it is reached from
            // pushViewController.
            case NONE:
                if(from.getNavigationItem().getNavigationDelegate() != null)
                {
                    from.getNavigationItem().getNavigationDelegate().willPopToViewController(to, false);
                }

                CKViewTransition.doTransition(fromView, toView, CKViewTransition.EViewTransitionAnimation.EViewTransitionAnimationNone, animationDuration, new CKViewTransition.TransitionDelegate()
                {
                    @Override
                    public void transitionDidFinish(View fromView, View toView) 
                    {
                        to.viewDidAppear(isAnimated);
                        from.viewDidDisappear(isAnimated);

                        if(from.getNavigationItem().getNavigationDelegate() != null)
                        {
                            from.getNavigationItem().getNavigationDelegate().didPopToViewController(to, false);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Retrieves and setup the default back button.
     * 
     * @return The default back button.
     */
    public View createAndSetupBackButtonView()
    {
        // Dialog presentation mode selects the dialog variant of the back button layout.
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View backButton = li.inflate(presentationMode == PresentationMode.PresentationModeDialog ? R.layout.ck_navigation_bar_back_button_dialog : R.layout.ck_navigation_bar_back_button, null);
        setupBackButtonView(backButton);
        return backButton;
    }

    /**
     * Setup the back button.
     * 
     * @param backButton Back button view.
     */
    void setupBackButtonView(View backButton)
    {
        // The controller below the top, or null when only the root is stacked. In that case the
        // back indicator is hidden; for example, a stack of size 1 shows no indicator.
        CKViewController previous = (viewControllers.size() > 1) ? viewControllers.elementAt(viewControllers.size() - 2) : null;

        ImageView back_indicator = (ImageView)backButton.findViewById(R.id.back_indicator);
        if(back_indicator != null)
        {
            back_indicator.setVisibility(previous != null ? View.VISIBLE : View.GONE);
        }

        ImageView app_icon = (ImageView)backButton.findViewById(R.id.app_icon);
        if(app_icon != null)
        {
            // The application's launcher icon becomes the background of the icon view, when the
            // layout contains one.
            app_icon.setBackgroundResource(getContext().getApplicationInfo().icon);
        }

        final CKNavigationController controller = this;
        if(backButton != null)
        {
            backButton.setClickable(true);
            // Tapping pops the top controller. With only the root stacked, popViewController
            // leaves the stack unchanged.
            backButton.setOnClickListener(new CKSafeClickListener()
            {
                @Override
                public void onSafeClick(View v) 
                {
                    controller.popViewController(true);
                }
            });
        }
    }

    /**
     * Update the navigation bar view with the top view controller from the stack.
     * 
     * @param animationType Animation to use (none, push, pop, crossfade).
     */
    protected void updateNavigationBarWithTopViewController(EAnimationType animationType)
    {
        // A new bar instance is built on every update. The current one becomes the from view of
        // the transition, and the field is then repointed.
        CKNavigationBar newNavBar = new CKNavigationBar(getContext());
        // The constructor taking plain ViewGroup.LayoutParams copies only the width and height of
        // the current bar's params.
        newNavBar.setLayoutParams(new RelativeLayout.LayoutParams(navigationBar.getLayoutParams()));
        CKViewController viewController = getTopViewController();

        CKNavigationItem navigationItem = viewController.getNavigationItem();
        // A back button is prepared only when the item has no left view, matching the bar's
        // preference for the left view over the back button.
        if(navigationItem.getLeftView() == null)
        {
            View backButtonView = navigationItem.getBackButtonView();
            if(backButtonView == null)
            {
                // The default button is created once and stored on the item, so later updates of
                // the same item take the else branch and reuse it.
                backButtonView = createAndSetupBackButtonView();
                navigationItem.setBackButton(backButtonView);
            }   
            else
            {
                // A back button already on the item, whether created here earlier or supplied by a
                // caller, gets a pop listener attached. setOnClickListener replaces any listener
                // it had before.
                final CKNavigationController controller = this;
                backButtonView.setClickable(true);
                backButtonView.setOnClickListener(new CKSafeClickListener()
                {
                    @Override
                    public void onSafeClick(View v) 
                    {
                        controller.popViewController(true);
                    }
                });
            }
        }

        // The new bar is fully populated before it is handed to the transition.
        newNavBar.presentNavigationItem(navigationItem, presentationMode, animationType != EAnimationType.NONE);
        
        switch (animationType) 
        {
        case PUSH:
            CKViewTransition.doTransition(navigationBar, newNavBar, CKViewTransition.EViewTransitionAnimation.EViewTransitionAnimationPushWithCrossFade, animationDuration, null);
            break;
        case POP:
            CKViewTransition.doTransition(navigationBar, newNavBar, CKViewTransition.EViewTransitionAnimation.EViewTransitionAnimationPopWithCrossFade, animationDuration, null);
            break;
        case NONE:
            CKViewTransition.doTransition(navigationBar, newNavBar, CKViewTransition.EViewTransitionAnimation.EViewTransitionAnimationNone, animationDuration, null);
            break;
        case FADE:
            CKViewTransition.doTransition(navigationBar, newNavBar, CKViewTransition.EViewTransitionAnimation.EViewTransitionAnimationCrossFade, animationDuration, null);
            break;
        default:
            break;
        }

        // Later updates and the editing-bar swap use this field, so from here on they operate on
        // the newly built bar.
        navigationBar = newNavBar;
        // The toolbar container is cleared on every update. The item's toolbar is detached from
        // any previous parent before it is added, and the container is set to GONE when the item
        // has none, so it takes no space.
        toolbar.removeAllViews();
        if(navigationItem.getToolbar() != null)
        {
            ViewGroup parent = (ViewGroup)navigationItem.getToolbar().getParent();
            if(parent != null)
            {
                parent.removeView(navigationItem.getToolbar());
            }

            navigationItem.getToolbar().setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            toolbar.addView(navigationItem.getToolbar());
            toolbar.setVisibility(View.VISIBLE);
        }
        else
        {
            toolbar.setVisibility(View.GONE);
        }
    }

    /* (non-Javadoc)
     * @see com.obnovia.appcorekit.ui.controller.CKViewController#onBackPressed()
     */
    @Override
    public boolean onBackPressed()
    {
        // Returns true when the top returned true, and false when it declined, back is enabled
        // and only the root remains. Pops and returns true when the top declined, back is enabled and more than one
        // controller is stacked. Returns true when the top declined and backButtonEnabled is
        // false.
        CKViewController top = getTopViewController(); 
        // The top controller is consulted first, so it can consume the back press before this
        // controller considers popping; a pop falls through to return true.
        boolean topBackResult = top.onBackPressed();
        if(topBackResult || backButtonEnabled)
        {
            if(!topBackResult && viewControllers.size() > 1)
            {
                popViewController(true);
            }
            else
            {
                return topBackResult;
            }
        }

        return true;
    }

    /**
     * Swaps the navigation bar with the editing navigation bar of the top view controller.
     * 
     * @param viewController The view controller whose editing state changed.
     * @param editing Whether the view controller is now editing.
     * @param animated Whether to animate the swap or not.
     */
    protected void onChildViewControllerEditingChange(CKViewController viewController, boolean editing, boolean animated)
    {
        // Only an editing change of the visible top controller swaps bars, and only when its
        // navigation item provides an editing bar.
        if(viewController == getTopViewController() && viewController.getNavigationItem().getEditingNavigationBar() != null)
        {
            // Animation is forced off on platforms older than Honeycomb, even when the caller
            // requested it.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            {
                animated = false;
            }

            if(editing)
            {
                // Half the configured duration, for example 125 ms with the default 250. The
                // navigationBar field keeps pointing at the normal bar, so leaving editing mode
                // transitions back to it.
                CKViewTransition.doTransition(navigationBar, viewController.getNavigationItem().getEditingNavigationBar(), animated ? CKViewTransition.EViewTransitionAnimation.EViewTransitionAnimationCrossFade : CKViewTransition.EViewTransitionAnimation.EViewTransitionAnimationNone, animationDuration / 2, null);
            }
            else
            {
                CKViewTransition.doTransition(viewController.getNavigationItem().getEditingNavigationBar(), navigationBar, animated ? CKViewTransition.EViewTransitionAnimation.EViewTransitionAnimationCrossFade : CKViewTransition.EViewTransitionAnimation.EViewTransitionAnimationNone, animationDuration / 2, null);
            }
        }
    }
}
