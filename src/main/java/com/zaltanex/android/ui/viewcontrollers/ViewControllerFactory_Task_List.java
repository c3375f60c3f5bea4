package com.zaltanex.android.ui.viewcontrollers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.zaltanex.android.NirvanaEngine;
import com.zaltanex.android.R;
import com.zaltanex.android.database.NirvanaDatabase_Task;
import com.zaltanex.android.database.NirvanaDatabase_Task.QueryTasksDelegate;
import com.zaltanex.android.models.DateRange;
import com.zaltanex.android.models.Filters;
import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.Task;
import com.zaltanex.android.models.UserPreferences;
import com.zaltanex.android.ui.AreaSpinner;
import com.zaltanex.android.ui.listrows.ListRowFactory_Standard;
import com.zaltanex.android.ui.listrows.ListRowFactory_Standard.ListRowSelectionHandler;
import com.zaltanex.android.ui.listrows.ListRowFactory_Task;
import com.zaltanex.android.ui.listsections.ListSectionFactory_Standard;
import com.zaltanex.android.ui.listsections.ListSectionFactory_TaskGroups;
import com.zaltanex.android.ui.viewcontrollers.ViewControllerFactory_Standard.ViewControllerIntentDelegate;
import com.obnovia.appcorekit.ui.CKFormListViewController;
import com.obnovia.appcorekit.ui.CKSafeClickListener;
import com.obnovia.appcorekit.ui.ListRow;
import com.obnovia.appcorekit.ui.ListSection;
import com.obnovia.appcorekit.ui.ListSectionView;
import com.obnovia.appcorekit.ui.controller.CKViewController;
import com.obnovia.appcorekit.utils.DateUtils;

import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * The public factories each supply a delegate that creates new tasks and fills the list. The
 * shared wiring lives in createViewControllerForListOfTasks.
 */
public class ViewControllerFactory_Task_List {
	
	/**
	 * Receivers get these as ordinal() ints through ViewControllerIntentDelegate.onIntent.
	 * Reordering or inserting constants changes the numbers every receiver sees.
	 */
	public enum TaskListIntent {
		OnSelectTask,
		OnAccessorySelectTask,
		OnCreateNewTask,
		OnDisplayMenu,
		OnPreferences,
		OnEditFilterEnergy,
		OnEditFilterTime,
		OnEditFilterContexts,
		OnEditFilterDueDate,
		OnSyncError,
	}
	
	/**
	 * onSetupListView must fill listView by calling setSections. It is called again on every
	 * engine update, and twice per update when non-global filters are set, so it must rebuild all
	 * sections from scratch each time. onCreateNewTask supplies the task sent with
	 * OnCreateNewTask.
	 */
	interface TaskListViewControllerDelegate {
		public 	Task onCreateNewTask();
		public 	void onSetupListView(final CKViewController viewController, ListSectionView listView, final ListRowFactory_Standard.ListRowSelectionHandler listRowSelectionHandler);
	}
	
	/**
	 * Collects every task shown in the given list view.
	 */
	static List<Task> getAllTasksFromListView(ListSectionView listView)
	{
		// Rows whose value is not a Task, including null values, are skipped. A view with no
		// sections yields an empty list.
		Vector<Task> tasks = new Vector<Task>();
		for(ListSection section: listView.getSections()) {
			for(ListRow row: section.getRows()) {
				if(row.getValue() instanceof Task) {
					Task t = (Task)(row.getValue());
					tasks.add(t);
				}
			}
		}
		return tasks;
	}

	/**
	 * Updates the text and checked state of the filter buttons from the current filters.
	 */
	static void updatesToolbarButtonsUsingFilters(View toolbar)
	{
		// enable/disable based if filtered items have been set
		// and modify fields to include text of filter applied
		
		if(toolbar != null)
		{
			
			// Only the filters in UserPreferences are read here, not any tasks. A null toolbar
			// does nothing. The toolbar must contain all four filter buttons.
			ToggleButton filterTimeButton = (ToggleButton)toolbar.findViewById(R.id.toolbar_filter_time);
			// update time button to show time
			int time = 0;
			// A null time is read as 0 before it is compared with effortTimeShowAll.
			if(UserPreferences.getInstance().getFilters().getTime() != null) {
				time = UserPreferences.getInstance().getFilters().getTime().intValue();
			}
			
			if(time != Task.effortTimeShowAll) {
				String[] effortNames = toolbar.getContext().getResources().getStringArray(R.array.EffortTime);
				// Find the index of the time in Task.effortTimes. R.array.EffortTime is read at
				// that same index, so the two arrays must be in the same order.
				int timeIndex = 0;
				for(;timeIndex<Task.effortTimes.length; timeIndex++) {
					if(time == Task.effortTimes[timeIndex]) {
						break;
					}
				}
				String timeText = effortNames[timeIndex];
				filterTimeButton.setTextOn(timeText);
				filterTimeButton.setChecked(true);
			}
			else {
				filterTimeButton.setTextOn(toolbar.getContext().getString(R.string.actionbar_time));
				filterTimeButton.setChecked(false);
			}
		
			ToggleButton filterEnergyButton = (ToggleButton)toolbar.findViewById(R.id.toolbar_filter_energy);
			int energy = 0;
			if(UserPreferences.getInstance().getFilters().getEffort() != null) {
				energy = UserPreferences.getInstance().getFilters().getEffort().intValue();
			}
			
			if(energy != Task.ETaskEffort.ETaskEffortShowAll.ordinal()) {
				String[] energyNames = toolbar.getContext().getResources().getStringArray(R.array.ETaskEffort);
				// The stored effort is used directly as the index into R.array.ETaskEffort, so
				// that array must be in ETaskEffort ordinal order.
				String energyText = energyNames[energy];
				filterEnergyButton.setTextOn(energyText);
				filterEnergyButton.setChecked(true);
			}
			else {
				filterEnergyButton.setTextOn(toolbar.getContext().getString(R.string.actionbar_energy));
				filterEnergyButton.setChecked(false);
			}
			
			ToggleButton filterDueToggleButton = (ToggleButton)toolbar.findViewById(R.id.toolbar_filter_due);
			boolean isFilterByDueDate = UserPreferences.getInstance().getFilters().isFilteredByDueDate();
			filterDueToggleButton.setChecked(isFilterByDueDate);

			ToggleButton filterContextsButton = (ToggleButton)toolbar.findViewById(R.id.toolbar_filter_contexts);
			String tag = UserPreferences.getInstance().getFilters().getTagKeys();
			// Tag.kUnassignedAreas shows a localized label. Any other non-empty tag string is
			// shown as it is. Null or empty unchecks the button.
			if(tag != null && tag.equals(Tag.kUnassignedAreas)) {
				filterContextsButton.setTextOn(toolbar.getContext().getString(R.string.show_unassigned_areas));
				filterContextsButton.setChecked(true);
			}
			else if(tag != null && !tag.isEmpty()) {
				filterContextsButton.setTextOn(tag);
				filterContextsButton.setChecked(true);
			}
			else {
				filterContextsButton.setTextOn(toolbar.getContext().getString(R.string.actionbar_context));
				filterContextsButton.setChecked(false);
			}
		}
	}
	
