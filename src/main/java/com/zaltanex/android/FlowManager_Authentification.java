/*
 * Runs the authentication flow. A saved user with an auth token is reused right away. Otherwise a
 * modal front screen is shown, from which the user can log in, create an account or bypass. Login
 * sends an MD5 digest of the password to doLoginAndMergeRemoteData, which authenticates, stores
 * the current user in NirvanaEngine and synchronizes remote data before calling the caller's
 * Handler. Account creation posts a new User and then logs in along the same path with the
 * returned credentials. Each form is pushed onto the front screen's navigation controller and
 * switches the activity to resize soft-input mode; pan mode is restored before the modal is
 * dismissed.
 */
package com.zaltanex.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltanex.android.api.NirvanaWebService;
import com.zaltanex.android.models.User;
import com.zaltanex.android.models.UserAuthentification;
import com.zaltanex.android.ui.NestedProgessDialog;
import com.obnovia.appcorekit.ui.CKSafeClickListener;
import com.obnovia.appcorekit.ui.controller.CKNavigationController;
import com.obnovia.appcorekit.ui.controller.CKViewController;
import com.obnovia.appcorekit.utils.StringUtils;

@SuppressLint("NewApi")
public class FlowManager_Authentification {
	/**
	 * Created lazily by getInstance on its first call and then kept in this static field.
	 */
	static FlowManager_Authentification kSingleton = null;
	
	/**
	 * get singleton
	 */
	public static FlowManager_Authentification getInstance() {
		if(kSingleton == null)
			kSingleton = new FlowManager_Authentification();
		return kSingleton;
	}

	/**
	 * Runs the whole login step: progress dialog, authentication, then merge. An authentication
	 * failure goes straight to handler.onError. On success the handler hears from the merge
	 * instead, through doMergeRemoteData.
	 */
	static void doLoginAndMergeRemoteData(final Context context, final UserAuthentification authentification, final AuthorizationHandler handler) {
		NestedProgessDialog.show(context, R.string.login_in_process);
		NirvanaWebService.authenticate(context, authentification, new NirvanaWebService.AuthenticateHandler() {
			@Override
			public void onSucces(User user) {
				// The user must be stored as current before the merge starts, since the sync reads
				// it from NirvanaEngine.
				NirvanaEngine.getInstance().setCurrentUser(context, user);
				
				//we will merge data
				doMergeRemoteData(context, user, true , handler);
				
				// Runs as soon as doMergeRemoteData returns, which may be before the merge's
				// delegate has fired.
				NestedProgessDialog.cancel();
			}
			
			@Override
			public void onProgress(float progressPercent) {
			}
			
			@Override
			public void onError(Exception e) {
				handler.onError(e);
				NestedProgessDialog.cancel();
			}
		});
	}
	
	/**
	 * Adapts the sync delegate to an AuthorizationHandler: success becomes onTerminate with the
	 * given user. showDialog is passed through to the sync.
	 */
	static void doMergeRemoteData(final Context context, final User user, boolean showDialog, final AuthorizationHandler handler) {
		NirvanaEngine.getInstance().synchronizeRemoteData(context, showDialog, true, new NirvanaEngine.SynchronizeRemoteDataDelegate() {
			@Override
			public void onSuccess() {
				handler.onTerminate(user);
			}
			
			@Override
			public void onError(Exception e) {
				handler.onError(e);
			}
		});
	}
	
