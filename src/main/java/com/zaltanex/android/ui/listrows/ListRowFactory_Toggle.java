/*
 * Builds list rows whose left accessory is a checkbox or radio image, and stores the row's on/off
 * state in that image view's enabled flag. The shorter overloads fill in defaults and pass
 * everything to the full overload. The full overload creates the image view and gives it, with a
 * selection handler, to ListRowFactory_Standard.createStandardListRowWithIcon. When the row is
 * selected, the handler finds the image by kToggleViewId and flips its enabled flag. The caller's
 * ToggleListRowHandler may replace that new state, and the result is written back to the image.
 */
package com.zaltanex.android.ui.listrows;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zaltanex.android.R;
import com.obnovia.appcorekit.ui.ListRow;

public class ListRowFactory_Toggle {
	public interface ToggleListRowHandler
	{
		/**
		 * Receives the proposed new state, which is the opposite of the current one, and returns
		 * the state that is actually applied; returning the old state cancels the toggle.
		 */
		boolean onToggle(Object value, boolean isToggled);
	}
	
	/**
	 * The selection handler reads this field when the row is tapped, so its value must match the
	 * id that was set on the accessory when the row was built.
	 */
	public static int kToggleViewId = 9; 
	
	public static ListRow createToggleListRow(Object value, int iconIdentifier, String title, String subTitle, boolean isToggled, Context context, ToggleListRowHandler toggleHandler)
	{
		// No setup handler is passed, and the row is built enabled with the radio image.
		return createToggleListRow(value, iconIdentifier, title, subTitle, isToggled, context, null, false, false, toggleHandler);
	}

	public static ListRow createToggleListRow(Object value, int iconIdentifier, String title, String subTitle, boolean isToggled, Context context, boolean isMulti, boolean isDisabled, ToggleListRowHandler toggleHandler)
	{
		return createToggleListRow(value, iconIdentifier, title, subTitle, isToggled, context, null, isMulti, isDisabled, toggleHandler);
	}

	public static ListRow createToggleListRow(Object value, int iconIdentifier, String title, String subTitle, boolean isToggled, Context context, ListRowFactory_Standard.StandardListRowSetupHandler setupHandler, boolean isMulti, boolean isDisabled, ToggleListRowHandler toggleHandler)
	{
		// 32 sp is converted to pixels with the display metrics, so the square accessory scales
		// with the font setting; for example, a scaled density of 2.0 gives a 64-pixel side.
		int accessorySize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP , 32, context.getResources().getDisplayMetrics());
		LinearLayout.LayoutParams accessoryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		accessoryParams.height = accessorySize;
		accessoryParams.width = accessorySize;
		ImageView leftAccessory = new ImageView(context);
		leftAccessory.setLayoutParams(accessoryParams);
		leftAccessory.setId(kToggleViewId);
		leftAccessory.setVisibility(View.VISIBLE);
		if (isMulti)
		{
			leftAccessory.setImageResource(R.drawable.simple_checkbox_img);	
		}
		else
		{
			leftAccessory.setImageResource(R.drawable.simple_radio_img);
		}
		// the enabled state of the accessory holds the toggle state
		leftAccessory.setEnabled(isToggled);
		ListRow listRow = ListRowFactory_Standard.createStandardListRowWithIcon(value, iconIdentifier, title, subTitle, leftAccessory, context, setupHandler, new ListRowFactory_Standard.ListRowSelectionHandler()
		{
			@Override
			public void onSelect(ListRow listRow, Object value) 
			{
                // This default is never written anywhere: if the row view or the accessory can't
                // be found, the tap changes nothing and the handler is not called.
                boolean isToggled = true;
                View v = listRow.getView();
                if (v != null)
                {
                    ImageView accessoryView = (ImageView)v.findViewById(kToggleViewId);
                    if (accessoryView != null)
                    {
                        isToggled = accessoryView.isEnabled();
                        isToggled = !isToggled;        // toggle it
                        if (toggleHandler != null)
                            isToggled = toggleHandler.onToggle(value, isToggled);
                        accessoryView.setEnabled(isToggled);
                    }
                }
			}

			@Override
			public void onAccessorySelect(ListRow listRow, Object value) 
			{
				
			}
			
		});
		// A disabled row gets the disabled checkbox image whatever isMulti is, and it loses its
		// click listener and its selectable flag.
		if (isDisabled)
		{
			leftAccessory.setImageResource(R.drawable.checkbox_checked_disabled);
			listRow.setOnClickListener(null);
			listRow.setSelectable(false);
		}
		return listRow;
	}
}
