package com.obnovia.appcorekit.ui;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.obnovia.appcorekit.ui.controller.CKWindow;

/**
 * Implements transitions between two views housed in a viewer.
 */
public class CKViewTransition {


	/**
	 * Listener for view transition termination.
	 */
	public interface TransitionDelegate {
		/**
		 * Indicates that a transition between two views did occur. It is called after the animation has finished.
		 * 
		 * @param fromView View from which the transition is done.
		 * @param toView View toward which the transition is done.
		 */
		public void transitionDidFinish(final View fromView, final View toView);
	}


	/**
	 * Transition animation type.
	 */
	public enum EViewTransitionAnimation {
		/**
		 * No transition animation. The different view is simply set to the position of the previous one in replacement.
		 */
		EViewTransitionAnimationNone,

		/**
		 * Change the current view with a new one with the push animation. The new view slides in from the right while the old
		 * one moves out to the left.
		 */
		EViewTransitionAnimationPush,

		/**
		 * Change the current view with a new one with the pop animation. The new view slides in from the left while the old
		 * one moves out to the right.
		 */
		EViewTransitionAnimationPop,

		/**
		 * Change the current view with a new one using a cross-fade animation. The old view fades out while the new one fades
		 * in; the old view is then removed.
		 */
		EViewTransitionAnimationCrossFade,

		/**
		 * Change the current view with a new one using push and cross-fade at the same time. The new view (to view) is positioned
		 * over the previous view (from view) and has a crossfade transition while no view movement whatsoever occurs. At the same
		 * time, the previous view (from view) is moved to the left and has a cross-fade transition to remove it from the display.
		 */
		EViewTransitionAnimationPushWithCrossFade,

		/**
		 * Change the current view with a new one using pop and cross-fade at the same time. The new view (to view) is positioned
		 * at the same place as the previous view (from view) and has a crossfade transition while no view movement whatsoever
		 * occurs. At the same time, the previous view (from view) is moved to the right and has a cross-fade transition to remove
		 * it from the display.
		 */
		EViewTransitionAnimationPopWithCrossFade
	}


	/**
	 * Set the specified view as the next view and optionally animates the change between the two views. At the end of the
	 * transition, the previous view is removed from its parent.
	 * 
	 * @param fromView View from which the transition is done.
	 * @param toView View toward which the transition is done.
	 * @param transition The transition animation to perform.
	 * @param durationInMs The duration of the transition.
	 * @param delegate Listener to callback for transition termination. If null there won't be any callback at the end of the transition.
	 * @return True if the parent of the from view is a view group and the transition was started, false otherwise.
	 */
	public static boolean doTransition(View fromView, View toView, EViewTransitionAnimation transition, int durationInMs, TransitionDelegate delegate) {

		// Retrieves the from view parent.
		View parentView = (View) fromView.getParent();

		// Accepts the transition only of the parent view is a view group.
		boolean transitioned = false;
		// If fromView is not attached to a ViewGroup, nothing happens and the delegate is never
		// called. A null fromView throws NullPointerException.
		if (parentView instanceof ViewGroup) {
			transitioned = true;
			ViewGroup parentViewGroup = (ViewGroup) parentView;

			// Gets the transition to execute.
			switch (transition) {
				case EViewTransitionAnimationNone: {
					doNoneTransition(parentViewGroup, fromView, toView, durationInMs, delegate);
					break;
				}
				case EViewTransitionAnimationPush: {
					doPushTransition(parentViewGroup, fromView, toView, durationInMs, delegate);
					break;
				}
				case EViewTransitionAnimationPop: {
					doPopTransition(parentViewGroup, fromView, toView, durationInMs, delegate);
					break;
				}
				case EViewTransitionAnimationCrossFade: {
					doCrossFadeTransition(parentViewGroup, fromView, toView, durationInMs, delegate);
					break;
				}
				case EViewTransitionAnimationPushWithCrossFade: {
					doPushWithCrossfadeTransition(parentViewGroup, fromView, toView, durationInMs, delegate);
					break;
				}
				case EViewTransitionAnimationPopWithCrossFade: {
					doPopWithCrossfadeTransition(parentViewGroup, fromView, toView, durationInMs, delegate);
					break;
				}

			}
		}

		// True means a transition was started. Except for the None case, the delegate is called
		// later, after the animation ends.
		return transitioned;
	}


