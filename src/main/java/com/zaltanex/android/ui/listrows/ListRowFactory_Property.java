/*
 * Builds toggle list rows bound to a CKProperty, so that a row's check mark shows whether the
 * property currently holds that row's toggled value. Every overload ends in the six-argument
 * version, with the icon defaulting to -1 and the delegate to null. Toggling a row writes into the
 * property. A property listener keeps the check image in step with changes made elsewhere, and it
 * is attached only while the row sits in a list view.
 */
package com.zaltanex.android.ui.listrows;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.obnovia.appcorekit.kvo.CKProperty;
import com.obnovia.appcorekit.ui.ListRow;
import com.obnovia.appcorekit.ui.ListSectionView;

public class ListRowFactory_Property {
	
	public static ListRow createToggleListRowForProperty(int labelId, final CKProperty property, final Object toggledValue, Context context) {
		return createToggleListRowForProperty(context.getResources().getString(labelId), property, toggledValue, context, null);
	}
	
	public static ListRow createToggleListRowForProperty(int labelId, final CKProperty property, final Object toggledValue, Context context, final ListRowFactory_Toggle.ToggleListRowHandler delegate) {
		return createToggleListRowForProperty(context.getResources().getString(labelId), property, toggledValue, context, delegate);
	}
	
	public static ListRow createToggleListRowForProperty(String label, final CKProperty property, final Object toggledValue, Context context) {
		// Passing -1 as the icon lets the toggle row factory build the row without an icon.
		return createToggleListRowForProperty(label, -1, property, toggledValue, context, null);
	}
	
	public static ListRow createToggleListRowForProperty(String label, final CKProperty property, final Object toggledValue, Context context, final ListRowFactory_Toggle.ToggleListRowHandler delegate) {
		return createToggleListRowForProperty(label, -1, property, toggledValue, context, delegate);
	}
	
	public static ListRow createToggleListRowForProperty(String label, int icon, final CKProperty property, final Object toggledValue, Context context) {
		return createToggleListRowForProperty(label, icon, property, toggledValue, context, null);
	}
	public static ListRow createToggleListRowForProperty(String label, int icon, final CKProperty property, final Object toggledValue, Context context, final ListRowFactory_Toggle.ToggleListRowHandler delegate) {
		
		// The initial state compares the property with toggledValue, and two nulls count as a
		// match. For example, a property holding "A" with toggledValue "A" starts checked, while
		// toggledValue "B" starts unchecked.
		final ListRow row = ListRowFactory_Toggle.createToggleListRow(toggledValue, icon, label, null, (property.getValue() != null) ? property.getValue().equals(toggledValue) : (toggledValue == null), context, new ListRowFactory_Toggle.ToggleListRowHandler() {
			
			@Override
			public boolean onToggle(Object data, boolean isToggled) {
				// Only turning a row on writes to the property. Turning it off leaves the property
				// alone, so the recomputed state below can still be true.
				if (isToggled) {
					property.setValue(data);
				}
				// The state returned to the toggle row and passed to the delegate comes from the
				// property, not from isToggled.
				boolean newToggledState = (property.getValue() != null) ? property.getValue().equals(data) : (data == null);
				
				if (delegate != null) {
					delegate.onToggle(data, newToggledState);
				}
				
				return newToggledState;
			}
		});
		
		//register to property changes
		final CKProperty.PropertyChangeListener propertyListener = new CKProperty.PropertyChangeListener() {
			@Override
			public void onPropertyChanged(Object newValue) {
				View view = row.getView();
				if (view != null) {
					
					ImageView checkImageView = (ImageView)view.findViewById(ListRowFactory_Toggle.kToggleViewId);
					
					if (checkImageView != null) {
						// An enabled check image stands for the toggled state. The row's value is
						// compared with the new property value, null-safe as above.
						boolean isToggled = (row.getValue() != null) ? row.getValue().equals(newValue) : (newValue == null); 
						checkImageView.setEnabled(isToggled ? true : false);
					}
				}
			}
		};
		
		// The listener is registered on entering a list view and removed on leaving it. Keep both
		// calls paired so a row outside any list gets no callbacks.
		row.setOwnershipListener(new ListRow.OwnershipListener() {
			
			@Override
			public void didMoveToListView(ListRow row, ListSectionView listView) {
				property.registerPropertyChangeListener(propertyListener);
			}
			
			@Override
			public void willMoveFromListView(ListRow row, ListSectionView listView) {
				property.unregisterPropertyChangeListener(propertyListener);
			}
		});
		
		return row;
	}
}
