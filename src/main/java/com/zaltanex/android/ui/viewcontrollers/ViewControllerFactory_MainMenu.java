/*
 * Builds the main menu as a list view controller made of sections: capture, actions, projects,
 * references, contexts, cleanup and account. The setup delegate builds every section and row from
 * scratch on each call, reading counts from the database and giving each row a
 * MainMenuIntentHandler that reports taps to the caller's intent delegate. When the controller's
 * view appears it registers an engine update handler, and it unregisters that handler just before
 * the view disappears. Each engine update runs the setup delegate again and then restores the
 * list's scroll position, so the counts stay current while the menu is on screen.
 */
package com.zaltanex.android.ui.viewcontrollers;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.zaltanex.android.NirvanaEngine;
import com.zaltanex.android.R;
import com.zaltanex.android.database.NirvanaDatabase_Count;
import com.zaltanex.android.database.NirvanaDatabase_Task;
import com.zaltanex.android.models.Task;
import com.zaltanex.android.models.UserPreferences;
import com.zaltanex.android.ui.IconFactory;
import com.zaltanex.android.ui.listrows.ListRowFactory_Menu;
import com.zaltanex.android.ui.listsections.ListSectionFactory_Standard;
import com.zaltanex.android.ui.viewcontrollers.ViewControllerFactory_Standard.ListSectionViewControllerDelegate;
import com.zaltanex.android.ui.viewcontrollers.ViewControllerFactory_Standard.ViewControllerIntentDelegate;
import com.obnovia.appcorekit.ui.ListRow;
import com.obnovia.appcorekit.ui.ListSection;
import com.obnovia.appcorekit.ui.ListSectionView;
import com.obnovia.appcorekit.ui.controller.CKViewController;
import com.obnovia.appcorekit.ui.controller.CKViewController.ViewDidAppearHandler;
import com.obnovia.appcorekit.ui.controller.CKViewController.ViewWillDisappearHandler;

import java.util.List;
import java.util.Vector;

public class ViewControllerFactory_MainMenu {
	/**
	 * The delegate decodes these constants by ordinal, so their order is part of its contract.
	 * Project and Reference are sent with a Task value, and every other constant is sent with
	 * null.
	 */
	public enum MainMenuIntent {
		Inbox, Next, Later, Waiting, Scheduled, Someday, Focus, Projects, Project, References, Reference, Contexts, LogBook, Trash, Settings, Logout;
	};
	
