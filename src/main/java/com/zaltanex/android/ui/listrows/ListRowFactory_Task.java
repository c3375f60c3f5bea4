/*
 * Builds list rows for tasks and wires each row's controls so that edits flow straight back to
 * storage. The row entry points pick a layout from the task type, its done flag and the user's
 * expanded preference, then hand it to the final createListRowForTask. That method attaches
 * listeners that bind the views on each setup, toggle done and focus, offer a long-press remove
 * dialog, and renumber tasks after a drag. Every listener captures the same Task instance, changes
 * it in place and passes it to NirvanaEngine to save, so what a row shows and what is saved stay
 * one object.
 */
package com.zaltanex.android.ui.listrows;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zaltanex.android.NirvanaEngine;
import com.zaltanex.android.R;
import com.zaltanex.android.database.NirvanaDatabase_Count;
import com.zaltanex.android.database.NirvanaDatabase_Task;
import com.zaltanex.android.models.Task;
import com.zaltanex.android.models.Task.ETaskState;
import com.zaltanex.android.models.Task.ETaskType;
import com.zaltanex.android.models.UserPreferences;
import com.zaltanex.android.models.UserPreferences.ETaskRemoveOption;
import com.zaltanex.android.ui.IconFactory;
import com.zaltanex.android.ui.listrows.ListRowFactory_Standard.ListRowSelectionHandler;
import com.obnovia.appcorekit.ui.CKSafeClickListener;
import com.obnovia.appcorekit.ui.ListRow;
import com.obnovia.appcorekit.ui.ListSection;
import com.obnovia.appcorekit.ui.ListSectionView;
import com.obnovia.appcorekit.utils.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/*
 * ------------------------------- *
		  Task ListRow Creators
 * ------------------------------- *
*/
public class ListRowFactory_Task {
	
