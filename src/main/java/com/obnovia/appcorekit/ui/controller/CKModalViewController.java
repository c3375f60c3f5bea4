/*
 * Presents a child view controller as a modal on top of the window. The screen is snapshotted into
 * a full-size image, a dim overlay is laid over it, and the child's view is sized by presentation
 * mode and added on top. present and dismiss are guarded by hasBeenPresented, so they must
 * alternate. Each fires the delegate and appear/disappear callbacks in a fixed order; when
 * animated, it disables window touches until the final callbacks, posted after the animation ends,
 * have run. While the modal is shown, the view beneath it (previous modal or root controller) is
 * hidden, and it is restored on dismiss.
 */
package com.obnovia.appcorekit.ui.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class CKModalViewController extends CKViewController {
	/**
	 * Milliseconds, shared by the overlay fade and the content animation.
	 */
	int animationDuration = 250;
	/**
	 * Fixed view ids set in loadView and looked up with findViewById in present and dismiss.
	 */
	static int backgroundImageId = 2;
	static int backgroundOverlayId = 3;
	
	ModalPresentationMode presentationMode;
	CKViewController contentViewController;
	ModalPresentationDelegate delegate;
	
	/**
	 * Window snapshot shown behind the overlay; recycled in unloadView.
	 */
	protected Bitmap backgroundSnapshot = null;
	
	boolean hasBeenPresented = false;
	
	public CKModalViewController (CKViewController contentViewController, ModalPresentationMode presentationMode) {
		this.presentationMode = presentationMode;
		
		//Forward window/context to child view controller
		this.contentViewController = contentViewController;
		// The child shares this window and context and is linked back to this controller as its
		// parent.
		this.contentViewController.setWindowAndContextContext(getWindow(), getContext());
		this.contentViewController.parentViewController = this;
	}
	
	@Override
	protected void finalize() throws Throwable {
		contentViewController = null;
		
		super.finalize();
	}
	

	@Override
	protected void setWindowAndContextContext(CKWindow aWindow, Context aContext) {
		super.setWindowAndContextContext(aWindow, aContext);
		// Keeps the child on the same window when this controller is moved.
		contentViewController.setWindowAndContextContext(aWindow, aContext);
	}


	@Override
	protected void unloadView() {
		super.unloadView();
		
		if (backgroundSnapshot != null) {
			// Recycling frees the bitmap, which is why dismiss clears the ImageView before calling
			// unloadView.
			backgroundSnapshot.recycle();
			backgroundSnapshot = null;
		}

		contentViewController.unloadView();
	}


	public void present (boolean animated) {
		if (hasBeenPresented == true)
			return;
		hasBeenPresented = true;
		
		//No animation below API 11
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) animated = false;
		
		// A navigation controller shown as a dialog is told so, which lets it adapt its own
		// presentation.
		if (contentViewController instanceof CKNavigationController && presentationMode == ModalPresentationMode.Dialog) {
			CKNavigationController navigationController = (CKNavigationController)contentViewController;
			navigationController.presentationMode = CKNavigationController.PresentationMode.PresentationModeDialog; 
		}

		if (delegate != null) delegate.willPresentModalViewController(contentViewController, animated);

        RelativeLayout layout = (RelativeLayout)getView();
        ImageView image = (ImageView) layout.findViewById(backgroundImageId);

        // The snapshot is taken while the screen still shows the view below. hidesViewsInWindow
        // runs before addModalViewController, so it hides the previous top modal or the root
        // rather than this one.
        backgroundSnapshot = getWindow().snapshot();
        if (backgroundSnapshot != null) {
            image.setVisibility(View.VISIBLE);
            image.setImageBitmap(backgroundSnapshot);
            hidesViewsInWindow();
        } else {
            image.setVisibility(View.GONE);
        }
		getWindow().addModalViewController(this);

        //Add view
        final View controllerView = contentViewController.getView();
		// Detaches the child view if it is still attached from an earlier presentation, since
		// adding a view that already has a parent throws.
		layout.removeView(controllerView);
		viewWillAppear(animated);
        contentViewController.viewWillAppear(animated);

        // This controller's layout (snapshot, overlay, content) fills the window's view.
        getWindow().getView().addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT) );

		switch (presentationMode) {
		case FullScreen: {
			RelativeLayout.LayoutParams modalLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			controllerView.setLayoutParams(modalLayoutParams);
			break;
		}
		case Page: {
			// Page is as wide as the shorter screen side, stretched top to bottom and centred;
			// e.g. 1280x800 gives a width of 800.
			Display display = getWindow().getWindowManager().getDefaultDisplay(); 
			int width = display.getWidth();  
			int height = display.getHeight();
			int pageWidth = (width>height?height:width);
			
			RelativeLayout.LayoutParams modalLayoutParams = new RelativeLayout.LayoutParams(0,0);
			modalLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			modalLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			modalLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			modalLayoutParams.width = pageWidth;
			controllerView.setLayoutParams(modalLayoutParams);
			break;
		}
		case Dialog: {
			Display display = getWindow().getWindowManager().getDefaultDisplay(); 
			int width = display.getWidth();  
			int height = display.getHeight();
			// Dialog is 83.3% of each dimension, capped at 580x900. For example, 1280x800 gives
			// 1066 for the width, capped to 580, and 666 for the height.
			int maxWidth = 580;
			int maxHeight = 900;
			float sizeRatio = 0.833f;
			
				if ((width*sizeRatio) > maxWidth) {
					width = maxWidth;
					}
				else {
					width = (int)(width*sizeRatio);
					}
				if ((height*sizeRatio) > maxHeight) {
					height = maxHeight;
				}
				else {
					height = (int)(height*sizeRatio);
				}
				
			RelativeLayout.LayoutParams modalLayoutParams = new RelativeLayout.LayoutParams(0,0);
			modalLayoutParams.width = width;
			modalLayoutParams.height = height;
			modalLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			controllerView.setLayoutParams(modalLayoutParams);
			break;
		}}

        layout.addView(controllerView);

		//Animate
		if (animated) {
			// Touches stay off until the posted runnable after the animation turns them back on.
			getWindow().setTouchEnabled(false);

			View overlayView = layout.findViewById(backgroundOverlayId);
			
			AlphaAnimation alphaAnim = new AlphaAnimation (0f, 1f);
			alphaAnim.setDuration(animationDuration);
			overlayView.startAnimation (alphaAnim);
			
			Animation anim = null;
			switch (presentationMode)  {
			case FullScreen:
			case Page:
				// Slides up from a full window height below.
				anim = new TranslateAnimation(0, 0, getWindow().getView().getHeight(), 0);
				break;
			case Dialog:
				// Grows from the centre of the content view.
				anim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				break;
			}
			
			anim.setDuration(animationDuration);
			anim.setInterpolator(new AccelerateInterpolator(1));
			final CKModalViewController controller = this;
			anim.setAnimationListener(new Animation.AnimationListener () {
				@Override
				public void onAnimationStart(Animation animation) { }
				
				@Override
				public void onAnimationRepeat(Animation animation) { }
				
				@Override
				public void onAnimationEnd(Animation animation) {
					//No-op animation to avoid flickering
					TranslateAnimation noFlickerHack = new TranslateAnimation(0, 0, 0, 0);
					noFlickerHack.setDuration(1);
					controllerView.startAnimation (noFlickerHack);

					// Posting runs the appear callbacks after the animation-end dispatch has
					// returned.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							controller.viewDidAppear(true);
					        contentViewController.viewDidAppear(true);
					        
							//Present
							if (delegate != null) delegate.didPresentModalViewController(contentViewController, true);
							
							getWindow().setTouchEnabled(true);
						}
					});
				}
			});
			controllerView.startAnimation (anim);			
		} else {
			//Call handlers
			viewDidAppear(animated);
	        contentViewController.viewDidAppear(animated);
	        
			//Present
			if (delegate != null) delegate.didPresentModalViewController(contentViewController, false);
		}
	}

	/**
	 * Does nothing unless present ran, so a second call is ignored.
	 */
	public void dismiss (boolean animated) {
		if (hasBeenPresented == false)
			return;
		hasBeenPresented = false;

		//No animation below API 11
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) animated = false;
	
		
		if (delegate != null) delegate.willDismissModalViewController(contentViewController, animated);
		// The controller is unregistered first, so restoreViewInWindow later sees the modal below
		// this one (or none) as the top.
		getWindow().removeModalViewController(this);
		contentViewController.viewWillDisappear(animated);
		viewWillDisappear(animated);
		
		//Dismiss
		final RelativeLayout layout = (RelativeLayout)getView();
		final boolean finalAnimated = animated;
		if (animated) {
			getWindow().setTouchEnabled(false);

			//Fade out
			final View controllerView = contentViewController.getView();
			View overlayView = layout.findViewById(backgroundOverlayId);
			
			AlphaAnimation alphaAnim = new AlphaAnimation (1f, 0f);
			alphaAnim.setDuration(animationDuration);
			overlayView.startAnimation (alphaAnim);
			
			Animation anim = null;
			switch (presentationMode)  {
			case FullScreen:
			case Page:
				// Slides down by the window height, mirroring present.
				anim = new TranslateAnimation(0, 0, 0, getWindow().getView().getHeight());
				break;
			case Dialog:
				anim = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				break;
			}
			anim.setDuration(animationDuration);
			anim.setInterpolator(new AccelerateInterpolator(1));
			final CKModalViewController controller = this;
			anim.setAnimationListener(new Animation.AnimationListener () {
				@Override
				public void onAnimationStart(Animation animation) { }
				
				@Override
				public void onAnimationRepeat(Animation animation) { }
				
				@Override
				public void onAnimationEnd(Animation animation) {
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							//No-op animation to avoid flickering
							TranslateAnimation noFlickerHack = new TranslateAnimation(0, 0, 0, 0);
							noFlickerHack.setDuration(1);
							controllerView.startAnimation (noFlickerHack);
							
					        contentViewController.viewDidDisappear(finalAnimated);
					        controller.viewDidDisappear(finalAnimated);

					        //Fire delegate
					        if (delegate != null) delegate.didDismissModalViewController(contentViewController, true);
							
					        //Remove previous view
							getWindow().getView().removeView(view);
							restoreViewInWindow();
							
							// The bitmap is cleared from the ImageView before unloadView recycles
							// it.
							ImageView image = (ImageView) layout.findViewById(backgroundImageId);
					        if (image != null) image.setImageBitmap(null);
							contentViewController.unloadView();
							unloadView();

							getWindow().setTouchEnabled(true);
						}
					});
				}
			});
			
			controllerView.startAnimation (anim);
			
		} else {
			//Call handlers
			contentViewController.viewDidDisappear(animated);
			viewDidDisappear(animated);
			
			//Remove previous view
			getWindow().getView().removeView(view);
			restoreViewInWindow();
			
			//Fire delegate
			if (delegate != null) delegate.didDismissModalViewController(contentViewController, false);
			
	        ImageView image = (ImageView) layout.findViewById(backgroundImageId);
	        if (image != null) image.setImageBitmap(null);
			contentViewController.unloadView();

			unloadView();
		}
	}


	@Override
	protected void viewWillDisappear(boolean animated) {
		super.viewWillDisappear(animated);
		
		  // Hides any soft keyboard opened by the modal's content before it goes away.
		  InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		  if (imm != null)
			  imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}


	@Override
	protected void loadView() {
		// Create RelativeLayout
		RelativeLayout relativeLayout = new RelativeLayout(getContext());
		
		//Image of the background
		ImageView snapshotImage = new ImageView(getContext());
		snapshotImage.setId(backgroundImageId); 
		snapshotImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// Clickable so taps are consumed here instead of reaching views underneath.
		snapshotImage.setClickable(true);
		relativeLayout.addView(snapshotImage);
		
		// Dimmed overlay
		View overlayView = new View(getContext());
		overlayView.setId(backgroundOverlayId); 
		overlayView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// Black with alpha 0x88, so the snapshot shows through dimmed.
		overlayView.setBackgroundColor(0x88000000);
		overlayView.setClickable(true);
		relativeLayout.addView(overlayView);
		
		view = relativeLayout;
	}

	
	protected void hidesViewsInWindow() {
        // Called before this modal is registered, so the top is the previous modal; with none, the
        // root controller's view is hidden.
        CKModalViewController previousModal = getWindow().topModalViewController();
        if (previousModal != null) {
            previousModal.getView().setVisibility(View.GONE);
        } else {
            getWindow().getRootViewController().getView().setVisibility(View.GONE);
        }
    }

    /**
     * Called after this modal is unregistered, so it reveals whatever was hidden beneath it.
     */
    protected void restoreViewInWindow() {
        CKModalViewController previousModal = getWindow().topModalViewController();
        if (previousModal != null) {
            previousModal.getView().setVisibility(View.VISIBLE);
        } else {
            getWindow().getRootViewController().getView().setVisibility(View.VISIBLE);
        }
    }

	@Override
	public boolean onBackPressed() {
		// The child handles back first. If it declines, back dismisses this modal (animated) only
		// when backButtonEnabled is set.
		boolean childStatus = false;
		if (contentViewController != null)
			childStatus = contentViewController.onBackPressed();
		if (childStatus == true)
			return true;
		
		if (backButtonEnabled == false)
			return false;
		
		dismiss(true);
		return true;
	}
}