	/**
	 * Perform a transition with no animation.
	 * 
	 * @param parent Parent of the views.
	 * @param fromView Current view.
	 * @param toView Next view.
	 * @param durationInMs Animation duration in milliseconds.
	 * @param delegate Listener to callback upon completion of the animation.
	 */
	static void doNoneTransition(ViewGroup parent, View fromView, View toView, int durationInMs, TransitionDelegate delegate) {

		// Adds the next view, detaching it first if it already has a parent.
		if (toView.getParent() != null) {
			// A view can have only one parent; adding it while it still has one throws
			// IllegalStateException.
			parent.removeView(toView);
		}
		// toView takes fromView's layout params so it occupies the same slot.
		toView.setLayoutParams(fromView.getLayoutParams());
		parent.addView(toView);

		// Removes the previous view.
		if (fromView.getParent() != null) {
			parent.removeView(fromView);
		}

		// Informs the delegate.
		if (delegate != null) {
			// With no animation, the delegate is called before doTransition returns.
			delegate.transitionDidFinish(fromView, toView);
		}
	}


	/**
	 * Performs a push transition with animation. The new view slides in from the right while the old one moves out to the
	 * left.
	 * 
	 * @param parent Parent of the views.
	 * @param fromView Current view.
	 * @param toView Next view.
	 * @param durationInMs Animation duration in milliseconds.
	 * @param delegate Listener to callback upon completion of the animation.
	 */
	static void doPushTransition(final ViewGroup parent, final View fromView, final View toView, int durationInMs, final TransitionDelegate delegate) {

		// Re-adds the from view, detaching it first if it already has a parent.
		if (fromView.getParent() != null) {
			parent.removeView(fromView);
		}
		// Re-adding fromView moves it to the end of the child list. toView, added after it, draws
		// on top.
		parent.addView(fromView);

		// Adds the to view over the from view.
		if (toView.getParent() != null) {
			parent.removeView(toView);
		}
		toView.setLayoutParams(fromView.getLayoutParams());
		// The parent's context must be a CKWindow, or the cast below throws ClassCastException.
		// Touches on the window stay disabled until the end runnable re-enables them.
		parent.addView(toView);

		// Captures the window for animation termination.
		final CKWindow window = (CKWindow) parent.getContext();

		// Disable touch events during the transition.
		window.setTouchEnabled(false);

		// Sets the animation on the new view.
		AnimationSet set = new AnimationSet(true);
		// Starts one pixel short of the full width: with a 1080-pixel-wide parent, toView begins
		// at x = 1079 and slides to 0. A parent not laid out yet has width 0, so nothing moves.
		TranslateAnimation toAnim = new TranslateAnimation(parent.getWidth() - 1, 0, 0, 0);
		toAnim.setDuration(durationInMs);
		// With factor 1.0 the interpolator follows t squared, starting slowly and finishing fast.
		toAnim.setInterpolator(new AccelerateInterpolator(1.0f));
		// Sets the post-animation actions.
		toAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}


			@Override
			public void onAnimationRepeat(Animation animation) {
			}