	// BUTTONS 
	public static void buttonToggleTaskDone(final ToggleButton done_button, final Task task, final Context context) {
		// Handles a tap on the done toggle; the count of active children in a project, or items in
		// a reference list, decides whether completing a project must first be confirmed.
		long numberOfTasksInProjRef = 0;

		boolean isProject = task.getType()==ETaskType.ETaskTypeProject.ordinal() ? true : false;
        boolean isReferenceList = task.getType()==ETaskType.ETaskTypeReferenceList.ordinal() ? true : false;
		
		//Sync get of items in ref or project
		if (isProject) {
			numberOfTasksInProjRef = NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveTasksInProjectFilteredByArea(task);
		} else if (isReferenceList) {		
			numberOfTasksInProjRef = NirvanaDatabase_Count.synchronouslyQueryNumberOfReferenceItemsInReferenceListFilteredByArea(task);
		}

		
		//Check if not done
		if (!task.isDone() && isProject && numberOfTasksInProjRef > 0) {
			new AlertDialog.Builder(context)
			.setIcon(R.drawable.ic_launcher)
			.setTitle(context.getResources().getString(R.string.project_done_error_title))
			.setMessage(context.getResources().getString(R.string.project_done_error_text))
			.setPositiveButton(
					android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// Confirming flips the project to done, then marks each active child
							// both cancelled and done.
							task.setDone(!task.isDone());
							NirvanaDatabase_Task.queryActiveTasksInProject(task, new NirvanaDatabase_Task.QueryTasksDelegate() {
								@Override
								public void onResult(List<Task> child_tasks) {

									for (Task child_task : child_tasks) {
										child_task.setCancelled(true);
										child_task.setDone(true);
									}
									// The project is appended to its children so one saveTasks
									// call writes the project and all of them together.
									child_tasks.add(task);

									NirvanaEngine.getInstance().saveTasks(context, child_tasks, true);
								}
							});
						}

						
					})
			.setNegativeButton(android.R.string.cancel, 
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// By the time a dialog shows, the ToggleButton has already flipped its
							// own checked state on the click, so cancelling resets it to the
							// task's unchanged done flag.
							done_button.setChecked(task.isDone());
						}
					})
			.create().show();
		} else {
            // Logbook tasks are not flipped; a toast is shown and the later setChecked puts the
            // button back to the stored value, but the task is still saved.
            if(task.getState() == ETaskState.ETaskStateLogBook.ordinal()){
                Toast.makeText(context, R.string.logbook_undo_done_error, Toast.LENGTH_LONG).show();
            } else {
                task.setDone(!task.isDone() ? true : false);
            }
            done_button.setChecked(task.isDone());

            NirvanaEngine.getInstance().saveTask(context, task, true);
		}
	}
	


	/**
	 * Toggles focus unless the task is already focused and due today or earlier; such a task
	 * cannot leave focus from here, and only a toast appears.
	 */
	public static void buttonToggleTaskFocus(ImageButton focus_button, final Task task, final Context context) {
        if(task.getDueDate() != null && task.getDueDate().compareTo(DateUtils.today()) <= 0 && task.isFocus()){
            Toast.makeText(context, R.string.focus_due_error, Toast.LENGTH_SHORT).show();
        } else {

            // Milliseconds divided by 1000 give whole seconds since the epoch, stored as the
            // task's sequence value whenever focus changes.
            task.setSeqt((new Date()).getTime()/1000);

            task.setFocus(task.isFocus() ? false : true);

            focus_button.setSelected(task.isFocus());

            NirvanaEngine.getInstance().saveTask(context, task, true);
        }
		
		
	}
	
	
	//LIST ROW CREATION
	public static ListRow createListRowForTask(Task task, Context context, String orderByProperty, ListRowSelectionHandler selectionHandler) {
		// Same as the overload below, with the parent project's name shown.
		return createListRowForTask(task, context, orderByProperty, true, selectionHandler);
	}
	
	
	/**
	 * The stored type is an ordinal into ETaskType, so a value outside the enum's range throws
	 * when indexed. A type matched by no case leaves row null, and the caller gets null back.
	 */
	public static ListRow createListRowForTask(Task task, Context context, String orderByProperty, boolean displayParentProject, ListRowSelectionHandler selectionHandler) {
		ListRow row = null;
		
		//BOOLEANS
		ETaskType taskType = ETaskType.values()[task.getType()];
		boolean isExpanded = UserPreferences.getInstance().isExpanded();
		switch (taskType) {
		case ETaskTypeProject:
			// Projects and actions have four layouts each, chosen by done state and expanded mode;
			// reference lists and items ignore done state and have two each.
			if(task.isDone()){
				row = createListRowForTask(isExpanded? R.layout.list_row_done_project_expanded : R.layout.list_row_done_project_collapsed, 
						task, context, orderByProperty, displayParentProject, selectionHandler);
			} else {
				row = createListRowForTask(isExpanded ? R.layout.list_row_actionable_project_expanded : R.layout.list_row_actionable_project_collapsed, 
						task, context, orderByProperty, displayParentProject, selectionHandler);
			}
			break;
			
		case ETaskTypeAction:
			if(task.isDone()){
				row = createListRowForTask(isExpanded? R.layout.list_row_done_action_expanded : R.layout.list_row_done_action_collapsed, 
						task, context, orderByProperty, displayParentProject, selectionHandler);
			} else {
				row = createListRowForTask(isExpanded ? R.layout.list_row_actionable_action_expanded : R.layout.list_row_actionable_action_collapsed, 
						task, context, orderByProperty, displayParentProject, selectionHandler);
			}
			break;

		case ETaskTypeReferenceList:
			row = createListRowForTask(isExpanded ? R.layout.list_row_actionable_referencelist_expanded : R.layout.list_row_actionable_referencelist_collapsed, 
					task, context, orderByProperty, displayParentProject, selectionHandler);
			break; 
		
		case ETaskTypeReferenceItem:
			row = createListRowForTask(isExpanded ? R.layout.list_row_actionable_referenceitem_expanded : R.layout.list_row_actionable_referenceitem_collapsed, 
					task, context, orderByProperty, displayParentProject, selectionHandler);
			break;
			
		default:
			break;
		}
		return row;
	}
	
	
	
	public static ListRow createListRowForTask(int layoutIdentifier, final Task task, final Context context, final String orderByProperty, ListRowSelectionHandler selectionHandler) {
		// Same as the overload below, with the parent project's name shown.
		return createListRowForTask(layoutIdentifier, task, context, orderByProperty, true, selectionHandler);
	}
	
	
	/**
	 * Creates the row and attaches its appearance, editing, click, long-click and, if an order
	 * property is given, move listeners, all of which capture the given task and options.
	 */
	public static ListRow createListRowForTask(int layoutIdentifier, final Task task, final Context context, final String orderByProperty, final boolean displayParentProject, final ListRowSelectionHandler selectionHandler) {
		final ListRow row = new ListRow(layoutIdentifier, task);

		row.setAppearanceListener(new ListRow.AppearanceListener() {
			@Override
			public View onCreateView(ListRow row, Context context, View view, ViewGroup parent) {
				// The layout's inflated view is returned unchanged; all binding happens in
				// onSetupView, which runs for each setup of the view.
				return view;
			}
			
			@Override
			public void onSetupView(ListRow row, View view, Object value) {
				// The child count is queried synchronously on each setup and feeds both the detail
				// line and the sub-task counter; it stays 0 for any type other than project or
				// reference list.
				long numberOfTasksInProjRef = 0;

				//BOOLEANS
				final boolean isProject = task.getType()==ETaskType.ETaskTypeProject.ordinal() ? true : false;
                final boolean isReferenceList = task.getType()==ETaskType.ETaskTypeReferenceList.ordinal() ? true : false;
				
				//Sync get of items in ref or project
				if (isProject) {
					numberOfTasksInProjRef = NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveTasksInProjectFilteredByArea(task);
				} else if (isReferenceList) {
                    numberOfTasksInProjRef = NirvanaDatabase_Count.synchronouslyQueryNumberOfReferenceItemsInReferenceListFilteredByArea(task);
				}
						
				
				// LEFT
				// TASK ICON
				ImageView list_row_header_task_icon = (ImageView)view.findViewById(R.id.list_row_header_task_icon);
				// Each view lookup is null-checked because the different layouts hold different
				// subsets of these widgets.
				if (list_row_header_task_icon != null) {
					int imageID = IconFactory.getIconForTaskState(task);
					list_row_header_task_icon.setImageResource(imageID);
				}
				
				// LABEL
				TextView label_textView = (TextView)view.findViewById(R.id.task_name_textview);
				if (label_textView != null) { 
					// A null or empty name hides the label. A name made only of spaces is trimmed
					// to an empty string but stays visible.
					String name = (task.getName() != null && task.getName().length() > 0) ? task.getName().trim() : null;		

					label_textView.setVisibility(name == null ? View.GONE : View.VISIBLE);
					label_textView.setText(name);
				}

				
				//PROJECT PARENT 
				TextView task_parent_text_view = (TextView)view.findViewById(R.id.task_parent_textview);
				if (task_parent_text_view != null) {
					String parent_id = task.getParent();

					// The parent is looked up synchronously by identifier, and its name is shown
					// only when the caller asked for it and the parent has a non-empty name.
					if(parent_id != null && displayParentProject) {
						Task parent = NirvanaDatabase_Task.synchronouslyQueryTaskWithIdentifier(parent_id); 
						if(parent != null) {
	
							String parent_name = (parent.getName() != null && parent.getName().length() > 0) ? parent.getName().trim() : null;		
	
							task_parent_text_view.setVisibility(parent_name == null ? View.GONE : View.VISIBLE);
							task_parent_text_view.setText(parent_name);
						} else {
							Log.d("PROJECT PARENT", "TO CHECK !!!!!!!!!!!!!");
							task_parent_text_view.setVisibility(View.GONE);
						}
					} else {
						task_parent_text_view.setVisibility(View.GONE);
					}
				}

				//LOGBOOK COMPLETED DATE
				TextView completed_date_textView = (TextView)view.findViewById(R.id.task_completed_textview);
				if(completed_date_textView != null) { 
					// A completion date is shown only for logbook tasks that have a done-editing
					// date, formatted in the default locale's date style after the completed_on
					// text.
					if(task.getDoneEditingDate() != null && task.getState() == ETaskState.ETaskStateLogBook.ordinal()){
						String date = " " + DateFormat.getDateInstance().format(task.getDoneEditingDate());
						completed_date_textView.setText(context.getString(R.string.completed_on) + date);
						completed_date_textView.setVisibility(View.VISIBLE);
					} else {
						completed_date_textView.setVisibility(View.GONE);
					}
				}

				
				//LINE DETAIL TEXT
				TextView detail_textView = (TextView)view.findViewById(R.id.task_detail_textview);
				if (detail_textView != null) {
					StringBuilder detail_string = new StringBuilder();
					
					//REFERENCE COUNT
					if(numberOfTasksInProjRef == 1) {
						detail_string.append(numberOfTasksInProjRef + " " + view.getResources().getString(R.string.row_item) + " ");
					} else if (numberOfTasksInProjRef > 1) {
						detail_string.append(numberOfTasksInProjRef + " " + view.getResources().getString(R.string.row_items) + " ");
					}
			
					// Start date, due date and waiting-for text are added only for types other
					// than reference lists and reference items; the start date appears only in the
					// Scheduled state.
					if(task.getType() != ETaskType.ETaskTypeReferenceList.ordinal() && task.getType() != ETaskType.ETaskTypeReferenceItem.ordinal()) {					
						// START DATE
						String dueDateFormatter = "MMM d";
						SimpleDateFormat sdf  = new SimpleDateFormat(dueDateFormatter);
						if (task.getState() == ETaskState.ETaskStateScheduled.ordinal() && task.getStartDate() != null) {
							detail_string.append(view.getResources().getString(R.string.row_start) + " "
									+ sdf.format(task.getStartDate()) + " ");
						}
						
						// DUE DATE
						if (task.getDueDate() != null) {
							detail_string.append(view.getResources().getString(R.string.row_due) + " "
									+ sdf.format(task.getDueDate()) + " ");
						}
						
						// WAITING FOR
						if(task.getState() == ETaskState.ETaskStateWaiting.ordinal() && task.getWaitingFor() != null) {
							detail_string.append(view.getResources().getString(R.string.row_waiting_for) + " " 
										+ task.getWaitingFor()+ " ");
						}
					}
					//TIME
					int time = task.getTime();
					// Values under 60 keep the "m" suffix; from 60 upward, integer division turns
					// 90 into "~1h" and 150 into "~2h", dropping the remainder.
					if(time > 0) {
						String minhour = "m";
						if(time >= 60) {
							time = time / 60;
							minhour = "h";
						}
						detail_string.append("~" + time + minhour + " ");
					}
					
					//EFFORT
					if (task.getEffort() != null) {
						String effort_bull = view.getResources().getString(R.string.bull);
						// Effort 1 to 3 appends that many bull characters; any other value appends
						// nothing.
						switch (task.getEffort()) {
						case 1:
							detail_string.append(effort_bull + " ");
							break;
						case 2:
							detail_string.append(effort_bull + effort_bull + " ");
							break;
						case 3:
							detail_string.append(effort_bull + effort_bull + effort_bull + " ");
							break;
	
						default:
							break;
						}
					}

                    //DISPLAY NEXT OCCURRENCE DATE IF RECURRING TASK
                    if(task.getState() == ETaskState.ETaskStateRecurring.ordinal() && task.getStartDate() != null) {
                        String dueDateFormatter = "MMM d";
                        SimpleDateFormat sdf  = new SimpleDateFormat(dueDateFormatter);
                        detail_string.append(view.getResources().getString(R.string.next_occurrence) + " "
                                + sdf.format(task.getStartDate()) + " ");
                    }
					
					// Each fragment ends with a space; if no fragment was added the detail view is
					// hidden instead of showing an empty line.
					if (detail_string.length() > 0) {
						detail_textView.setText(detail_string);
						detail_textView.setVisibility(View.VISIBLE);
					} else {
						detail_textView.setVisibility(View.GONE);
					}
				}
							
				//NUMBER OF SUB TASKS
                TextView parent_count_textView = (TextView)view.findViewById(R.id.item_parent_task_count);
                if (parent_count_textView != null) {
                    // The counter is drawn disabled for tasks in the Later state and always shows
                    // the number, including 0.
                    parent_count_textView.setEnabled(task.getState() != ETaskState.ETaskStateLater.ordinal());
                    parent_count_textView.setText(numberOfTasksInProjRef + "");
					parent_count_textView.setVisibility(View.VISIBLE);
				}
												
				//NOTE AND NOTEICON
	            // NOTE Text view
				TextView note_textView = (TextView)view.findViewById(R.id.task_note_textview);
				if(note_textView != null) {
					// The note text and the note icon use the same rule: hidden when the note is
					// null or empty, shown otherwise.
					String note = (task.getNote() != null && task.getNote().length() > 0) ? task.getNote().trim() : null;
					note_textView.setVisibility(note == null ? View.GONE : View.VISIBLE);
					note_textView.setText(note);
				}
	
	            // NOTE ICON
				ImageView note_icon = (ImageView)view.findViewById(R.id.task_note_icon);
	            if(note_icon != null) {
	            	String note = (task.getNote() != null && task.getNote().length() > 0) ? task.getNote().trim() : null;
	            	note_icon.setVisibility(note == null ? View.GONE : View.VISIBLE);
	            }

				
				//RIGHT
				//DONE
				final ToggleButton done_button = (ToggleButton)view.findViewById(R.id.task_done_button);
				// Recurring tasks cannot be completed from the row, so the done toggle is hidden
				// and disabled and the left button area is replaced by a repeat icon.
				if (done_button != null && task.getState() == ETaskState.ETaskStateRecurring.ordinal()) {
                    done_button.setBackgroundDrawable(null);
                    done_button.setEnabled(false);
                    done_button.setVisibility(View.GONE);

                    ImageView recurringImage = new ImageView(context);
                    // A size of 32 scaled pixels is converted to device pixels and used for both
                    // the width and the height of the icon.
                    int sizeImage = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32,
                            context.getResources().getDisplayMetrics() );
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.height = sizeImage;
                    layoutParams.width = sizeImage;
                    recurringImage.setImageResource(R.drawable.control_repeat);
                    recurringImage.setAdjustViewBounds(true);
                    recurringImage.setScaleType(ImageView.ScaleType.CENTER);
                    recurringImage.setLayoutParams(layoutParams);
                    recurringImage.setVisibility(View.VISIBLE);

                    LinearLayout leftButtonsLayout = (LinearLayout)view.findViewById(R.id.left_buttons_layout);

                    // All existing children of the left button layout are removed before the icon
                    // is added, so repeated setups leave a single icon.
                    leftButtonsLayout.removeAllViews();
                    leftButtonsLayout.addView(recurringImage);
				} else if (done_button != null) {
					// The checked state is read from the task each setup; an undone task due today
					// or earlier gets the red background, and other undone tasks the normal one.
					done_button.setChecked(task.isDone());

					//IF NOT DONE && DUE DATE && OVERDUE, RED BUTTON
					Date dueDate = task.getDueDate();
					// Done tasks get no background change here and keep the one their layout
					// defines.
					if(!task.isDone()){
						if(dueDate != null) {
							Date today = DateUtils.today();

							if(dueDate.compareTo(today) <= 0){
								done_button.setBackgroundResource(R.drawable.done_toggle_button_red);
							} else {
								done_button.setBackgroundResource(R.drawable.done_toggle_button);
							}
						} else {
							done_button.setBackgroundResource(R.drawable.done_toggle_button);
						}
					}

					done_button.setOnClickListener(new CKSafeClickListener() {
						@Override
						public void onSafeClick(View v) {
								// The context is taken from the row's list view at click time
								// rather than the one captured when the row was created.
								buttonToggleTaskDone(done_button, task, row.getListView().getContext());
						}
					});					
				}
	
				//FOCUS
				ImageButton focus_button = (ImageButton)view.findViewById(R.id.task_focus_button);
				if (focus_button != null) {
					focus_button.setSelected(task.isFocus());

					focus_button.setOnClickListener(new CKSafeClickListener() {
						@Override
						public void onSafeClick(View v) {
							buttonToggleTaskFocus(focus_button, task, row.getListView().getContext());
						}
					});
				}
				
				//ACCESSORY
                ImageButton accessory_button = (ImageButton)view.findViewById(R.id.task_accessory_button);
                if(accessory_button != null) {
                    accessory_button.setOnClickListener(new CKSafeClickListener() {

                        @Override
                        public void onSafeClick(View v) {
                            // The accessory tap is forwarded only when a selection handler was
                            // supplied, passing the row's stored value.
                            if (selectionHandler != null) {
                                selectionHandler.onAccessorySelect(row, row.getValue());
                            }
                        }
                    });
                }

				
				//MISC
				View move_handler_view = view.findViewById(R.id.item_move_handle);
				// Without an order property the rows cannot be reordered, so the drag handle is
				// hidden; the same rule is applied again when editing mode changes.
				if (move_handler_view != null && orderByProperty == null) {
					move_handler_view.setVisibility(View.GONE);
				}
				
			}
		});
		
		//EDITING HANDLER
		row.setOnEditingListener(new ListRow.OnEditingListener() {
			@Override
			public void onSetupForEditing(ListRow row, View view, Object value,
					boolean forEditing) {
					// In editing mode the done, focus and accessory controls are hidden, and they
					// reappear when editing ends.
					ToggleButton done_button = (ToggleButton)view.findViewById(R.id.task_done_button);
					ImageButton focus_button = (ImageButton)view.findViewById(R.id.task_focus_button);
					ImageButton accessory_button = (ImageButton)view.findViewById(R.id.task_accessory_button);

					if (done_button != null) {
						done_button.setVisibility(forEditing ? View.GONE : View.VISIBLE);
					}
					
					if (focus_button != null) {
						focus_button.setVisibility(forEditing ? View.GONE : View.VISIBLE);
					}

					if (accessory_button != null) {
						accessory_button.setVisibility(forEditing ? View.GONE : View.VISIBLE);
					}
					
					View move_handler_view = view.findViewById(R.id.item_move_handle);
					if (move_handler_view != null && orderByProperty == null) {
						move_handler_view.setVisibility(View.GONE);
					}
			}
		});
		
		
		
		//SELECTION
		row.setOnClickListener(new ListRow.OnClickListener() {

			@Override
			public void onClick(ListRow row, View view, Object value) {
				if (selectionHandler != null) {
					// Row taps do nothing when no selection handler was given.
					selectionHandler.onSelect(row, value);
				}
			}
		});
				
		//LONG CLICK TO DELETE
		row.setOnLongClickListener(new ListRow.OnLongClickListener() {
			@Override
			public void onLongClick(final ListRow row, View view, Object value) {
				// Option labels are built from resources, "move to" joined with the trash or
				// logbook title.
				final String cancel_dialog = view.getContext().getResources().getString(R.string.task_options_cancel);
				final String move_to_trash = view.getContext().getResources().getString(R.string.task_options_move_to) + " " + view.getContext().getResources().getString(R.string.trash_menu_title);
				final String move_to_logbook = view.getContext().getResources().getString(R.string.task_options_move_to) + " " + view.getContext().getResources().getString(R.string.logbook_menu_title);

				// The done flag is read once at press time, so the index mapping in the listener
				// below matches the list that was actually shown.
				final boolean isDone = task.isDone();
				boolean isProject = task.getType()==ETaskType.ETaskTypeProject.ordinal() ? true : false;
                boolean isRefList = task.getType()==ETaskType.ETaskTypeReferenceList.ordinal() ? true : false;
                // isRef is true for both reference lists and reference items, which are never
                // offered the logbook.
                boolean isRef = task.getType() == ETaskType.ETaskTypeReferenceList.ordinal() || task.getType() == ETaskType.ETaskTypeReferenceItem.ordinal() ? true : false;

				List<String> operations = new ArrayList<String>();
				
				//OPERATION DIALOG
				if(!isRef && isDone) {
					operations.add(move_to_logbook);
					operations.add(move_to_trash);
					operations.add(cancel_dialog);
				} else {
					operations.add(move_to_trash);
					operations.add(cancel_dialog);
				}

				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int clickedIndex) {
						//CLOSE DIALOG IF CANCEL BUTTON CLICKED
						if(!isRef && isDone){
							if(clickedIndex == 2){
							dialog.dismiss();
							return;
							}
						} else {
							if(clickedIndex == 1){
								dialog.dismiss();
								return;
							}
						}

						ETaskRemoveOption removeOption = null;

                        //REMOVE OPTION
						//CHECK IF REF LIST OR ITEM, OR NOT DONE
						if(!isRef && isDone){
							if(clickedIndex == 0){
								removeOption = ETaskRemoveOption.ETaskRemoveOptionLogbook;
							}
							if(clickedIndex == 1){
								removeOption = ETaskRemoveOption.ETaskRemoveOptionTrash;
							}
						} else {
							// Without the logbook option, the only remaining index, 0, means
							// trash.
							removeOption = ETaskRemoveOption.ETaskRemoveOptionTrash;
						}

						// A final copy is needed so the asynchronous query callbacks below can
						// read the chosen option.
						final ETaskRemoveOption finRemoveOption = removeOption;
						
			        	//GET CHILDREN TASKS
			        	if(isProject) {
			        		//PROJECT PATH, and check all children tasks for this item
			        		NirvanaDatabase_Task.queryTasksInProject(task, new NirvanaDatabase_Task.QueryTasksDelegate() {
							
							@Override
							public void onResult(List<Task> child_tasks) {
								for (Task child_task : child_tasks) {
									
									child_task.setParent(null);

									//LOGBOOK PATH
									switch(finRemoveOption){
									
									case ETaskRemoveOptionTrash:
										child_task.setState(ETaskState.ETaskStateTrash.ordinal());
										break;
										
									case ETaskRemoveOptionLogbook:
										child_task.setState(ETaskState.ETaskStateLogBook.ordinal());
										break;
									}
								}
								//GET ALL COMPLETE PROJECT
								child_tasks.add(task);
								
								//SAVE PROJECT PATH
								switch(finRemoveOption){
								case ETaskRemoveOptionTrash:
									// Setting the project's state after adding it to the list
									// still takes effect, because the list holds the same object.
									task.setState(ETaskState.ETaskStateTrash.ordinal());
									break;
									
								case ETaskRemoveOptionLogbook:
									task.setState(ETaskState.ETaskStateLogBook.ordinal());
									break;
								}

            					NirvanaEngine.getInstance().saveTasks(view.getContext(), child_tasks, true);
							}

						});
			        	} else if (isRefList) {
							//REF PATH, and check all children tasks for this item
			        		NirvanaDatabase_Task.queryTasksInReferencesList(task, new NirvanaDatabase_Task.QueryTasksDelegate() {
								
								@Override
								public void onResult(List<Task> child_ref_items) {
									for (Task child_ref_item : child_ref_items) {
										
										child_ref_item.setParent(null);
										child_ref_item.setState(ETaskState.ETaskStateTrash.ordinal());

									}
									//GET ALL COMPLETE LIST
									child_ref_items.add(task);
									
									//SAVE LIST PATH
									task.setState(ETaskState.ETaskStateTrash.ordinal());

            						NirvanaEngine.getInstance().saveTasks(view.getContext(), child_ref_items, true);
								}

							});
			        	} else {
			        		//ACTION PATH && REFITEM PATH
			        		if(task instanceof Task){
			        			
			        			// Actions and reference items are saved alone; reference items
			        			// always reach this point with the trash option.
			        			switch(finRemoveOption){			        			
								case ETaskRemoveOptionTrash:
									task.setState(ETaskState.ETaskStateTrash.ordinal());
									break;
										
								case ETaskRemoveOptionLogbook:
									task.setState(ETaskState.ETaskStateLogBook.ordinal());
									break;
								}
								
								NirvanaEngine.getInstance().saveTask(view.getContext(), task, true);
			        		} else {
			        			Toast.makeText(view.getContext(), "Could not process task: " + task.getName() 
			        					+ ". Please contact support.", Toast.LENGTH_SHORT).show();
			        		}
			        			
			        	}
					}
		        	
		        };
		        
		        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
				     builder.setTitle(R.string.task_options);
                     // AlertDialog.setItems takes an array, so the option list is converted to
                     // CharSequence values in the same order used for the index checks.
                     CharSequence[] csequenceOperations = operations.toArray(new CharSequence[operations.size()]);
                     builder.setItems(csequenceOperations, dialogListener);
				     builder.show();
				
			}
		});
		

		//MOVE HANDLER
		if (orderByProperty != null) {
			row.setOnMoveListener(R.id.item_move_handle, new ListRow.OnMoveListener() {
				@Override
				public boolean canMove(ListRow row, ListSection fromSection, int fromRow, ListSection toSection, int toRow) {
					// Rows may only be dragged within their own section, so renumbering never
					// crosses sections.
					return fromSection == toSection;
				}
				
				@Override
				public void onMove(ListRow row, ListSection fromSection, int fromRow, ListSection toSection, int toRow) {
					ListSectionView view = row.getListView();
					
					Vector<Task> tasks = new Vector<Task>();
					// Positions start at 1 and advance for every row in the target section,
					// including rows whose value is not a Task; rows Task, other, Task get 1 and
					// 3.
					long index = 1;
					for (ListRow sRow : toSection.getRows()) {
						Object sRowVal = sRow.getValue();
						if (sRowVal instanceof Task) {
							Task t = (Task)sRowVal;
							// The new position is written under the caller's order property on
							// each task, and the whole section is saved together after the move.
							t.setValueForKey(orderByProperty, index);
							tasks.add(t);
						}
						index ++;
					}

            		NirvanaEngine.getInstance().saveTasks(view.getContext(), tasks, false);
				}
			});
		}
		
		return row;
	}

	
	
}
