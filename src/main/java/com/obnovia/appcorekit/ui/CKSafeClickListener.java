package com.obnovia.appcorekit.ui;

import android.os.Handler;
import android.view.View;

/**
 * On click listener that protects against double clicks.
 *
 */
public abstract class CKSafeClickListener implements View.OnClickListener {
	
	/**
	 * If true, ignores the click.
	 */
	protected boolean locked;

	/**
	 * Class constructor.
	 */
	public CKSafeClickListener() {
		super();
		this.locked = false;
	}
	
	
	@Override
	public void onClick(View view) {
		if (this.locked == false) {
			// The lock is set before the callback, so a second click raised during onSafeClick is
			// ignored too.
			this.locked = true;
			this.onSafeClick(view);
			// Releases the lock after a short delay so that repeated clicks are ignored.
			Handler handler = new Handler();
			CKSafeClickListener listener = this;
			// The Handler binds to the calling thread's Looper, normally the UI thread for clicks.
			// Clicks are ignored for 150 ms after an accepted one.
			handler.postDelayed(new Runnable() {
		         @Override
		         public void run() {
		             listener.locked = false;
		         }
		      }, 150);
		}
	}

	
	
	/**
	 * A click occured on the view as a result of a user action.
	 * @param view The view on which the click occured.
	 */
	public abstract void onSafeClick(View view);
}