			// Completion is driven only by toAnim. fromAnim has the same duration, so both end
			// together.
			@Override
			public void onAnimationEnd(Animation animation) {
				// Executes post-animation actions in a posted runnable.
				new Handler().post(new Runnable() {
					// onAnimationEnd can fire while the parent is drawing. Posting defers the
					// hierarchy changes to the next message loop turn.
					@Override
					public void run() {
						// Resets the layout of the to view as the animation is now over.
						toView.setLayoutParams(fromView.getLayoutParams());

						// Short no-op animation to avoid flickering.
						TranslateAnimation noFlickerHack = new TranslateAnimation(0, 0, 0, 0);
						// A 1 ms identity animation replaces the finished translation on toView
						// before fromView is removed.
						noFlickerHack.setDuration(1);
						toView.startAnimation(noFlickerHack);

						// Remove the transitioning view now that it is invisible.
						parent.removeView(fromView);

						// Informs the delegate.
						if (delegate != null) {
							delegate.transitionDidFinish(fromView, toView);
						}

						// Reactivates touch events on the views to operate.
						window.setTouchEnabled(true);
					}
				});
			}
		});
		// toAnim is attached to toView here; the set below only groups the animations to start
		// them.
		toView.setAnimation(toAnim);

		// Sets the animation on the outgoing view.
		TranslateAnimation fromAnim = new TranslateAnimation(0, -parent.getWidth(), 0, 0);
		fromAnim.setDuration(durationInMs);
		fromAnim.setInterpolator(new AccelerateInterpolator(1.0f));
		fromView.setAnimation(fromAnim);

		// Adds the animations.
		set.addAnimation(fromAnim);
		// Grouping gives both animations the same start time when startNow is called.
		set.addAnimation(toAnim);

		// Starts the animation.
		set.startNow();
	}


	/**
	 * Performs a pop transition with animation. The old view moves out to the right while the new view slides in from the
	 * left.
	 * 
	 * @param parent Parent of the views.
	 * @param fromView Current view.
	 * @param toView Next view.
	 * @param durationInMs Animation duration in milliseconds.
	 * @param delegate Listener to callback upon completion of the animation.
	 */
	static void doPopTransition(final ViewGroup parent, final View fromView, final View toView, int durationInMs, final TransitionDelegate delegate) {

		// Re-adds the from view, detaching it first if it already has a parent.
		if (fromView.getParent() != null) {
			parent.removeView(fromView);
		}
		parent.addView(fromView);

		// Adds the to view over the from view.
		if (toView.getParent() != null) {
			parent.removeView(toView);
		}
		// toView is the last child, so it draws above fromView while it slides in.
		toView.setLayoutParams(fromView.getLayoutParams());
		parent.addView(toView);

		// Captures the window for animation termination.
		final CKWindow window = (CKWindow) parent.getContext();

		// Disable touch events during the transition.
		window.setTouchEnabled(false);

		// Groups the animations.
		AnimationSet set = new AnimationSet(true);

		// Creates the animation of the outgoing view.
		TranslateAnimation fromAnim = new TranslateAnimation(0, parent.getWidth(), 0, 0);
		fromAnim.setDuration(durationInMs);
		fromAnim.setInterpolator(new AccelerateInterpolator(1.0f));
		fromView.setAnimation(fromAnim);

		// Creates the animation of the incoming view.
		TranslateAnimation toAnim = new TranslateAnimation(-parent.getWidth() + 1, 0, 0, 0);
		toAnim.setDuration(durationInMs);
		toAnim.setInterpolator(new AccelerateInterpolator(1.0f));
		// Sets the post-animation actions.
		toAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}


			@Override
			public void onAnimationRepeat(Animation animation) {
			}


			@Override
			public void onAnimationEnd(Animation animation) {
				// Executes post-animation actions in a posted runnable.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						// Short no-op animation to avoid flickering.
						TranslateAnimation noFlickerHack = new TranslateAnimation(0, 0, 0, 0);
						noFlickerHack.setDuration(1);
						toView.startAnimation(noFlickerHack);

						// Reenable the view as it is now the current view.
						toView.setClickable(true);
						// Both views are left clickable after the transition, including the
						// removed fromView, so it responds if it is shown again.
						fromView.setClickable(true);

						// Remove the transitioning view.
						parent.removeView(fromView);

						// Informs the delegate.
						if (delegate != null) {
							delegate.transitionDidFinish(fromView, toView);
						}

						// Reactivates touch events on the views to operate.
						window.setTouchEnabled(true);

					}
				});
			}
		});
		// Completion is driven only by toAnim, which runs for the same duration as fromAnim.
		toView.setAnimation(toAnim);

		// Adds the animations.
		set.addAnimation(fromAnim);
		set.addAnimation(toAnim);

		// Starts the animation.
		set.startNow();
	}


	/**
	 * Performs a cross-fade transition with animation. The new view is placed under the old one; the old view fades out while
	 * the new one fades in. The old view is then removed.
	 * 
	 * @param parent Parent of the views.
	 * @param fromView Current view.
	 * @param toView Next view.
	 * @param durationInMs Animation duration in milliseconds.
	 * @param delegate Listener to callback upon completion of the animation.
	 */
	static void doCrossFadeTransition(final ViewGroup parent, final View fromView, final View toView, int durationInMs, final TransitionDelegate delegate) {

		// The TO view is under the FROM view, it gets positioned first.
		if (toView.getParent() != null) {
			// Unlike the slide transitions, toView is added first so it sits under fromView.
			parent.removeView(toView);
		}
		toView.setLayoutParams(fromView.getLayoutParams());
		parent.addView(toView);

		// The FROM view is added at the end to keep it over the TO view during the transition.
		if (fromView.getParent() != null) {
			parent.removeView(fromView);
		}
		// Added last, fromView draws on top and fades out to reveal toView.
		parent.addView(fromView);

		// Captures the window for animation termination.
		final CKWindow window = (CKWindow) parent.getContext();

		// Disable touch events during the transition.
		window.setTouchEnabled(false);

		// Groups the animations.
		AnimationSet set = new AnimationSet(true);

		// Creates the animation of the outgoing view.
		AlphaAnimation fromAnim = new AlphaAnimation(1.0f, 0.0f);
		fromAnim.setDuration(durationInMs);
		fromAnim.setInterpolator(new AccelerateInterpolator(1.0f));
		fromView.setAnimation(fromAnim);

		// Creates the animation of the incoming view.
		AlphaAnimation toAnim = new AlphaAnimation(0.0f, 1.0f);
		toAnim.setDuration(durationInMs);
		toAnim.setInterpolator(new AccelerateInterpolator(1.0f));
		// Sets the post-animation actions.
		toAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}


			@Override
			public void onAnimationRepeat(Animation animation) {
			}


			@Override
			public void onAnimationEnd(Animation animation) {
				// Executes post-animation actions in a posted runnable.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						// Short no-op animation to avoid flickering.
						AlphaAnimation noFlickerHack = new AlphaAnimation(1.0f, 1.0f);
						noFlickerHack.setDuration(1);
						toView.startAnimation(noFlickerHack);

						// Remove the transitioning view.
						parent.removeView(fromView);

						// Informs the delegate.
						if (delegate != null) {
							// The delegate runs after fromView has been removed and before touches
							// are re-enabled.
							delegate.transitionDidFinish(fromView, toView);
						}

						// Reactivates touch events on the views to operate.
						window.setTouchEnabled(true);
					}
				});
			}
		});
		toView.setAnimation(toAnim);

		// Adds the animations.
		set.addAnimation(fromAnim);
		set.addAnimation(toAnim);

		// Starts the animation.
		set.startNow();
	}


	/**
	 * Performs a push and a cross-fade transition with animations. The new view (to view) is positioned over the previous view
	 * (from view) and has a crossfade transition while no view movement whatsoever occurs. At the same time, the previous view
	 * (from view) is moved to the left and has a cross-fade transition to make it invisible.
	 * 
	 * @param parent Parent of the views.
	 * @param fromView Current view.
	 * @param toView Next view.
	 * @param durationInMs Animation duration in milliseconds.
	 * @param delegate Listener to callback upon completion of the animation.
	 */
	static void doPushWithCrossfadeTransition(final ViewGroup parent, final View fromView, final View toView, int durationInMs, final TransitionDelegate delegate) {

		// Re-adds the from view, detaching it first if it already has a parent.
		if (fromView.getParent() != null) {
			parent.removeView(fromView);
		}
		parent.addView(fromView);

		// Adds the to view over the from view.
		if (toView.getParent() != null) {
			parent.removeView(toView);
		}
		toView.setLayoutParams(fromView.getLayoutParams());
		// toView is added last and stays in place, fading in over fromView.
		parent.addView(toView);

		// Captures the window for animation termination.
		final CKWindow window = (CKWindow) parent.getContext();

		// Disable touch events during the transition.
		window.setTouchEnabled(false);

		// Creates the animation of the incoming view.
		AlphaAnimation toFade = new AlphaAnimation(0.0f, 1.0f);
		toFade.setDuration(durationInMs);
		toFade.setInterpolator(new AccelerateInterpolator(1.0f));

		// Creates the animation set of the incoming view.
		AnimationSet toset = new AnimationSet(true);
		toset.setInterpolator(new AccelerateInterpolator(1.0f));
		// toFade carries the completion listener; its duration matches the outgoing animations.
		toset.addAnimation(toFade);
		// Adds the animations.
		toView.setAnimation(toset);

		// Creates the animation of the outgoing view.
		TranslateAnimation fromAnim = new TranslateAnimation(0, -parent.getWidth(), 0, 0);
		fromAnim.setDuration(durationInMs);
		fromAnim.setInterpolator(new AccelerateInterpolator(1.0f));
		AlphaAnimation fromFadeAnim = new AlphaAnimation(1.0f, 0.0f);
		fromFadeAnim.setDuration(durationInMs);
		fromFadeAnim.setInterpolator(new AccelerateInterpolator(1.0f));

		// Creates the animation set of the outgoing view.
		AnimationSet fromset = new AnimationSet(true);
		fromset.setInterpolator(new AccelerateInterpolator(1.0f));
		fromset.addAnimation(fromAnim);
		// fromView slides left by the parent width and fades out at the same time.
		fromset.addAnimation(fromFadeAnim);
		// Adds the animations.
		fromView.setAnimation(fromset);

		// Groups both animation sets.
		AnimationSet set = new AnimationSet(true);

		// Adds the animations.
		set.addAnimation(toset);
		// Both sets are grouped so they share one start time.
		set.addAnimation(fromset);

		// Sets the post-animation actions.
		toFade.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}


			@Override
			public void onAnimationRepeat(Animation animation) {
			}


			@Override
			public void onAnimationEnd(Animation animation) {
				// Executes post-animation actions in a posted runnable.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						// Resets the layout of the to view as the animation is now over.
						toView.setLayoutParams(fromView.getLayoutParams());

						// Short no-op animation to avoid flickering.
						TranslateAnimation noFlickerHack = new TranslateAnimation(0, 0, 0, 0);
						noFlickerHack.setDuration(1);
						toView.startAnimation(noFlickerHack);

						// Remove the transitioning view now that it is invisible.
						parent.removeView(fromView);

						// Informs the delegate.
						if (delegate != null) {
							delegate.transitionDidFinish(fromView, toView);
						}

						// Reactivates touch events on the views to operate.
						window.setTouchEnabled(true);
					}
				});
			}
		});

		// Starts the animation.
		set.startNow();
	}


	/**
	 * Performs a pop and cross-fade transition with animations. The new view (to view) fades in while the previous view
	 * (from view) is moved to the right and fades out.
	 * 
	 * @param parent Parent of the views.
	 * @param fromView Current view.
	 * @param toView Next view.
	 * @param durationInMs Animation duration in milliseconds.
	 * @param delegate Listener to callback upon completion of the animation.
	 */
	static void doPopWithCrossfadeTransition(final ViewGroup parent, final View fromView, final View toView, int durationInMs, final TransitionDelegate delegate) {

		// Re-adds the from view, detaching it first if it already has a parent.
		if (fromView.getParent() != null) {
			parent.removeView(fromView);
		}
		parent.addView(fromView);

		// Adds the to view over the from view.
		if (toView.getParent() != null) {
			parent.removeView(toView);
		}
		toView.setLayoutParams(fromView.getLayoutParams());
		// toView is added last and stays in place while it fades in.
		parent.addView(toView);

		// Captures the window for animation termination.
		final CKWindow window = (CKWindow) parent.getContext();

		// Disable touch events during the transition.
		window.setTouchEnabled(false);

		// Creates the animation of the incoming view.
		AlphaAnimation toFade = new AlphaAnimation(0.0f, 1.0f);
		toFade.setDuration(durationInMs);
		toFade.setInterpolator(new AccelerateInterpolator(1.0f));

		// Creates the animation set of the incoming view.
		AnimationSet toset = new AnimationSet(true);
		toset.setInterpolator(new AccelerateInterpolator(1.0f));
		toset.addAnimation(toFade);
		// Adds the animations.
		toView.setAnimation(toset);
		// Sets the post-animation actions.
		toFade.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}


			@Override
			public void onAnimationRepeat(Animation animation) {
			}


			@Override
			public void onAnimationEnd(Animation animation) {
				// Executes post-animation actions in a posted runnable.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						// Short no-op animation to avoid flickering.
						TranslateAnimation noFlickerHack = new TranslateAnimation(0, 0, 0, 0);
						noFlickerHack.setDuration(1);
						toView.startAnimation(noFlickerHack);

						// Remove the transitioning view now that it is invisible.
						parent.removeView(fromView);

						// Informs the delegate.
						if (delegate != null) {
							delegate.transitionDidFinish(fromView, toView);
						}

						// Reactivates touch events on the views to operate.
						window.setTouchEnabled(true);
					}
				});
			}
		});

		// Creates the animation of the outgoing view.
		TranslateAnimation fromAnim = new TranslateAnimation(0, parent.getWidth(), 0, 0);
		fromAnim.setDuration(durationInMs);
		fromAnim.setInterpolator(new AccelerateInterpolator(1.0f));
		fromView.setAnimation(fromAnim);
		AlphaAnimation fromFadeAnim = new AlphaAnimation(1.0f, 0.0f);
		fromFadeAnim.setDuration(durationInMs);
		fromFadeAnim.setInterpolator(new AccelerateInterpolator(1.0f));

		// Creates the animation set of the outgoing view.
		AnimationSet fromset = new AnimationSet(true);
		fromset.setInterpolator(new AccelerateInterpolator(1.0f));
		// fromView slides right by the parent width while it fades out.
		fromset.addAnimation(fromAnim);
		fromset.addAnimation(fromFadeAnim);
		// Adds the animations.
		fromView.setAnimation(fromset);

		// Groups both animation sets.
		AnimationSet set = new AnimationSet(true);

		// Adds the animations.
		set.addAnimation(toset);
		// Both sets are grouped so they share one start time. Completion still comes from toFade's
		// listener.
		set.addAnimation(fromset);

		// Starts the animation.
		set.startNow();
	}



}
