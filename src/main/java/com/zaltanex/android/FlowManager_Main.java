/*
 * Acts as the app's navigation hub: it builds the root sliding-menu controller, decides which
 * screen each menu entry, list tap or edit request leads to, and saves tasks or refreshes lists
 * when those screens close. Screens come from the ViewControllerFactory classes, and each is
 * handed a ViewControllerIntentDelegate whose integer intents are turned back into enum values by
 * ordinal and routed to a method here. Top-level lists replace the reveal controller's content,
 * drill-downs are pushed on the current navigation stack, and editors for filters, preferences and
 * new items are shown modally. All routing goes through the one lazily created instance, which
 * holds the root reveal controller and the Context it was built with, so
 * onCreateMainViewController must run before any other presenting method. API errors from the
 * web-service consumer, sync and authentication all end in handleApiError, which can log the user
 * out and restart authentication.
 */
package com.zaltanex.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.zaltanex.android.api.NirvanaWebService;
import com.zaltanex.android.api.NirvanaWebServiceException;
import com.zaltanex.android.api.NirvanaWebService_Consumer;
import com.zaltanex.android.database.NirvanaDatabase_Count;
import com.zaltanex.android.models.Filters;
import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.Task;
import com.zaltanex.android.models.Task.ETaskEffort;
import com.zaltanex.android.models.Task.ETaskType;
import com.zaltanex.android.models.User;
import com.zaltanex.android.models.UserPreferences;
import com.zaltanex.android.ui.DialogFactory;
import com.zaltanex.android.ui.NestedProgessDialog;
import com.zaltanex.android.ui.viewcontrollers.ViewControllerFactory_MainMenu;
import com.zaltanex.android.ui.viewcontrollers.ViewControllerFactory_Preferences;
import com.zaltanex.android.ui.viewcontrollers.ViewControllerFactory_Standard;
import com.zaltanex.android.ui.viewcontrollers.ViewControllerFactory_Standard.ViewControllerIntentDelegate;
import com.zaltanex.android.ui.viewcontrollers.ViewControllerFactory_Tags;
import com.zaltanex.android.ui.viewcontrollers.ViewControllerFactory_Task_Editing;
import com.zaltanex.android.ui.viewcontrollers.ViewControllerFactory_Task_List;
import com.obnovia.appcorekit.kvo.CKProperty;
import com.obnovia.appcorekit.ui.CKSafeClickListener;
import com.obnovia.appcorekit.ui.controller.CKNavigationController;
import com.obnovia.appcorekit.ui.controller.CKNavigationItem;
import com.obnovia.appcorekit.ui.controller.CKRevealViewController;
import com.obnovia.appcorekit.ui.controller.CKViewController;
import com.obnovia.appcorekit.ui.controller.CKViewController.ModalPresentationDelegate;
import com.obnovia.appcorekit.ui.controller.CKViewController.ModalPresentationMode;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class FlowManager_Main {
	
	/**
	 * Created lazily by getInstance; every callback in this class reaches the instance through
	 * getInstance rather than a captured reference.
	 */
	static FlowManager_Main kSingleton = null;
	
	/**
	 * The null check is not synchronized, so the first call is expected on the UI thread. Creating
	 * the instance also installs the consumer's error delegate, which happens once per process
	 * because the branch runs only while kSingleton is null.
	 */
	public static FlowManager_Main getInstance() {
		if (kSingleton == null) {
			kSingleton = new FlowManager_Main();
			
			// Every error the web-service consumer reports is routed to handleApiError, so an
			// invalid token from any request can end the session.
			NirvanaWebService_Consumer.getInstance().setErrorDelegate(new NirvanaWebService_Consumer.ErrorDelegate() {
				@Override
				public void OnError(Exception error) {
					FlowManager_Main.getInstance().handleApiError(error);
				}
			});
		}
		return kSingleton;
	}
	
	/**
	 * Set by onCreateMainViewController and used by logout for its progress dialog; it stays null
	 * until then.
	 */
	protected Context context = null;
	/**
	 * Root controller holding the menu and the current content; null until
	 * onCreateMainViewController runs, and nearly every presenting method dereferences it.
	 */
	protected CKRevealViewController revealViewController = null;
	
	/**
	 * Slides the menu into view; list screens call this from their back button and from
	 * OnDisplayMenu intents.
	 */
	void revealSlidingMenu() {
		revealViewController.showMenu();
	}
	
	/**
	 * Replaces the whole content area with controller wrapped in a fresh navigation stack, so any
	 * screens pushed on the previous content are dropped. A null controller is ignored and leaves
	 * the current content in place.
	 */
	void presentContentViewController(CKViewController controller) {
		if (controller != null) {
			// Rebinds the navigation item's back button each time the screen appears, turning it
			// into a menu opener since a top-level screen has nothing to pop back to.
			controller.setViewDidAppearHandler(new CKViewController.ViewDidAppearHandler() {
				@Override
				public void viewDidAppear(CKViewController viewController, boolean animated) {
					viewController.getNavigationItem().getBackButtonView().setClickable(true);
					viewController.getNavigationItem().getBackButtonView().setOnClickListener(new CKSafeClickListener() {
						@Override
						public void onSafeClick(View v) {
							FlowManager_Main.getInstance().revealSlidingMenu();
						}
					});
				}
			});
			
			// Each top-level screen gets its own navigation controller so that detail screens
			// pushed from it stack on top and pop back to it.
			CKNavigationController nav = new CKNavigationController(controller);
			revealViewController.setContentViewController(nav);
			
			// When the reveal view is already on screen (the user picked an entry from the open
			// menu) the content slides back in after a 150 ms delay; during the first setup from
			// onCreateMainViewController the view is not displayed yet and nothing is scheduled.
			if (revealViewController.isViewDisplayed()) {
				// A Handler built with no arguments uses the calling thread's Looper, so this path
				// must run on a thread that has one, such as the UI thread.
				Handler handler = new Handler();
				final CKRevealViewController reveal = revealViewController;
				handler.postDelayed(new Runnable() {
				   public void run() {
					   reveal.showContent();
				   }
				}, 150);
			}
		}
	}

	/**
	 * Pushes onto the stack that already owns fromViewController; fromViewController must be
	 * inside a navigation controller or getNavigationController() yields nothing to push on.
	 */
	void pushViewController(CKViewController controller, CKViewController fromViewController) {
		if (controller != null) {
			fromViewController.getNavigationController().pushViewController(controller, true);
		}
	}
	
	/**
	 * Default overload that labels the Dialog-mode exit button with R.string.Close; the filter
	 * editors call the other overload with R.string.Cancel.
	 */
	void presentModalViewController(CKViewController controller, final CKViewController fromViewController, ModalPresentationMode modalPresentationMode, ModalPresentationDelegate modalDelegate) {
		presentModalViewController(R.string.Close, controller, fromViewController, modalPresentationMode, modalDelegate);
	}
	
	/**
	 * Wraps controller in its own navigation stack and shows it over fromViewController. The exit
	 * control dismisses the modal without touching any data, so callers that save on dismissal
	 * must tell a save apart from a cancel themselves, as presentViewControllerForCreatingNewTask
	 * does with the cancelled flag. exitButtonStringId is used only in Dialog mode.
	 */
	void presentModalViewController(int exitButtonStringId, CKViewController controller, final CKViewController fromViewController, ModalPresentationMode modalPresentationMode, ModalPresentationDelegate modalDelegate) {
		if (controller != null) {
			// Full-screen modes get an image quit button in the navigation bar; Dialog mode
			// instead gets a text button in a bottom toolbar.
			if (modalPresentationMode != ModalPresentationMode.Dialog) {
				View leftView = View.inflate(fromViewController.getContext(), R.layout.task_list_left_view_cancel, null);
				ImageButton quitButton = (ImageButton) leftView.findViewById(R.id.task_quit_button);
				quitButton.setOnClickListener(new CKSafeClickListener() {
					@Override
					public void onSafeClick(View v) {
						fromViewController.dismissModalViewController(true);
					}
				});
				controller.getNavigationItem().setLeftView(leftView);
			}
			else {
				View bottomView = View.inflate(fromViewController.getContext(), R.layout.modal_bottom_view, null);
				Button cancelButton = (Button) bottomView.findViewById(R.id.cancel_button);
				cancelButton.setText(exitButtonStringId);
				cancelButton.setOnClickListener(new CKSafeClickListener() {
					@Override
					public void onSafeClick(View v) {
						fromViewController.dismissModalViewController(true);
					}
				});
				controller.getNavigationItem().setToolbar(bottomView);
			}
			
			// The modal is presented before its background is set, so getView() is read after the
			// navigation controller has been shown.
			CKNavigationController nav = new CKNavigationController(controller);
			fromViewController.presentModalViewController(nav, modalPresentationMode, true, modalDelegate);
			// Forces a white background behind the modal's content.
			controller.getView().setBackgroundColor(Color.WHITE);
		}
	}
	
	/**
	 * Builds the root screen: a reveal controller whose menu sends each MainMenuIntent to a
	 * presenting method. Stores context for later use by logout. Must be called before any other
	 * presenting method, since they all rely on revealViewController.
	 */
	public CKViewController onCreateMainViewController(Context context) {
		
		// Kept for the logout progress dialog; the other flows take their Context from a view
		// controller.
		this.context = context;
		
		CKViewController mainMenu = ViewControllerFactory_MainMenu.createViewControllerForMainMenu(new ViewControllerIntentDelegate() {
			@Override
			public void onIntent(CKViewController viewController, int intent, Object value) {
				// The menu reports intents as ordinals, so the integer must be a valid
				// MainMenuIntent index or values() throws ArrayIndexOutOfBoundsException.
				ViewControllerFactory_MainMenu.MainMenuIntent mainIntent = ViewControllerFactory_MainMenu.MainMenuIntent.values()[intent];
				switch (mainIntent) {
				case Inbox:
					FlowManager_Main.getInstance().presentViewControllerForListOfTasksInInbox();
					break;
				case Next:
					FlowManager_Main.getInstance().presentViewControllerForListOfTasksInNext();
					break;
				case Later:
					FlowManager_Main.getInstance().presentViewControllerForListOfTasksInLater();
					break;
				case Waiting:
					FlowManager_Main.getInstance().presentViewControllerForListOfTasksInWaiting();
					break;
				case Scheduled:
					FlowManager_Main.getInstance().presentViewControllerForListOfTasksInScheduled();
					break;
				case Someday:
					FlowManager_Main.getInstance().presentViewControllerForListOfTasksInSomeday();
					break;
				case Focus:
					FlowManager_Main.getInstance().presentViewControllerForListOfTasksInFocus();
					break;
				case Projects:
					FlowManager_Main.getInstance().presentViewControllerForListOfProjects();
					break;
				case Project:
					// For Project and Reference the menu passes the chosen Task as value; it
					// becomes the new top-level content instead of being pushed.
					FlowManager_Main.getInstance().presentViewControllerForListOfTasksInProject((Task)value);
					break;
				case References:
					FlowManager_Main.getInstance().presentViewControllerForListOfReferenceLists();
					break;
				case Reference:
					FlowManager_Main.getInstance().presentViewControllerForListOfTasksInReferenceList((Task)value);
					break;
				case Contexts:
					FlowManager_Main.getInstance().presentViewControllerForListOfContexts();
					break;
				case LogBook:
					FlowManager_Main.getInstance().presentViewControllerForListOfTasksInLogBook();
					break;
				case Trash:
					FlowManager_Main.getInstance().presentViewControllerForListOfTasksInTrash();
					break;
				case Settings:
					FlowManager_Main.getInstance().presentViewControllerForSettings();
					break;
				case Logout:
					FlowManager_Main.getInstance().presentViewControllerForLogout();
					break;
				}
				
			}
		});
		
		
		// Starts with no content; the check below fills it with the Focus list.
		revealViewController = new CKRevealViewController(mainMenu, null);
		
		// Menu width by screen width: 480 px or less gives 360, 481 to 640 keeps the default 360,
		// and anything wider gives 580, so a 720 px screen gets a 580 px menu.
		int menuWidth = 360;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics(); 
		if (metrics.widthPixels <= 480) {
			menuWidth = 360;
		}
		else {
			if (metrics.widthPixels > 640) {
				menuWidth = 580;
			}
		}
		revealViewController.setMenuWidth(menuWidth);
		
		// revealViewController must be assigned before this call, because
		// presentContentViewController installs the Focus list into it; Focus is therefore the
		// first screen shown.
		if (revealViewController.getContentViewController() == null) {
			presentViewControllerForListOfTasksInFocus();
		}
		
		// Each time the root screen is about to appear, authentication runs again with false as
		// its second argument; a successful result needs no action, and failures go to
		// handleApiError.
		revealViewController.setViewWillAppearHandler(new CKViewController.ViewWillAppearHandler() {
			@Override
			public void viewWillAppear(CKViewController viewController,
					boolean animated) {
				
				FlowManager_Authentification.getInstance().startFromViewController(viewController, false, new FlowManager_Authentification.Handler() {
					
					@Override
					public void onTerminate(User user) {
						
					}
					
					@Override
					public void onError(Exception error) {
						FlowManager_Main.getInstance().handleApiError(error);
					}
				});
			}
		});
		
		return revealViewController;
	}
	
	/**
	 * Builds the delegate shared by every task list. It handles selection, creation, filters, the
	 * menu and sync errors itself, and passes any other intent, such as OnPreferences, to
	 * additionalIntentHandler, which may be null.
	 */
	ViewControllerIntentDelegate createCommonTaskListIntentDelegate(final ViewControllerIntentDelegate additionalIntentHandler) {
		ViewControllerIntentDelegate newDelegate = new ViewControllerIntentDelegate() {
			@Override
			public void onIntent(CKViewController viewController,
					int intent, Object value) {
				
				// Intents are TaskListIntent ordinals; an out-of-range integer throws before any
				// routing.
				ViewControllerFactory_Task_List.TaskListIntent taskListIntent = ViewControllerFactory_Task_List.TaskListIntent.values()[intent];
				
				switch (taskListIntent) {
				case OnSelectTask:
				{
					Task selectedTask = (Task) value;
					// Actions and reference items open the editor, while projects and reference
					// lists drill down into their contents; all three paths push onto the current
					// list's stack.
					ETaskType type = ETaskType.values()[selectedTask.getType()];
					switch (type) {
					case ETaskTypeAction:
					case ETaskTypeReferenceItem:
						FlowManager_Main.getInstance().presentViewControllerForEditingTask(viewController, selectedTask);
						return;
					case ETaskTypeProject:
						FlowManager_Main.getInstance().presentViewControllerForListOfTasksInProject(viewController, selectedTask);
						return;
					case ETaskTypeReferenceList:
						FlowManager_Main.getInstance().presentViewControllerForListOfTasksInReferenceList(viewController, selectedTask);
						return;
					}
				}
				// A task whose type matches none of the four cases reaches this break and is then
				// handed to additionalIntentHandler.
				break;
				case OnAccessorySelectTask:
				{
					Task selectedTask = (Task) value;
					FlowManager_Main.getInstance().presentViewControllerForEditingTask(viewController, selectedTask);
					return;
				}
				case OnCreateNewTask:
				{
					Task newTask = (Task) value;
					// A new task opens its editor only if the user-restriction check allows
					// creating it; when it does not, nothing is shown here and the intent is not
					// forwarded.
					if (FlowManager_UserRestrictions.checkUserRestrictionsForCreatingNewTask(viewController.getContext(), newTask)) {
						FlowManager_Main.getInstance().presentViewControllerForCreatingNewTask(viewController, newTask);
					}
					return;
				}
				case OnDisplayMenu:
					FlowManager_Main.getInstance().revealSlidingMenu();
					return;
				case OnEditFilterEnergy:
				{
					List<Task> tasks = (List<Task>)value;
					FlowManager_Main.getInstance().presentViewControllerForEditingEnergy(viewController, UserPreferences.getInstance().getFilters(), tasks);
					return;
				}
				case OnEditFilterTime:
				{
					List<Task> tasks = (List<Task>)value;
					FlowManager_Main.getInstance().presentViewControllerForEditingTime(viewController, UserPreferences.getInstance().getFilters(), tasks);
					return;
				}
				case OnEditFilterContexts:
				{
					List<Task> tasks = (List<Task>)value;
					FlowManager_Main.getInstance().presentViewControllerForEditingTags(viewController, UserPreferences.getInstance().getFilters(), tasks);
					return;
				}
				// The due-date filter has no editor screen; the lists are only told to refresh.
				case OnEditFilterDueDate:
					NirvanaEngine.getInstance().notifyUpdate();
					return;
				// value must be an Exception here; a sync failure takes the same path as any other
				// API error.
				case OnSyncError:
					FlowManager_Main.getInstance().handleApiError((Exception)value);
					return;
				}
				
				// Intents not handled above are forwarded to the additional handler
				if (additionalIntentHandler != null) {
					additionalIntentHandler.onIntent(viewController, intent, value);
				}
			}
		};
		
		return newDelegate;
	}
	
	/**
	 * Standard second-stage delegate for task lists: only OnPreferences is acted on, opening the
	 * standard preferences dialog; other intents are dropped.
	 */
	ViewControllerIntentDelegate createAdditionalIntentDelegateForStandardPreferences() {
		ViewControllerIntentDelegate newDelegate = new ViewControllerIntentDelegate() {
			@Override
			public void onIntent(CKViewController viewController,
					int intent, Object value) {
				
				ViewControllerFactory_Task_List.TaskListIntent taskListIntent = ViewControllerFactory_Task_List.TaskListIntent.values()[intent];
				
				switch (taskListIntent) {
				case OnPreferences:
					FlowManager_Main.getInstance().presentViewControllerForStandardUserPreferences(viewController);
					break;
				}
				
			}
		};
		
		return newDelegate;
	}
	
	/**
	 * Delegate for the contexts list; a selected tag, or null for the show-all row, opens the
	 * matching task list pushed on the same stack.
	 */
	ViewControllerIntentDelegate createCommonTagListIntentDelegate() {
		ViewControllerIntentDelegate newDelegate = new ViewControllerIntentDelegate() {
			@Override
			public void onIntent(CKViewController viewController,
					int intent, Object value) {
				
				ViewControllerFactory_Tags.TagsListIntent tagsEditingIntent = ViewControllerFactory_Tags.TagsListIntent.values()[intent];
				
				switch (tagsEditingIntent) {
				case OnSelectTag:
				{
					Tag selectedTag = (Tag)value;
					FlowManager_Main.getInstance().presentViewControllerForListOfTasksInContext(viewController, selectedTag);
				}
				break;
				case OnDisplayTasksForAllTags:
					// Passing null makes the list cover tasks from all tags and gives it the
					// show_all_tags title.
					FlowManager_Main.getInstance().presentViewControllerForListOfTasksInContext(viewController, null);
					break;
				case OnCreateNewTag:
					FlowManager_Main.getInstance().presentViewControllerForCreatingNewTagAsModal(viewController);
					break;
				case OnDisplayMenu:
					FlowManager_Main.getInstance().revealSlidingMenu();
					break;
				}
				
			}
		};
		
		return newDelegate;
	}
	
	/**
	 * Each top-level list is built with the shared task-list delegate plus a second-stage delegate
	 * that picks which preferences dialog OnPreferences opens, then becomes the new content.
	 */
	void presentViewControllerForListOfTasksInInbox() {
		CKViewController controller = ViewControllerFactory_Task_List.createViewControllerForListOfTasksInInbox(createCommonTaskListIntentDelegate(createAdditionalIntentDelegateForStandardPreferences()));
		controller.getNavigationItem().setTitleIdentifier(R.string.inbox_menu_title);
		presentContentViewController(controller);
	}
	
	/**
	 * Next, Focus and Projects pass their own OnPreferences handler so each opens its own
	 * preferences screen instead of the standard one.
	 */
	void presentViewControllerForListOfTasksInNext() {
		CKViewController controller = ViewControllerFactory_Task_List.createViewControllerForListOfTasksInNext(createCommonTaskListIntentDelegate(
			new ViewControllerIntentDelegate() {
				@Override
				public void onIntent(CKViewController viewController,
						int intent, Object value) {
					
					ViewControllerFactory_Task_List.TaskListIntent taskListIntent = ViewControllerFactory_Task_List.TaskListIntent.values()[intent];
					
					switch (taskListIntent) {
					case OnPreferences:
						FlowManager_Main.getInstance().presentViewControllerForNextUserPreferences(viewController);
						break;
					}
					
				}
			}));
		controller.getNavigationItem().setTitleIdentifier(R.string.next_menu_title);
		presentContentViewController(controller);
	}
	
	void presentViewControllerForListOfTasksInLater() {
		CKViewController controller = ViewControllerFactory_Task_List.createViewControllerForListOfTasksInLater(createCommonTaskListIntentDelegate(createAdditionalIntentDelegateForStandardPreferences()));
		controller.getNavigationItem().setTitleIdentifier(R.string.later_menu_title);
		presentContentViewController(controller);
	}
	
	void presentViewControllerForListOfTasksInWaiting() {
		CKViewController controller = ViewControllerFactory_Task_List.createViewControllerForListOfTasksInWaiting(createCommonTaskListIntentDelegate(createAdditionalIntentDelegateForStandardPreferences()));
		controller.getNavigationItem().setTitleIdentifier(R.string.waiting_menu_title);
		presentContentViewController(controller);
	}
	
	void presentViewControllerForListOfTasksInScheduled() {
		CKViewController controller = ViewControllerFactory_Task_List.createViewControllerForListOfTasksInScheduled(createCommonTaskListIntentDelegate(createAdditionalIntentDelegateForStandardPreferences()));
		controller.getNavigationItem().setTitleIdentifier(R.string.scheduled_menu_title);
		presentContentViewController(controller);
	}
	
	void presentViewControllerForListOfTasksInSomeday() {
		CKViewController controller = ViewControllerFactory_Task_List.createViewControllerForListOfTasksInSomeday(createCommonTaskListIntentDelegate(createAdditionalIntentDelegateForStandardPreferences()));
		controller.getNavigationItem().setTitleIdentifier(R.string.someday_menu_title);
		presentContentViewController(controller);
	}
	
	/**
	 * Focus is also the screen shown at start-up and after each successful authentication that
	 * follows logout or quit.
	 */
	void presentViewControllerForListOfTasksInFocus() {
		CKViewController controller = ViewControllerFactory_Task_List.createViewControllerForListOfTasksInFocus(createCommonTaskListIntentDelegate(
			new ViewControllerIntentDelegate() {
				@Override
				public void onIntent(CKViewController viewController,
						int intent, Object value) {
					
					ViewControllerFactory_Task_List.TaskListIntent taskListIntent = ViewControllerFactory_Task_List.TaskListIntent.values()[intent];
					
					switch (taskListIntent) {
					case OnPreferences:
						FlowManager_Main.getInstance().presentViewControllerForFocusUserPreferences(viewController);
						break;
					}
					
				}
			}));
		controller.getNavigationItem().setTitleIdentifier(R.string.focus_menu_title);
		presentContentViewController(controller);
	}
	
	void presentViewControllerForListOfProjects() {
		CKViewController controller = ViewControllerFactory_Task_List.createViewControllerForListOfProjects(createCommonTaskListIntentDelegate(
			new ViewControllerIntentDelegate() {
				@Override
				public void onIntent(CKViewController viewController,
						int intent, Object value) {
					
					ViewControllerFactory_Task_List.TaskListIntent taskListIntent = ViewControllerFactory_Task_List.TaskListIntent.values()[intent];
					
					switch (taskListIntent) {
					case OnPreferences:
						FlowManager_Main.getInstance().presentViewControllerForProjectsUserPreferences(viewController);
						break;
					}
					
				}
			}));
		controller.getNavigationItem().setTitleIdentifier(R.string.projects_menu_title);
		presentContentViewController(controller);
	}
	
	/**
	 * Menu variant: the project becomes the new top-level content. The project name is its title,
	 * so projectTask must not be null.
	 */
	void presentViewControllerForListOfTasksInProject(Task projectTask) {
		CKViewController controller = ViewControllerFactory_Task_List.createViewControllerForListOfTasksInProject(projectTask, createCommonTaskListIntentDelegate(createAdditionalIntentDelegateForStandardPreferences()));
		controller.getNavigationItem().setTitle(projectTask.getName());
		presentContentViewController(controller);
	}
	
	/**
	 * List variant: the project's contents are pushed above the screen that asked, so back returns
	 * to it.
	 */
	void presentViewControllerForListOfTasksInProject(CKViewController fromViewController, Task projectTask) {
		CKViewController controller = ViewControllerFactory_Task_List.createViewControllerForListOfTasksInProject(projectTask, createCommonTaskListIntentDelegate(createAdditionalIntentDelegateForStandardPreferences()));
		controller.getNavigationItem().setTitle(projectTask.getName());
		fromViewController.getNavigationController().pushViewController(controller, true);
	}
	
	void presentViewControllerForListOfReferenceLists() {
		CKViewController controller = ViewControllerFactory_Task_List.createViewControllerForListOfReferenceLists(createCommonTaskListIntentDelegate(createAdditionalIntentDelegateForStandardPreferences()));
		controller.getNavigationItem().setTitleIdentifier(R.string.references_menu_title);
		presentContentViewController(controller);
	}
	
	void presentViewControllerForListOfTasksInReferenceList(Task referenceList) {
		CKViewController controller = ViewControllerFactory_Task_List.createViewControllerForListOfTasksInReferenceList(referenceList, createCommonTaskListIntentDelegate(createAdditionalIntentDelegateForStandardPreferences()));
		controller.getNavigationItem().setTitle(referenceList.getName());
		presentContentViewController(controller);
	}
	
	/**
	 * Pushed counterpart of the reference-list screen above, used when a reference list is tapped
	 * inside another list.
	 */
	void presentViewControllerForListOfTasksInReferenceList(CKViewController fromViewController, Task referenceList) {
		CKViewController controller = ViewControllerFactory_Task_List.createViewControllerForListOfTasksInReferenceList(referenceList, createCommonTaskListIntentDelegate(createAdditionalIntentDelegateForStandardPreferences()));
		controller.getNavigationItem().setTitle(referenceList.getName());
		fromViewController.getNavigationController().pushViewController(controller, true);
	}
	
	void presentViewControllerForListOfContexts() {
		CKViewController controller = ViewControllerFactory_Tags.createViewControllerForListOfContexts(createCommonTagListIntentDelegate());
		controller.getNavigationItem().setTitleIdentifier(R.string.contexts_menu_title);
		presentContentViewController(controller);
	}
	
	/**
	 * Always pushed from the contexts list; contextTag may be null, meaning all tags.
	 */
	void presentViewControllerForListOfTasksInContext(CKViewController fromViewController, Tag contextTag) {
		CKViewController controller = ViewControllerFactory_Task_List.createViewControllerForListOfTasksInContext(contextTag, createCommonTaskListIntentDelegate(createAdditionalIntentDelegateForStandardPreferences()));
		// A real tag is titled with its key, while the all-tags case uses a fixed string resource.
		if (contextTag != null) {
			controller.getNavigationItem().setTitle(contextTag.getKey());
		}
		else {
			controller.getNavigationItem().setTitleIdentifier(R.string.show_all_tags);
		}
		fromViewController.getNavigationController().pushViewController(controller, true);
	}

	void presentViewControllerForListOfTasksInLogBook() {
		CKViewController controller = ViewControllerFactory_Task_List.createViewControllerForListOfTasksInLogBook(createCommonTaskListIntentDelegate(createAdditionalIntentDelegateForStandardPreferences()));
		controller.getNavigationItem().setTitleIdentifier(R.string.logbook_menu_title);

		presentContentViewController(controller);
	}
	
	void presentViewControllerForListOfTasksInTrash() {
		CKViewController controller = ViewControllerFactory_Task_List.createViewControllerForListOfTasksInTrash(createCommonTaskListIntentDelegate(createAdditionalIntentDelegateForStandardPreferences()));
		controller.getNavigationItem().setTitleIdentifier(R.string.trash_menu_title);
		presentContentViewController(controller);
	}
	
	/**
	 * Logs the current user out on the server. fromViewController must be the root reveal
	 * controller, because it is cast to CKRevealViewController to close the menu first. On success
	 * local data is cleared and authentication restarts with true; on failure quit clears local
	 * data and restarts authentication as well, so either outcome ends the local session.
	 */
	void logout(final CKViewController fromViewController) {
		
		((CKRevealViewController)fromViewController).showContent();
		
		// Uses the stored context rather than fromViewController's, so onCreateMainViewController
		// must have run.
		NestedProgessDialog.show(context, R.string.logout_in_process);

		NirvanaWebService.logout(fromViewController.getContext(), NirvanaEngine.getInstance().getCurrentUser(), new NirvanaWebService.LogoutHandler() {
			@Override
			public void onSucces(User user) {
				// Local data is cleared before the progress dialog goes away and before
				// authentication restarts, so the next user starts from an empty state.
				NirvanaEngine.getInstance().clearForNextUser(fromViewController.getContext());
				NestedProgessDialog.cancel();
				
				// After the new login completes the Focus list replaces whatever content was
				// showing.
				FlowManager_Authentification.getInstance().startFromViewController(fromViewController, true, new FlowManager_Authentification.Handler() {
					@Override
					public void onTerminate(User user) {
						FlowManager_Main.getInstance().presentViewControllerForListOfTasksInFocus();
					}
					@Override
					public void onError(Exception error) {
						FlowManager_Main.getInstance().handleApiError(error);
					}
				});
				
			}
			@Override
			public void onProgress(float progress) {
				
			}
			// onProgress is ignored; a failed logout still signs the user out locally through
			// quit.
			@Override
			public void onError(Exception error) {
				NestedProgessDialog.cancel();
				FlowManager_Main.getInstance().quit();
			}
		});
	}
	
	/**
	 * Logout always starts from the root reveal controller. When the synchronous count of dirty
	 * items is above zero the user must confirm first; with none, logout starts at once.
	 */
	void presentViewControllerForLogout() {
		final CKViewController fromViewController = revealViewController;
		
		// The count is read on the calling thread before any dialog is shown.
		if (NirvanaDatabase_Count.synchronouslyQueryNumberOfDirtyItems() > 0) {
			final FlowManager_Main main = this;
			new AlertDialog.Builder(fromViewController.getContext())
		    .setIcon(R.drawable.ic_launcher)
		    .setTitle(fromViewController.getContext().getResources().getString(R.string.prompt_logout_title))
		    .setMessage(fromViewController.getContext().getResources().getString(R.string.prompt_logout_message))
		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	main.logout(fromViewController);
		        }
		    })
		    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		    	@Override
		        public void onClick(DialogInterface dialog, int id) {
		            // Declining only closes the prompt; the session and dirty items remain.
		            dialog.cancel();
		        }
		    })
		    .create()
		    .show();
		}
		else {
			logout(fromViewController);
		}
	}	
	
	/**
	 * Delegate for the task editor: each field intent opens its sub-editor with the edited task as
	 * value, pushing a screen or, for the two date fields, showing a dialog.
	 */
	ViewControllerIntentDelegate createTaskEditingIntentDelegate() {
		ViewControllerIntentDelegate newDelegate = new ViewControllerIntentDelegate() {
			@Override
			public void onIntent(CKViewController viewController,
					int intent, Object value) {
				
				// TaskEditingIntent ordinals; an index outside the enum throws here.
				ViewControllerFactory_Task_Editing.TaskEditingIntent taskEditingIntent = ViewControllerFactory_Task_Editing.TaskEditingIntent.values()[intent];
				
				switch (taskEditingIntent) {
				case OnEditTags:
					FlowManager_Main.getInstance().presentViewControllerForEditingTags(viewController, (Task)value);
					break;
				case OnEditTime:
					FlowManager_Main.getInstance().presentViewControllerForEditingTime(viewController, (Task)value);
					break;
				case OnEditEnergy:
					FlowManager_Main.getInstance().presentViewControllerForEditingEnergy(viewController, (Task)value);
					break;
				case OnEditDueDate:
					FlowManager_Main.getInstance().presentViewControllerForEditingDueDate(viewController, (Task)value);
					break;
				case OnEditStartDate:
					FlowManager_Main.getInstance().presentViewControllerForEditingStartDate(viewController, (Task)value);
					break;
				case OnEditProjectAndState:
					FlowManager_Main.getInstance().presentViewControllerForEditingProjectAndState(viewController, (Task)value);
					break;
				case OnEditNote:
					FlowManager_Main.getInstance().presentViewControllerForEditingNote(viewController, (Task)value);
					break;
				case OnEditTaskScheduling:
					FlowManager_Main.getInstance().presentViewControllerForEditingScheduling(viewController, (Task)value);
					break;
				case OnEditWaitingForContact:
					FlowManager_Main.getInstance().presentViewControllerForEditingWaitingForContact(viewController, (Task)value);
					break;
				case OnEditSelectProject:
					FlowManager_Main.getInstance().presentViewControllerForListOfTasksInProject(viewController, (Task)value);
					break;
				}
				
			}
		};
		
		return newDelegate;
	}
	
	/**
	 * Opens the editor for an existing task and saves it when the editor is popped, but only if a
	 * field differs from the copy taken before editing. A null editor from the factory leaves the
	 * screen unchanged.
	 */
	void presentViewControllerForEditingTask(final CKViewController fromViewController, final Task task) {
		CKViewController editingController = ViewControllerFactory_Task_Editing.createViewControllerForEditingTask(task, createTaskEditingIntentDelegate());
		if (editingController != null) {
			editingController.getNavigationItem().setTitleIdentifier(R.string.Details);
			// The comparison below depends on this clone not sharing state that later edits to
			// task would change, and on Task.equals comparing the edited fields.
			final Task previous = (Task) task.clone();
			editingController.getNavigationItem().setNavigationDelegate(new CKNavigationItem.NavigationDelegate() {
				@Override
				public void willPushToViewController(
						CKViewController toViewController, boolean animated) {
					
				}
				@Override
				public void didPushToViewController(
						CKViewController toViewController, boolean animated) {
					
				}
				@Override
				public void willPopToViewController(
						CKViewController toViewController, boolean animated) {
					
				}
				@Override
				public void didPopToViewController(
						CKViewController toViewController, boolean animated) {
					// Saving only on a change avoids a write and sync for a task that was opened
					// and closed untouched.
					boolean unchanged = previous.equals(task);
					if (!unchanged) {
						NirvanaEngine.getInstance().saveTask(fromViewController.getContext(), task, true);
					}
				}
			});
			
			pushViewController(editingController, fromViewController);
		}
	}
	
	/**
	 * Shows the editor for an unsaved task as a full-page modal. The task is marked cancelled
	 * while it is edited; only the Save button clears that flag, so leaving through the quit
	 * button discards the task.
	 */
	void presentViewControllerForCreatingNewTask(final CKViewController fromViewController, final Task task) {
		CKViewController editingController = ViewControllerFactory_Task_Editing.createViewControllerForEditingTask(task, createTaskEditingIntentDelegate());
		if (editingController != null) {

			// Must be set before the modal can be dismissed, because didDismissModalViewController
			// decides whether to save by reading this flag.
			task.setCancelled(true); // will be UN-cancelled when user saves task
			
			ETaskType type = ETaskType.values()[task.getType()];
			switch (type) {
			case ETaskTypeAction:
				editingController.getNavigationItem().setTitleIdentifier(R.string.creating_new_action);
				break;
			case ETaskTypeReferenceItem:
				editingController.getNavigationItem().setTitleIdentifier(R.string.creating_new_reference_item);
				break;
			case ETaskTypeProject:
				editingController.getNavigationItem().setTitleIdentifier(R.string.creating_new_project);
				break;
			case ETaskTypeReferenceList:
				editingController.getNavigationItem().setTitleIdentifier(R.string.creating_new_reference_list);
				break;
			}
			
			// Save lives in the right-hand navigation view, while presentModalViewController puts
			// the quit control on the left for Page mode.
			View rightView = View.inflate(fromViewController.getContext(), R.layout.task_list_right_view_new, null);
			Button saveButton = (Button) rightView.findViewById(R.id.task_save_button);
			saveButton.setOnClickListener(new CKSafeClickListener() {
				@Override
				public void onSafeClick(View v) {					
					// The flag must be cleared before dismissing, since the dismissal callback
					// reads it to decide whether to save.
					task.setCancelled(false); // indicates to didDismissModalViewController
					fromViewController.dismissModalViewController(true);
				}
			});
			
			editingController.getNavigationItem().setRightView(rightView);
			
			// Page mode, so the exit control is the left quit button and no bottom toolbar is
			// added.
			presentModalViewController(editingController, fromViewController, ModalPresentationMode.Page, new ModalPresentationDelegate() {
				@Override
				public void willPresentModalViewController(
						CKViewController viewController, boolean animated) {
					
				}
				@Override
				public void didPresentModalViewController(
						CKViewController viewController, boolean animated) {
					
				}
				@Override
				public void willDismissModalViewController(
						CKViewController viewController, boolean animated) {
					
				}
				@Override
				public void didDismissModalViewController(
						CKViewController viewController, boolean animated) {
					
					// Quit leaves cancelled true, so nothing is saved; Save has set it false, so
					// the task is saved.
					boolean cancelled = task.getCancelled();
					if (!cancelled) {
						NirvanaEngine.getInstance().saveTask(fromViewController.getContext(), task, true);
					}
				}
			});
		}
	}
	
	/**
	 * Tag editor for one task, pushed on the editor's stack; its only routed intent opens the
	 * pushed tag-creation screen, which adds the new tag to this task.
	 */
	void presentViewControllerForEditingTags(final CKViewController fromViewController, final Task task) {
		CKViewController controller = ViewControllerFactory_Tags.createViewControllerForEditingTags(task, true, null, new ViewControllerIntentDelegate() {
			@Override
			public void onIntent(CKViewController viewController,
					int intent, Object value) {
				
				ViewControllerFactory_Tags.TagsEditingIntent tagsEditingIntent = ViewControllerFactory_Tags.TagsEditingIntent.values()[intent];
				
				switch (tagsEditingIntent) {
				case OnCreateNewTag:
					FlowManager_Main.getInstance().presentViewControllerForCreatingNewTag(viewController, task);
					break;
				}
				
			}
		});
		controller.getNavigationItem().setTitleIdentifier(R.string.editing_tags_title);
		fromViewController.getNavigationController().pushViewController(controller, true);
	}
	
	/**
	 * Edits the task's "time" property through a CKProperty bound by name, with null as the list
	 * of choices; picking a value pops back to the editor.
	 */
	void presentViewControllerForEditingTime(final CKViewController fromViewController, final Task task) {
		CKViewController controller = ViewControllerFactory_Task_Editing.createViewControllerForEditingTime(new CKProperty(task, "time"), null, new ViewControllerIntentDelegate() {
			@Override
			public void onIntent(CKViewController viewController,
					int intent, Object value) {
				
				ViewControllerFactory_Task_Editing.PropertyEditingIntent propertyIntent = ViewControllerFactory_Task_Editing.PropertyEditingIntent.values()[intent];
				
				switch (propertyIntent) {
				case OnSelect:
					// Popping is the whole confirmation step: the selection has already been
					// written through the property.
					viewController.getNavigationController().popViewController(true);
					break;
				}
				
			}
		});
		controller.getNavigationItem().setTitleIdentifier(R.string.editing_time_title);
		fromViewController.getNavigationController().pushViewController(controller, true);
	}
	
	void presentViewControllerForEditingEnergy(final CKViewController fromViewController, final Task task) {
		// Same pattern as the time editor, bound to the task's "effort" property.
		CKViewController controller = ViewControllerFactory_Task_Editing.createViewControllerForEditingEnergy(new CKProperty(task, "effort"), null, new ViewControllerIntentDelegate() {
			@Override
			public void onIntent(CKViewController viewController,
					int intent, Object value) {
				
				ViewControllerFactory_Task_Editing.PropertyEditingIntent propertyIntent = ViewControllerFactory_Task_Editing.PropertyEditingIntent.values()[intent];
				
				switch (propertyIntent) {
				case OnSelect:
					viewController.getNavigationController().popViewController(true);
					break;
				}
				
			}
		});

		controller.getNavigationItem().setTitleIdentifier(R.string.editing_energy_title);
		fromViewController.getNavigationController().pushViewController(controller, true);
	}
	
	/**
	 * Start date is edited in a dialog over the editor rather than on a pushed screen.
	 */
	void presentViewControllerForEditingStartDate(CKViewController fromViewController, final Task task) {
		Dialog dialog = DialogFactory.createDialogForEditingDate(new CKProperty(task, "startDate"), null, fromViewController.getContext(), R.string.editing_start_date_title);
		dialog.show();
	}
	
	void presentViewControllerForEditingDueDate(CKViewController fromViewController, final Task task) {
		// The due-date dialog also receives the task's startDate property as its second argument.
		Dialog dialog = DialogFactory.createDialogForEditingDate(new CKProperty(task, "dueDate"), new CKProperty(task, "startDate"), fromViewController.getContext(), R.string.editing_due_date_title);
		dialog.show();
	}
	
	/**
	 * Note and scheduling editors take no delegate and are pushed on the editor's stack.
	 */
	void presentViewControllerForEditingNote(CKViewController fromViewController, final Task task) {
		CKViewController controller = ViewControllerFactory_Task_Editing.createViewControllerForEditingNote(task, null);
		controller.getNavigationItem().setTitleIdentifier(R.string.editing_note_title);
		fromViewController.getNavigationController().pushViewController(controller, true);
	}
	
	void presentViewControllerForEditingScheduling(CKViewController fromViewController, final Task task) {
		CKViewController controller = ViewControllerFactory_Task_Editing.createViewControllerForEditingScheduling(task, null);
		controller.getNavigationItem().setTitleIdentifier(R.string.editing_scheduling_title);
		fromViewController.getNavigationController().pushViewController(controller, true);
	}
	
	/**
	 * Contact picker for a waiting-for task: choosing a contact pops back to the previous screen,
	 * while creating one pushes the contact-creation screen with the task as value.
	 */
	void presentViewControllerForEditingWaitingForContact(CKViewController fromViewController, final Task task) {		
		CKViewController controller = ViewControllerFactory_Task_Editing.createViewControllerForEditingWaitingForContact(task, new ViewControllerIntentDelegate() {
			@Override
			public void onIntent(CKViewController viewController,
					int intent, Object value) {
				ViewControllerFactory_Task_Editing.EditingWaitingForContactIntent waitingForIntent = ViewControllerFactory_Task_Editing.EditingWaitingForContactIntent.values()[intent];
				
				switch (waitingForIntent) {
				case OnCreateNewContact:
					FlowManager_Main.getInstance().presentViewControllerForCreatingNewWaitingForContact(viewController, (Task)value);
					break;
				case OnSelectContact:
					viewController.getNavigationController().popViewController(true);
					break;
				}
			}
		});
		controller.getNavigationItem().setTitleIdentifier(R.string.editing_waiting_for_contact_title);
		fromViewController.getNavigationController().pushViewController(controller, true);
	}
	
	/**
	 * Pushed tag-creation screen for one task. A non-empty key that passes the restriction check
	 * is added to the task, saved and popped; a key that fails the check keeps the screen open; a
	 * null or empty key pops without saving.
	 */
	void presentViewControllerForCreatingNewTag(final CKViewController fromViewController, final Task task) {
		CKViewController controller = ViewControllerFactory_Tags.createViewControllerForCreatingNewTag(new ViewControllerIntentDelegate() {
			@Override
			public void onIntent(CKViewController viewController,
					int intent, Object value) {
				ViewControllerFactory_Tags.CreateTagIntent createTagIntent = ViewControllerFactory_Tags.CreateTagIntent.values()[intent];
				
				switch (createTagIntent) {
				case OnSaveTag:
				{
					Tag tag = (Tag)value;
					// Null and empty keys skip to the plain pop below.
					if (tag.getKey() != null) {
						if (tag.getKey().length() > 0) {
							// When this check fails neither pop nor save happens and the user
							// stays on the creation screen.
							if (FlowManager_UserRestrictions.checkUserRestrictionsForNewlyCreatedTag(viewController.getContext(), tag)) {
								task.addTag(tag);
								NirvanaEngine.getInstance().saveTag(fromViewController.getContext(), tag);
								viewController.getNavigationController().popViewController(true);
							}
							// Leaves the switch so the fallback pop below runs only for a null or
							// empty key.
							break;
						}
					}
					
					// Reached only when the key is null or empty, so the screen closes without
					// creating anything.
					viewController.getNavigationController().popViewController(true);
				}
				break;
				}
			}
		});
		controller.getNavigationItem().setTitleIdentifier(R.string.create_tag_title);
		fromViewController.getNavigationController().pushViewController(controller, true);
	}
	
	/**
	 * Modal form of tag creation opened from the contexts list: same key and restriction rules as
	 * the pushed form, but the tag is only saved, not attached to a task, and the screen is
	 * dismissed instead of popped.
	 */
	void presentViewControllerForCreatingNewTagAsModal(final CKViewController fromViewController) {
		CKViewController controller = ViewControllerFactory_Tags.createViewControllerForCreatingNewTag(new ViewControllerIntentDelegate() {
			@Override
			public void onIntent(CKViewController viewController,
					int intent, Object value) {
				ViewControllerFactory_Tags.CreateTagIntent createTagIntent = ViewControllerFactory_Tags.CreateTagIntent.values()[intent];
				
				switch (createTagIntent) {
				case OnSaveTag:
				{
					Tag tag = (Tag)value;
					if (tag.getKey() != null) {
						if (tag.getKey().length() > 0) {
							if (FlowManager_UserRestrictions.checkUserRestrictionsForNewlyCreatedTag(viewController.getContext(), tag)) {
								NirvanaEngine.getInstance().saveTag(fromViewController.getContext(), tag);
								// Dismissing from the modal's own controller closes the Page-mode
								// modal opened below.
								viewController.dismissModalViewController(true);
							}
							break;
						}
					}
					
					viewController.dismissModalViewController(true);
				}
				break;
				}
			}
		});
		controller.getNavigationItem().setTitleIdentifier(R.string.create_tag_title);
		presentModalViewController(controller, fromViewController, ModalPresentationMode.Page, null);
	}
	
	/**
	 * Contact-creation screen pushed above the contact picker. A non-empty key becomes the task's
	 * waitingFor value and is saved as a tag, then the stack unwinds past both the creation screen
	 * and the picker; a null or empty key just pops. No restriction check is made here.
	 */
	void presentViewControllerForCreatingNewWaitingForContact(final CKViewController fromViewController, final Task task) {
		CKViewController controller = ViewControllerFactory_Tags.createViewControllerForCreatingNewContactTag(new ViewControllerIntentDelegate() {
			@Override
			public void onIntent(CKViewController viewController,
					int intent, Object value) {
				ViewControllerFactory_Tags.CreateTagIntent createTagIntent = ViewControllerFactory_Tags.CreateTagIntent.values()[intent];
				
				switch (createTagIntent) {
				case OnSaveTag:	
				{
					Tag tag = (Tag)value;
					if (tag.getKey() != null) {
						if (tag.getKey().length() > 0) {
							// The task stores the contact by its key string, not by the Tag
							// object.
							task.setWaitingFor(tag.getKey());
							NirvanaEngine.getInstance().saveTag(fromViewController.getContext(), tag);
							
							Vector<CKViewController> stack = viewController.getNavigationController().getViewControllers();
							// Index size - 3 is below the contact list that pushed this screen, so
							// this returns where picking a contact returns. The stack must hold at
							// least three controllers, or get throws ArrayIndexOutOfBoundsException.
							CKViewController taskEditingViewController = stack.get(stack.size() - 3);
							viewController.getNavigationController().popToViewController(taskEditingViewController, true);
							break;
						}
					}
					
					viewController.getNavigationController().popViewController(true);
				}
				break;
				}
			}
		});	
		controller.getNavigationItem().setTitleIdentifier(R.string.create_new_contact);
		fromViewController.getNavigationController().pushViewController(controller, true);
	}

	/**
	 * Picks the project-and-state editor by task type. Actions may open the contact picker for
	 * Waiting or the start-date dialog for Scheduled; projects handle only Scheduled; reference
	 * items get no delegate. Any other type leaves controller null.
	 */
	CKViewController createViewControllerForEditingProjectAndState(Task task) {
		CKViewController controller = null;
		
		ETaskType type = ETaskType.values()[task.getType()];
		switch (type) {
		case ETaskTypeAction:
			controller = ViewControllerFactory_Task_Editing.createViewControllerForEditingProjectAndStateForAction(task, new ViewControllerIntentDelegate() {
				@Override
				public void onIntent(CKViewController viewController,
						int intent, Object value) {
					ViewControllerFactory_Task_Editing.EditingProjectAndStateIntent editingIntent = ViewControllerFactory_Task_Editing.EditingProjectAndStateIntent.values()[intent];
					switch (editingIntent) {
					case OnSelectWaiting:
						FlowManager_Main.getInstance().presentViewControllerForEditingWaitingForContact(viewController, (Task)value);
						break;
					case OnSelectScheduled:
						FlowManager_Main.getInstance().presentViewControllerForEditingStartDate(viewController, (Task)value);
						break;
					}
				}
			});
			break;
		case ETaskTypeReferenceItem:
			// A reference item's editor raises no intents, so no delegate is supplied.
			controller = ViewControllerFactory_Task_Editing.createViewControllerForEditingProjectAndStateForReferenceItem(task, null);
			break;
		case ETaskTypeProject:
			controller = ViewControllerFactory_Task_Editing.createViewControllerForEditingProjectAndStateForProject(task, new ViewControllerIntentDelegate() {
				@Override
				public void onIntent(CKViewController viewController,
						int intent, Object value) {
					ViewControllerFactory_Task_Editing.EditingProjectAndStateIntent editingIntent = ViewControllerFactory_Task_Editing.EditingProjectAndStateIntent.values()[intent];
					switch (editingIntent) {
					case OnSelectScheduled:
						FlowManager_Main.getInstance().presentViewControllerForEditingStartDate(viewController, (Task)value);
						break;
					}
				}
			});
			break;
		}
		
		// Null for any type not matched above.
		return controller;
	}
	
	/**
	 * Pushes the type-specific project-and-state editor on the task editor's stack.
	 */
	void presentViewControllerForEditingProjectAndState(CKViewController fromViewController, final Task task) {
		CKViewController controller = createViewControllerForEditingProjectAndState(task);
		controller.getNavigationItem().setTitleIdentifier(R.string.editing_project_and_state_title);
		fromViewController.getNavigationController().pushViewController(controller, true);
	}
	
	/**
	 * Collects the distinct tag keys used by unfinished tasks, from their own tags, their
	 * waitingFor contact and their inherited tags, sorted in natural String order. Example: one
	 * open task with tags work and home, waitingFor home and inherited errands gives [errands,
	 * home, work]; a done task adds nothing.
	 */
	List<String> getTagKeysReferencedInTasks(List<Task> tasks) {
		Vector<String> alltags = new Vector<String>();
		
		for (Task t : tasks) {
			// Done tasks are skipped, so the filter offers only tags still in use.
			if (t.isDone() == false) {
				List<String> taskTags = t.getTagsList();
				for (String tag : taskTags) {
					if (alltags.contains(tag) == false) {
						alltags.add(tag);
					}
				}
				// A waiting-for contact is offered as a tag filter alongside ordinary tags.
				if (t.getWaitingFor() != null) {
					if (alltags.contains(t.getWaitingFor()) == false) {
						alltags.add(t.getWaitingFor());
					}
				}
				// Inherited tags may be null, unlike the own-tag list, which is iterated without a
				// check.
				List<String> parentTags = t.getInherithedTagsList();
				if (parentTags != null) {
					for (String tag : parentTags) {
						if (alltags.contains(tag) == false) {
							alltags.add(tag);
						}
					}
				}
			}
		}
		
		// Duplicates were removed with contains, so sorting yields a case-sensitive, alphabetised
		// list with each key once.
		Collections.sort(alltags);
		
		return alltags;
	}
	
	/**
	 * Tag filter shown as a dialog listing only tags found in the given tasks; it edits the shared
	 * Filters object and refreshes the lists when closed.
	 */
	void presentViewControllerForEditingTags(final CKViewController fromViewController, Filters filters, List<Task> tasks) {
		List<String> referencedTags = getTagKeysReferencedInTasks(tasks);
		// false and the referenced-tag list configure the shared tag editor for filtering, where
		// the per-task editor passes true and null.
		CKViewController controller = ViewControllerFactory_Tags.createViewControllerForEditingTags(filters, false, referencedTags, new ViewControllerIntentDelegate() {
			@Override
			public void onIntent(CKViewController viewController,
					int intent, Object value) {
				// Any intent from the filter editor closes the dialog; the choice is already held
				// in filters.
				fromViewController.dismissModalViewController(true);
			}
		});
		controller.getNavigationItem().setTitleIdentifier(R.string.editing_tags_title);
		// Dialog mode with a Cancel label, so the close control sits in a bottom toolbar.
		presentModalViewController(R.string.Cancel, controller, fromViewController, ModalPresentationMode.Dialog, new ModalPresentationDelegate() {	
			@Override
			public void willPresentModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void didPresentModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void willDismissModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void didDismissModalViewController(
					CKViewController viewController, boolean animated) {
				// Refresh runs on every dismissal, whether the filter changed or not.
				NirvanaEngine.getInstance().notifyUpdate();
			}
		});
	}
	
	/**
	 * Builds the time filter choices: distinct times of unfinished tasks in ascending order, with
	 * effortTimeShowAll first and effortTimeNone last. Example: open tasks timed 30, 15 and 30
	 * plus a done task timed 60 give [effortTimeShowAll, 15, 30, effortTimeNone], provided neither
	 * 15 nor 30 equals effortTimeNone.
	 */
	List<Integer> getTimesReferencedInTasks(List<Task> tasks) {
		Vector<Integer> times = new Vector<Integer>();
		
		for (Task t : tasks) {
			if (t.isDone() == false) {
				// A null time is read as 0, which is then listed like any other time unless 0
				// equals effortTimeNone.
				int intValue = (t.getTime() != null) ? (int)t.getTime() : 0;
				// effortTimeNone is left out here so it appears once, at the end, no matter which
				// tasks carry it.
				if (intValue != Task.effortTimeNone) {
					if (times.contains(intValue) == false) {
						times.add(intValue);
					}
				}
			}
		}
		
		// Sorting must come before the two sentinel inserts, or they would be moved among the real
		// values.
		Collections.sort(times);
		// Inserting at index 0 shifts the sorted times one place right.
		times.add(0, Task.effortTimeShowAll);
		times.add(Task.effortTimeNone);
		
		return times;
	}
	
	/**
	 * Time filter dialog: binds the filters' "time" property and offers only the times computed
	 * from the given tasks.
	 */
	void presentViewControllerForEditingTime(final CKViewController fromViewController, Filters filters, List<Task> tasks) {
		List<Integer> times = getTimesReferencedInTasks(tasks);		
		CKViewController controller = ViewControllerFactory_Task_Editing.createViewControllerForEditingTime(new CKProperty(filters, "time"), times, new ViewControllerIntentDelegate() {
			@Override
			public void onIntent(CKViewController viewController,
					int intent, Object value) {
				// Any intent, including a selection, closes the dialog; the value was written
				// through the bound property.
				fromViewController.dismissModalViewController(true);
			}
		});

		controller.getNavigationItem().setTitleIdentifier(R.string.editing_time_title);
		presentModalViewController(R.string.Cancel, controller, fromViewController, ModalPresentationMode.Dialog, new ModalPresentationDelegate() {	
			@Override
			public void willPresentModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void didPresentModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void willDismissModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void didDismissModalViewController(
					CKViewController viewController, boolean animated) {			
				NirvanaEngine.getInstance().notifyUpdate();
			}
		});
	}
	
	/**
	 * Energy filter choices: distinct effort levels of unfinished tasks, ordered by enum
	 * declaration, with ETaskEffortShowAll first and ETaskEffortNone last.
	 */
	List<ETaskEffort> getEnergiesReferencedInTasks(List<Task> tasks) {
		Vector<ETaskEffort> efforts = new Vector<ETaskEffort>();
		
		for (Task t : tasks) {
			if (t.isDone() == false) {
				// A null effort becomes index 0, and the stored number is used directly as an
				// ETaskEffort ordinal, so it must lie inside the enum's range.
				int effortIndex = t.getEffort() != null ? (int)t.getEffort() : 0;
				ETaskEffort effort  = ETaskEffort.values()[effortIndex];
				if (effort != ETaskEffort.ETaskEffortNone) {
					if (efforts.contains(effort) == false) {
						efforts.add(effort);
					}
				}
			}
		}
		
		// Enums sort by ordinal, so levels keep their declaration order rather than name order.
		Collections.sort(efforts);
		efforts.add(0, ETaskEffort.ETaskEffortShowAll);
		efforts.add(ETaskEffort.ETaskEffortNone);
		
		return efforts;
	}
	
	/**
	 * Energy filter dialog bound to the filters' "effort" property, built the same way as the time
	 * filter.
	 */
	void presentViewControllerForEditingEnergy(final CKViewController fromViewController, Filters filters, List<Task> tasks) {
		List<ETaskEffort> energies = getEnergiesReferencedInTasks(tasks);
		CKViewController controller = ViewControllerFactory_Task_Editing.createViewControllerForEditingEnergy(new CKProperty(filters, "effort"), energies, new ViewControllerIntentDelegate() {
			@Override
			public void onIntent(CKViewController viewController,
					int intent, Object value) {
				fromViewController.dismissModalViewController(true);
			}
		});

		controller.getNavigationItem().setTitleIdentifier(R.string.editing_energy_title);
		presentModalViewController(R.string.Cancel, controller, fromViewController, ModalPresentationMode.Dialog, new ModalPresentationDelegate() {	
			@Override
			public void willPresentModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void didPresentModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void willDismissModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void didDismissModalViewController(
					CKViewController viewController, boolean animated) {			
				NirvanaEngine.getInstance().notifyUpdate();
			}
		});
	}
	
	/**
	 * Preferences dialogs open from the list that raised OnPreferences, use the default Close
	 * label and ask the lists to refresh once dismissed.
	 */
	void presentViewControllerForStandardUserPreferences(final CKViewController fromViewController) {
		CKViewController controller = ViewControllerFactory_Preferences.createViewControllerForEditingStandardUserPreferences();
		controller.getNavigationItem().setTitleIdentifier(R.string.user_preferences);
		// notifyUpdate runs after every dismissal, so edited preferences show in the lists without
		// further calls.
		presentModalViewController(controller, fromViewController, ModalPresentationMode.Dialog, new ModalPresentationDelegate() {	
			@Override
			public void willPresentModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void didPresentModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void willDismissModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void didDismissModalViewController(
					CKViewController viewController, boolean animated) {			
				NirvanaEngine.getInstance().notifyUpdate();
			}
		});
	}
	
	/**
	 * Preferences for the Next list; it differs from the standard dialog only in the factory
	 * method used.
	 */
	void presentViewControllerForNextUserPreferences(final CKViewController fromViewController) {
		CKViewController controller = ViewControllerFactory_Preferences.createViewControllerForEditingNextUserPreferences();
		controller.getNavigationItem().setTitleIdentifier(R.string.user_preferences);
		presentModalViewController(controller, fromViewController, ModalPresentationMode.Dialog, new ModalPresentationDelegate() {	
			@Override
			public void willPresentModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void didPresentModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void willDismissModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void didDismissModalViewController(
					CKViewController viewController, boolean animated) {			
				NirvanaEngine.getInstance().notifyUpdate();
			}
		});
	}
	
	void presentViewControllerForFocusUserPreferences(final CKViewController fromViewController) {
		CKViewController controller = ViewControllerFactory_Preferences.createViewControllerForEditingFocusUserPreferences();
		controller.getNavigationItem().setTitleIdentifier(R.string.user_preferences);
		presentModalViewController(controller, fromViewController, ModalPresentationMode.Dialog, new ModalPresentationDelegate() {	
			@Override
			public void willPresentModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void didPresentModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void willDismissModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void didDismissModalViewController(
					CKViewController viewController, boolean animated) {			
				NirvanaEngine.getInstance().notifyUpdate();
			}
		});
	}
	
	void presentViewControllerForProjectsUserPreferences(final CKViewController fromViewController) {
		CKViewController controller = ViewControllerFactory_Preferences.createViewControllerForEditingProjectsUserPreferences();
		controller.getNavigationItem().setTitleIdentifier(R.string.user_preferences);
		presentModalViewController(controller, fromViewController, ModalPresentationMode.Dialog, new ModalPresentationDelegate() {	
			@Override
			public void willPresentModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void didPresentModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void willDismissModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void didDismissModalViewController(
					CKViewController viewController, boolean animated) {			
				NirvanaEngine.getInstance().notifyUpdate();
			}
		});
	}	
	
	/**
	 * Settings come from the menu, so they open over the root reveal controller instead of a list
	 * screen.
	 */
	void presentViewControllerForSettings() {
		CKViewController controller = ViewControllerFactory_Preferences.createViewControllerForEditingApplicationUserPreferences();
		controller.getNavigationItem().setTitleIdentifier(R.string.settings_menu_title);
		// As with the other preferences dialogs, the lists refresh after settings close.
		presentModalViewController(controller, revealViewController, ModalPresentationMode.Dialog, new ModalPresentationDelegate() {	
			@Override
			public void willPresentModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void didPresentModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void willDismissModalViewController(
					CKViewController viewController, boolean animated) {
				
			}
			@Override
			public void didDismissModalViewController(
					CKViewController viewController, boolean animated) {			
				NirvanaEngine.getInstance().notifyUpdate();
			}
		});
	}

	/**
	 * Ends the session locally without asking the server: local data is cleared, authentication
	 * restarts with true, and a successful login shows the Focus list. Used when a server logout
	 * fails and when the token is reported invalid.
	 */
	void quit() {
		// Clearing first leaves getCurrentUser null in the usual case, which is what lets
		// handleApiError ignore later reports of the same error.
		NirvanaEngine.getInstance().clearForNextUser(revealViewController.getContext());
		
		// Authentication is shown over the root controller whatever screen is current.
		FlowManager_Authentification.getInstance().startFromViewController(revealViewController, true, new FlowManager_Authentification.Handler() {
			@Override
			public void onTerminate(User user) {
				FlowManager_Main.getInstance().presentViewControllerForListOfTasksInFocus();
			}
			@Override
			public void onError(Exception error) {
				FlowManager_Main.getInstance().handleApiError(error);
			}
		});
	}	
	
	/**
	 * Central handler for errors from the web-service consumer, sync, authentication and logout.
	 */
	void handleApiError(Exception error) {
		if (error instanceof NirvanaWebServiceException)
		{
			NirvanaWebServiceException e = (NirvanaWebServiceException)error;
			// Only the invalid-token code is handled. Every other code and every other exception
			// type is ignored here. A failed push reports its error twice (the consumer's error
			// delegate, then the sync's delegate), so once quit() has cleared the user the second
			// report is ignored.
			if (e.getCode() == NirvanaWebServiceException.kInvalidTokenCode && NirvanaEngine.getInstance().getCurrentUser() != null) {
				quit();
				
				// The expiry notice is built after quit has started authentication; its OK button
				// only closes it.
				new AlertDialog.Builder(revealViewController.getContext())
			    .setIcon(R.drawable.ic_launcher)
			    .setTitle(revealViewController.getContext().getResources().getString(R.string.token_expiration_error_title))
			    .setMessage(revealViewController.getContext().getResources().getString(R.string.token_expiration_error_message))
			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        }
			    })
			    .create()
			    .show();
			}
		}
	}
}
