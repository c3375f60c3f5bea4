/*
 * Builds the ListRow objects used on task and tag editing screens. There are inline name editors
 * for tasks and tags, a three-button tag type row, and single-choice toggle rows for task state,
 * scheduling, parent project, effort time and energy. Each factory creates the row, either from a
 * layout or through ListRowFactory_Toggle, and attaches listeners; the views are filled later in
 * onSetupView, when the row is shown. A toggle row writes its value into the task or CKProperty
 * and then reports selection by re-reading it. A model listener, registered while the row sits in
 * a list view and removed when it leaves, keeps the check image in step with changes made
 * elsewhere.
 */
package com.zaltanex.android.ui.listrows;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.zaltanex.android.R;
import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.TagsContainer;
import com.zaltanex.android.models.Task;
import com.zaltanex.android.models.Task.ETaskEffort;
import com.zaltanex.android.models.Task.ETaskScheduling;
import com.zaltanex.android.models.Task.ETaskState;
import com.zaltanex.android.models.Task.ETaskType;
import com.zaltanex.android.ui.IconFactory;
import com.zaltanex.android.ui.listrows.ListRowFactory_Toggle.ToggleListRowHandler;
import com.obnovia.appcorekit.kvo.CKObject;
import com.obnovia.appcorekit.kvo.CKProperty;
import com.obnovia.appcorekit.ui.CKSafeClickListener;
import com.obnovia.appcorekit.ui.ListRow;
import com.obnovia.appcorekit.ui.ListRow.AppearanceListener;
import com.obnovia.appcorekit.ui.ListRow.OwnershipListener;
import com.obnovia.appcorekit.ui.ListSectionView;

import java.util.List;

/**
 * Holds only static factory methods and keeps no state of its own.
 */
public class ListRowFactory_Task_Editing {

    /**
     * Uses the same editor as the three-argument overload, but with the no_done layout; the setup
     * code treats a missing done or focus button as absent.
     */
    public static ListRow createListRowForEditingTaskNameFocus(final Task task, final Context context) {
        return ListRowFactory_Task_Editing.createListRowForEditingTaskNameDoneFocus(R.layout.list_row_edit_task_name_no_done, task, context);	
    }

    public static ListRow createListRowForEditingTaskNameDoneFocus(final Task task, final Context context) {
        return ListRowFactory_Task_Editing.createListRowForEditingTaskNameDoneFocus(R.layout.list_row_edit_task_name, task, context);	
    }

