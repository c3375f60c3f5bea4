/*
 * Builds the screens used to edit a task. Each static method returns a CKViewController, and most
 * of them fill a ListSectionView from a setup callback. Rows report user choices back through the
 * caller's ViewControllerIntentDelegate as the ordinal of one of the nested intent enums plus a
 * value, so the caller decides what to open next. The main task editor picks its rows from the
 * task's type and state, and its date rows refresh themselves from task property changes only
 * while they are attached to a list. Database lookups run synchronously inside setup, and their
 * delegates append rows before the sections are handed to the list.
 */
package com.zaltanex.android.ui.viewcontrollers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.ActionMode.Callback;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltanex.android.R;
import com.zaltanex.android.database.NirvanaDatabase_Tag;
import com.zaltanex.android.database.NirvanaDatabase_Tag.QueryTagsDelegate;
import com.zaltanex.android.database.NirvanaDatabase_Task;
import com.zaltanex.android.database.NirvanaDatabase_Task.QueryTasksDelegate;
import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.Task;
import com.zaltanex.android.models.Task.ETaskEffort;
import com.zaltanex.android.models.Task.ETaskScheduling;
import com.zaltanex.android.models.Task.ETaskState;
import com.zaltanex.android.models.Task.ETaskType;
import com.zaltanex.android.models.UserPreferences;
import com.zaltanex.android.ui.IconFactory;
import com.zaltanex.android.ui.listrows.ListRowFactory_Property;
import com.zaltanex.android.ui.listrows.ListRowFactory_Standard;
import com.zaltanex.android.ui.listrows.ListRowFactory_Standard.ListRowSelectionHandler;
import com.zaltanex.android.ui.listrows.ListRowFactory_Tags;
import com.zaltanex.android.ui.listrows.ListRowFactory_Task_Editing;
import com.zaltanex.android.ui.listrows.ListRowFactory_Toggle.ToggleListRowHandler;
import com.zaltanex.android.ui.listrows.TaskEditingRowIntentHandler;
import com.zaltanex.android.ui.listsections.ListSectionFactory_Standard;
import com.zaltanex.android.ui.viewcontrollers.ViewControllerFactory_Standard.ListSectionViewControllerDelegate;
import com.zaltanex.android.ui.viewcontrollers.ViewControllerFactory_Standard.ViewControllerIntentDelegate;
import com.obnovia.appcorekit.kvo.CKObject.PropertyChangeListener;
import com.obnovia.appcorekit.kvo.CKProperty;
import com.obnovia.appcorekit.ui.CKSafeClickListener;
import com.obnovia.appcorekit.ui.ListRow;
import com.obnovia.appcorekit.ui.ListRow.OwnershipListener;
import com.obnovia.appcorekit.ui.ListSection;
import com.obnovia.appcorekit.ui.ListSectionView;
import com.obnovia.appcorekit.ui.controller.CKViewController;
import com.obnovia.appcorekit.ui.controller.CKViewController.ViewDidAppearHandler;
import com.obnovia.appcorekit.ui.controller.CKViewController.ViewDidLoadHandler;
import com.obnovia.appcorekit.ui.controller.CKViewController.ViewWillDisappearHandler;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Holds only static factory methods and the intent enums they report. It keeps no instances and no
 * shared state, so each returned controller captures its own task and delegate.
 */
@SuppressWarnings("deprecation")
public class ViewControllerFactory_Task_Editing {
	
	/**
	 * Intents raised by the rows of the main task editor, one per editable row kind. The delegate
	 * receives ordinal(), so reordering these constants changes the numbers a consumer switches
	 * on.
	 */
	public static enum TaskEditingIntent {
		OnEditTags,
		OnEditTime,
		OnEditEnergy,
		OnEditStartDate,
		OnEditDueDate,
		OnEditProjectAndState,
		OnEditNote,
		OnEditTaskScheduling,
		OnEditWaitingForContact,
		OnEditSelectProject
	}
	
	
	/**
	 * Its single constant, ordinal 0, is sent by the time and energy pickers together with the
	 * value the chosen row hands over.
	 */
	public static enum PropertyEditingIntent {
		OnSelect
	}
	
	/**
	 * Builds a single-section picker of effort times bound to the given property. When timesToUse
	 * is given, its entries are listed in their own order. When it is null, every entry of
	 * Task.effortTimes is listed except the show-all sentinel. Each toggle forwards an OnSelect
	 * intent with the row's value to the delegate, if one is set.
	 */
	public static CKViewController createViewControllerForEditingTime(final CKProperty property, final List<Integer> timesToUse, final ViewControllerIntentDelegate intentHandler)
	{
		final CKViewController controller = ViewControllerFactory_Standard.createListSectionViewController(new ListSectionViewControllerDelegate() {
			
			@Override
			public void onSetupListView(final CKViewController viewController, final ListSectionView listView) {
				Vector<ListRow> rows = new Vector<ListRow>();
				
				// A null list selects the default times, while an empty non-null list yields an
				// empty section.
				if (timesToUse != null)
				{
					for (Integer effort : timesToUse)
					{
						ListRow row = ListRowFactory_Task_Editing.createListRowForEditingTime(property, effort, listView.getContext(), new ToggleListRowHandler() {
							
							@Override
							public boolean onToggle(Object value, boolean toggled) {
								if (intentHandler != null)
								{
									intentHandler.onIntent(viewController, PropertyEditingIntent.OnSelect.ordinal(), value);
								}
								// Returning the incoming toggled flag unchanged leaves the row's
								// toggle state as the row set it, so the delegate is only notified
								// and cannot veto the change.
								return toggled;
							}
						});
						rows.add(row);
					}
				}
				else
				{
					// Walks the times in array order, so the rows appear in the same order as
					// Task.effortTimes.
					for (int i = 0; i < Task.effortTimes.length; i++)
					{
						final Integer effort = Task.effortTimes[i];
						if (effort == Task.effortTimeShowAll)// Do not show the showAll value
							continue;
						
						ListRow row = ListRowFactory_Task_Editing.createListRowForEditingTime(property, effort, listView.getContext(), new ToggleListRowHandler() {
							
							@Override
							public boolean onToggle(Object value, boolean toggled) {
								if (intentHandler != null)
								{
									intentHandler.onIntent(viewController, PropertyEditingIntent.OnSelect.ordinal(), value);
								}
								return toggled;
							}
						});
						rows.add(row);
					}
				}
				
				// The rows go into one untitled section, which replaces any sections the list held
				// before.
				ListSection section = ListSectionFactory_Standard.createListSection(rows, listView.getContext());
				Vector<ListSection> sections = new Vector<ListSection>();
				sections.add(section);
				listView.setSections(sections);
			}
		});
		
		return controller;
	}
	