	/**
	 * Enables only the filter buttons for which at least one of the given tasks has a value,
	 * and clears the filters of the disabled buttons.
	 */
	static void initializeToolbarButtons(List<Task> tasks, View toolbar, Task.ETaskState filterState)
	{
		// A task counts toward a filter only if it is not done. With filterState null, log book
		// and trash tasks are also skipped. With filterState set, only tasks in exactly that state
		// count. A task whose state is null is always counted unless it is done. A button with no
		// counted task is disabled, and its preference filter is reset, so no filter stays active
		// behind a disabled button. An empty list disables everything.
		boolean hasTime = false;
		boolean hasEnergy = false;
		boolean hasDueDate = false;
		boolean hasTag = false;
		for(Task t : tasks) {
			
			// done tasks never enable a filter option
			if(t.isDone()) {
				continue;
			}
			// dont count a task (ie dont use its attributes to decide if it triggers a filter option)
			// if it has a state and
			// the filter state is null and the task state is LOGBOOK or TRASH
			// or the filter state is set and the task state does not match it
			if( t.getState()!=null 
					&&
					((filterState == null && 
					 t.getState().intValue() == Task.ETaskState.ETaskStateLogBook.ordinal())
					||
					(filterState == null && 
					 t.getState().intValue() == Task.ETaskState.ETaskStateTrash.ordinal())
					||
					// dont count tasks unless their state matches the filter state, ie if "someday" is filter, dont count non "someday" tasks
					(filterState != null && 
					 t.getState().intValue() != filterState.ordinal()))
					    ) 
			{
				continue;
			}
			
			// Time is read without a null check here, unlike effort below, so every counted task
			// is expected to carry a time. Only values above 0 enable the time filter.
			if(t.getTime().intValue() > 0) {
				hasTime = true;
			}
			
			// Effort counts only when it is set and is neither None nor ShowAll, so neither
			// placeholder enables the energy button.
			if( t.getEffort() != null 
					&& 
					t.getEffort().intValue() != Task.ETaskEffort.ETaskEffortNone.ordinal()
					&& 
					t.getEffort().intValue() != Task.ETaskEffort.ETaskEffortShowAll.ordinal()
						) {
				hasEnergy = true;
			}
			
			if(t.getDueDate()!=null) {
				hasDueDate = true;
			}
			
			// A task counts toward the tag filter through its own tag keys or through tags it
			// inherits; either list may be null.
			List<String> inheritedTags = t.getInherithedTagsList(); // may be null
			if( (t.getTagKeys()!=null && !t.getTagKeys().isEmpty())
						||
				(inheritedTags!=null && inheritedTags.size()>0) ) {
				hasTag = true;
			}
			
			// Once all four flags are set, no further task can change the result, so the scan
			// stops.
			if(hasTime && hasEnergy && hasDueDate && hasTag) {
				// we've found at least one of each, all filters should show
				break;
			}
		}

        boolean hasAnyFilter = hasTime || hasEnergy || hasDueDate || hasTag;
		
		ToggleButton filterTimeButton = (ToggleButton)toolbar.findViewById(R.id.toolbar_filter_time);
		filterTimeButton.setEnabled(hasTime);
		if(hasTime == false) {
			filterTimeButton.setChecked(false);
			// Setting time to show-all removes a time filter the user can no longer reach. The
			// write is skipped when the value is already show-all.
			if(UserPreferences.getInstance().getFilters().getTime() != Task.effortTimeShowAll) {
				UserPreferences.getInstance().getFilters().setTime(Task.effortTimeShowAll);
			}
		}
		
		ToggleButton filterEnergyButton = (ToggleButton)toolbar.findViewById(R.id.toolbar_filter_energy);
		filterEnergyButton.setEnabled(hasEnergy);
		if(hasEnergy == false) {
			filterEnergyButton.setChecked(false);
			if(UserPreferences.getInstance().getFilters().getEffort() != Task.ETaskEffort.ETaskEffortShowAll.ordinal()) {
				UserPreferences.getInstance().getFilters().setEffort(Task.ETaskEffort.ETaskEffortShowAll.ordinal());
			}
		}
		
		ToggleButton filterDueToggleButton = (ToggleButton)toolbar.findViewById(R.id.toolbar_filter_due);
		filterDueToggleButton.setEnabled(hasDueDate);
		if(hasDueDate == false) {
			filterDueToggleButton.setChecked(false);
			if(UserPreferences.getInstance().getFilters().isFilteredByDueDate()) {
				UserPreferences.getInstance().getFilters().setFilterByDueDate(false);
			}
		}
		
		ToggleButton filterContextsButton = (ToggleButton)toolbar.findViewById(R.id.toolbar_filter_contexts);
		filterContextsButton.setEnabled(hasTag);
		if(hasTag == false) {
			filterContextsButton.setChecked(false);
			// Null tag keys are what updatesToolbarButtonsUsingFilters reads as "no tag
			// filter".
			if(UserPreferences.getInstance().getFilters().getTagKeys() != null) {
				UserPreferences.getInstance().getFilters().setTagKeys(null);
			}
		}

        // The show/hide filters button is disabled only when none of the four filters applies.
        ImageButton showHideFiltersButton = (ImageButton)toolbar.findViewById(R.id.toolbar_task_show_hide_filters);
        showHideFiltersButton.setEnabled(hasAnyFilter);
	}
	
	
	/**
	 * This overload keeps the area spinner enabled.
	 */
	static CKViewController createViewControllerForListOfTasks(final int newTaskTextIdentifier, final Task.ETaskState filterByState, final ViewControllerIntentDelegate intentHandler, final TaskListViewControllerDelegate taskListHandler)
	{
		return createViewControllerForListOfTasks(newTaskTextIdentifier, filterByState, true, intentHandler, taskListHandler);
	}
	