	/**
	 * start 
	 * @param fromViewController
	 * @param handler
	 */
	public void startFromViewController(final CKViewController fromViewController, final boolean animated, final Handler handler) {
		// First lets check if the current user has a save session
		User savedUser = NirvanaEngine.getInstance().getCurrentUser();
		// Reusing a session needs both a stored user and a non-null auth token; anything else
		// falls through to the front screen.
		if(savedUser != null && savedUser.getAuthToken() != null) {
			
			// We have the current user
			NirvanaEngine.getInstance().setCurrentUser(fromViewController.getContext(), savedUser);
			
			// We will merge data without showing progress Dialog
			doMergeRemoteData(fromViewController.getContext(), savedUser, false, new AuthorizationHandler() {
				@Override
				public void onTerminate(User user) {
					// handler.onTerminate runs once, right below, without waiting for this merge
				}
				
				@Override
				public void onError(Exception e) {
					handler.onError(e);
				}
			});
			
			// And we terminate
			handler.onTerminate(savedUser);
			return;
		}
		
		// No reusable session, so the user must choose login, account creation or bypass.
		presentViewControllerForFront(fromViewController, animated, handler);
	}
	
	/**
	 * first presentation of the flow, offer login or sign in.
	 * @param fromViewController
	 * @param handler
	 */
	void presentViewControllerForFront(final CKViewController fromViewController, final boolean animated, final Handler handler) {
		CKViewController controller = new CKViewController(R.layout.front);
		// Listeners are bound in viewWillAppear, so they are set again each time the front screen
		// reappears, for example after popping back from a form.
		controller.setViewWillAppearHandler(new CKViewController.ViewWillAppearHandler() {
			@Override
			public void viewWillAppear(final CKViewController viewController, boolean animated) {
				Button loginButton = (Button)viewController.getView().findViewById(R.id.authentification_login_button);
				Button createAccountButton = (Button)viewController.getView().findViewById(R.id.authentification_create_account_button);
				
				// This button may be missing from the layout, hence the null check before binding
				// it.
				Button bypassButton = (Button)viewController.getView().findViewById(R.id.authentification_bypass_button);
				
				loginButton.setOnClickListener(new CKSafeClickListener() {
					@Override
					public void onSafeClick(View v) {
						presentViewControllerForAuthentification(viewController, animated, handler);
					}
				});

				createAccountButton.setOnClickListener(new CKSafeClickListener() {
					@Override
					public void onSafeClick(View v) {
						presentViewControllerForCreatingUserAccount(viewController, handler);
					}
				});
				
				if(bypassButton != null) {
					bypassButton.setOnClickListener(new CKSafeClickListener() {
						@Override
						public void onSafeClick(View v) {
							// Bypass stores a blank User as current without contacting the server.
							User newUser = new User();
							NirvanaEngine.getInstance().setCurrentUser(fromViewController.getContext(), newUser);

							// reset soft mode
							fromViewController.getWindow().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

							handler.onTerminate(newUser);
							// Dismisses through fromViewController, the controller that presented
							// the modal, not the front screen inside it.
							fromViewController.dismissModalViewController(true);
						}
					});
				}
			}
		});
		
		controller.getNavigationItem().setTitleIdentifier(R.string.app_name);

		CKNavigationController nav = new CKNavigationController(controller);
        // The front screen sits inside a navigation controller so the forms can be pushed on top
        // of it; the back button is disabled on this root.
        fromViewController.presentModalViewController(nav, CKViewController.ModalPresentationMode.FullScreen, animated)
        		.setBackButtonEnabled(false);
	}
	