	/**
	 * Works like the time picker but over ETaskEffort. A non-null list is shown as given, and a
	 * null list means every constant in declaration order except ETaskEffortShowAll.
	 */
	public static CKViewController createViewControllerForEditingEnergy(final CKProperty property, final List<ETaskEffort> energiesToUse, final ViewControllerIntentDelegate intentHandler)
	{
		final CKViewController controller = ViewControllerFactory_Standard.createListSectionViewController(new ListSectionViewControllerDelegate() {
			
			@Override
			public void onSetupListView(final CKViewController viewController, final ListSectionView listView) {
				Vector<ListRow> rows = new Vector<ListRow>();
				
				if (energiesToUse != null)
				{
					for  (ETaskEffort energy : energiesToUse)
					{
						ListRow row = ListRowFactory_Task_Editing.createListRowForEditingEnergy(property, energy, listView.getContext(), new ToggleListRowHandler() {
							
							@Override
							public boolean onToggle(Object value, boolean toggled) {
								if (intentHandler != null)
								{
									intentHandler.onIntent(viewController, PropertyEditingIntent.OnSelect.ordinal(), value);
								}
								return toggled;
							}
						});
						rows.add(row);
					}
				}
				else
				{
					// values() returns the constants in declaration order, so the rows follow the
					// enum's order.
					for (int i = 0; i < ETaskEffort.values().length; i++)
					{
						final ETaskEffort energy = ETaskEffort.values()[i];
						if (energy == ETaskEffort.ETaskEffortShowAll)	// Do not show the showAll values
							continue;
						
						ListRow row = ListRowFactory_Task_Editing.createListRowForEditingEnergy(property, energy, listView.getContext(), new ToggleListRowHandler() {
							
							@Override
							public boolean onToggle(Object value, boolean toggled) {
								if (intentHandler != null)
								{
									intentHandler.onIntent(viewController, PropertyEditingIntent.OnSelect.ordinal(), value);
								}
								return toggled;
							}
						});
						rows.add(row);
					}
				}
				
				
				ListSection section = ListSectionFactory_Standard.createListSection(rows, listView.getContext());
				Vector<ListSection> sections = new Vector<ListSection>();
				sections.add(section);
				listView.setSections(sections);
				
			}
		});
		
		return controller;
	}
	
	/**
	 * Builds a plain, non-list controller holding a multi-line note editor. The load handler
	 * inflates the layout into the controller's view. The appear handler forces the soft keyboard
	 * open and focuses the field, and the disappear handler hides the keyboard again.
	 * intentHandler is not used by this screen.
	 */
	public static CKViewController createViewControllerForEditingNote(final Task task, final ViewControllerIntentDelegate intentHandler)
	{
		CKViewController controller = new CKViewController();
		controller.setViewDidLoadHandler(new ViewDidLoadHandler() {
			
			@SuppressLint("NewApi")
			@SuppressWarnings("RedundantCast")
			@Override
			public void viewDidLoad(CKViewController viewController, Context context) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View editLayout = inflater.inflate(R.layout.task_edit_note, null);
				
				final EditText edit = (EditText)editLayout.findViewById(R.id.task_note_editText);
				// The callback below returns false from onCreateActionMode, and Android then
				// cancels the action mode. As a result, no selection action bar appears on API 11
				// and above, while older releases keep their default behaviour.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					//No selection on HC and above
					edit.setCustomSelectionActionModeCallback(new Callback() {

						@Override
						public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
							return false;
						}

						@Override
						public void onDestroyActionMode(ActionMode mode) {

						}

						@Override
						public boolean onCreateActionMode(ActionMode mode, Menu menu) {
							return false;
						}

						@Override
						public boolean onActionItemClicked(ActionMode mode,
								MenuItem item) {
							return false;
						}
					});
				}
				// The initial note is set before the watcher is attached, so loading the text does
				// not write it back into the task.
				edit.setText(task.getNote());
				edit.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
						

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
						

					}