	/**
	 * This builds the shared controller behind every task list. It inflates the toolbar, the
	 * navigation bars and the title spinner, and keeps the list in sync with engine updates while
	 * the view is shown. filterByState decides which tasks enable the filter buttons.
	 */
	static CKViewController createViewControllerForListOfTasks(final int newTaskTextIdentifier, 
																final Task.ETaskState filterByState,
																final boolean spinnerEnabled,
																final ViewControllerIntentDelegate intentHandler, 
																final TaskListViewControllerDelegate taskListHandler)
	{
		final CKFormListViewController listViewController = new CKFormListViewController(R.layout.list_section_activity, R.id.list_section);

		
		// create the list row selection handler, this is passed to the delegate, which will add rows to the list view
		final ListRowFactory_Standard.ListRowSelectionHandler listRowHandler = new ListRowFactory_Standard.ListRowSelectionHandler() {
			@Override
			public void onSelect(ListRow row, Object value) {
				// handle the select of a row, ask the delegate to handle this
				if(intentHandler != null) {
					intentHandler.onIntent(listViewController, ViewControllerFactory_Task_List.TaskListIntent.OnSelectTask.ordinal(), value);
				}
			}
			@Override
			public void onAccessorySelect(ListRow row, Object value) {
				// handle the accessory of a row, ask the delegate to handle this
				if(intentHandler != null) {
					intentHandler.onIntent(listViewController, ViewControllerFactory_Task_List.TaskListIntent.OnAccessorySelectTask.ordinal(), value);
				}	
			}
		};
				
		// the tasks in the current view before the filter is applied
		final List<Task> allNonFilteredTasks = new Vector<Task>();
		
		// when the view loads, build the list, the toolbars and the navigation views and hook their events
		listViewController.setViewDidLoadHandler(new CKViewController.ViewDidLoadHandler() {
			@Override
			public void viewDidLoad(CKViewController viewController, Context context) {
				
				// get the list view
				final ListSectionView listView = (ListSectionView)viewController.getView().findViewById(R.id.list_section);
				
				// we're going to show a view, so clear all the non global attributes
				UserPreferences.getInstance().getFilters().resetNonGlobalAttributes();
			
				// load toolbars
				LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View toolbar = li.inflate(R.layout.toolbar_task_list, null);
				
				// create the editing navigation bar
				View editingNavBar = li.inflate(R.layout.navigation_bar_editing_task_list, null);
				viewController.getNavigationItem().setEditingNavigationBar(editingNavBar);
				ImageButton endEditingButton = (ImageButton)editingNavBar.findViewById(R.id.end_editing_button);
				endEditingButton.setOnClickListener(new CKSafeClickListener(){
					@Override
					public void onSafeClick(View v) {
						viewController.setEditing(false, true);
						listView.setMultiSelectionEnabled(false);
						toolbar.setVisibility(View.VISIBLE);
					}
				});
				
				// create the right navigation view
				View rightView = li.inflate(R.layout.task_list_right_view_default, null);
					final ImageButton syncButton = (ImageButton)rightView.findViewById(R.id.task_sync_button);
					final ProgressBar syncButtonProgress = (ProgressBar)rightView.findViewById(R.id.task_sync_button_progress);
					syncButton.setOnClickListener(new CKSafeClickListener(){
						@Override
						public void onSafeClick(View v) {
							// The sync button stays hidden, with the progress bar shown, until a
							// callback arrives. Both callbacks restore the button. onError also
							// forwards the exception as an OnSyncError intent.
							syncButton.setVisibility(View.GONE);
							syncButtonProgress.setVisibility(View.VISIBLE);
							NirvanaEngine.getInstance().synchronizeRemoteData(viewController.getContext(), false, true, new NirvanaEngine.SynchronizeRemoteDataDelegate(){
								@Override
								public void onSuccess() {
									syncButton.setVisibility(View.VISIBLE);
									syncButtonProgress.setVisibility(View.GONE);	
								}

								@Override
								public void onError(Exception error) {
									syncButton.setVisibility(View.VISIBLE);
									syncButtonProgress.setVisibility(View.GONE);									
									intentHandler.onIntent(viewController, TaskListIntent.OnSyncError.ordinal(), error);
								}
							});
						}					
					});
					Button editButton = (Button)rightView.findViewById(R.id.task_edit_button);
					editButton.setOnClickListener(new CKSafeClickListener(){
						@Override
						public void onSafeClick(View v) {
							viewController.setEditing(true, true);
							// The toolbar is hidden while editing and shown again by the
							// end-editing button.
							toolbar.setVisibility(View.GONE);
						}
					});
				// This default right view is set before onSetupListView runs. The log book and
				// trash delegates set their own right view inside onSetupListView, so theirs
				// replaces this one, and again on every rebuild.
				viewController.getNavigationItem().setRightView(rightView);
				
				// create the title view
				View titleView = li.inflate(R.layout.title_bar_task_list, null);
					Spinner title_view_area_spinner = (Spinner)titleView.findViewById(R.id.title_view_area_spinner);
					AreaSpinner.setupSpinnerForFilterByArea(title_view_area_spinner, viewController.getNavigationItem().getTitle(), spinnerEnabled);
				viewController.getNavigationItem().setTitleView(titleView);
				
				
				// load the tasks into the list
				if(taskListHandler!=null) {
					// The delegate must fill the list before the tasks are collected from it on
					// the next line.
					taskListHandler.onSetupListView(viewController, listView, listRowHandler);
				}
				
				// add the tasks and update the toolbar
				allNonFilteredTasks.addAll(ViewControllerFactory_Task_List.getAllTasksFromListView(listView));
					
				// if there are no tasks show no tasks
				LinearLayout noTasks = (LinearLayout)viewController.getView().findViewById(R.id.no_tasks);
				// An empty list is swapped for the no_tasks layout.
				if(allNonFilteredTasks.size()>0) {
					listView.setVisibility(View.VISIBLE);
					noTasks.setVisibility(View.GONE);
				}
				else {
					listView.setVisibility(View.GONE);
					noTasks.setVisibility(View.VISIBLE);					
				}
					
				// refresh the filter buttons
				ViewControllerFactory_Task_List.initializeToolbarButtons(allNonFilteredTasks, toolbar, filterByState);
					
				// create filter buttons
					final Button filterTimeButton = (Button)toolbar.findViewById(R.id.toolbar_filter_time);
					filterTimeButton.setOnClickListener(new CKSafeClickListener(){
						@Override
						public void onSafeClick(View v) {
							if(taskListHandler!=null) {
								intentHandler.onIntent(listViewController, TaskListIntent.OnEditFilterTime.ordinal(), allNonFilteredTasks);
							}
						}
					});
					final Button filterEnergyButton = (Button)toolbar.findViewById(R.id.toolbar_filter_energy);
					filterEnergyButton.setOnClickListener(new CKSafeClickListener(){
						@Override
						public void onSafeClick(View v) {
							if(taskListHandler!=null) {
								intentHandler.onIntent(listViewController, TaskListIntent.OnEditFilterEnergy.ordinal(), allNonFilteredTasks);
							}
						}
					});
					final ToggleButton filterDueToggleButton = (ToggleButton)toolbar.findViewById(R.id.toolbar_filter_due);
					filterDueToggleButton.setOnClickListener(new CKSafeClickListener(){
						@Override
						public void onSafeClick(View v) {
							
							// update the user preferences with the new value
							UserPreferences.getInstance().getFilters().setFilterByDueDate(!UserPreferences.getInstance().getFilters().isFilteredByDueDate());
								
							// notify the delegate that the due date filter changed
							if(taskListHandler!=null) {
								intentHandler.onIntent(listViewController, TaskListIntent.OnEditFilterDueDate.ordinal(), null);
							}
						}
					});
					final Button filterContextsButton = (Button)toolbar.findViewById(R.id.toolbar_filter_contexts);
					filterContextsButton.setOnClickListener(new CKSafeClickListener(){
						@Override
						public void onSafeClick(View v) {
							if(taskListHandler!=null) {
								intentHandler.onIntent(listViewController, TaskListIntent.OnEditFilterContexts.ordinal(), allNonFilteredTasks);
							}	
						}
					});
						
					final LinearLayout filterToolbar = (LinearLayout)toolbar.findViewById(R.id.toolbar_filters);
					// check what state the filter toolbar should be displayed in
                    if(UserPreferences.getInstance().isFilterToolbarDisplayed()){
                           filterToolbar.setVisibility(View.VISIBLE);
                    }
                    else {
                           filterToolbar.setVisibility(View.GONE);
                    }
					final ImageButton showHideFiltersButton = (ImageButton)toolbar.findViewById(R.id.toolbar_task_show_hide_filters);
					showHideFiltersButton.setOnClickListener(new CKSafeClickListener(){
						@Override
						public void onSafeClick(View v) {
							// toggle state
							if(filterToolbar.getVisibility()==View.VISIBLE)
							{
								// store the state
								UserPreferences.getInstance().setDisplayFilterToolbar(false);
								// reset the filter toolbar, (as its been hidden) and refresh the list view
								UserPreferences.getInstance().getFilters().resetNonGlobalAttributes();
								filterToolbar.setVisibility(View.GONE);
								
								// notify engine to refresh, this will cause a change in the list row that the update handler will catch and respond to
								NirvanaEngine.getInstance().notifyUpdate();
							}
							else
							{
								// store the state
								UserPreferences.getInstance().setDisplayFilterToolbar(true);
								// show the filter toolbar
								filterToolbar.setVisibility(View.VISIBLE);
							}
						}
					});
					final ImageButton createTaskButton = (ImageButton)toolbar.findViewById(R.id.toolbar_task_list_create_new_task);
					createTaskButton.setOnClickListener(new CKSafeClickListener(){
						@Override
						public void onSafeClick(View v) {
							// ask the delegate to make a new task for this list
							if(taskListHandler!=null) {
								Task newTask = taskListHandler.onCreateNewTask();
								intentHandler.onIntent(listViewController, TaskListIntent.OnCreateNewTask.ordinal(), newTask);
							}
						}
					});
						createTaskButton.setOnLongClickListener(new View.OnLongClickListener() {						
							@Override
							public boolean onLongClick(View v) {
								// ask the engine to make a new task and assign to inbox
								if(taskListHandler!=null) {
									// A long press always creates the task in the inbox, whatever
									// list is shown. Returning true consumes the event, so the
									// normal click listener does not also fire.
									Task newTask = NirvanaEngine.getInstance().createTaskForInbox();
									intentHandler.onIntent(listViewController, TaskListIntent.OnCreateNewTask.ordinal(), newTask);
								}								
								return true;
							}
					});
					final ImageButton displayMenuButton = (ImageButton)toolbar.findViewById(R.id.toolbar_task_list_display_menu);
					displayMenuButton.setOnClickListener(new CKSafeClickListener(){
						@Override
						public void onSafeClick(View v) {
							if(taskListHandler!=null) {
								intentHandler.onIntent(listViewController, TaskListIntent.OnDisplayMenu.ordinal(), null);
							}
						}
					});
					final ImageButton preferencesButton = (ImageButton)toolbar.findViewById(R.id.toolbar_task_list_preferences);
					preferencesButton.setOnClickListener(new CKSafeClickListener(){
						@Override
						public void onSafeClick(View v) {
							if(taskListHandler!=null) {
								intentHandler.onIntent(listViewController, TaskListIntent.OnPreferences.ordinal(), null);
							}
						}
					});
					// update state of toolbar buttons
					ViewControllerFactory_Task_List.updatesToolbarButtonsUsingFilters(toolbar);
					
				// set toolbar
				viewController.getNavigationItem().setToolbar(toolbar);
			}
		});
		
		// when the engine performs an update, this handler will be notified 
		final NirvanaEngine.UpdateHandler updateHandler = new NirvanaEngine.UpdateHandler() 
		{
			@Override
			public void onEngineUpdate() {
				
				new Thread(new Runnable(){

					@Override
					public void run() {
						
						// UI operations must be executed on the UI thread
						 ((Activity)listViewController.getContext()).runOnUiThread(new Runnable() {
							 
					    	 // ------------------------------------------------------------------------------
							 // this runs on app ui thread
							 // ------------------------------------------------------------------------------
					         @Override
					         public void run() {
					        	 
					        	// The first  visible item is located at ListView#getFirstVisiblePosition(). 
					        	// If you call ListView#getChildAt(0) you get the View corresponding to the first visible item, and this View will have a top position (including padding). 
					        	// This top position will be negative to specify that it is beyond the padding: 
					        	// a top position of -20 (for example) means the item has been scrolled up 20 pixels.
					        	 
					        	 
					        	// So to store the scroll position, you can store firstVisibleItem and firstVisibleItemTopOffset where:
					        	// int firstVisibleItem = ListView#getFirstVisiblePosition()
					        	// int itemHeight = ListView#getChildAt(0).getTop()
					        	
					        	// And to restore the scroll position, do ListView#setSelectionFromTop(firstVisibleItem, positionOffset). 

					        	// grab the title view and reset the tasks since it is possible the filters have been changed
					        	
					        	View titleView = listViewController.getNavigationItem().getTitleView();
					        	// The title view is null until viewDidLoad has run. The spinner is
					        	// set up again because the filters may have changed.
					        	if(titleView != null) {
					        		Spinner title_view_area_spinner = (Spinner)titleView.findViewById(R.id.title_view_area_spinner);
					        		// only setup spinner, we do not add anything to actionbar
					        		AreaSpinner.setupSpinnerForFilterByArea(title_view_area_spinner, listViewController.getNavigationItem().getTitle(), spinnerEnabled);
					        	}
					        	
					        	// get the list view
					        	ListSectionView listView = (ListSectionView)listViewController.getView().findViewById(R.id.list_section);
							
								// store the scroll position before the list is refreshed
					        	int lastViewedPosition = listView.getFirstVisiblePosition();
					        	int topOffset;
					        	View v = listView.getChildAt(0);
					        	if (v == null){
					        		topOffset = 0;
					        	}else{
					        		topOffset = v.getTop(); // this is the top pixel for the first visible item, which how we account for any top shift caused by buttons, notice stuff etc 
					        	}
							
								// save the current filter (as we will apply a fresh filter that is empty to reload the list)
								if(UserPreferences.getInstance().getFilters().hasNonGloablAttributes()) {
									
									// copy the old filters and reset the filters so we can update the list
									Filters oldFilters = UserPreferences.getInstance().getFilters().copy();
									UserPreferences.getInstance().getFilters().resetNonGlobalAttributes();
							
									// now we have cleared all the none global filters, lets re-create the set of tasks from the new engine state
									taskListHandler.onSetupListView(listViewController, listView, listRowHandler);
									
									// collect the tasks without the non global filters applied
									allNonFilteredTasks.clear();
									allNonFilteredTasks.addAll(ViewControllerFactory_Task_List.getAllTasksFromListView(listView));
									
									// reset the old filters
									UserPreferences.getInstance().getFilters().set(oldFilters);

									// now we need to update the buttons to remove the filters (if needed), notice we pass in nonfiltered items which will show you what buttons 
									// should be shown or hidden
									ViewControllerFactory_Task_List.initializeToolbarButtons(allNonFilteredTasks, listViewController.getNavigationItem().getToolbar(), filterByState);

									// update the button texts to reflect the filters still applied
									ViewControllerFactory_Task_List.updatesToolbarButtonsUsingFilters(listViewController.getNavigationItem().getToolbar());
									
									// finally filter the list view with the custom filters now we have repainted
									taskListHandler.onSetupListView(listViewController, listView, listRowHandler);
								}
								else
								{
									// we do not have any active filter, so just redraw the entire set of tasks without any filters applied
									taskListHandler.onSetupListView(listViewController, listView, listRowHandler);
									
									// get an list of the tasks from the list view we have created (the tasks that match the filters)
									allNonFilteredTasks.clear();
									// No non-global filters are set, so this single build is
									// already unfiltered. It can feed allNonFilteredTasks
									// directly.
									allNonFilteredTasks.addAll(ViewControllerFactory_Task_List.getAllTasksFromListView(listView));
								
									// now we need to update the buttons to remove the filters (if needed), notice we pass in nonfiltered items which will show you what buttons 
									// should be shown or hidden
									ViewControllerFactory_Task_List.initializeToolbarButtons(allNonFilteredTasks, listViewController.getNavigationItem().getToolbar(), filterByState);
									
									// update the button texts to reflect the filters still applied
									ViewControllerFactory_Task_List.updatesToolbarButtonsUsingFilters(listViewController.getNavigationItem().getToolbar());
								}
								
								// get the count of the tasks displayed in the list which (matched against the custom filters we set)
								List<Task> allTasks = ViewControllerFactory_Task_List.getAllTasksFromListView(listView); 
								LinearLayout noTasks = (LinearLayout)listViewController.getView().findViewById(R.id.no_tasks);
								// if there are no tasks show no tasks
								if(allTasks.size()>0) {
									listView.setVisibility(View.VISIBLE);
									noTasks.setVisibility(View.GONE);
								}
								else {
									listView.setVisibility(View.GONE);
									noTasks.setVisibility(View.VISIBLE);					
								}
							
								// restore the scroll position of the list view, as a full repaint has occurred
								listView.setSelectionFromTop(lastViewedPosition, topOffset);
					         }
					    });
					}
						
				}).start();
			}
		};

		
		// nothing to clean up when the view unloads
		listViewController.setViewDidUnloadHandler(new CKViewController.ViewDidUnloadHandler() {
			@Override
			public void viewDidUnload(CKViewController viewController) {
			}
		});

		// when the view will appear, register for handling any future updates
		listViewController.setViewWillAppearHandler(new CKViewController.ViewWillAppearHandler() {
			@Override
			public void viewWillAppear(CKViewController viewController, boolean animated) {
				// Updates are applied only while the view is shown. Registering here pairs with
				// unregistering when the view disappears.
				NirvanaEngine.getInstance().registerUpdateHandler(updateHandler);
			}
		});
		
		// when the view will disappear, unregister from the handler (as it no longer needs to be handled, and to clean up any refs used by the handler)
		listViewController.setViewWillDisappearHandler(new CKViewController.ViewWillDisappearHandler() {
			@Override
			public void viewWillDisappear(CKViewController viewController, boolean animated) {
				// Unregistering drops the engine's reference to this handler, and with it the
				// views the handler captured.
				NirvanaEngine.getInstance().unregisterUpdateHandler(updateHandler);
			}
		});
		
		return listViewController;
	}
	
