package com.zaltanex.android.ui.listrows;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltanex.android.NirvanaEngine;
import com.zaltanex.android.R;
import com.zaltanex.android.models.UserPreferences;
import com.obnovia.appcorekit.kvo.CKObject;
import com.obnovia.appcorekit.ui.ListRow;
import com.obnovia.appcorekit.ui.ListSectionView;

/**
 * Builds menu rows with an icon, an indented title and optional due and active task count badges
 * that refresh while the row is in a list.
 */
public class ListRowFactory_Menu {

	public interface ListRowMenuNumberOfTasksHandler {
		long queryNumberOfDueTasks();
		long queryNumberOfActiveTasks();
	}
	
	/**
	 * Recounts the tasks and refreshes the badges of a row that has a view. If the row has no
	 * view, nothing happens. Without a data handler, both badges are hidden.
	 */
	public static void updateNumberOfTasks(final Context context, final ListRow listRow, final ListRowMenuNumberOfTasksHandler dataHandler) {
		// Get a reference to the list row's view to pass to the data handler loading thread.
		final View view = listRow.getView();
		if (view != null && dataHandler != null) {
			// Both queries run on a new background thread, so they stay off the UI thread. The
			// view captured above is updated later, unless it shows another row by then.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final long dueTasksCount = dataHandler.queryNumberOfDueTasks();
					final long tasksCount = dataHandler.queryNumberOfActiveTasks();
					
					((Activity)context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (listRow.getView() != view) {
								return;
							}
					
							// Find the text views that display the due task count and active tasks count
							TextView dueTasksCountTextView = (TextView)view.findViewById(R.id.list_row_menu_due_task_count);
							TextView tasksCountTextView = (TextView)view.findViewById(R.id.list_row_menu_task_count);
							
							if (dueTasksCountTextView != null) {
								// A count of zero or below hides the badge, so empty lists show no
								// "0".
								dueTasksCountTextView.setVisibility((dueTasksCount > 0) ? View.VISIBLE : View.GONE);
								dueTasksCountTextView.setText(""+dueTasksCount);
							}
							if (tasksCountTextView != null) {
								tasksCountTextView.setVisibility((tasksCount > 0) ? View.VISIBLE : View.GONE);
								tasksCountTextView.setText(""+tasksCount);
							}
						
						}
					});
				}
			}).start();
		}
		else if (view != null) {
			// We have no data handler so the user wouldn't see any tasks count number => hide the text views
			// Find the text views that display the due task count and active tasks count
			TextView dueTasksCountTextView = (TextView)view.findViewById(R.id.list_row_menu_due_task_count);
			TextView tasksCountTextView = (TextView)view.findViewById(R.id.list_row_menu_task_count);
			
			if (dueTasksCountTextView != null) { dueTasksCountTextView.setVisibility(View.GONE); } 
			if (tasksCountTextView != null) { tasksCountTextView.setVisibility(View.GONE); }
		}		
	}

	
	public static ListRow createListRowMenu(int iconIdentifier, int titleIdentifier, int indentation, Context context, 
			ListRowMenuNumberOfTasksHandler dataHandler,  
			ListRowFactory_Standard.ListRowSelectionHandler selectionHandler) {
		// Resolves the string resource and delegates to the String overload.
		return createListRowMenu(iconIdentifier, context.getResources().getString(titleIdentifier), indentation, context, dataHandler, selectionHandler);
	}

	public static ListRow createListRowMenu(final int iconIdentifier, final String title, final int indentation, final Context context, 
			final ListRowMenuNumberOfTasksHandler dataHandler, 
			final ListRowFactory_Standard.ListRowSelectionHandler selectionHandler) {
		final ListRow listRow = new ListRow(R.layout.list_row_menu, null);
		// Each indentation level gets its own reuse identifier, for example "menu_row_2" for
		// indentation 2.
		listRow.setReuseIdentifier("menu_row_"+indentation);
		
		listRow.setAppearanceListener(new ListRow.AppearanceListener() {
			
			@Override
			public View onCreateView(ListRow row, Context context, View view, ViewGroup parent) {
				return view;
			}
			
			@Override
			public void onSetupView(ListRow row, View view, Object data) {
				
				// Find the text views that display title and tasks counts
				final TextView textView = (TextView)view.findViewById(R.id.list_row_menu_title);
				
				textView.setText(title);

				ImageView image = (ImageView)view.findViewById(R.id.list_row_menu_icon);
				image.setImageResource(iconIdentifier);
				
				LinearLayout indentationLayout = (LinearLayout)view.findViewById(R.id.list_row_menu_indentation);
				// The width is in pixels: indentation 2 gives 60 px.
				indentationLayout.getLayoutParams().width = indentation*30;
				
				TextView dueTasksCountTextView = (TextView)view.findViewById(R.id.list_row_menu_due_task_count);
				if (dueTasksCountTextView != null) {
					// Only top-level rows (indentation 0) show counts. Here the queries run
					// synchronously during view setup, unlike updateNumberOfTasks.
					if (dataHandler != null && indentation == 0) {
						long count = dataHandler.queryNumberOfDueTasks();
						dueTasksCountTextView.setText(""+count);
						dueTasksCountTextView.setVisibility((count > 0) ? View.VISIBLE : View.GONE);
					}
					else {
						dueTasksCountTextView.setVisibility(View.GONE);
					}
				}

				TextView activeTasksCountTextView = (TextView)view.findViewById(R.id.list_row_menu_task_count);
				if (activeTasksCountTextView != null) {
					if (dataHandler != null && indentation == 0) {
						long count = dataHandler.queryNumberOfActiveTasks();
						activeTasksCountTextView.setVisibility((count > 0) ? View.VISIBLE : View.GONE);
						activeTasksCountTextView.setText(""+count);
					}
					else {
						activeTasksCountTextView.setVisibility(View.GONE);
					}
				}
			}
		});
		
		listRow.setOnClickListener(new ListRow.OnClickListener() {
			
			@Override
			public void onClick(ListRow row, View clickedView, Object data) {
				if (selectionHandler != null) {
					selectionHandler.onSelect(row, data);
				}
			}
		});
		
		// Listeners exist only when counts are shown (a data handler and no indentation). They are
		// registered when the row enters a list view and removed when it leaves, so a row out of
		// any list gets no callbacks. Keep both calls paired.
		if (dataHandler != null && indentation == 0) {
		
			// Register/Unregister from engine update when the list row is added/removed from a list view
			final NirvanaEngine.UpdateHandler engineUpdateHandler = new NirvanaEngine.UpdateHandler() {
				public void onEngineUpdate() {
					updateNumberOfTasks(context, listRow, dataHandler);
				}
			};
			final CKObject.PropertyChangeListener filtersListener = new CKObject.PropertyChangeListener() {
				
				@Override
				public void onPropertyChanged(String propertyKey, Object value) {
					// Only a change of the "areaTagKey" filter triggers a recount. Other filter
					// keys are ignored.
					if ( propertyKey.equals("areaTagKey") ) {
						updateNumberOfTasks(context, listRow, dataHandler);
					}
				}
			};
			
		    listRow.setOwnershipListener(new ListRow.OwnershipListener() {
				
				@Override
				public void didMoveToListView(ListRow row, ListSectionView listView) {
					NirvanaEngine.getInstance().registerUpdateHandler(engineUpdateHandler);
					UserPreferences.getInstance().getFilters().registerPropertyChangeListener(filtersListener);
				}
				
				@Override
				public void willMoveFromListView(ListRow row, ListSectionView listView) {
					NirvanaEngine.getInstance().unregisterUpdateHandler(engineUpdateHandler);
					UserPreferences.getInstance().getFilters().unregisterPropertyChangeListener(filtersListener);
				}
			});
		}
		
		return listRow;
	}
}