	/**
	 * present the login form
	 * @param fromViewController
	 * @param handler
	 */
	void presentViewControllerForAuthentification(final CKViewController fromViewController, final boolean animated, final Handler handler) {
		// The cast throws ClassCastException unless the presenting controller's context is an
		// Activity; the window is needed to change the soft-input mode.
		final Activity mainActivity = (Activity)fromViewController.getContext();
		CKViewController controller = new CKViewController(R.layout.front_login);
		controller.setViewDidAppearHandler(new CKViewController.ViewDidAppearHandler() {
			@Override
			public void viewDidAppear(final CKViewController viewController, boolean animated) {
				final EditText userNameEdit = (EditText)viewController.getView().findViewById(R.id.authentification_username_edittext);
				// Custom selection callbacks need API 11. Returning false from onCreateActionMode
				// stops the text-selection action mode from starting in this field.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					userNameEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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
				      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				          return false;
				      }
				     });
				}
				InputMethodManager imm = (InputMethodManager)viewController.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null) {
					// Forces the keyboard open when the form appears; viewWillDisappear hides it
					// again.
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
				
				userNameEdit.requestFocus();
			}
		});
		controller.setViewWillAppearHandler(new CKViewController.ViewWillAppearHandler() {
			@Override
			public void viewWillAppear(final CKViewController viewController, boolean animated) {

				// reset soft mode
				mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

				TextView forgotLink = (TextView)viewController.getView().findViewById(R.id.authentification_forgot_button);
				forgotLink.setText(viewController.getContext().getResources().getText(R.string.auth_forgotpass_text));
				forgotLink.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// getText returns a CharSequence; the String cast holds only while the
						// resource text has no styling spans.
						Uri uri = Uri.parse((String)viewController.getContext().getResources().getText(R.string.auth_forgotpass_url));
						viewController.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				});
				final Button loginButton = (Button)viewController.getView().findViewById(R.id.authentification_login_button);
				loginButton.setOnClickListener(new CKSafeClickListener() {
					@Override
					public void onSafeClick(View v) {

				        // The selection callbacks are installed again on each click, on top of the
				        // one set in viewDidAppear.
				        final EditText userNameEdit = (EditText)viewController.getView().findViewById(R.id.authentification_username_edittext);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							userNameEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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
						      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
							          return false;
						      }
							 });
						}
				        final EditText passwordEdit = (EditText)viewController.getView().findViewById(R.id.authentification_password_edittext);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							passwordEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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
						      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
							          return false;
						      }
							 });  
						}				        
				        final TextView errorTextView = (TextView)viewController.getView().findViewById(R.id.authentification_error_textview);
				        
				        String username = userNameEdit.getText().toString();
				        String password = passwordEdit.getText().toString();
				        // Both fields must be non-empty. isEmpty checks only length, so a username
				        // of three spaces passes and is submitted.
				        if(username == null || password == null || username.isEmpty() || password.isEmpty()) {
				        	//not correct form, we will not submit
				        	errorTextView.setText(R.string.front_error_all_required);
				        	errorTextView.setVisibility(View.VISIBLE);
				        	return;
				        }
				        errorTextView.setText(null);
			        	errorTextView.setVisibility(View.GONE);
			        	
			        	//disable buttons for now
			        	loginButton.setEnabled(false);
			        	
			        	// Only the MD5 digest from StringUtils goes into UserAuthentification; the
			        	// raw password is not kept.
			        	UserAuthentification authentification = new UserAuthentification(username, StringUtils.getMD5(password));

						// ... do auth
						doLoginAndMergeRemoteData(viewController.getContext(), authentification, new AuthorizationHandler() {
							@Override
							public void onTerminate(User user) {

								// reset soft mode
								fromViewController.getWindow().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

								// The soft-input mode is reset, then the caller is notified, then
								// the modal is dismissed.
								handler.onTerminate(user);

								// go to the CKWindowController
								fromViewController.dismissModalViewController(true);
							}
							
							@Override
							public void onError(Exception e) {
								// Re-enabling the button lets the user retry; the exception
								// message is shown as it is.
								loginButton.setEnabled(true);

								// display a message
								errorTextView.setText(e.getMessage());
					        	errorTextView.setVisibility(View.VISIBLE);
							}
						});
					}
				});
			}
		});
		controller.setViewWillDisappearHandler(new CKViewController.ViewWillDisappearHandler() {
			@Override
			public void viewWillDisappear(CKViewController viewController, boolean animated) {
				InputMethodManager imm = (InputMethodManager)viewController.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null) {
					imm.hideSoftInputFromWindow(viewController.getView().getWindowToken(), 0);
				}
				viewController.getView().clearFocus();
			}
		});
		controller.getNavigationItem().setTitleIdentifier(R.string.authentification);
		fromViewController.getNavigationController().pushViewController(controller, true);
	}

	/**
	 * present the create user account form
	 * @param fromViewController
	 * @param handler
	 */
	@SuppressLint("NewApi")
	void presentViewControllerForCreatingUserAccount(final CKViewController fromViewController, final Handler handler) {
		// Same cast requirement as the login form: the context must be an Activity.
		final Activity mainActivity = (Activity)fromViewController.getContext();
		CKViewController controller = new CKViewController(R.layout.front_create);
		controller.setViewDidAppearHandler(new CKViewController.ViewDidAppearHandler() {
			@SuppressLint("NewApi")
			@Override
			public void viewDidAppear(final CKViewController viewController, boolean animated) {
				final EditText firstNameEdit = (EditText)viewController.getView().findViewById(R.id.new_user_firstname_edittext);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					firstNameEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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
				      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				          return false;
				      }
				     });  
				}
				InputMethodManager imm = (InputMethodManager)viewController.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null) {
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
				
				firstNameEdit.requestFocus();
			}
		});
		controller.setViewWillAppearHandler(new CKViewController.ViewWillAppearHandler() {
			@Override
			public void viewWillAppear(final CKViewController viewController, boolean animated) {
				// reset soft mode
				mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				
				TextView termsLink = (TextView)viewController.getView().findViewById(R.id.authentification_terms_button);
				termsLink.setText(viewController.getContext().getResources().getText(R.string.auth_terms_text));
				//disable text selection actions
				final EditText userNameEdit = (EditText)viewController.getView().findViewById(R.id.new_user_username_edittext);
				final EditText passwordEdit = (EditText)viewController.getView().findViewById(R.id.new_user_password_edittext);
				final EditText firstNameEdit = (EditText)viewController.getView().findViewById(R.id.new_user_firstname_edittext);
				final EditText lastNameEdit = (EditText)viewController.getView().findViewById(R.id.new_user_lastname_edittext);
				final EditText emailEdit = (EditText)viewController.getView().findViewById(R.id.new_user_email_edittext);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// One callback instance is shared by all five fields; it keeps no state.
					ActionMode.Callback noSelectionCallback = new ActionMode.Callback() {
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
				      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				          return false;
				      }
				     };
					userNameEdit.setCustomSelectionActionModeCallback(noSelectionCallback);
					passwordEdit.setCustomSelectionActionModeCallback(noSelectionCallback);
					firstNameEdit.setCustomSelectionActionModeCallback(noSelectionCallback);
					lastNameEdit.setCustomSelectionActionModeCallback(noSelectionCallback);
					emailEdit.setCustomSelectionActionModeCallback(noSelectionCallback);
				}
				termsLink.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri uri = Uri.parse((String)viewController.getContext().getResources().getText(R.string.auth_terms_url));
						viewController.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				});
				
				final Button createAccountButton = (Button)viewController.getView().findViewById(R.id.new_user_create_account_button);
				createAccountButton.setOnClickListener(new CKSafeClickListener() {
					@Override
					public void onSafeClick(View v) {
				        final EditText userNameEdit = (EditText)viewController.getView().findViewById(R.id.new_user_username_edittext);
				        final EditText passwordEdit = (EditText)viewController.getView().findViewById(R.id.new_user_password_edittext);
				        final EditText firstNameEdit = (EditText)viewController.getView().findViewById(R.id.new_user_firstname_edittext);
				        final EditText lastNameEdit = (EditText)viewController.getView().findViewById(R.id.new_user_lastname_edittext);
				        final EditText emailEdit = (EditText)viewController.getView().findViewById(R.id.new_user_email_edittext);
				        final TextView errorTextView = (TextView)viewController.getView().findViewById(R.id.new_user_error_textview);
				        
				        String username = userNameEdit.getText().toString();
				        String password = passwordEdit.getText().toString();
				        String firstName = firstNameEdit.getText().toString();
				        String lastName = lastNameEdit.getText().toString();
				        String emailAddress = emailEdit.getText().toString();
				        
				        // All five fields must be non-empty; as on the login form, whitespace-only
				        // values pass.
				        if(username == null || password == null || firstName == null || lastName == null || emailAddress == null||
				        		username.isEmpty() || password.isEmpty() || firstName.isEmpty() || lastName.isEmpty()|| emailAddress.isEmpty()) {
				        	//not correct form, we will not submit
				        	errorTextView.setText(R.string.front_error_all_required);
				        	errorTextView.setVisibility(View.VISIBLE);
				        	return;
				        }
				        
				        User newUser = new User();
				        newUser.setUsername(username);
				        // The digest is stored on the User, and the login below reuses the
				        // returned user's username and hashed password, so the password is not
				        // hashed twice.
				        newUser.setHashedPassword(StringUtils.getMD5(password));
				        newUser.setName(firstName);
				        newUser.setLastName(lastName);
				        newUser.setEmail(emailAddress);
				        
				        errorTextView.setText(null);
			        	errorTextView.setVisibility(View.GONE);
				        
			        	// disable buttons for now
			        	createAccountButton.setEnabled(false);
			        	
			        	// This dialog is cancelled on each outcome below. It is separate from the
			        	// dialog that doLoginAndMergeRemoteData shows and cancels.
			        	NestedProgessDialog.show(viewController.getContext(), R.string.creating_user_in_process);
			        	
						NirvanaWebService.createUserAccount(viewController.getContext(), newUser, new NirvanaWebService.CreateUserAccountHandler() {
							@Override
							public void onSucces(User user) {
								UserAuthentification authentification = new UserAuthentification(user.getUsername(), user.getHashedPassword());
								
								//... do auth
								doLoginAndMergeRemoteData(viewController.getContext(), authentification, new AuthorizationHandler() {
									@Override
									public void onTerminate(User user) {

										// reset soft mode
										fromViewController.getWindow().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

										NestedProgessDialog.cancel();
										
										//go to the CKWindowController
										fromViewController.dismissModalViewController(true);
										handler.onTerminate(user);
									}
									
									@Override
									public void onError(Exception e) {
										// A login or merge failure after the account was created
										// re-enables the button, so pressing it again submits a
										// second account creation.
										createAccountButton.setEnabled(true);
										errorTextView.setText(e.getMessage());
							        	errorTextView.setVisibility(View.VISIBLE);
										NestedProgessDialog.cancel();
									}
								});
							}

							@Override
							public void onProgress(float progressPercent) {
							}
							
							@Override
							public void onError(Exception e) {
								createAccountButton.setEnabled(true);
								
								// display a message
								errorTextView.setText(e.getMessage());
					        	errorTextView.setVisibility(View.VISIBLE);
					        	NestedProgessDialog.cancel();
							}
						});
					}
				});
			}
		});
		
		controller.setViewWillDisappearHandler(new CKViewController.ViewWillDisappearHandler() {
			@Override
			public void viewWillDisappear(CKViewController viewController, boolean animated) {
				InputMethodManager imm = (InputMethodManager)viewController.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard that viewDidAppear forced open and drops focus before the
				// form leaves.
				imm.hideSoftInputFromWindow(viewController.getView().getWindowToken(), 0);
				viewController.getView().clearFocus();
			}
		});
		controller.getNavigationItem().setTitleIdentifier(R.string.create_new_user);
		fromViewController.getNavigationController().pushViewController(controller, true);
	}
	
	/**
	 * authorization specific handler
	 */
	public static interface AuthorizationHandler {
		/**
		 * Internal callback for the login and merge steps; in startFromViewController its
		 * onTerminate is deliberately left empty.
		 */
		public void onTerminate(User user);
		public void onError(Exception e);
	}
	
	/**
	 * generic flow handler
	 */
	public static interface Handler {
		/**
		 * Called with the reused, logged-in, newly created or blank bypass user.
		 */
		public void onTerminate(User user);
		public void onError(Exception e);
	}
}