	/**
	 * VIEW CONTROLLER
	 * This view shows the list of Tasks created in the Inbox
	 */
	public static CKViewController createViewControllerForListOfTasksInInbox(final ViewControllerIntentDelegate intentHandler)
	{
		// With a null filter state, log book and trash tasks are left out when the filter buttons
		// are enabled.
		return ViewControllerFactory_Task_List.createViewControllerForListOfTasks(R.string.creating_new_action, null, intentHandler, new ViewControllerFactory_Task_List.TaskListViewControllerDelegate()
		{
			@Override
			public Task onCreateNewTask() {
				// creates the task in the inbox
				return NirvanaEngine.getInstance().createTaskForInbox();
			}
			@Override
			public void onSetupListView(final CKViewController viewController, ListSectionView listView, final ListRowSelectionHandler listRowSelectionHandler) {
				
				// generate the sections for this list view
				List<ListSection> sections = ListSectionFactory_TaskGroups.createListSectionsForTasksGroupedByActiveState(R.string.inbox_list_header_title, 
						listView.getContext(),
						"seq", // any reorder needs to move the "seq" column
						new ListSectionFactory_TaskGroups.FeedSourceForTasksGroupedByActiveState(){
							@Override
							public void queryActiveTasks(QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryActiveTasksForInboxList(handler);
							}
							@Override
							public void queryDoneTasks(QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryDoneTasksForInboxList(handler);
							}
						}, 
						listRowSelectionHandler);
				// set the section
				listView.setSections(sections);
			}
		});
	}
	