	/**
	 * Name editor for a task. The layout must contain task_name_editText; task_done_button and
	 * task_focus_button are optional. The setup reads the task back from the row's value instead
	 * of the task parameter.
	 */
	@SuppressLint("NewApi")
	public static ListRow createListRowForEditingTaskNameDoneFocus(int layoutIdentifier, final Task task, final Context context) {
		final ListRow listRow = new ListRow(layoutIdentifier, task);
		listRow.setAppearanceListener(new AppearanceListener() {
			
			@Override
			public View onCreateView(ListRow row, Context context, final View inflatedView, ViewGroup parent) {
				return inflatedView;
			}
			
			@SuppressWarnings("deprecation")
			@Override
			public void onSetupView(final ListRow row, final View view, final Object value) {
				final EditText name_textView = (EditText) view.findViewById(R.id.task_name_editText);
				// Suppress the text selection action mode
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// Returning false from onCreateActionMode cancels the action mode, so
					// selecting text shows no copy and paste bar.
					name_textView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
					    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					        return false;
					    }

					    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					        return false;
					    }

					    public void onDestroyActionMode(ActionMode mode) {
					    }

					    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					        return false;
					    }
					});
				}				

				final Task task = (Task)value;
				// Only an empty name, as on a new task, takes focus and forces the keyboard open.
				// The hasFocus check stops a second setup from calling toggleSoftInput again,
				// which would close a keyboard that is already open.
				if((task.getName()==null || task.getName().isEmpty()) && !name_textView.hasFocus()) {
					InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if(imm!=null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					name_textView.requestFocus();
				}

				final ToggleButton done_button = (ToggleButton) view.findViewById(R.id.task_done_button);
				final ImageButton focus_button = (ImageButton) view.findViewById(R.id.task_focus_button);

				name_textView.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) { }					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					
					// Strip newlines and treat them as "done": hide the keyboard and drop focus
					@Override
					public void afterTextChanged(Editable s) {
						// Walks backwards so that removing a character does not shift the indices
						// still to be checked. Editing s here fires the watchers again with the
						// shortened text, and that nested pass may strip the newlines still ahead:
						// for "ab\n\n", i=4 removes index 3 and the nested pass removes index 2,
						// so i=3 is past the end and is skipped.
						for (int i = s.length(); i > 0 ; i--) {
							    if(i <= s.length() && s.subSequence(i-1, i).toString().equals("\n")) {
							        s.replace(i-1, i, "");
							        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
									if(imm!=null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
									
							        view.clearFocus();
							    }
						}							
					}
				});
				
				
				// The field is filled after the newline-stripping watcher is added but before the
				// name watcher. A stored name is therefore cleaned of newlines on display, yet
				// task.setName is not called, so filling the field never writes back to the task.
				name_textView.setText(task.getName());
				name_textView.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start , int before, int count) {
						// For each change, every watcher's onTextChanged runs before any
						// afterTextChanged. Typing Enter after "abc" therefore first stores
						// "abc\n". The strip in the other watcher then edits the text, which fires
						// this method again and stores "abc".
						task.setName(s!=null ? s.toString() : null);
					}					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override
					public void afterTextChanged(Editable s) {}
				});
			
				// A recurring task gets no done toggle. The button is hidden and
				// left_buttons_layout is emptied, which also removes the done button, and a repeat
				// icon is put in its place. Any layout with a done button must therefore also have
				// left_buttons_layout.
				if(done_button!=null && task.getState() == ETaskState.ETaskStateRecurring.ordinal()) {
					done_button.setBackgroundDrawable(null);
					done_button.setEnabled(false);
					done_button.setVisibility(View.GONE);
					ImageView recurring_image = new ImageView(context);
					// Converts 32 sp to pixels with the display's scaled density, e.g. 64 px at a
					// scaled density of 2.0. The same value is used for width and height, so the
					// icon is square.
					final int imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
							  32, context.getResources().getDisplayMetrics());
					
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.height = imageSize;
					params.width = imageSize;

					recurring_image.setImageResource(R.drawable.control_repeat);
					recurring_image.setAdjustViewBounds(true);
					recurring_image.setScaleType(ScaleType.CENTER);
					recurring_image.setLayoutParams(params);
					recurring_image.setVisibility(View.VISIBLE);
					
					final LinearLayout left_layout = (LinearLayout) view.findViewById(R.id.left_buttons_layout);
					left_layout.removeAllViews();
					left_layout.addView(recurring_image);
					}
				else if(done_button!=null) {
					// The checked state is set from the task before the click listener is
					// attached. The click is handed to ListRowFactory_Task with the list view's
					// context.
					done_button.setChecked(task.isDone());
					done_button.setOnClickListener(new CKSafeClickListener() {
						@Override
						public void onSafeClick(View v) {
							ListRowFactory_Task.buttonToggleTaskDone(done_button, task, row.getListView().getContext());
						}
					});
				}
				if(focus_button!=null) {
					// Selected state mirrors the task's focus flag; a click delegates the change
					// to ListRowFactory_Task.
					focus_button.setSelected(task.isFocus());
					focus_button.setOnClickListener(new CKSafeClickListener() {
						@Override
						public void onSafeClick(View v) {
							ListRowFactory_Task.buttonToggleTaskFocus(focus_button, task, row.getListView().getContext());
						}
					});
				}
			}
		});
		return listRow;
	}
	
	/**
	 * Single-selection form of the tag picker row.
	 */
	public static ListRow createListRowForTagSelection(final TagsContainer tagsContainer, final Tag tag, final Context context, final ToggleListRowHandler toggleHandler) {
		return ListRowFactory_Task_Editing.createListRowForTagSelection(tagsContainer, tag, context, false, toggleHandler);
	}
	
	public static ListRow createListRowForTagSelection(final TagsContainer tagsContainer, final Tag tag, final Context context, boolean allowMultiSelection, final ToggleListRowHandler toggleHandler) {
		final int iconIdentifier = IconFactory.getIconForTag(tag);			
		List<String> tagKeys = tagsContainer.getTagsList();
		// Only the tag's key is trimmed before the lookup, so a key "home " matches a list entry
		// "home".
		boolean toggled = tag!=null ? tagKeys.contains(tag.getKey().trim()) : false;
		List<String> inherithedTags = tagsContainer.getInherithedTagsList();
		boolean inherithed = false;
		// A tag inherited through the container is shown as selected and flagged as inherited; the
		// flag is passed on to the toggle row.
		if(inherithedTags !=null && inherithedTags.contains(tag.getKey()))  {
			toggled = true;
			inherithed = true;
		}
		// The raw tag key serves as the row label.
		return ListRowFactory_Toggle.createToggleListRow(tag, iconIdentifier, tag.getKey(), null, toggled, context, allowMultiSelection , inherithed, toggleHandler);
	}
	
	/**
	 * Name editor for a tag. Unlike the task editor, it takes focus and forces the keyboard
	 * whenever the field is not focused, whatever the key holds, and one watcher both strips
	 * newlines and writes the key.
	 */
	@SuppressLint("NewApi")
	public static ListRow createListRowForEditingTagName(final Tag tag, final Context context) {
		final ListRow listRow = new ListRow(R.layout.list_row_edit_tag_name, tag);
		listRow.setAppearanceListener(new AppearanceListener() {
			
			@Override
			public View onCreateView(ListRow row, Context context, final View inflatedView, ViewGroup parent) {
				return inflatedView;
			}
			
			@SuppressWarnings("deprecation")
			@Override
			public void onSetupView(ListRow row, final View view, final Object value) {
				final EditText name_textView = (EditText) view.findViewById(R.id.tag_name_editText);
				
				// Suppress the text selection action mode
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					name_textView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
					    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					        return false;
					    }

					    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					        return false;
					    }

					    public void onDestroyActionMode(ActionMode mode) {
					    }

					    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					        return false;
					    }
					});
				}

				if(!name_textView.hasFocus()) {
					InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if(imm!=null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					name_textView.requestFocus();
				}
				final Tag tag = (Tag)value;
				// The key is put into the field before the watcher is added. Showing the stored
				// key therefore neither calls setKey nor strips newlines from it.
				name_textView.setText(tag.getKey());
				name_textView.addTextChangedListener(new TextWatcher() {
					// Strip newlines and treat them as "done": hide the keyboard and drop focus
					@Override
					public void afterTextChanged(Editable s) {
						// Walks from the end so that a removal does not shift the indices still to
						// be checked; the i <= s.length() check skips places that a nested pass
						// has already shortened.
						for (int i = s.length(); i > 0 ; i--) {
							    if(i <= s.length() && s.subSequence(i-1, i).toString().equals("\n")) {
							        s.replace(i-1, i, "");
							        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
									if(imm!=null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
									
							        view.clearFocus();
							    }
						}							
					}
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// For each change, onTextChanged runs before afterTextChanged. Typing
						// Enter after "abc" first sets the key "abc\n"; removing the newline fires
						// this method again and sets "abc".
						tag.setKey(s!=null ? s.toString() : null);
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				});
			}
		});
		return listRow;
	}
	
	/**
	 * The tag type row's behaviour lives entirely in TagTypeAppearanceListener; the row's value is
	 * the tag.
	 */
	public static ListRow createListRowForEditingTagType(final Tag tag, final Context context) {
		final ListRow listRow = new ListRow(R.layout.list_row_edit_tag_type, tag);
		listRow.setAppearanceListener(new TagTypeAppearanceListener());
		return listRow;
	}

	/**
	 * Same row, with no outer handler to notify.
	 */
	public static ListRow createListRowForEditingTaskState(final Task task, final ETaskState state, final Context context, final int stringArrayIdentifier) {
		return createListRowForEditingTaskState(task, state, context, stringArrayIdentifier, null);
	}
	
	public static ListRow createListRowForEditingTaskState(final Task task, final ETaskState state, final Context context, final int stringArrayIdentifier, final ToggleListRowHandler toggleHandler) {
		// task.getType() holds an ETaskType ordinal and must be non-null and in range, or this
		// lookup throws.
		ETaskType taskType = ETaskType.values()[task.getType()];
		final int iconIdentifier = IconFactory.getIconForTaskState(taskType, state);			
		final boolean toggled = task.getState()==state.ordinal();		
		// Labels are picked by the state's ordinal, so the string array must list them in enum
		// order.
		String[] valueNames = context.getResources().getStringArray(stringArrayIdentifier);
		ListRow row = ListRowFactory_Toggle.createToggleListRow(task, iconIdentifier, valueNames[state.ordinal()], null, toggled, context, new ToggleListRowHandler() {		
			
			@Override
			public boolean onToggle(Object value, boolean toggled) {
				// Switching on turns a reference item into an action before setting the state.
				// Switching off changes nothing, so nowToggled stays true and the row stays
				// selected, which makes the sibling rows act as radio buttons.
				if(toggled) {
					if(task.getType()!=null && task.getType()==ETaskType.ETaskTypeReferenceItem.ordinal()) {
						task.setType(ETaskType.ETaskTypeAction.ordinal());
					}
					task.setState(state.ordinal());
				}
				final boolean nowToggled = task.getState()==state.ordinal();
				if(toggleHandler!=null) {
					// The outer handler receives the recomputed selection, not the toggled value
					// it asked for.
					toggleHandler.onToggle(value, nowToggled);
				}
				return nowToggled;
			}
		});
		// When the task's state changes, whether from this row or another, each row's listener
		// enables its own check image only if the new state matches its state. Only the chosen row
		// then shows as checked.
		CKObject.PropertyChangeListener propertyListener = new CKObject.PropertyChangeListener() {
			@Override
			public void onPropertyChanged(String key, Object value) {
				if(key.equals("state")) {
					// The value carried with a "state" change is cast to Integer.
					Integer newState = (Integer) value;
					View view = row.getView();
					if(view!=null) {
						ImageView checkImageView = (ImageView)view.findViewById(ListRowFactory_Toggle.kToggleViewId);
						if(checkImageView!=null) {
							checkImageView.setEnabled(newState==state.ordinal());
						}
					}					
				}
			}
		};

		// Each row listens to the task only while it is in a list view; leaving the list
		// unregisters the listener again.
		row.setOwnershipListener(new OwnershipListener() {
			
			@Override
			public void didMoveToListView(ListRow row, ListSectionView listView) {
				task.registerPropertyChangeListener(propertyListener);
			}
			
			@Override
			public void willMoveFromListView(ListRow row, ListSectionView listView) {
				task.unregisterPropertyChangeListener(propertyListener);
			}
		});
		
		return row;        
	}
	/**
	 * Follows the same radio pattern as the state rows, with no type change and no outer handler;
	 * labels come from R.array.ETaskScheduling in enum order.
	 */
	public static ListRow createListRowForEditingTaskScheduling(final Task task, final ETaskScheduling scheduling, final Context context) {			
		final boolean toggled = task.getTaskScheduling()==scheduling.ordinal();		
		String[] valueNames = context.getResources().getStringArray(R.array.ETaskScheduling);
		
		ListRow row = ListRowFactory_Toggle.createToggleListRow(task, IconFactory.getIconForTaskScheduling(scheduling), valueNames[scheduling.ordinal()], null, toggled, context, new ToggleListRowHandler() {		
			
			@Override
			public boolean onToggle(Object value, boolean toggled) {
				// Switching off leaves the scheduling unchanged, so the row reports itself still
				// selected.
				if(toggled) {
					task.setTaskScheduling(scheduling.ordinal());
				}
				return task.getTaskScheduling()==scheduling.ordinal();
			}
		});
		CKObject.PropertyChangeListener propertyListener = new CKObject.PropertyChangeListener() {
			@Override
			public void onPropertyChanged(String key, Object value) {
				// Reacts only to the "taskScheduling" key; every other property change is ignored.
				if(key.equals("taskScheduling")) {
					Integer newScheduling = (Integer) value;
					View view = row.getView();
					if(view!=null) {
						ImageView checkImageView = (ImageView)view.findViewById(ListRowFactory_Toggle.kToggleViewId);
						if(checkImageView!=null) {
							checkImageView.setEnabled(newScheduling==scheduling.ordinal());
						}
					}					
				}
			}
		};

		row.setOwnershipListener(new OwnershipListener() {
			
			@Override
			public void didMoveToListView(ListRow row, ListSectionView listView) {
				task.registerPropertyChangeListener(propertyListener);
			}
			
			@Override
			public void willMoveFromListView(ListRow row, ListSectionView listView) {
				task.unregisterPropertyChangeListener(propertyListener);
			}
		});
		
		return row;        

	}
	/**
	 * Offers one parent choice for the task; a null parentTask stands for having no parent.
	 */
	public static ListRow createListRowForEditingTaskProject(final Task task, final Task parentTask, final Context context) {
		final String parentId = parentTask!=null ? parentTask.getId() : null;
		// With a null parentTask, parentId is null, and the row, labelled with R.string.None, is
		// selected when the task has no parent. Otherwise the task's parent must equal the
		// parent's id.
		final boolean toggled = (task.getParent()==null && parentId==null) || (task.getParent()!=null && task.getParent().equals(parentId));

		int iconForTaskState = IconFactory.getIconForTaskState(parentTask);
		final String name = parentTask!=null ? parentTask.getName() : context.getResources().getString(R.string.None);
		final ListRow row = ListRowFactory_Toggle.createToggleListRow(task, iconForTaskState, name, null, toggled, context, new ToggleListRowHandler() {
			@Override
			public boolean onToggle(Object value, boolean toggled) {
				if(toggled) {
					// Order matters here. A task in the inbox that is not a reference item moves
					// to Next first. A reference-list parent then overrides both state and type,
					// so such a task ends in Reference as a reference item.
					if(task.getState() == ETaskState.ETaskStateInbox.ordinal() && task.getType() != ETaskType.ETaskTypeReferenceItem.ordinal()) {
						task.setState(ETaskState.ETaskStateNext.ordinal());
					}
					task.setParent(parentId);
					if(parentTask!=null && parentTask.getType()==ETaskType.ETaskTypeReferenceList.ordinal()) {
						task.setState(ETaskState.ETaskStateReference.ordinal());
						task.setType(ETaskType.ETaskTypeReferenceItem.ordinal());
					}
				}
				return (task.getParent()==null && parentId==null) || (task.getParent()!=null && task.getParent().equals(parentId));
			}			
		});
		
		CKObject.PropertyChangeListener propertyListener = new CKObject.PropertyChangeListener() {
			@Override
			public void onPropertyChanged(String key, Object value) {
				// Reacts to changes of state as well as parent, but recomputes the check from the
				// parent alone.
				if(key.equals("state") || key.equals("parent")) {
					View view = row.getView();
					if(view!=null) {
						ImageView checkImageView = (ImageView)view.findViewById(ListRowFactory_Toggle.kToggleViewId);
						if(checkImageView!=null) {
							boolean toggled = (task.getParent()==null && parentId==null) || (task.getParent()!=null && task.getParent().equals(parentId));
							checkImageView.setEnabled(toggled);
						
						}
					}					
				}
			}
		};

		row.setOwnershipListener(new OwnershipListener() {
			
			@Override
			public void didMoveToListView(ListRow row, ListSectionView listView) {
				task.registerPropertyChangeListener(propertyListener);
			}
			
			@Override
			public void willMoveFromListView(ListRow row, ListSectionView listView) {
				task.unregisterPropertyChangeListener(propertyListener);
			}
		});
		
		return row;        
	}

	/**
	 * The index of effort in Task.effortTimes selects the label from R.array.EffortTime. If there
	 * is no match, timeIndex ends at effortTimes.length and the label is the number itself, e.g. "45",
	 * unless the names array has an entry at that index. effort must not be null.
	 */
	public static ListRow createListRowForEditingTime(final CKProperty property, final Integer effort, final Context context, final ToggleListRowHandler delegate) {
		String[] effortNames = context.getResources().getStringArray(R.array.EffortTime);
		int timeIndex = 0;
		// Linear search for effort's position. If effort equals effortTimes[2], timeIndex is 2 and
		// the label is effortNames[2].
		while(timeIndex<Task.effortTimes.length && effort.intValue()!=Task.effortTimes[timeIndex]) {
			timeIndex++;
		}
		final String name = timeIndex<effortNames.length ? effortNames[timeIndex] : effort+"";
		// effort.equals compares values, so a property holding any Integer equal to effort selects
		// the row. A null property value leaves it unselected.
		final ListRow row = ListRowFactory_Toggle.createToggleListRow(effort, R.drawable.hourglass, name, null, effort.equals(property.getValue()), context, new ToggleListRowHandler() {
			@Override
			public boolean onToggle(Object value, boolean toggled) {
				if(toggled) {
					property.setValue(effort);
				}
				boolean selected = effort.equals(property.getValue());
				if(delegate!=null) {
					// The delegate receives the selection read back from the property.
					delegate.onToggle(value, selected);
				}
				return selected;
			}	

		});
		// A CKProperty listener receives only the new value; the check is recomputed from
		// property.getValue().
		CKProperty.PropertyChangeListener propertyListener = new CKProperty.PropertyChangeListener() {
			@Override
			public void onPropertyChanged(Object value) {
				View view = row.getView();
				if(view!=null) {
					ImageView checkImageView = (ImageView)view.findViewById(ListRowFactory_Toggle.kToggleViewId);
					if(checkImageView!=null) {
						checkImageView.setEnabled(effort.equals(property.getValue()));
					}
				}					
			}
		};
		
		row.setOwnershipListener(new OwnershipListener() {
			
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

	/**
	 * The property must hold a non-null Integer, because the initial check and the listener unbox
	 * it. The label is taken from R.array.ETaskEffort by the energy's ordinal.
	 */
	public static ListRow createListRowForEditingEnergy(final CKProperty property, final ETaskEffort energy, final Context context, final ToggleListRowHandler delegate) {
		String[] energyNames = context.getResources().getStringArray(R.array.ETaskEffort);
		String name = energyNames[energy.ordinal()];
		final ListRow row = ListRowFactory_Toggle.createToggleListRow(energy, R.drawable.chart_bar, name, null, ((Integer)property.getValue()).intValue() == energy.ordinal(), context, new ToggleListRowHandler() {
		
			@Override
			public boolean onToggle(Object value, boolean toggled) {
				if(toggled) {
					// Stores the energy as its ordinal, the same form the initial check compares
					// against.
					property.setValue(energy.ordinal());
				}
				Integer e = energy.ordinal();
				boolean selected = property.getValue() == e;
				if(delegate!=null) {
					delegate.onToggle(value, selected);
				}
				return selected;
			}	

		});
		CKProperty.PropertyChangeListener propertyListener = new CKProperty.PropertyChangeListener() {
			@Override
			public void onPropertyChanged(Object value) {
				View view = row.getView();
				if(view!=null) {
					ImageView checkImageView = (ImageView)view.findViewById(ListRowFactory_Toggle.kToggleViewId);
					if(checkImageView!=null) {
						checkImageView.setEnabled(((Integer)property.getValue()).intValue() == energy.ordinal());
					}
				}					
			}
		};
		
		row.setOwnershipListener(new OwnershipListener() {
			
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
