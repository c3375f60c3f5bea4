/*
 * Builds the generic list row that other factories reuse. It has an optional left view, a title,
 * an optional subtitle, an optional right view and an indentation. All arguments are packed into a
 * local holder object that becomes the row's data. The appearance listener reads them back each
 * time a view is set up, and the click listener passes only the caller's own value on to the
 * selection handler. The icon variants wrap a drawable resource id in a 32sp ImageView before
 * delegating to the main builder.
 */
package com.zaltanex.android.ui.listrows;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltanex.android.R;
import com.obnovia.appcorekit.ui.ListRow;

public class ListRowFactory_Standard {

	/**
	 * Rows built in this file call only onSelect. The accessory callback is never invoked here.
	 */
	public interface ListRowSelectionHandler {
		public void onSelect(ListRow listRow, Object data);
		public void onAccessorySelect(ListRow listRow, Object data);
	}
	
	/**
	 * The handler runs after the standard setup, so it can adjust or override anything the row has
	 * already applied.
	 */
	public interface StandardListRowSetupHandler {
        public void onSetupView(ListRow listRow, View view, Object data);
	}
	
	public static ListRow createStandardListRow(Object data, View leftView, String title, String subtitle,
			View rightView, Context context, StandardListRowSetupHandler setupHandler, ListRowSelectionHandler selectionHandler) {
		// This overload fixes the indentation at 0.
		return createStandardListRow(data, leftView, title, subtitle, rightView, 0, context, setupHandler, selectionHandler);
	}
    
	public static ListRow createStandardListRow(Object data, View leftView, final String title, final String subtitle,
												View rightView, final int indentation, Context context, final StandardListRowSetupHandler setupHandler, final ListRowSelectionHandler selectionHandler) {
		
        // The holder carries every setup input as the row's data object, and the listeners cast
        // rowData back to this class.
        class StandardListRowDataHandler {
        	public View leftView;
        	public View rightView;
        	public String title;
        	public String subtitle;
        	public Object value;
        	public int indentation;
        	public StandardListRowSetupHandler setupHandler;
        }

		StandardListRowDataHandler handler = new StandardListRowDataHandler();
		handler.leftView = leftView;
		handler.title = title;
		handler.subtitle = subtitle;
		handler.rightView = rightView;
		handler.value = data;
		handler.indentation = indentation;
		handler.setupHandler = setupHandler;

        // The holder becomes the row data, which is what onSetupView and onClick receive as
        // rowData.
        final ListRow listRow = new ListRow(R.layout.list_row_standard, handler);
        
        listRow.setAppearanceListener(new ListRow.AppearanceListener() {
			
			@Override
			public View onCreateView(ListRow row, Context context, View view, ViewGroup parent) {
				return view;
			}
			
			@Override
			public void onSetupView(ListRow row, View view, Object rowData) {
                
				StandardListRowDataHandler data = (StandardListRowDataHandler)rowData;
				LinearLayout leftViewLayout = (LinearLayout)view.findViewById(R.id.list_row_standard_left_view_container);
				
				LinearLayout indentationLayout = (LinearLayout)view.findViewById(R.id.list_row_standard_indentation);
				// The spacer width is 30 layout units per level, set directly as a pixel width.
				// For example, indentation 2 gives a 60-pixel spacer.
				indentationLayout.getLayoutParams().width = data.indentation*30;
			
				
                if (data.leftView != null) {
                	// The same leftView instance is re-added every time a view is set up. It must
                	// first be detached from any earlier parent, because Android throws
                	// IllegalStateException when a view that already has a parent is added again.
                	leftViewLayout.removeAllViews();
                	if (data.leftView.getParent() != null) {
                		((ViewGroup)data.leftView.getParent()).removeView(data.leftView);
                	}
                	leftViewLayout.addView(data.leftView);
                }
                else {
                	// The container is cleared even when there is no left view, so a reused row
                	// view does not keep a previous row's content.
                	leftViewLayout.removeAllViews();
                }
				
				LinearLayout rightViewLayout = (LinearLayout)view.findViewById(R.id.list_row_standard_right_view_container);
                if (data.rightView != null) {
                	rightViewLayout.removeAllViews();
                    if (data.rightView.getParent() != null) {
                        ((ViewGroup)data.rightView.getParent()).removeView(data.rightView);
                    }
                    rightViewLayout.addView(data.rightView);
                }
				else {
					// As on the left, a reused view's stale right-hand content is cleared.
					rightViewLayout.removeAllViews();
				}
				
				TextView titleView = (TextView)view.findViewById(R.id.list_row_standard_title);
                // A null or empty title hides the view, which removes its space as GONE.
                if (data.title != null && data.title.length() > 0)
                {
                    titleView.setText(data.title);
                    titleView.setVisibility(View.VISIBLE);
                }
                else {
                    titleView.setVisibility(View.GONE);
                }

                

                TextView subtitleView = (TextView)view.findViewById(R.id.list_row_standard_subtitle);
                if (data.subtitle != null && data.subtitle.length() > 0)
                {
                    subtitleView.setText(data.subtitle);
                    subtitleView.setVisibility(View.VISIBLE);
                }
                else {
                    subtitleView.setVisibility(View.GONE);
                }
                // The caller's own value is passed here, not the holder.
                if (data.setupHandler != null) {
                	data.setupHandler.onSetupView(row, view, data.value);
                }

			}
		});
		
		listRow.setOnClickListener(new ListRow.OnClickListener() {
			
			@Override
			public void onClick(ListRow row, View clickedView, Object rowData) {
				// The holder is unwrapped so the selection handler receives the original data
				// object.
				StandardListRowDataHandler data = (StandardListRowDataHandler)rowData;
				if (selectionHandler != null) {
					selectionHandler.onSelect(row, data.value);
				}
			}
		});
        
        return listRow;
    }
    
	public static ListRow createStandardListRowWithIcon(Object data, int iconRessourceId, final String title, final String subtitle, 
			View rightView, Context context, final ListRowSelectionHandler selectionHandler) {
		return createStandardListRowWithIcon(data, iconRessourceId, title, subtitle, rightView, context, null, selectionHandler);
	}
    
	public static ListRow createStandardListRowWithIcon(Object data, int iconRessourceId, final String title, final String subtitle, 
			View rightView, Context context, StandardListRowSetupHandler setupHandler, final ListRowSelectionHandler selectionHandler) {
		return createStandardListRowWithIcon(data, iconRessourceId, title, subtitle, rightView, 0, context, setupHandler, selectionHandler);
	}
	
	public static ListRow createStandardListRowWithIcon(Object data, int iconRessourceId, final String title, final String subtitle, 
			View rightView, int indentation , Context context, StandardListRowSetupHandler setupHandler, final ListRowSelectionHandler selectionHandler) {
		ImageView leftView = null;
		// Only a positive resource id creates an icon. With 0 or a negative id, the left view
		// stays null and the row has no left view.
		if (iconRessourceId > 0) {
			leftView = new ImageView(context);

		    // Convert sizes, independent of screen density
		    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, context.getResources().getDisplayMetrics());
		    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    imageParams.height = px;
		    imageParams.width = px;
			leftView.setImageResource(iconRessourceId);
			leftView.setAdjustViewBounds(true);
			// CENTER draws the drawable unscaled in the middle of the 32sp box.
			leftView.setScaleType(ImageView.ScaleType.CENTER);
			leftView.setLayoutParams(imageParams);
			leftView.setVisibility(View.VISIBLE);
		}
		return createStandardListRow(data, leftView, title, subtitle, rightView, indentation, context, setupHandler, selectionHandler);
	}
}