	/**
	 * VIEW CONTROLLER
	 * This view shows the list of Tasks created in the Next
	 */
	public static CKViewController createViewControllerForListOfTasksInNext(final ViewControllerIntentDelegate intentHandler)
	{
		return ViewControllerFactory_Task_List.createViewControllerForListOfTasks(R.string.creating_new_action, null, intentHandler, new ViewControllerFactory_Task_List.TaskListViewControllerDelegate()
		{
			@Override
			public Task onCreateNewTask() {
				return NirvanaEngine.getInstance().createTaskForNext();
			}
			@Override
			public void onSetupListView(final CKViewController viewController, ListSectionView listView, final ListRowSelectionHandler listRowSelectionHandler) {

				// generate the sections for this list view
				List<ListSection> sections = null;
				// The sections depend on the grouping preference, and each grouping has its own
				// reorder column. Project grouping moves "seqp". Unified and sequential grouping
				// move "seq".
				switch(UserPreferences.getInstance().getNextTaskGrouping())
				{
					case ENextTasksGroupingProject:
						sections = ListSectionFactory_TaskGroups.createListSectionsForTasksGroupedByProject(
								listView.getContext(),
								"seqp", // any reorder needs to move the "seqp" column
								false,
								new ListSectionFactory_TaskGroups.FeedSourceForTasksGroupedByProject(){
									@Override
									public void queryActiveTasksInStandaloneProject(QueryTasksDelegate handler) {
										NirvanaDatabase_Task.queryActiveTasksForNextList_Standalone_GroupedByProject(handler);
									}
									@Override
									public void queryActiveTasksInProject(Task project, QueryTasksDelegate handler) {
										NirvanaDatabase_Task.queryActiveTasksForNextList_Project_GroupedByProject(project, handler);
									}
									@Override
									public void queryDoneTasks(QueryTasksDelegate handler) {
										NirvanaDatabase_Task.queryDoneTasksForNextList_GroupedByProject(handler);
									}
								}, 
								listRowSelectionHandler);
					break;
					
					case ENextTasksGroupingUnified:
						sections = ListSectionFactory_TaskGroups.createListSectionsForTasksGroupedByActiveState(R.string.next_menu_title, 
								listView.getContext(),
								"seq", // any reorder needs to move the "seq" column
								new ListSectionFactory_TaskGroups.FeedSourceForTasksGroupedByActiveState(){
									@Override
									public void queryActiveTasks(QueryTasksDelegate handler) {
										NirvanaDatabase_Task.queryActiveTasksForNextList_GroupedByUnified(handler);
									}
									@Override
									public void queryDoneTasks(QueryTasksDelegate handler) {
										NirvanaDatabase_Task.queryDoneTasksForNextList_GroupedByUnified(handler);
									}
								}, 
								listRowSelectionHandler);
					break;
			
					case ENextTasksGroupingSequential:
						// create each groups sections
						final ListSection sectionStandalone = ListSectionFactory_TaskGroups.createListSectionForTaskGroup(R.string.actions_section_title, 
								listView.getContext(),
								"seq", // any reorder needs to move the "seq" column
								new ListSectionFactory_TaskGroups.FeedSourceForTasks(){
									@Override
									public void queryTasks(QueryTasksDelegate handler) {
										NirvanaDatabase_Task.queryActiveStandaloneTasksForNextList_GroupedBySequential(handler);
									}}, 
								listRowSelectionHandler);
						final ListSection sectionProjects = ListSectionFactory_TaskGroups.createListSectionForTaskGroup(R.string.actions_project_sequential_drilldown, 
								listView.getContext(),
								"seq", // any reorder needs to move the "seq" column
								new ListSectionFactory_TaskGroups.FeedSourceForTasks(){
									@Override
									public void queryTasks(QueryTasksDelegate handler) {
										NirvanaDatabase_Task.queryActiveProjectTasksForNextList_GroupedBySequential(handler);
									}
								}, 
								listRowSelectionHandler);
						final ListSection sectionDone = ListSectionFactory_TaskGroups.createListSectionForTaskGroup(R.string.Done, 
								listView.getContext(),
								"seq", // any reorder needs to move the "seq" column
								new ListSectionFactory_TaskGroups.FeedSourceForTasks(){
									@Override
									public void queryTasks(QueryTasksDelegate handler) {
										NirvanaDatabase_Task.queryDoneTasksForNextList_GroupedBySequential(handler);
									}
								}, 
								listRowSelectionHandler);
						// wrap the sections in a section list
						sections = new Vector<ListSection>();
						sections.add(sectionStandalone);
						sections.add(sectionProjects);
						sections.add(sectionDone);
					break;
				}
				// set the section
				listView.setSections(sections);
			}
		});
	}
	
	
	
	/**
	 * VIEW CONTROLLER
	 * This view shows the list of Tasks created in the Later
	 */
	public static CKViewController createViewControllerForListOfTasksInLater(final ViewControllerIntentDelegate intentHandler)
	{
		return ViewControllerFactory_Task_List.createViewControllerForListOfTasks(R.string.creating_new_action, null, intentHandler, new ViewControllerFactory_Task_List.TaskListViewControllerDelegate()
		{
			@Override
			public Task onCreateNewTask() {
				return NirvanaEngine.getInstance().createTaskForLater();
			}		
			@Override
			public void onSetupListView(final CKViewController viewController, ListSectionView listView, final ListRowSelectionHandler listRowSelectionHandler) {
				
				// generate the sections for the active tasks which are grouped by Later (only shows later items)
				List<ListSection> sections = ListSectionFactory_TaskGroups.createListSectionsForTasksGroupedByActiveState(R.string.later_menu_title, 
						listView.getContext(),
						"seq", // any reorder needs to move the "seq" column
						new ListSectionFactory_TaskGroups.FeedSourceForTasksGroupedByActiveState(){
							@Override
							public void queryActiveTasks(QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryActiveTasksForLaterList(handler);
							}
							@Override
							public void queryDoneTasks(QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryDoneTasksForLaterList(handler);
							}
						}, 
						listRowSelectionHandler);
				
				// create the section for the inactive projects
				final ListSection sectionForInactiveProjects = ListSectionFactory_TaskGroups.createListSectionForTaskGroup(R.string.ProjectsInactive, 
						listView.getContext(),
						"seq", // any reorder needs to move the "seq" column
						new ListSectionFactory_TaskGroups.FeedSourceForTasks(){
							@Override
							public void queryTasks(QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryInactiveProjectsForLaterList(handler);
							}
						}, 
						listRowSelectionHandler);
				// insert the inactive section as the second section
				sections.add(1, sectionForInactiveProjects);
				
				// set the section
				listView.setSections(sections);
			}
		});
	}
	
	/**
	 * VIEW CONTROLLER
	 * This view shows the list of Tasks created in the Waiting
	 */
	public static CKViewController createViewControllerForListOfTasksInWaiting(final ViewControllerIntentDelegate intentHandler)
	{
		return ViewControllerFactory_Task_List.createViewControllerForListOfTasks(R.string.creating_new_action, null, intentHandler, new ViewControllerFactory_Task_List.TaskListViewControllerDelegate()
		{
			@Override
			public Task onCreateNewTask() {
				return NirvanaEngine.getInstance().createTaskForWaiting();
			}		
			@Override
			public void onSetupListView(final CKViewController viewController, ListSectionView listView, final ListRowSelectionHandler listRowSelectionHandler) {
				
				// generate the sections for this list view
				List<ListSection> sections = ListSectionFactory_TaskGroups.createListSectionsForTasksGroupedByActiveState(R.string.waiting_menu_title, 
						listView.getContext(),
						"seq", // any reorder needs to move the "seq" column
						new ListSectionFactory_TaskGroups.FeedSourceForTasksGroupedByActiveState(){
							@Override
							public void queryActiveTasks(QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryActiveTasksForWaitingList(handler);
							}
							@Override
							public void queryDoneTasks(QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryDoneTasksForWaitingList(handler);
							}
						}, 
						listRowSelectionHandler);
				// set the section
				listView.setSections(sections);
			}
		});
	}
	
	/**
	 * VIEW CONTROLLER
	 * This view shows the scheduled Tasks grouped by start date
	 */
	public static CKViewController createViewControllerForListOfTasksInScheduled(final ViewControllerIntentDelegate intentHandler)
	{
		return ViewControllerFactory_Task_List.createViewControllerForListOfTasks(R.string.creating_new_action, null, intentHandler, new ViewControllerFactory_Task_List.TaskListViewControllerDelegate()
		{
			@Override
			public Task onCreateNewTask() {
				return NirvanaEngine.getInstance().createTaskForScheduled();
			}
			@Override
			public void onSetupListView(final CKViewController viewController, ListSectionView listView, final ListRowSelectionHandler listRowSelectionHandler) {
				
				Vector<DateRange> ranges = new Vector<DateRange>();
				ranges.add(new DateRange(DateUtils.beginingOfWeekFromToday(0), DateUtils.endOfWeekFromToday(0)));
				ranges.add(new DateRange(DateUtils.beginingOfWeekFromToday(1), DateUtils.endOfWeekFromToday(1)));
				// The third range runs from two weeks ahead to the end of the week 999999 weeks
				// ahead, so every later start date lands in the "future" section. The titles below
				// must stay in the same order as these ranges.
				ranges.add(new DateRange(DateUtils.beginingOfWeekFromToday(2), DateUtils.endOfWeekFromToday(999999)));
				
				Vector<String> titles = new Vector<String>();
				titles.add(listView.getContext().getResources().getString(R.string.scheduled_this_week));
				titles.add(listView.getContext().getResources().getString(R.string.scheduled_next_week));
				titles.add(listView.getContext().getResources().getString(R.string.scheduled_future_dates));
				
				// generate the sections for this list view
				List<ListSection> sections = ListSectionFactory_TaskGroups.createListSectionForTasksGroupedByDate(
						ranges,
						titles, 
						listView.getContext(),
						null, // should tasks be re-ordered
						"startDate", // when any renital occurs move "startDate" column
						new ListSectionFactory_TaskGroups.FeedSourceForTasksGroupedByDate(){
							@Override
							public void queryUnscheduledActiveTasks(QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryUnscheduledActiveTasksForScheduledList(handler);
							}
							@Override
							public void queryActiveTasksWithDateInRange(DateRange dateRange, QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryActiveTasksForScheduledListWithStartDateInRange(dateRange, handler);
							}
							@Override
							public void queryDoneTasks(QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryDoneTasksForScheduledList(handler);
							}
						}, 
						listRowSelectionHandler);
				// set the section
				listView.setSections(sections);
			}
		});
	}