	/**
	 * Every row handler built below captures intentHandler, so if it is null the rows still show
	 * but taps do nothing.
	 */
	public static CKViewController createViewControllerForMainMenu(ViewControllerIntentDelegate intentHandler) {
		// The engine update handler further down calls onSetupListView again. Each call creates
		// new Vectors and hands a complete set of sections to the list, so a rebuild never appends
		// to rows from an earlier build.
		ListSectionViewControllerDelegate listHandler = new ListSectionViewControllerDelegate() {
			@Override
			public void onSetupListView(final CKViewController viewController, final ListSectionView listView) {
				// The divider is one pixel tall, in the menu separator color.
				listView.setDivider(new ColorDrawable(listView.getContext().getResources().getColor(R.color.list_row_menu_separator)));
				listView.setDividerHeight(1);
				
				// ----------------------------------------------------------------------------------
				// Capture Section
				// ----------------------------------------------------------------------------------
				Vector<ListSection> sections = new Vector<ListSection>();
				// Each section gets its own new Vector; rows is reassigned before each later
				// section instead of being cleared.
				Vector<ListRow> rows = new Vector<ListRow>();
				// The third argument is 0 for the fixed rows and 1 for the per-project and
				// per-reference rows added further down.
				rows.add(ListRowFactory_Menu.createListRowMenu(
					R.drawable.list_inbox,
					R.string.inbox_menu_title,
					0,
					listView.getContext(),
					new ListRowFactory_Menu.ListRowMenuNumberOfTasksHandler() {
						@Override
						public long queryNumberOfDueTasks() {
							return NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveAndDueTasksForInbox();
						}
						@Override
						public long queryNumberOfActiveTasks() {
							return NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveAndNotDueTasksForInbox();
						}
					},
					new MainMenuIntentHandler(intentHandler, MainMenuIntent.Inbox, viewController)));
				sections.add(ListSectionFactory_Standard.createListSection(
					R.string.capture_section_title,
					rows,
					listView.getContext(),
					R.layout.list_row_menu_header));
				
				// ----------------------------------------------------------------------------------
				// Actions Section
				// ----------------------------------------------------------------------------------
				rows = new Vector<ListRow>();
				rows.add(ListRowFactory_Menu.createListRowMenu(
					R.drawable.list_next,
					R.string.next_menu_title,
					0,
					listView.getContext(),
					new ListRowFactory_Menu.ListRowMenuNumberOfTasksHandler() {
						@Override
						public long queryNumberOfDueTasks() {
							return NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveAndDueTasksForNextFilteredByArea();
						}
						@Override
						public long queryNumberOfActiveTasks() {
							return NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveAndNotDueTasksForNextFilteredByArea();
						}
					},
					new MainMenuIntentHandler(intentHandler, MainMenuIntent.Next, viewController)));
				
				// The Later row is added only when the preference equals "1", ignoring case; a
				// null preference or any other value leaves it out. The getter is called twice,
				// once for the null check and once for the comparison.
				if ((UserPreferences.getInstance().getUIEnableLaterOption() != null) &&
					(UserPreferences.getInstance().getUIEnableLaterOption().equalsIgnoreCase("1"))) {
					rows.add(ListRowFactory_Menu.createListRowMenu(
						R.drawable.list_later,
						R.string.later_menu_title,
						0,
						listView.getContext(),
						new ListRowFactory_Menu.ListRowMenuNumberOfTasksHandler() {
							@Override
							public long queryNumberOfDueTasks() {
								return NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveAndDueTasksForLaterFilteredByArea();
							}
							@Override
							public long queryNumberOfActiveTasks() {
								return NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveAndNotDueTasksForLaterFilteredByArea();
							}
						},
						new MainMenuIntentHandler(intentHandler, MainMenuIntent.Later, viewController)));					
				}
				
				rows.add(ListRowFactory_Menu.createListRowMenu(
					R.drawable.list_waiting,
					R.string.waiting_menu_title,
					0,
					listView.getContext(),
					new ListRowFactory_Menu.ListRowMenuNumberOfTasksHandler() {
						@Override
						public long queryNumberOfDueTasks() {
							return NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveAndDueTasksForWaitingFilteredByArea();
						}
						@Override
						public long queryNumberOfActiveTasks() {
							return NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveAndNotDueTasksForWaitingFilteredByArea();
						}
					},
					new MainMenuIntentHandler(intentHandler, MainMenuIntent.Waiting, viewController)));
				rows.add(ListRowFactory_Menu.createListRowMenu(
					R.drawable.list_scheduled,
					R.string.scheduled_menu_title,
					0,
					listView.getContext(),
					new ListRowFactory_Menu.ListRowMenuNumberOfTasksHandler() {
						@Override
						public long queryNumberOfDueTasks() {
							return NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveAndDueTasksForScheduledFilteredByArea();
						}
						@Override
						public long queryNumberOfActiveTasks() {
							return NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveAndNotDueTasksForScheduledFilteredByArea();
						}
					},
					new MainMenuIntentHandler(intentHandler, MainMenuIntent.Scheduled, viewController)));
				rows.add(ListRowFactory_Menu.createListRowMenu(
					R.drawable.list_someday,
					R.string.someday_menu_title,
					0,
					listView.getContext(),
					new ListRowFactory_Menu.ListRowMenuNumberOfTasksHandler() {
						@Override
						public long queryNumberOfDueTasks() {
							return NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveAndDueTasksForSomedayFilteredByArea();
						}
						@Override
						public long queryNumberOfActiveTasks() {
							return NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveAndNotDueTasksForSomedayFilteredByArea();
						}
					},
					new MainMenuIntentHandler(intentHandler, MainMenuIntent.Someday, viewController)));
				rows.add(ListRowFactory_Menu.createListRowMenu(
					R.drawable.list_focus,
					R.string.focus_menu_title,
					0,
					listView.getContext(),
					new ListRowFactory_Menu.ListRowMenuNumberOfTasksHandler() {
						@Override
						public long queryNumberOfDueTasks() {
							return NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveAndDueTasksForFocusFilteredByArea();
						}
						@Override
						public long queryNumberOfActiveTasks() {
							return NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveAndNotDueTasksForFocusFilteredByArea();
						}
					},
					new MainMenuIntentHandler(intentHandler, MainMenuIntent.Focus, viewController)));
				sections.add(ListSectionFactory_Standard.createListSection(
					R.string.actions_section_title,
					rows,
					listView.getContext(),
					R.layout.list_row_menu_header));
				
				// ----------------------------------------------------------------------------------
				// Projects Section
				// ----------------------------------------------------------------------------------
				final Vector<ListRow> projectRows = new Vector<ListRow>();
				projectRows.add(ListRowFactory_Menu.createListRowMenu(
					R.drawable.list_projects,
					R.string.projects_menu_title,
					0,
					listView.getContext(),
					new ListRowFactory_Menu.ListRowMenuNumberOfTasksHandler() {
						@Override
						public long queryNumberOfDueTasks() {
							return NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveAndDueProjectsFilteredByArea();
						}
						@Override
						public long queryNumberOfActiveTasks() {
							return NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveAndNotDueProjectsFilteredByArea();
						}
					},
					new MainMenuIntentHandler(intentHandler, MainMenuIntent.Projects, viewController)));

				// The projects section is built from projectRows after this call returns, so it
				// contains whatever rows onResult has added by that point: the Projects header
				// row, then one row per returned project.
				NirvanaDatabase_Task.synchronouslyQueryProjectsForMainMenu(
					new NirvanaDatabase_Task.QueryTasksDelegate() {
						@Override
						public void onResult(List<Task> tasks) {
							// The loop variable is final, so each row's count handler and intent
							// handler capture that row's own project.
							for (final Task project : tasks) {
								projectRows.add(ListRowFactory_Menu.createListRowMenu(
									IconFactory.getIconForTaskState(project),
									project.getName(),
									1,
									listView.getContext(),
									new ListRowFactory_Menu.ListRowMenuNumberOfTasksHandler() {
										@Override
										public long queryNumberOfDueTasks() {
											return NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveAndDueTasksInProjectFilteredByArea(project);
										}
										@Override
										public long queryNumberOfActiveTasks() {
											return NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveAndNotDueTasksInProjectFilteredByArea(project);				
										}
									},
									new MainMenuIntentHandler(intentHandler, MainMenuIntent.Project, project, viewController)));
							}
						}
					});

				sections.add(ListSectionFactory_Standard.createListSection(
					R.string.projects_section_title,
					projectRows,
					listView.getContext(),
					R.layout.list_row_menu_header));

				// ----------------------------------------------------------------------------------
				// Reference Section
				// ----------------------------------------------------------------------------------
				final Vector<ListRow> referenceRows = new Vector<ListRow>();
				referenceRows.add(ListRowFactory_Menu.createListRowMenu(
					R.drawable.list_reference,
					R.string.references_menu_title,
					0,
					listView.getContext(),
					new ListRowFactory_Menu.ListRowMenuNumberOfTasksHandler() {
						// Reference rows report 0 due. The active figure for this header is the
						// count of reference lists.
						@Override
						public long queryNumberOfDueTasks() {
							return 0l;
						}

						@Override
						public long queryNumberOfActiveTasks() {
							return NirvanaDatabase_Count.synchronouslyQueryNumberOfReferenceListFilteredByArea();
						}
					},
					new MainMenuIntentHandler(intentHandler, MainMenuIntent.References, viewController)));

				// This follows the projects pattern: onResult adds one child row per reference
				// list, each with its own item count and with its Task as the intent value.
				NirvanaDatabase_Task.synchronouslyQueryReferenceListsForMainMenu(
					new NirvanaDatabase_Task.QueryTasksDelegate() {
						@Override
						public void onResult(List<Task> tasks) {
							for (final Task task : tasks) {
								referenceRows.add(ListRowFactory_Menu.createListRowMenu(
									IconFactory.getIconForTaskState(task),
									task.getName(),
									1,
									listView.getContext(),
									new ListRowFactory_Menu.ListRowMenuNumberOfTasksHandler() {
										@Override
										public long queryNumberOfDueTasks() {
											return 0l;
										}

										@Override
										public long queryNumberOfActiveTasks() {
											return NirvanaDatabase_Count.synchronouslyQueryNumberOfReferenceItemsInReferenceListFilteredByArea(task);
										}
									},
									new MainMenuIntentHandler(intentHandler, MainMenuIntent.Reference, task, viewController)));
							}
						}
					});

				sections.add(ListSectionFactory_Standard.createListSection(
					R.string.references_section_title,
					referenceRows,
					listView.getContext(),
					R.layout.list_row_menu_header));
				
				// ----------------------------------------------------------------------------------
				// Context Section
				// ----------------------------------------------------------------------------------
				rows = new Vector<ListRow>();
				rows.add(ListRowFactory_Menu.createListRowMenu(
					R.drawable.list_contexts,
					R.string.contexts_menu_title,
					0,
					listView.getContext(),
					new ListRowFactory_Menu.ListRowMenuNumberOfTasksHandler() {
						// The Contexts row reports 0 for both counts.
						@Override
						public long queryNumberOfDueTasks() {
							return 0l;
						}
						@Override
						public long queryNumberOfActiveTasks() {
							return 0l;
						}
					},
					new MainMenuIntentHandler(intentHandler, MainMenuIntent.Contexts, viewController)));
				sections.add(ListSectionFactory_Standard.createListSection(
					R.string.contexts_section_title,
					rows,
					listView.getContext(),
					R.layout.list_row_menu_header));
				
				// ----------------------------------------------------------------------------------
				// Cleanup/trash section
				// ----------------------------------------------------------------------------------	
				int trashIcon = R.drawable.list_trash_empty;
				long numberOfTrashedTasks = NirvanaDatabase_Count.synchronouslyQueryNumberOfTasksInTrashFilteredByArea();
				if (numberOfTrashedTasks > 0) {
					trashIcon = R.drawable.list_trash;
				}
				rows = new Vector<ListRow>();
				rows.add(ListRowFactory_Menu.createListRowMenu(
					R.drawable.list_logbook,
					R.string.logbook_menu_title,
					0,
					listView.getContext(),
					new ListRowFactory_Menu.ListRowMenuNumberOfTasksHandler() {
						// The LogBook row reports 0 for both counts.
						@Override
						public long queryNumberOfDueTasks() {
							return 0l;
						}
						@Override
						public long queryNumberOfActiveTasks() {
							return 0l;
						}
					},
					new MainMenuIntentHandler(intentHandler, MainMenuIntent.LogBook, viewController)));
				rows.add(ListRowFactory_Menu.createListRowMenu(
					trashIcon,
					R.string.trash_menu_title,
					0,
					listView.getContext(),
					new ListRowFactory_Menu.ListRowMenuNumberOfTasksHandler() {
						// The Trash row's counts come from different queries than the one that
						// chose the icon above.
						@Override
						public long queryNumberOfDueTasks() {
							return NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveAndDueTasksInTrash();
						}
						@Override
						public long queryNumberOfActiveTasks() {
							return NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveAndNotDueTasksInTrash();
						}
					},
					new MainMenuIntentHandler(intentHandler, MainMenuIntent.Trash, viewController)));
				sections.add(ListSectionFactory_Standard.createListSection(
					R.string.cleanup_section_title,
					rows,
					listView.getContext(),
					R.layout.list_row_menu_header));
				
				// ----------------------------------------------------------------------------------
				// Settings Section
				// ----------------------------------------------------------------------------------		
				rows = new Vector<ListRow>();
				// Settings and Logout pass a null counts handler.
				rows.add(ListRowFactory_Menu.createListRowMenu(
					R.drawable.list_settings,
					R.string.settings_menu_title,
					0,
					listView.getContext(),
					null,
					new MainMenuIntentHandler(intentHandler, MainMenuIntent.Settings, viewController)));
				// Logout passes 0 as its icon, a value Android never uses as a resource ID.
				rows.add(ListRowFactory_Menu.createListRowMenu(
					0,
					R.string.logout_menu_title,
					0,
					listView.getContext(),
					null,
					new MainMenuIntentHandler(intentHandler, MainMenuIntent.Logout, viewController)));
				sections.add(ListSectionFactory_Standard.createListSection(
					R.string.account_section_title,
					rows,
					listView.getContext(),
					R.layout.list_row_menu_header));				
				
				// ----------------------------------------------------------------------------------
				// Assign the list sections to the list view
				// ----------------------------------------------------------------------------------					
				listView.setSections(sections);
			}
		};
		
		// The controller gets listHandler as its setup delegate, and the engine update handler
		// below calls the same listHandler directly.
		CKViewController viewController = ViewControllerFactory_Standard.createListSectionViewController(listHandler);
		
		// Register a listener with the engine to be sure that the view of this controller is
		// updated when the counts change.
		// The handler registered by the last appearance, removed again when the view disappears.
		final NirvanaEngine.UpdateHandler[] updateHandler = new NirvanaEngine.UpdateHandler[1];
		viewController.setViewDidAppearHandler(new ViewDidAppearHandler() {
			@Override
			public void viewDidAppear(final CKViewController viewController, boolean animated) {
				// The list view is looked up on each appearance, so the update handler works on
				// the view that exists at that time.
				final ListSectionView listView = (ListSectionView)viewController.getView().findViewById(R.id.list_section);
				// The assignment inside the call stores the new handler so that the disappear
				// handler can unregister this exact instance.
				NirvanaEngine.getInstance().registerUpdateHandler(updateHandler[0] = new NirvanaEngine.UpdateHandler() {
					public void onEngineUpdate() {
						// The scroll state is saved before the rebuild: the adapter position of
						// the first visible row and its pixel offset from the top of the list. The
						// offset is negative when that row is partly scrolled off; a row 20 px
						// above the top edge gives -20.
						int lastViewedPosition = listView.getFirstVisiblePosition();
						
						int topOffset = 0;
						// If the list has no children, there is no first child and the offset
						// stays 0.
						View firstChild = listView.getChildAt(0);
						if (firstChild != null) {
							topOffset = firstChild.getTop();
						}

						// This rebuilds every section, running each count query and the project
						// and reference queries again.
						listHandler.onSetupListView(viewController, listView);

						// This restores the saved position and offset. Positions are indexes, so
						// if rows are added or removed above the old first row, a different row
						// now sits at that position.
						listView.setSelectionFromTop(
							lastViewedPosition,
							topOffset);
					}
				});
			}			
		});
		// Pairs with the registration on appear, so the engine drops the handler and the list view
		// it captured; the next appearance registers a new one.
		viewController.setViewWillDisappearHandler(new ViewWillDisappearHandler() {
			@Override
			public void viewWillDisappear(CKViewController viewController, boolean animated) {
				// If this runs with no earlier appearance, updateHandler[0] is still null and null
				// is passed.
				NirvanaEngine.getInstance().unregisterUpdateHandler(updateHandler[0]);
			}
		});
		
		// Both lifecycle handlers are set before the controller is returned. The list content is
		// built by listHandler, not by this method.
		return viewController;
	}
}