					// Only onTextChanged acts, and afterTextChanged and beforeTextChanged are left
					// empty.
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Each edit copies the whole text into the task at once, with no separate
						// save step. Leaving the screen therefore keeps whatever was typed, and
						// there is nothing to cancel.
						task.setNote(s != null ? s.toString() : null);
					}
				});
				
				// The controller's root view is cast to LinearLayout. A different root view type
				// would throw ClassCastException here.
				LinearLayout layout = (LinearLayout)viewController.getView();
				layout.addView(editLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
		});
		
		controller.setViewDidAppearHandler(new ViewDidAppearHandler() {
			
			@Override
			public void viewDidAppear(CKViewController viewController, boolean animated) {
				InputMethodManager imm = (InputMethodManager)viewController.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
				{
					// SHOW_FORCED keeps the keyboard up even without a user tap on the field. The
					// matching hide happens in viewWillDisappear, and without it the keyboard
					// would stay open after leaving.
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
				
				// The field is found again by its id because the EditText local of viewDidLoad is
				// out of scope here. This relies on the load handler having already added the
				// layout.
				EditText edit = (EditText)viewController.getView().findViewById(R.id.task_note_editText);
				edit.requestFocus();
				
			}
		});
		
		controller.setViewWillDisappearHandler(new ViewWillDisappearHandler() {
			
			@Override
			public void viewWillDisappear(CKViewController viewController, boolean animated) {
				InputMethodManager imm = (InputMethodManager)viewController.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
				{
					// The keyboard is hidden through the window token of the controller's view, so
					// this needs the view to still be attached when it runs.
					imm.hideSoftInputFromWindow(viewController.getView().getWindowToken(), 0);
				}
				
			}
		});
		
		
		return controller;
	}
	
	/**
	 * Builds the main editor as one untitled section of rows. The rows run in this order: name
	 * header, tags, then time and energy for actions, start date when scheduled, due date for
	 * actions and projects, scheduling for projects, waiting-for when waiting, a project-and-state
	 * row unless recurring, and finally the note. Most rows carry a TaskEditingRowIntentHandler
	 * that sends its TaskEditingIntent and the task to the delegate.
	 */
	public static CKViewController createViewControllerForEditingTask(final Task task, final ViewControllerIntentDelegate intentHandler)
	{
		final CKViewController controller = ViewControllerFactory_Standard.createListSectionViewController(new ListSectionViewControllerDelegate() {
			
			@SuppressWarnings("RedundantCast")
			@Override
			public void onSetupListView(final CKViewController viewController, final ListSectionView listView) {
				Vector<ListRow> rows = new Vector<ListRow>();
				
				ListRow headerRow;
				// The type is stored as an int used as an index into ETaskType.values(). A value
				// outside the enum's range throws ArrayIndexOutOfBoundsException here.
				ETaskType taskType = ETaskType.values()[task.getType()];
				// Actions and projects get the header from
				// createListRowForEditingTaskNameDoneFocus, and all other types get the one from
				// createListRowForEditingTaskNameFocus.
				if (taskType == ETaskType.ETaskTypeAction || taskType == ETaskType.ETaskTypeProject)
				{
					headerRow = ListRowFactory_Task_Editing.createListRowForEditingTaskNameDoneFocus(task, listView.getContext());
				}
				else
				{
					headerRow = ListRowFactory_Task_Editing.createListRowForEditingTaskNameFocus(task, listView.getContext());
				}
				
				rows.add(headerRow);
				
				// Every task type gets the tags row, which reports OnEditTags.
				ListRow contextRow = ListRowFactory_Tags.createListRowForDisplayingTagsList(task,listView.getContext(), new TaskEditingRowIntentHandler(intentHandler, viewController, TaskEditingIntent.OnEditTags, task));
				rows.add(contextRow);
				
				if (taskType == ETaskType.ETaskTypeAction) //FIXME Change to a rule
				{
					int time = task.getTime();
					String timename = null;
					// R.array.EffortTime is read in parallel with Task.effortTimes, so both must
					// list their entries in the same order.
					String []effortNames = listView.getContext().getResources().getStringArray(R.array.EffortTime);

					int i;
					// Finds the index of the stored time in Task.effortTimes. For example, if time
					// equals effortTimes[2], the label becomes effortNames[2].
					for (i = 0; i < Task.effortTimes.length; i++)
					{
						if (time == Task.effortTimes[i])
							break;
					}
					// A time that matches no entry falls back to index 0. That label is only used
					// when time > 0, so a time of 0 or less shows the placeholder instead.
					if (i >= Task.effortTimes.length)
						i = 0;
					timename = effortNames[i];
					
					// When time > 0, the label is passed as the row title with no placeholder.
					// Otherwise the title is null and the time placeholder string fills the next
					// text argument.
					ListRow timeRow = ListRowFactory_Standard.createStandardListRowWithIcon(task, R.drawable.hourglass, time > 0 ? timename : null, time > 0 ? null : listView.getContext().getResources().getString(R.string.time_edition_placeholder), null, listView.getContext(), new TaskEditingRowIntentHandler(intentHandler, viewController, TaskEditingIntent.OnEditTime, task));
					rows.add(timeRow);
				}
				
				if (taskType == ETaskType.ETaskTypeAction)
				{
					int energy = task.getEffort();
					String name;
					String []energyNames = listView.getContext().getResources().getStringArray(R.array.ETaskEffort);
					// The stored effort int indexes R.array.ETaskEffort directly, so the array
					// must follow ETaskEffort's order. An effort of 0 shows the energy placeholder
					// instead of a name.
					name = energyNames[energy];
					ListRow energyRow = ListRowFactory_Standard.createStandardListRowWithIcon(task, R.drawable.chart_bar, energy > 0 ? name : null, energy > 0 ? null : listView.getContext().getResources().getString(R.string.energy_edition_placeholder), null, listView.getContext(), new TaskEditingRowIntentHandler(intentHandler, viewController, TaskEditingIntent.OnEditEnergy, task){
						
						// This override sends the handler's own intent and value fields rather
						// than the value argument the row passes in.
						@Override
						public void onSelect(ListRow row, Object value) {
							if (intentHandler != null)
							{
								intentHandler.onIntent(viewController, intent.ordinal(), this.value);
							}
							
						}
					});
					rows.add(energyRow);
				}
				
				// The start date row appears only when the task's state is scheduled.
				if (task.getState() == ETaskState.ETaskStateScheduled.ordinal())
				{
					Date startDate = task.getStartDate();
					// Dates are formatted with the default-locale DateFormat date instance. A null
					// start date leaves the title null, and the start date placeholder is passed
					// in every case.
					final ListRow startDateRow = ListRowFactory_Standard.createStandardListRowWithIcon(task, R.drawable.list_scheduled, startDate != null ? DateFormat.getDateInstance().format(startDate) : null, listView.getContext().getResources().getString(R.string.startdate_edition_placeholder), null, listView.getContext(), new TaskEditingRowIntentHandler(intentHandler, viewController, TaskEditingIntent.OnEditStartDate, task));
					
					// This listener keeps the row's title in step with the task when "startDate"
					// changes, so the row does not have to be rebuilt. It rereads the date from
					// the task instead of using the value argument.
					final PropertyChangeListener propertyListener = new PropertyChangeListener() {
						
						@Override
						public void onPropertyChanged(String key, Object value) {
							if (key.equals("startDate"))
							{
								View view = startDateRow.getView();
								// getView can be null while the row has no view yet, and in that
								// case the update is skipped.
								if (view != null)
								{
									Date startDate = task.getStartDate();
									TextView titleView = (TextView)view.findViewById(R.id.list_row_standard_title);
									if (startDate != null)
									{
										titleView.setText(DateFormat.getDateInstance().format(startDate));
										titleView.setVisibility(View.VISIBLE);
									}
									else
									{
										// Clearing the date hides the title view rather than
										// putting the placeholder text into it.
										titleView.setVisibility(View.GONE);
									}											
								}
							}
							
						}
					};
					
					// The listener is registered when the row joins a list and unregistered when
					// it leaves. This way the task holds the listener only while the row is shown,
					// and the two calls must stay paired so listeners do not pile up.
					startDateRow.setOwnershipListener(new OwnershipListener() {
						
						@Override
						public void willMoveFromListView(ListRow row, ListSectionView listView) {
							task.unregisterPropertyChangeListener(propertyListener);
							
						}
						
						@Override
						public void didMoveToListView(ListRow row, ListSectionView listView) {
							task.registerPropertyChangeListener(propertyListener);
							
						}
					});
					
					
					

					rows.add(startDateRow);
				}
				
				
				// The due date row follows the same pattern as the start date row, with its own
				// listener keyed on "dueDate" and the same attach and detach pairing.
				if(taskType == ETaskType.ETaskTypeAction || taskType == ETaskType.ETaskTypeProject)
				{
					Date dueDate = task.getDueDate();
					final ListRow dueDateRow = ListRowFactory_Standard.createStandardListRowWithIcon(task, R.drawable.date, dueDate!= null ? DateFormat.getDateInstance().format(dueDate) : null, listView.getContext().getResources().getString(R.string.duedate_edition_placeholder), null, listView.getContext(), new TaskEditingRowIntentHandler(intentHandler, viewController, TaskEditingIntent.OnEditDueDate, task));
					
					final PropertyChangeListener propertyListener = new PropertyChangeListener() {
						
						@Override
						public void onPropertyChanged(String key, Object value) {
							if (key.equals("dueDate"))
							{
								View view = dueDateRow.getView();
								if (view != null)
								{
									Date dueDate = task.getDueDate();
									TextView titleView = (TextView)view.findViewById(R.id.list_row_standard_title);
									if (dueDate != null)
									{
										titleView.setText(DateFormat.getDateInstance().format(dueDate));
										titleView.setVisibility(View.VISIBLE);
									}
									else
									{
										titleView.setVisibility(View.GONE);
									}											
								}
							}
							
						}
					};
					
					dueDateRow.setOwnershipListener(new OwnershipListener() {
						
						@Override
						public void willMoveFromListView(ListRow row, ListSectionView listView) {
							task.unregisterPropertyChangeListener(propertyListener);
							
						}
						
						@Override
						public void didMoveToListView(ListRow row, ListSectionView listView) {
							task.registerPropertyChangeListener(propertyListener);
							
						}
					});

					rows.add(dueDateRow);
				}
				
				
				
				// Only projects get the scheduling row. Its label comes from
				// R.array.ETaskScheduling, indexed by the stored scheduling int, and its icon
				// comes from IconFactory.
				if (taskType == ETaskType.ETaskTypeProject)
				{
					String []valueNames = listView.getContext().getResources().getStringArray(R.array.ETaskScheduling);
					String name = valueNames[task.getTaskScheduling()];
					ListRow schedulingRow = ListRowFactory_Standard.createStandardListRowWithIcon(task, IconFactory.getIconForTaskScheduling(task), name, null, null, listView.getContext(), new TaskEditingRowIntentHandler(intentHandler, viewController, TaskEditingIntent.OnEditTaskScheduling, task));
					rows.add(schedulingRow);
				}
				 
				// Only waiting tasks get the waiting-for row, which shows the waitingFor text or
				// the waiting_for_placeholder string.
				if (task.getState() == ETaskState.ETaskStateWaiting.ordinal())
				{
					ListRow waitingForRow = ListRowFactory_Standard.createStandardListRowWithIcon(task, R.drawable.list_waiting, task.getWaitingFor(),listView.getContext().getResources().getString(R.string.waiting_for_placeholder), null, listView.getContext(), new TaskEditingRowIntentHandler(intentHandler, viewController, TaskEditingIntent.OnEditWaitingForContact, task));
					rows.add(waitingForRow);
				}
				
				// Recurring tasks get no project-and-state row at all.
				if (task.getState() == ETaskState.ETaskStateRecurring.ordinal())
				{
					//TODO FIxme: Show repeat details for the recurring task
				}
				else
				{
					if (taskType == ETaskType.ETaskTypeAction)
					{
						String []valueNames = listView.getContext().getResources().getStringArray(R.array.ETaskState);
						// The state int indexes R.array.ETaskState directly, so the array order
						// must match ETaskState.
						String taskStateName = valueNames[task.getState()];// FIXME: Ensure the array is in the right order
						RelativeLayout rightLayout = null;
						// The subtitle stays as the Standalone string when the task has no parent
						// id, or when the lookup finds no task for it.
						String parentProjectName = listView.getContext().getResources().getString(R.string.Standalone);
						final String parentProjectId= task.getParent();
						if (parentProjectId != null)
						{
							// This database lookup is synchronous and runs while the list is being
							// set up.
							final Task parent = NirvanaDatabase_Task.synchronouslyQueryTaskWithIdentifier(parentProjectId);
							if (parent != null)
							{
								parentProjectName = parent.getName();
								
								// The accessory button is added only when the navigation stack
								// holds two or fewer controllers. For example, a stack of a list
								// plus this editor is 2, so the button is shown. If this editor
								// sits on top of two other controllers (3), the button is left
								// out.
								if (viewController.getNavigationController().getViewControllers().size() <= 2)
								{
									rightLayout = new RelativeLayout(viewController.getContext());
									// With FOCUS_BEFORE_DESCENDANTS and a non-focusable button,
									// the row keeps focus while the button can still receive
									// clicks.
									rightLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
									
									ImageButton accessoryButton = new ImageButton(viewController.getContext());
									accessoryButton.setBackgroundResource(R.drawable.button_default);
									accessoryButton.setImageResource(R.drawable.accessory_button);
									accessoryButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
									accessoryButton.setClickable(true);
									accessoryButton.setFocusable(false);

									accessoryButton.setOnClickListener(new CKSafeClickListener() {

										@Override
										public void onSafeClick(View v) {
											// The button reports OnEditSelectProject with the
											// parent Task as its value, unlike the row itself,
											// which reports OnEditProjectAndState with this task.
											if (intentHandler != null)
												intentHandler.onIntent(viewController, TaskEditingIntent.OnEditSelectProject.ordinal(), parent);
										}
									});
									rightLayout.addView(accessoryButton);
									
									

								}
							}
						}
						
						ListRow projectAndStateRow = ListRowFactory_Standard.createStandardListRowWithIcon(task, IconFactory.getIconForTaskState(task), taskStateName, parentProjectName, rightLayout , listView.getContext(), new TaskEditingRowIntentHandler(intentHandler, viewController, TaskEditingIntent.OnEditProjectAndState, task));
						rows.add(projectAndStateRow);
					}
					else if (taskType == ETaskType.ETaskTypeProject)
					{
						// Projects take their state label from R.array.ETaskProjectState and get
						// no subtitle or accessory.
						String []valueNames = listView.getContext().getResources().getStringArray(R.array.ETaskProjectState);
						String taskStateName = valueNames[task.getState()];// FIXME: Ensure the array is in the right order
						ListRow projectAndStateRow = ListRowFactory_Standard.createStandardListRowWithIcon(task, IconFactory.getIconForTaskState(task), taskStateName, null, null, listView.getContext(), new TaskEditingRowIntentHandler(intentHandler, viewController, TaskEditingIntent.OnEditProjectAndState, task));
						rows.add(projectAndStateRow);
					}
					else if (taskType == ETaskType.ETaskTypeReferenceItem)
					{
						// A reference item's row title is its parent's name. It is null when there
						// is no parent, or when the lookup returns nothing.
						String parentProjectName = null;
						final String parentProjectId= task.getParent();
						if (parentProjectId != null)
						{
							Task parent = NirvanaDatabase_Task.synchronouslyQueryTaskWithIdentifier(parentProjectId);
							if (parent != null)
							{
								parentProjectName = parent.getName();
							}
						}
						
						ListRow projectAndStateRow = ListRowFactory_Standard.createStandardListRowWithIcon(task, IconFactory.getIconForTaskState(task), parentProjectName, null, null, listView.getContext(), new TaskEditingRowIntentHandler(intentHandler, viewController, TaskEditingIntent.OnEditProjectAndState, task));
						rows.add(projectAndStateRow);
					}

				}
				
				String note = task.getNote();
				// A non-empty note is shown as the title. A null or empty note leaves the title
				// null and passes the note placeholder instead.
				ListRow noteRow = ListRowFactory_Standard.createStandardListRowWithIcon(task, R.drawable.notepad, (note != null && note.length() > 0) ? note : null, (note == null || note.length() <= 0) ? listView.getContext().getResources().getString(R.string.note_edition_placeholder) : null, null, listView.getContext(), new TaskEditingRowIntentHandler(intentHandler, viewController, TaskEditingIntent.OnEditNote, task));
				rows.add(noteRow);
				
				
				// All rows go into one untitled section. The rows built before this point stay in
				// the order they were added.
				ListSection section = ListSectionFactory_Standard.createListSection(rows, listView.getContext());
				Vector<ListSection> sections = new Vector<ListSection>();
				sections.add(section);
				
				listView.setSections(sections);
			}
		});
		
		
		controller.setViewDidAppearHandler(new ViewDidAppearHandler() {
			
			@SuppressLint("NewApi")
			@Override
			public void viewDidAppear(CKViewController viewController, boolean animated) {
				
			}
		});
		
		
		// The soft keyboard is hidden when the editor is about to go away, using the view's window
		// token, so the keyboard does not stay up on the next screen.
		controller.setViewWillDisappearHandler(new ViewWillDisappearHandler() {
			
			@Override
			public void viewWillDisappear(CKViewController viewController, boolean animated) {
				InputMethodManager imm = (InputMethodManager)viewController.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
				{
					imm.hideSoftInputFromWindow(viewController.getView().getWindowToken(), 0);
				}
				
			}
		});
		
		return controller;
		
	}
	
	
	/**
	 * Only the Waiting and Scheduled state rows report these intents, each with the edited task.
	 * The other state rows are created without a toggle handler.
	 */
	public static enum EditingProjectAndStateIntent {
		OnSelectWaiting,
		OnSelectScheduled
	}
	
	/**
	 * Builds the state and parent picker for an action with up to four sections. These are the
	 * inbox row, a titled State section, a titled Project section that begins with a standalone
	 * choice, and a Reference Lists section that appears only when it has rows.
	 */
	public static CKViewController createViewControllerForEditingProjectAndStateForAction(final Task action , final ViewControllerIntentDelegate intentHandler)
	{
		final CKViewController controller = ViewControllerFactory_Standard.createListSectionViewController(new ListSectionViewControllerDelegate() {
			
			@Override
			public void onSetupListView(final CKViewController viewController, final ListSectionView listView) {
				
				Vector<ListRow> firstRows = new Vector<ListRow>();//	Inbox state
				
				ListRow inboxRow = ListRowFactory_Task_Editing.createListRowForEditingTaskState(action, ETaskState.ETaskStateInbox, listView.getContext(), R.array.ETaskState);
				firstRows.add(inboxRow);
				ListSection firstSection = ListSectionFactory_Standard.createListSection(firstRows, listView.getContext());
				
				Vector<ListRow> stateRows  = new Vector<ListRow>();// state
				
				ListRow nextRow = ListRowFactory_Task_Editing.createListRowForEditingTaskState(action, ETaskState.ETaskStateNext, listView.getContext() ,R.array.ETaskState); 
				ListRow waitingRow = ListRowFactory_Task_Editing.createListRowForEditingTaskState(action, ETaskState.ETaskStateWaiting, listView.getContext(), R.array.ETaskState, new ToggleListRowHandler() {
					
					@Override
					public boolean onToggle(Object value, boolean toggled) {
						if (intentHandler != null)
						{
							intentHandler.onIntent(viewController, EditingProjectAndStateIntent.OnSelectWaiting.ordinal(), action);
						}
						return toggled;
					}
				});
				ListRow scheduledRow = ListRowFactory_Task_Editing.createListRowForEditingTaskState(action, ETaskState.ETaskStateScheduled, listView.getContext(), R.array.ETaskState, new ToggleListRowHandler() {
					
					@Override
					public boolean onToggle(Object value, boolean toggled) {
						if (intentHandler != null)
						{
							intentHandler.onIntent(viewController, EditingProjectAndStateIntent.OnSelectScheduled.ordinal(), action);
						}
						return toggled;
					}
				});
				ListRow somedayRow = ListRowFactory_Task_Editing.createListRowForEditingTaskState(action, ETaskState.ETaskStateSomeday, listView.getContext(), R.array.ETaskState);
				
				stateRows.add(nextRow);
				// The Later row is included only when the preference string equals "1", ignoring
				// case. A null or any other value leaves it out. In either case, Next stays first
				// and Waiting, Scheduled and Someday follow in that order.
				if ((UserPreferences.getInstance().getUIEnableLaterOption() != null) && UserPreferences.getInstance().getUIEnableLaterOption().equalsIgnoreCase("1")) 
				{
					ListRow laterRow = ListRowFactory_Task_Editing.createListRowForEditingTaskState(action, ETaskState.ETaskStateLater, listView.getContext(), R.array.ETaskState);
					stateRows.add(laterRow);
				}
				stateRows.add(waitingRow);
				stateRows.add(scheduledRow);
				stateRows.add(somedayRow);

				
				ListSection stateSection = ListSectionFactory_Standard.createListSection(R.string.State, stateRows, listView.getContext());
				
				Vector<ListRow> projectRows = new Vector<ListRow>();
				
				// A null project produces the row for having no parent, so the Project section is
				// never empty.
				ListRow standaloneProjectRow = ListRowFactory_Task_Editing.createListRowForEditingTaskProject(action, null, listView.getContext());
				projectRows.add(standaloneProjectRow);
				

				// The Project section is created right after this call. Its rows therefore depend
				// on this delegate having run, for each returned project, by the time the query
				// returns.
				NirvanaDatabase_Task.synchronouslyQueryProjectsForEditingTaskParent(new QueryTasksDelegate() {
					
					@Override
					public void onResult(List<Task> tasks) {
						for (Task project : tasks)
						{
							ListRow projectRow = ListRowFactory_Task_Editing.createListRowForEditingTaskProject(action, project, listView.getContext());
							projectRows.add(projectRow);
						}
						
					}
				});
				
				ListSection projectsSection = ListSectionFactory_Standard.createListSection(R.string.Project,projectRows, listView.getContext());
				
				Vector<ListRow> referenceRows = new Vector<ListRow>();
				// Reference lists are offered as parents through the same project row factory and
				// are collected the same way.
				NirvanaDatabase_Task.synchronouslyQueryReferenceListsForEditingTaskParent(new QueryTasksDelegate() {
					
					@Override
					public void onResult(List<Task> tasks) {
						for (Task referenceList : tasks)
						{
							ListRow referenceRow = ListRowFactory_Task_Editing.createListRowForEditingTaskProject(action, referenceList, listView.getContext());
							referenceRows.add(referenceRow);
						}
						
					}
				});
				ListSection referencesSection = ListSectionFactory_Standard.createListSection(R.string.ReferenceLists, referenceRows, listView.getContext());
				
				Vector<ListSection> sections = new Vector<ListSection>();
				sections.add(firstSection);
				sections.add(stateSection);
				sections.add(projectsSection);
				// An empty references section is dropped, while the other three sections are
				// always added.
				if (referencesSection.getCount() > 0)
					sections.add(referencesSection);
				listView.setSections(sections);
			}
		});
		
		return controller;
	}
	
	/**
	 * Builds the state picker for a project as one untitled section. It lists Active, the Later
	 * state when the preference is "1", then Scheduled and Someday. Only the Scheduled row reports
	 * to the delegate, sending OnSelectScheduled with the project.
	 */
	public static CKViewController createViewControllerForEditingProjectAndStateForProject(final Task project , final ViewControllerIntentDelegate intentHandler)
	{
		final CKViewController controller = ViewControllerFactory_Standard.createListSectionViewController(new ListSectionViewControllerDelegate() {
			
			@Override
			public void onSetupListView(final CKViewController viewController, final ListSectionView listView) {
				
				
				Vector<ListRow> stateRows  = new Vector<ListRow>();// state
				
				ListRow activeRow = ListRowFactory_Task_Editing.createListRowForEditingTaskState(project, ETaskState.ETaskStateActiveProject, listView.getContext() ,R.array.ETaskProjectState); 
				ListRow scheduledRow = ListRowFactory_Task_Editing.createListRowForEditingTaskState(project, ETaskState.ETaskStateScheduled, listView.getContext(), R.array.ETaskProjectState, new ToggleListRowHandler() {
					
					@Override
					public boolean onToggle(Object value, boolean toggled) {
						if (intentHandler != null)
						{
							intentHandler.onIntent(viewController, EditingProjectAndStateIntent.OnSelectScheduled.ordinal(), project);
						}
						return toggled;
					}
				});
				ListRow somedayRow = ListRowFactory_Task_Editing.createListRowForEditingTaskState(project, ETaskState.ETaskStateSomeday, listView.getContext(), R.array.ETaskProjectState);
				
				stateRows.add(activeRow);
				if ((UserPreferences.getInstance().getUIEnableLaterOption() != null) && UserPreferences.getInstance().getUIEnableLaterOption().equalsIgnoreCase("1")) 
				{
					ListRow inactiveRow = ListRowFactory_Task_Editing.createListRowForEditingTaskState(project, ETaskState.ETaskStateLater, listView.getContext(), R.array.ETaskProjectState);
					stateRows.add(inactiveRow);
				}
				
				stateRows.add(scheduledRow);
				stateRows.add(somedayRow);

				
				ListSection stateSection = ListSectionFactory_Standard.createListSection( stateRows, listView.getContext());
				
				Vector<ListSection> sections = new Vector<ListSection>();
				sections.add(stateSection);
				listView.setSections(sections);
			}
		});
		
		return controller;
	}
	
	/**
	 * Builds the picker for a reference item: an inbox row in its own section, then a titled
	 * section with one row per reference list. That section is added even when the query returns
	 * no lists.
	 */
	public static CKViewController createViewControllerForEditingProjectAndStateForReferenceItem(final Task referenceItem , final ViewControllerIntentDelegate intentHandler)
	{
		final CKViewController controller = ViewControllerFactory_Standard.createListSectionViewController(new ListSectionViewControllerDelegate() {
			
			@Override
			public void onSetupListView(final CKViewController viewController, final ListSectionView listView) {
				
				Vector<ListRow> firstRows = new Vector<ListRow>();//	Inbox state
				
				// A null toggle handler is passed here, so choosing Inbox does not notify the
				// delegate.
				ListRow inboxRow = ListRowFactory_Task_Editing.createListRowForEditingTaskState(referenceItem, ETaskState.ETaskStateInbox, listView.getContext(), R.array.ETaskState, null);
				firstRows.add(inboxRow);
				ListSection firstSection = ListSectionFactory_Standard.createListSection(firstRows, listView.getContext());
				
				
				Vector<ListRow> refRows = new Vector<ListRow>();
				NirvanaDatabase_Task.synchronouslyQueryReferenceListsForEditingTaskParent(new QueryTasksDelegate() {
					
					@Override
					public void onResult(List<Task> tasks) {
						for (Task referenceList : tasks)
						{
							ListRow referenceRow = ListRowFactory_Task_Editing.createListRowForEditingTaskProject(referenceItem, referenceList, listView.getContext());
							refRows.add(referenceRow);
						}
						
					}
				});
				ListSection refSection = ListSectionFactory_Standard.createListSection(R.string.ReferenceLists, refRows, listView.getContext());
				
				Vector<ListSection> sections = new Vector<ListSection>();
				sections.add(firstSection);
				sections.add(refSection);
				listView.setSections(sections);
			}
		});
		
		return controller;
	}
	
	/**
	 * Builds a two-row picker, parallel then sequential, for the task's scheduling. No handler is
	 * passed to either row, and intentHandler is not used by this screen.
	 */
	public static CKViewController createViewControllerForEditingScheduling(final Task task , final ViewControllerIntentDelegate intentHandler)
	{
		final CKViewController controller = ViewControllerFactory_Standard.createListSectionViewController(new ListSectionViewControllerDelegate() {
			
			@Override
			public void onSetupListView(final CKViewController viewController, final ListSectionView listView) {
				
				
				Vector<ListRow> schedulingRows  = new Vector<ListRow>();
				
				ListRow parallelRow = ListRowFactory_Task_Editing.createListRowForEditingTaskScheduling(task, ETaskScheduling.ETaskSchedulingParallel, listView.getContext());
				ListRow sequentialRow = ListRowFactory_Task_Editing.createListRowForEditingTaskScheduling(task, ETaskScheduling.ETaskSchedulingSequential, listView.getContext() ); 
				
				schedulingRows.add(parallelRow);
				schedulingRows.add(sequentialRow);

				
				ListSection schedulingSection = ListSectionFactory_Standard.createListSection( schedulingRows, listView.getContext());
				
				Vector<ListSection> sections = new Vector<ListSection>();
				sections.add(schedulingSection);
				listView.setSections(sections);
			}
		});
		
		return controller;
	}
	
	/**
	 * Intents from the waiting-for contact picker. OnCreateNewContact carries the task, and
	 * OnSelectContact carries the toggled row's value.
	 */
	public static enum EditingWaitingForContactIntent {
		OnCreateNewContact,
		OnSelectContact
	}
	
	/**
	 * Builds one section that starts with a create-new-contact row, followed by one toggle row per
	 * contact tag from the database. Each toggle row is bound to the task's "waitingFor" property,
	 * with the tag key as both its label and its value.
	 */
	public static CKViewController createViewControllerForEditingWaitingForContact(final Task task , final ViewControllerIntentDelegate intentHandler)
	{
		final CKViewController controller = ViewControllerFactory_Standard.createListSectionViewController(new ListSectionViewControllerDelegate() {
			
			@Override
			public void onSetupListView(final CKViewController viewController, final ListSectionView listView) {
				Vector<ListRow> rows = new Vector<ListRow>();
				
				//Create a virtual right view for adding the disclosure indicator
				RelativeLayout rightLayout = new RelativeLayout(viewController.getContext());
				// Blocking descendant focus and making the button non-clickable let taps fall
				// through to the row. The button only shows the indicator.
				rightLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				ImageButton accessoryButton = new ImageButton(viewController.getContext());
				accessoryButton.setBackgroundResource(R.drawable.accessory_button);
				accessoryButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				accessoryButton.setClickable(false);
				rightLayout.addView(accessoryButton);
				
				// This row has no task and a transparent icon. Its selection handler reports
				// OnCreateNewContact with the task, and its accessory callback does nothing.
				ListRow createNewContactRow = ListRowFactory_Standard.createStandardListRowWithIcon(null, android.R.color.transparent, listView.getContext().getResources().getString(R.string.create_new_contact), null, rightLayout, listView.getContext(), null, new ListRowSelectionHandler() {
					
					@Override
					public void onSelect(ListRow row, Object value) {
						if (intentHandler != null)
						{
							intentHandler.onIntent(viewController, EditingWaitingForContactIntent.OnCreateNewContact.ordinal(), task);
						}
						
					}
					
					@Override
					public void onAccessorySelect(ListRow row, Object value) {
						
					}
				});
				rows.add(createNewContactRow);
				
				// The section is created after this call, so it depends on the tag rows having
				// been added by the time the query returns.
				NirvanaDatabase_Tag.synchronouslyQueryAllContactTags(new QueryTagsDelegate() {
					
					@Override
					public void onResult(List<Tag> tags) {
						for (Tag tag : tags)
						{
							// A new CKProperty on "waitingFor" is made for each tag row. The tag
							// key is passed both as the row's label and as the value the toggle
							// carries.
							ListRow row = ListRowFactory_Property.createToggleListRowForProperty(tag.getKey(), R.drawable.contact, new CKProperty(task, "waitingFor"), tag.getKey(), listView.getContext(), new ToggleListRowHandler() {
								
								@Override
								public boolean onToggle(Object value, boolean toggled) {
									// The selected contact's value is forwarded as
									// OnSelectContact, and the toggled flag is returned unchanged.
									intentHandler.onIntent(viewController, EditingWaitingForContactIntent.OnSelectContact.ordinal(), value);
									return toggled;
								}
							});
							rows.add(row);
						}
					}
				});
				
				ListSection section = ListSectionFactory_Standard.createListSection(rows, listView.getContext());
				Vector<ListSection> sections = new Vector<ListSection>();
				sections.add(section);
				listView.setSections(sections);
				
			}
		});
		
		return controller;
	} 

}