	/**
	 * VIEW CONTROLLER
	 * This view shows the list of Tasks created in the Someday
	 */
	public static CKViewController createViewControllerForListOfTasksInSomeday(final ViewControllerIntentDelegate intentHandler)
	{
		return ViewControllerFactory_Task_List.createViewControllerForListOfTasks(R.string.creating_new_action, null, intentHandler, new ViewControllerFactory_Task_List.TaskListViewControllerDelegate()
		{
			@Override
			public Task onCreateNewTask() {
				return NirvanaEngine.getInstance().createTaskForSomeday();
			}		
			@Override
			public void onSetupListView(final CKViewController viewController, ListSectionView listView, final ListRowSelectionHandler listRowSelectionHandler) {
				
				// generate the sections for this list view
				List<ListSection> sections = ListSectionFactory_TaskGroups.createListSectionsForTasksGroupedByProject(
						listView.getContext(),
						"seqp", // any reorder needs to move the "seqp" column
						new ListSectionFactory_TaskGroups.FeedSourceForTasksGroupedByProject(){
							@Override
							public void queryActiveTasksInStandaloneProject(QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryActiveTasksInStandaloneProjectForSomedayList(handler);
							}
							@Override
							public void queryActiveTasksInProject(Task project, QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryActiveTasksInProjectForSomedayList(project, handler);
							}
							@Override
							public void queryDoneTasks(QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryDoneTasksForSomedayList(handler);
							}
						}, 
						listRowSelectionHandler);
				
				// add the project items as the second section, under the first one
				final ListSection sectionProjects = ListSectionFactory_TaskGroups.createListSectionForTaskGroup(R.string.Projects, 
						listView.getContext(),
						"seq", // any reorder needs to move the "seq" column
						new ListSectionFactory_TaskGroups.FeedSourceForTasks(){
							@Override
							public void queryTasks(QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryActiveProjectsForSomedayList(handler);
							}
						}, 
						listRowSelectionHandler);
				// The projects section is inserted at index 1, so the returned list must hold at
				// least one section.
				sections.add(1, sectionProjects);
		
				// set the section
				listView.setSections(sections);
			}
		});
	}
	
	
	/**
	 * VIEW CONTROLLER
	 * This view shows the list of Tasks created in the Focus
	 */
	public static CKViewController createViewControllerForListOfTasksInFocus(final ViewControllerIntentDelegate intentHandler)
	{
		return ViewControllerFactory_Task_List.createViewControllerForListOfTasks(R.string.creating_new_action, null, intentHandler, new ViewControllerFactory_Task_List.TaskListViewControllerDelegate()
		{
			@Override
			public Task onCreateNewTask() {
				return NirvanaEngine.getInstance().createTaskForFocus();
			}		
			@Override
			public void onSetupListView(final CKViewController viewController, ListSectionView listView, final ListRowSelectionHandler listRowSelectionHandler) {
				
				// generate the sections for this list view
				List<ListSection> sections = null;
				switch(UserPreferences.getInstance().getFocusTaskGrouping())
				{
					case EFocusTasksGroupingProject:
					{
						// only if the tasks are manually sorted, can we allow user to reorder
						boolean allowMove = false;
						if(UserPreferences.getInstance().getSortingOption() == UserPreferences.ESortingOption.ESortingOptionManual) {
							allowMove = true;
						}
						
						sections = ListSectionFactory_TaskGroups.createListSectionsForTasksGroupedByProject(
								listView.getContext(),
								allowMove ? "seqt": null, // any reorder, move the "seqt" column
								new ListSectionFactory_TaskGroups.FeedSourceForTasksGroupedByProject(){
									@Override
									public void queryActiveTasksInStandaloneProject(QueryTasksDelegate handler) {
										NirvanaDatabase_Task.queryActiveTasksForFocusList_Standalone_GroupedByProject(handler);
									}
									@Override
									public void queryActiveTasksInProject(Task project, QueryTasksDelegate handler) {
										// notice we do not show "later" projects
										if(project.getState().intValue() != Task.ETaskState.ETaskStateLater.ordinal()) {
											NirvanaDatabase_Task.queryActiveTasksForFocusList_Project_GroupedByProject(project, handler);
										}
									}
									@Override
									public void queryDoneTasks(QueryTasksDelegate handler) {
										NirvanaDatabase_Task.queryDoneTasksForFocusList_GroupedByProject(handler);
									}
								}, 
								listRowSelectionHandler);
					
						// Reference: insert the reference section before the last section
						final ListSection section = ListSectionFactory_TaskGroups.createListSectionForTaskGroup(R.string.Reference, 
								listView.getContext(),
								allowMove ?"seq":null, // any reorder, move the "seq" column
								new ListSectionFactory_TaskGroups.FeedSourceForTasks(){
									@Override
									public void queryTasks(QueryTasksDelegate handler) {
										NirvanaDatabase_Task.queryReferenceForFocusList_GroupedByProject(handler);
									}
								}, 
								listRowSelectionHandler);
						// The reference section goes just before the last section. For example,
						// with 4 sections it is inserted at index 3, and the old last section
						// becomes the fifth. At least one section must exist.
						sections.add(sections.size()-1, section);
					}
					break;
					
					case EFocusTasksGroupingUnified:
						sections = ListSectionFactory_TaskGroups.createListSectionsForTasksGroupedByActiveState(R.string.focus_menu_title, 
								listView.getContext(),
								"seqt", // any reorder needs to move the "seqt" column, since we only have one view we use this one column
								new ListSectionFactory_TaskGroups.FeedSourceForTasksGroupedByActiveState(){
									@Override
									public void queryActiveTasks(QueryTasksDelegate handler) {
										NirvanaDatabase_Task.queryActiveTasksForFocusList_GroupedByUnified(handler);
									}
									@Override
									public void queryDoneTasks(QueryTasksDelegate handler) {
										NirvanaDatabase_Task.queryDoneTasksForFocusList_GroupedByUnified(handler);
									}
								}, 
								listRowSelectionHandler);
					break;
	
					case EFocusTasksGroupingState:
						sections = ListSectionFactory_TaskGroups.createListSectionsForTasksGroupedByState(
								listView.getContext(),
								"seq", // any reorder needs to move the "seq" column
								new ListSectionFactory_TaskGroups.FeedSourceForTasksGroupedByState(){
									@Override
									public void queryActiveTasksWithState(final Task.ETaskState state, QueryTasksDelegate handler) {
										NirvanaDatabase_Task.queryActiveTasksWithStateForFocusList_GroupedByState(state, handler);
									}
									@Override
									public void queryDoneTasks(QueryTasksDelegate handler) {
										NirvanaDatabase_Task.queryDoneTasksForFocusList_GroupedByState(handler);
									}
								}, 
								listRowSelectionHandler);
					break;
				}
				
				// set the section
				listView.setSections(sections);
			}
		});
	}
	
	
	/**
	 * VIEW CONTROLLER
	 * This view shows the list of projects
	 */
	public static CKViewController createViewControllerForListOfProjects(final ViewControllerIntentDelegate intentHandler)
	{
		return ViewControllerFactory_Task_List.createViewControllerForListOfTasks(R.string.creating_new_project, null, intentHandler, new ViewControllerFactory_Task_List.TaskListViewControllerDelegate()
		{
			@Override
			public Task onCreateNewTask() {
				return NirvanaEngine.getInstance().createTaskForProjects();
			}		
			@Override
			public void onSetupListView(final CKViewController viewController, ListSectionView listView, final ListRowSelectionHandler listRowSelectionHandler) {
				
				// only if the tasks are manually sortes, can we allow user to reorder
				boolean allowMove = false;
				// Projects can be moved only under manual sorting.
				if(UserPreferences.getInstance().getSortingOption() == UserPreferences.ESortingOption.ESortingOptionManual) {
					allowMove = true;
				}
				
				// generate the sections and switch to show active vs done tasks
				List<ListSection> sections = ListSectionFactory_TaskGroups.createListSectionsForTasksGroupedByState(
						listView.getContext(),
						allowMove ? "seq" : null, // any reorder, move the "seq" column
						new ListSectionFactory_TaskGroups.FeedSourceForTasksGroupedByState(){
							@Override
							public void queryActiveTasksWithState(Task.ETaskState state, QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryActiveProjectsWithStateForProjectsList(state, handler);
							}
							@Override
							public void queryDoneTasks(QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryDoneProjectsForProjectsList(handler);
							}
						}, 
						listRowSelectionHandler);
			
				
				// set the section
				listView.setSections(sections);
			}
		});
	}

