/*
 * Root view for a window, with a nesting counter that lays a transparent full-size overlay over
 * all children to swallow touches while disabled.
 */
package com.obnovia.appcorekit.ui.controller;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Implements a basic view (RelativeLayout) that actually replaces the usual Android window.
 * So it should be displayed first (and never unloaded)
 */
public class CKWindowView extends RelativeLayout
{
	protected DisableTouchView disableTouchView = null;
	/**
	 * Starts at -1, meaning enabled; 0 or more means disabled.
	 */
	protected int nestedTouchDisabledCount = -1;
	protected boolean touchEnabled = true;
	
	public CKWindowView(Context context)
    {
        super(context);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
	
	public void setTouchEnabled(boolean enabled)
	{
		Log.d("CKWindowView touch ", enabled ? "enabled" : "disabled");
		if(enabled) 
		{
			// Calls must balance: disable twice gives 0 then 1 and adds the overlay on the first;
			// enable once gives 0 and keeps it; enable again gives -1 and removes it.
			nestedTouchDisabledCount--;
			Log.d("CKWindowView touch disable count", ""+nestedTouchDisabledCount);
			if(nestedTouchDisabledCount >= 0 || disableTouchView == null)
				return;
			
			removeView(disableTouchView);
			disableTouchView = null;
			Log.d("CKWindowView touch", "removed view");
		} 
		else
		{
			nestedTouchDisabledCount++;
			Log.d("CKWindowView touch disable count", ""+nestedTouchDisabledCount);
			if(nestedTouchDisabledCount < 0 || disableTouchView != null)
				return;
			
			disableTouchView = new DisableTouchView(getContext());
			super.addView(disableTouchView);
			Log.d("CKWindowView touch", "added view");
		}
	}
	
	public void AddView(View view){
		if(disableTouchView != null){
			// Inserting at the overlay's index puts the new view below it, so the overlay stays
			// topmost and keeps blocking touches.
			int index = this.indexOfChild(disableTouchView);
			super.addView(view,index);
		}
		else
			super.addView(view);
	}
	
	class DisableTouchView extends View
	{
		public DisableTouchView(Context context){
			super(context);
			setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			setBackgroundColor(Color.TRANSPARENT);
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Consuming every touch stops it reaching the views beneath.
			return true;
		}
	}
}
