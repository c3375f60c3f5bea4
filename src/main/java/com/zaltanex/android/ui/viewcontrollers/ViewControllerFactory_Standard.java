package com.zaltanex.android.ui.viewcontrollers;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.zaltanex.android.R;
import com.obnovia.appcorekit.ui.CKFormListViewController;
import com.obnovia.appcorekit.ui.ListSectionView;
import com.obnovia.appcorekit.ui.controller.CKViewController;
import com.obnovia.appcorekit.ui.controller.CKViewController.ViewWillAppearHandler;
import com.obnovia.appcorekit.ui.controller.CKViewController.ViewWillDisappearHandler;

/**
 * Factory for creating standard view controllers
 */
public class ViewControllerFactory_Standard {

	/**
	 * Create a CKViewController that inflates the list_section_activity layout.
	 * A ListSectionActivity is a view that supports the ListSectionView. 
	 * 
	 * @param handler handler to call when view is appearing
	 * @return ListSectionView CKViewController
	 */
	public static CKViewController createListSectionViewController(
			final ListSectionViewControllerDelegate handler) {
		
		// The layout must contain a ListSectionView with id list_section, because the appear
		// handler casts the view found by that id.
		final CKFormListViewController viewController = new CKFormListViewController(
				R.layout.list_section_activity,
				R.id.list_section);

		final ViewWillAppearHandler waHandler = new ViewWillAppearHandler() {
			@Override
			public void viewWillAppear(CKViewController viewController,
					boolean animated) {
				ListSectionView listView = (ListSectionView)viewController.getView().findViewById(R.id.list_section);
				// The scroll listener is installed only when a delegate is given. With a null
				// delegate the list gets neither setup nor keyboard hiding.
				if (handler != null) {
					
					// Hide the soft keyboard when the user starts scrolling the list
					final OnScrollListener scrollListener = new OnScrollListener() {
						@Override
						public void onScroll(AbsListView view, int firstVisibleItem,
								int visibleItemCount, int totalItemCount) {
						}

						@Override
						public void onScrollStateChanged(
								AbsListView view, int scrollState) {
							// Reacts only when a finger starts dragging the list. Flings and idle
							// states leave the keyboard alone.
							if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
								InputMethodManager imm = (InputMethodManager)viewController.getContext()
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								// getSystemService may return null, so hiding is skipped then
								// rather than failing.
								if (imm != null) {
									imm.hideSoftInputFromWindow(viewController.getView().getWindowToken(), 0);
								}
								// Clearing focus stops the focused field from bringing the
								// keyboard back.
								view.clearFocus();
							}
						}
					};		    		
					// Each appearance sets a new listener that replaces the old one, so listeners
					// do not pile up.
					listView.setOnScrollListener(scrollListener);
					
					
					handler.onSetupListView(viewController, listView);
				}
			} };				
		viewController.setViewWillAppearHandler(waHandler);
		
		//HideSoftKeyboard when Focus disappears
		final ViewWillDisappearHandler wdHandler = new ViewWillDisappearHandler() {
			@Override
			public void viewWillDisappear(CKViewController viewController,
					boolean animated) {
				InputMethodManager imm = (InputMethodManager)viewController.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(viewController.getView().getWindowToken(), 0);
				}
				viewController.getView().clearFocus();
			}
		};		
		viewController.setViewWillDisappearHandler(wdHandler);
		

		
		return viewController;
	}

	/**
	 * Delegate for responding to list setup method call.  
	 */
	public static interface ListSectionViewControllerDelegate {
		public void onSetupListView(CKViewController viewController, ListSectionView listView);
	}

	/**
	 * Delegate for responding to ViewController Intent request.
	 */
	public static interface ViewControllerIntentDelegate {
		/**
		 * Carries the ordinal of an intent enum and an untyped value to whoever handles the intent
		 * request.
		 */
		public void onIntent(CKViewController viewController, int intent, Object value);
	}
}