	/**
	 * VIEW CONTROLLER
	 * This view shows the given project as a heading followed by its tasks
	 */
	public static CKViewController createViewControllerForListOfTasksInProject(final Task project, final ViewControllerIntentDelegate intentHandler)
	{
		// The area spinner is disabled in a project drill-down.
		return ViewControllerFactory_Task_List.createViewControllerForListOfTasks(R.string.creating_new_action, null, false, intentHandler, new ViewControllerFactory_Task_List.TaskListViewControllerDelegate()
		{
			@Override
			public Task onCreateNewTask() {
				return NirvanaEngine.getInstance().createTaskForProject(project);
			}
			
			@Override
			public void onSetupListView(final CKViewController viewController, ListSectionView listView, final ListRowSelectionHandler listRowSelectionHandler) {
							
				// display the given project as a heading for a drill down type view
				boolean isExpanded = UserPreferences.getInstance().isExpanded();
				ListRow parentRow = ListRowFactory_Task.createListRowForTask(
						R.layout.list_row_projects_header, 
						project, 
						listView.getContext(), 
						null, // project drill down is not user editable 
						listRowSelectionHandler);
				// no auto selection for heading row
				parentRow.setSelectable(false);
				
				Vector<ListRow> parentRows = new Vector<ListRow>();
				parentRows.add(parentRow);
				
				// generate a section for the drill down project heading
				ListSection sectionForParent = ListSectionFactory_Standard.createListSection(parentRows, listView.getContext());
				
				// add nested items which are tasks which live under the project, grouped by state
				List<ListSection> sections = ListSectionFactory_TaskGroups.createListSectionsForTasksGroupedByState(
						listView.getContext(),
						"seqp", // any reorder, move the "seqp" column
						false,
						new ListSectionFactory_TaskGroups.FeedSourceForTasksGroupedByState(){
							@Override
							public void queryActiveTasksWithState(Task.ETaskState state, QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryActiveTasksInProjectWithStateForProjectList(project, state, handler);
							}
							@Override
							public void queryDoneTasks(QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryDoneTasksInProjectForProjectList(project, handler);
							}
						}, 
						listRowSelectionHandler);
				
				// add and display header at top of list, which will show the project
				sections.add(0, sectionForParent);
				
				// set the section
				listView.setSections(sections);	
			}
		});
			
	}
	
	
	/**
	 * VIEW CONTROLLER
	 * This view shows all the user's reference lists
	 */
	public static CKViewController createViewControllerForListOfReferenceLists(final ViewControllerIntentDelegate intentHandler)
	{
		return ViewControllerFactory_Task_List.createViewControllerForListOfTasks(R.string.creating_new_reference_list, null, intentHandler, new ViewControllerFactory_Task_List.TaskListViewControllerDelegate()
		{
			@Override
			public Task onCreateNewTask() {
				return NirvanaEngine.getInstance().createTaskForReferences();
			}
			@Override
			public void onSetupListView(final CKViewController viewController, ListSectionView listView, final ListRowSelectionHandler listRowSelectionHandler) {
				
				// show the list of "Reference Lists" only
				final ListSection sectionReferenceLists = ListSectionFactory_TaskGroups.createListSectionForTaskGroup(R.string.ReferenceLists, 
						listView.getContext(),
						"seq", // any reorder needs to move the "seq" column
						new ListSectionFactory_TaskGroups.FeedSourceForTasks(){
							@Override
							public void queryTasks(QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryReferencesLists(handler);
							}
						}, 
						listRowSelectionHandler);
				
				// wrap the sections in a section list
				Vector<ListSection> sections = new Vector<ListSection>();
				sections.add(sectionReferenceLists);
				
				// set the section
				listView.setSections(sections);
			}
		});
	}
	

	/**
	 * VIEW CONTROLLER
	 * This view shows the given reference list as a heading followed by its items
	 */
	public static CKViewController createViewControllerForListOfTasksInReferenceList(final Task referenceList, final ViewControllerIntentDelegate intentHandler)
	{
		return ViewControllerFactory_Task_List.createViewControllerForListOfTasks(R.string.creating_new_reference_item, null, intentHandler, new ViewControllerFactory_Task_List.TaskListViewControllerDelegate()
		{
			@Override
			public Task onCreateNewTask() {
				return NirvanaEngine.getInstance().createTaskForReference(referenceList);
			}
			@Override
			public void onSetupListView(final CKViewController viewController, ListSectionView listView, final ListRowSelectionHandler listRowSelectionHandler) {
				
				// add a heading which shows the list user selected
				ListRow parentRow = ListRowFactory_Task.createListRowForTask(
						R.layout.list_row_references_header, 
						referenceList, 
						listView.getContext(), 
						null, // reference list drill down is not user editable
						listRowSelectionHandler);
				// no auto selection for heading row
				parentRow.setSelectable(false);

				Vector<ListRow> parentRows = new Vector<ListRow>();
				parentRows.add(parentRow);
				
				// generate a section for the drill down heading
				ListSection sectionForParent = ListSectionFactory_Standard.createListSection(parentRows, listView.getContext());
				
				// add the items of this reference list
				final ListSection sectionReferenceLists = ListSectionFactory_TaskGroups.createListSectionForTaskGroup(R.string.Reference, 
						listView.getContext(),
						"seq", // any reorder needs to move the "seq" column, a single list is shown hence we use seq
						false,
						new ListSectionFactory_TaskGroups.FeedSourceForTasks(){
							@Override
							public void queryTasks(QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryTasksInReferencesList(referenceList, handler);
							}
						}, 
						listRowSelectionHandler);
				
				// wrap the sections in a section list
				Vector<ListSection> sections = new Vector<ListSection>();
				// add and display header at top of list, which will show the reference list
				sections.add(sectionForParent);
				sections.add(sectionReferenceLists);
				
				// set the section
				listView.setSections(sections);
			}
		});
			
	}
		
	/**
	 * VIEW CONTROLLER
	 * This view shows the Tasks in the Log Book grouped by completion date
	 */
	public static CKViewController createViewControllerForListOfTasksInLogBook(final ViewControllerIntentDelegate intentHandler)
	{
        // Passing the LogBook state means only log book tasks decide which filter buttons are
        // enabled.
        return ViewControllerFactory_Task_List.createViewControllerForListOfTasks(R.string.creating_new_action, Task.ETaskState.ETaskStateLogBook, intentHandler, new ViewControllerFactory_Task_List.TaskListViewControllerDelegate()
        {
            @Override
            public Task onCreateNewTask() {
                return NirvanaEngine.getInstance().createTaskForLogBook();
            }
            @Override
            public void onSetupListView(final CKViewController viewController, ListSectionView listView, final ListRowSelectionHandler listRowSelectionHandler) {

                Vector<DateRange> ranges = new Vector<DateRange>();
                // There are four ranges, each ending one second before the next begins, matched by
                // index to the four titles. They are: today() up to one day later minus 1 s; start
                // of this week up to today() minus 1 s; last week up to this week's start minus 1
                // s; and the epoch (new Date(0)) up to last week's start minus 1 s.
                ranges.add(new DateRange(DateUtils.today(), DateUtils.addSeconds(DateUtils.addDays(DateUtils.today(), 1), -1)));
                ranges.add(new DateRange(DateUtils.beginingOfWeekFromToday(0), DateUtils.addSeconds(DateUtils.today(), -1)));
                ranges.add(new DateRange(DateUtils.beginingOfWeekFromToday(-1), DateUtils.addSeconds(DateUtils.beginingOfWeekFromToday(0), -1)));
                ranges.add(new DateRange(new Date(0), DateUtils.addSeconds(DateUtils.beginingOfWeekFromToday(-1), -1)));

                Vector<String> titles = new Vector<String>();
                titles.add(listView.getContext().getResources().getString(R.string.completed_today));
                titles.add(listView.getContext().getResources().getString(R.string.completed_this_week));
                titles.add(listView.getContext().getResources().getString(R.string.completed_last_week));
                titles.add(listView.getContext().getResources().getString(R.string.completed_earlier));

                // generate the sections for this list view
                List<ListSection> sections = ListSectionFactory_TaskGroups.createListSectionForTasksGroupedByDate(
                        ranges,
                        titles,
                        listView.getContext(),
                        null, // should tasks be re-ordered
                        "doneEditingDate",
                        new ListSectionFactory_TaskGroups.FeedSourceForTasksGroupedByDate(){
                            // Unscheduled and done queries feed nothing, so only tasks whose done
                            // date falls in a range appear.
                            @Override
                            public void queryUnscheduledActiveTasks(QueryTasksDelegate handler) {
                            }
                            @Override
                            public void queryActiveTasksWithDateInRange(DateRange dateRange, QueryTasksDelegate handler) {
                                NirvanaDatabase_Task.queryTasksForLogbookListWithDateInRange(dateRange, handler);
                            }
                            @Override
                            public void queryDoneTasks(QueryTasksDelegate handler) {
                            }
                        },
                        listRowSelectionHandler);
                // set the section
                listView.setSections(sections);

                // create the right navigation view
                View rightView = View.inflate(listView.getContext(), R.layout.task_list_right_view_logbook, null);
                Button collectButton = (Button)rightView.findViewById(R.id.task_collect_button);
                collectButton.setOnClickListener(new CKSafeClickListener(){
                    @Override
                    public void onSafeClick(View v) {
                        // The list view is fetched again from the controller when the button is
                        // tapped, not taken from the onSetupListView argument.
                        final ListSectionView listView = (ListSectionView)viewController.getView().findViewById(R.id.list_section);
                        new AlertDialog.Builder(listView.getContext())
                                .setIcon(R.drawable.ic_launcher)
                                .setTitle(listView.getContext().getResources().getString(R.string.collect_title))
                                .setMessage(listView.getContext().getResources().getString(R.string.collect_text))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // begin the list view update, by locking the view, so it can not be modified, cruds is locked, etc
                                        listView.beginUpdates();

                                        // ask the engine to collect the done tasks in the log book
                                        NirvanaEngine.getInstance().collectDoneTasksInLogBook(listView.getContext());

                                        // end updates
                                        listView.endUpdates();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create().show();
                    }
                });
                viewController.getNavigationItem().setRightView(rightView);
            }
        });
    }

    /**
	 * VIEW CONTROLLER
	 * This view shows the list of Tasks in the Trash
	 */
	public static CKViewController createViewControllerForListOfTasksInTrash(final ViewControllerIntentDelegate intentHandler)
	{
		// Passing the Trash state means only trash tasks decide which filter buttons are enabled.
		return ViewControllerFactory_Task_List.createViewControllerForListOfTasks(R.string.creating_new_action, Task.ETaskState.ETaskStateTrash, intentHandler, new ViewControllerFactory_Task_List.TaskListViewControllerDelegate()
		{
			@Override
			public Task onCreateNewTask() {
				return NirvanaEngine.getInstance().createTaskForTrash();
			}
			@Override
			public void onSetupListView(final CKViewController viewController, ListSectionView listView, final ListRowSelectionHandler listRowSelectionHandler) {
				
				// generate the sections for this list view
				final ListSection section = ListSectionFactory_TaskGroups.createListSectionForTaskGroup(R.string.trash_menu_title, 
						listView.getContext(),
						null, // no reorder column
						new ListSectionFactory_TaskGroups.FeedSourceForTasks(){
							@Override
							public void queryTasks(QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryTasksForTrashList(handler);
							}
						}, 
						listRowSelectionHandler);
				
				// wrap the sections in a section list
				Vector<ListSection> sections = new Vector<ListSection>();
				sections.add(section);
				
				// set the section
				listView.setSections(sections);
				
				// create the right navigation view
				View rightView = View.inflate(listView.getContext(), R.layout.task_list_right_view_trash, null);
					Button emptyTrashButton = (Button)rightView.findViewById(R.id.task_trash_button);
					emptyTrashButton.setOnClickListener(new CKSafeClickListener(){
						@Override
						public void onSafeClick(View v) {
							
							final ListSectionView listView = (ListSectionView)viewController.getView().findViewById(R.id.list_section);
							new AlertDialog.Builder(listView.getContext())
					        .setIcon(R.drawable.ic_launcher)
					        .setTitle(listView.getContext().getResources().getString(R.string.trash_title))
					        .setMessage(listView.getContext().getResources().getString(R.string.trash_text))
					        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {

					            	// begin the list view update, by locking the view, so it can not be modified, cruds is locked, etc
					            	listView.beginUpdates();
					            	
					            	// ask the engine to empty the trash
					            	NirvanaEngine.getInstance().emptyTrash(listView.getContext());
					            	
					            	// end updates
					            	listView.endUpdates();
					            }
					        })
					        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					            }
					        })
					        .create().show();
						}
					});
				viewController.getNavigationItem().setRightView(rightView);
			}
		});
	}
	
	/**
	 * VIEW CONTROLLER
	 * This view shows the tasks, projects and references with the given tag
	 */
	public static CKViewController createViewControllerForListOfTasksInContext(final Tag tag, final ViewControllerIntentDelegate intentHandler)
	{
		return ViewControllerFactory_Task_List.createViewControllerForListOfTasks(R.string.creating_new_action, null, intentHandler, new ViewControllerFactory_Task_List.TaskListViewControllerDelegate()
		{
			@Override
			public Task onCreateNewTask() {
				return NirvanaEngine.getInstance().createTaskForContext(tag);
			}
			@Override
			public void onSetupListView(final CKViewController viewController, ListSectionView listView, final ListRowSelectionHandler listRowSelectionHandler) {
				
				// generate the sections and switch to show active vs done tasks
				List<ListSection> sections = ListSectionFactory_TaskGroups.createListSectionsForTasksGroupedByState(
						listView.getContext(),
						"seq", // any reorder needs to move the "seq" column
						new ListSectionFactory_TaskGroups.FeedSourceForTasksGroupedByState(){
							@Override
							public void queryActiveTasksWithState(final Task.ETaskState state, QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryTasksWithTagWithStateForContextList(tag, state, handler);
							}
							@Override
							public void queryDoneTasks(QueryTasksDelegate handler) {
								// done items are not shown in this view
							}
						}, 
						listRowSelectionHandler);
				
				// create each groups sections
				ListSection section = ListSectionFactory_TaskGroups.createListSectionForTaskGroup(R.string.next_inactive, 
						listView.getContext(),
						"seq", // any reorder needs to move the "seq" column
						new ListSectionFactory_TaskGroups.FeedSourceForTasks(){
							@Override
							public void queryTasks(QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryTasksWithTagWithInactiveParentProjectForContextList(tag, handler);
							}
						}, 
						listRowSelectionHandler);
				// insert the inactive items as the third section
				sections.add(2, section);
				
				// project show project rows
				section = ListSectionFactory_TaskGroups.createListSectionForTaskGroup(R.string.Projects, 
						listView.getContext(),
						"seq", // any reorder needs to move the "seq" column
						new ListSectionFactory_TaskGroups.FeedSourceForTasks(){
							@Override
							public void queryTasks(QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryProjectsWithTagForContextList(tag, handler);
							}
						}, 
						listRowSelectionHandler);
				// append a section to show projects
				sections.add(section);

				// Reference show items that are references
				section = ListSectionFactory_TaskGroups.createListSectionForTaskGroup(R.string.Reference, 
						listView.getContext(),
						"seq", // any reorder needs to move the "seq" column
						new ListSectionFactory_TaskGroups.FeedSourceForTasks(){
							@Override
							public void queryTasks(QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryReferenceItemsWithTagForContextList(tag, handler);
							}
						}, 
						listRowSelectionHandler);
				// append a section to show references
				sections.add(section);

				// ReferenceLists show reference lists
				section = ListSectionFactory_TaskGroups.createListSectionForTaskGroup(R.string.ReferenceLists, 
						listView.getContext(),
						"seq", // any reorder needs to move the "seq" column
						new ListSectionFactory_TaskGroups.FeedSourceForTasks(){
							@Override
							public void queryTasks(QueryTasksDelegate handler) {
								NirvanaDatabase_Task.queryReferenceListsWithTagForContextList(tag, handler);
							}
						}, 
						listRowSelectionHandler);
				// append a section to show reference lists 
				sections.add(section);
	
				// set the section
				listView.setSections(sections);
			}
		});
	}
	
}
