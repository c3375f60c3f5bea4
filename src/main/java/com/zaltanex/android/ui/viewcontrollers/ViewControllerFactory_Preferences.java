/*
 * Builds the settings screens as list sections bound to properties of the UserPreferences
 * singleton through CKProperty objects, so each row reads and writes a named preference. The
 * package-level section builders return ready ListSection objects, and the public factory methods
 * pick and order those sections for one screen. Each screen is a CKFormListViewController whose
 * will-appear handler finds the ListSectionView and passes it to a
 * UserPreferencesControllerHandler, which builds fresh sections and installs them with
 * setSections. The info section also reads the app's version name, opens a web page and starts a
 * feedback email carrying that version and the current user's name and email.
 */
package com.zaltanex.android.ui.viewcontrollers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zaltanex.android.NirvanaEngine;
import com.zaltanex.android.R;
import com.zaltanex.android.models.UserPreferences;
import com.zaltanex.android.ui.listrows.ListRowFactory_Property;
import com.zaltanex.android.ui.listrows.ListRowFactory_Standard;
import com.zaltanex.android.ui.listrows.ListRowFactory_Standard.ListRowSelectionHandler;
import com.zaltanex.android.ui.listrows.ListRowFactory_Standard.StandardListRowSetupHandler;
import com.zaltanex.android.ui.listsections.ListSectionFactory_Enums;
import com.zaltanex.android.ui.listsections.ListSectionFactory_Standard;
import com.obnovia.appcorekit.kvo.CKProperty;
import com.obnovia.appcorekit.ui.CKFormListViewController;
import com.obnovia.appcorekit.ui.ListRow;
import com.obnovia.appcorekit.ui.ListSection;
import com.obnovia.appcorekit.ui.ListSectionView;
import com.obnovia.appcorekit.ui.controller.CKViewController;
import com.obnovia.appcorekit.ui.controller.CKViewController.ViewWillAppearHandler;

import java.util.List;
import java.util.Vector;

@SuppressWarnings("unused")
public class ViewControllerFactory_Preferences {
	
	/**
	 * Create a list section for choosing between the collapsed and expanded appearance.
	 * @param context
	 */
	static ListSection createSectionForEditingAppearanceInUserPreference(Context context) {
		// Both rows bind the same "expanded" property. This row is labelled collapsed and stands
		// for expanded == false.
		ListRow collapsedRow = ListRowFactory_Property.createToggleListRowForProperty(
				R.string.collapsed, 
				new CKProperty(UserPreferences.getInstance(), "expanded"), 
				false, 
				context);

		// Passes true, so this row stands for expanded == true and pairs with the row above as a
		// two-way choice.
		ListRow expandedRow = ListRowFactory_Property.createToggleListRowForProperty(
				R.string.expanded, 
				new CKProperty(UserPreferences.getInstance(), "expanded"), 
				true, 
				context);
		
		// Insertion order is display order: collapsed above expanded.
		List<ListRow> rows = new Vector<ListRow>();
		rows.add(collapsedRow);
		rows.add(expandedRow);
		
		return ListSectionFactory_Standard.createListSection(
				R.string.appearance, 
				rows, 
				context);
	}

	/**
	 * Create a list section for editing next task grouping setting 
	 * 
	 * @param context
	 */
	static ListSection createSectionForEditingNextTaskGroupingInUserPreference(Context context) {
		// Title, choice array resource and bound property are handed to the enum factory, which
		// builds the rows; the three remaining enum sections follow the same pattern with their
		// own property names.
		return ListSectionFactory_Enums.createSectionForEditingEnumProperty(
				R.string.grouping_next, 
				R.array.ENextTasksGrouping,
				new CKProperty(UserPreferences.getInstance(), "nextTaskGrouping"), 
				context);
	}

	/**
	 * Create a list section for editing the focus task grouping setting
	 * 
	 * @param context
	 */
	static ListSection createSectionForEditingFocusTaskGroupingInUserPreference(Context context) {
		return ListSectionFactory_Enums.createSectionForEditingEnumProperty(
				R.string.grouping_focus, 
				R.array.EFocusTasksGrouping, 
				new CKProperty(UserPreferences.getInstance(), "focusTaskGrouping"), 
				context);
	}

	/**
	 * Create a list section for editing the sorting option
	 * 
	 * @param context -
	 *            The context in which this section is being created
	 * @return List Section
	 */
	static ListSection createSectionForEditingSortingOptionInUserPreference(
			Context context) {
		return ListSectionFactory_Enums.createSectionForEditingEnumProperty(
				R.string.sorting,
				R.array.ESortingOption, 
				new CKProperty(UserPreferences.getInstance(), "sortingOption"),
				context);
	}
	
	/**
	 * Create a list section for editing the task removal option
	 * 
	 * @param context -
	 *            The context in which this section is being created
	 * @return List Section
	 */
	static ListSection createSectionForEditingRemoveOptionInUserPreference(
			Context context) {
		return ListSectionFactory_Enums.createSectionForEditingEnumProperty(
				R.string.removing,
				R.array.ETaskRemoveOption, 
				new CKProperty(UserPreferences.getInstance(), "taskRemoveOption"),
				context);
	}
	

	/**
	 * Create a list section for editing the MenuDisplayProjectOption user preference
	 * @param context
	 */
	static ListSection createSectionForEditingDisplayProjectsOptionInUserPreference(Context context) {
		return ListSectionFactory_Enums.createSectionForEditingEnumProperty(
				R.string.display_projects, 
				R.array.EMenuDisplayProjectOption, 
				new CKProperty(UserPreferences.getInstance(), "menuDisplayProjectOption"),
				context);
	}

	
	/**
	 * Create a list section for editing the MenuDisplayCountOption user preference
	 * @param context
	 */
	static ListSection createSectionForEditingDisplayCountOptionInUserPreference(Context context) {
		// Starts from the ordinary enum section and then appends an explanatory footer row after
		// its choice rows.
		ListSection section = ListSectionFactory_Enums.createSectionForEditingEnumProperty(
				R.string.display_counts, 
				R.array.EMenuDisplayCountOption, 
				new CKProperty(UserPreferences.getInstance(), "menuDisplayCountOption"),
				context);
		
		// Runs when the footer row's view is set up and centres its subtitle text view, the same
		// treatment the version row gets in the info section.
		StandardListRowSetupHandler setupHandler = new StandardListRowSetupHandler() {
			@Override
			public void onSetupView(ListRow row, View view, Object data) {
				TextView subtitleText = (TextView) view.findViewById(R.id.list_row_standard_subtitle);
				subtitleText.setGravity(Gravity.CENTER_HORIZONTAL);
			}
		};
		// Only the fourth argument is filled, the same slot the version row uses for its label,
		// and no selection handler is given.
		ListRow footerRow = ListRowFactory_Standard.createStandardListRow(
				null, null, null, 
				context.getResources().getString(R.string.count_option_footer), 
				null, 
				context, setupHandler, null);
		// The footer is text only, so it is made non-selectable and tapping it does nothing.
		footerRow.setSelectable(false);
		
		Vector<ListRow> subtitleRows = new Vector<ListRow>();
		subtitleRows.add(footerRow);
		// addRows appends, so the footer lands below all rows created by the enum factory.
		section.addRows(subtitleRows);
		return section;
	}


	/**
	 * Create List Section for Info
	 * @param context
	 */
	static ListSection createSectionForInfo(Context context) {
    
		Vector<ListRow> rows = new Vector<ListRow>();

		// Assigned in two branches, so it cannot be captured by the anonymous handler below; the
		// final copy further down exists for that.
		String versionNumString;
		try {
			// Looks up this app's own package with flags 0, which is enough to read versionName.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionNumString = pInfo.versionName;
		} catch (Exception e) {
			versionNumString = "1.0";
			e.printStackTrace();
		}
		final String versionNumStringFinal = versionNumString;
		
		// Tapping the row parses a URL from a string resource and opens it with ACTION_VIEW; the
		// accessory tap is ignored.
		ListRowSelectionHandler selectHandler = new ListRowSelectionHandler() {
			@Override
			public void onAccessorySelect(ListRow row, Object data) {
				// Do nothing here.
			}
			@Override
			public void onSelect(ListRow row, Object data) {
	            Uri uri = Uri.parse((String) context.getResources().getText(R.string.nir_visit_on_the_web_url));
	            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}    				
		};
		// The label goes in the third argument; no setup handler is needed because this row keeps
		// its default look.
		ListRow goToZaltaNex = ListRowFactory_Standard.createStandardListRow(
				null,
				null, 
				context.getResources().getString(R.string.nir_visit_on_the_web_text), 
				null, 
				null, 
				context,
				null,
				selectHandler);		
		
		// Reassigning the variable is harmless: the previous handler object was already passed to
		// the web row and stays attached to it.
		selectHandler = new ListRowSelectionHandler() {
			@Override
			public void onAccessorySelect(ListRow row, Object data) {
				// Do nothing here.
			}
			@Override
			public void onSelect(ListRow row, Object data) {
				// Title and subject read the same string resource; the title is used for the
				// chooser dialog.
				final String mTitle = context.getResources().getString(R.string.nir_send_feedback);				
				// User name and email are read when the row is tapped, not when the section is
				// built, so they reflect the user current at that moment.
				final String mUserName = NirvanaEngine.getInstance().getCurrentUser().getUsername();
				final String mUserEmail = NirvanaEngine.getInstance().getCurrentUser().getEmail();
				final String mSendToEmail = context.getResources().getString(R.string.nir_send_to_email);
				final String mSubject = context.getResources().getString(R.string.nir_send_feedback);
				// Starts with two blank lines before the separator so the user can type above it;
				// with the fallback version the block reads "version: Android 1.0", then the user
				// and email lines.
				final String mBody = "\n\n-----------------------\n"
					+ "version: Android " + versionNumStringFinal + "\n"
					+ "user: " + mUserName + "\n"
					+ "email: " + mUserEmail;
				
				final Intent intent = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 MIME type narrows the chooser to apps that handle email.
				intent.setType("message/rfc822");
				// EXTRA_EMAIL takes an array of recipients, here a single address from a string
				// resource.
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mSendToEmail});
				intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
				intent.putExtra(Intent.EXTRA_TEXT, mBody);
				// Wrapping the intent in a chooser shows the app picker with the feedback title
				// instead of launching a default handler directly.
				context.startActivity(Intent.createChooser(intent, mTitle));
			}    				
		};
		ListRow sendFeedback = ListRowFactory_Standard.createStandardListRow(
				null,
				null, 
				context.getResources().getString(R.string.nir_send_feedback), 
				null, 
				null, 
				context,
				null,
				selectHandler);				

		StandardListRowSetupHandler handler = new StandardListRowSetupHandler() {
			@Override
			public void onSetupView(ListRow row, View view, Object data) {
				TextView subtitleTxt = (TextView) view.findViewById(R.id.list_row_standard_subtitle);
				subtitleTxt.setGravity(Gravity.CENTER_HORIZONTAL);
			}				
		};
		// Joins the version string resource, a space and the version name, for example the
		// resource text followed by " 1.0" when the lookup failed.
		final String versionNumLabel = context.getResources().getString(R.string.nir_version) + " " + versionNumStringFinal;
		ListRow versionNum = ListRowFactory_Standard.createStandardListRow(
				null,
				null, 
				null, 
				versionNumLabel, 
				null, 
				context,
				handler,
				null);				
		// Display only, so the version row cannot be selected.
		versionNum.setSelectable(false);
		
		// Rows appear in this order: web link, feedback, version.
		rows.add(goToZaltaNex);
		rows.add(sendFeedback);
		rows.add(versionNum);
		
		// Unlike the other sections this uses the overload with a null first argument plus a
		// literal string, passing the three rows in the order added.
		return ListSectionFactory_Standard.createListSection(null, "nirvana", rows, context);    	
    }
	
	//--------------------------------------------------------------------------------------------------------------------
	// === Preference View Controllers ====
	
	/**
	 * Factory Method for Controller and Handler Creation Methods
	 * @param controllerHandler Method to Setup the List View
	 * @return UI View Controller
	 */
	static CKViewController createViewControllerForUserPreferences(final UserPreferencesControllerHandler controllerHandler) {
		

	    // Inflates list_section_activity and uses the list_section id as its list view, the same
	    // id looked up on appearance.
	    final CKFormListViewController listViewController = new CKFormListViewController(
	    		R.layout.list_section_activity, R.id.list_section);
	    
		// Runs on every appearance, so the handler rebuilds the sections each time and the rows
		// are bound afresh to UserPreferences.
		final ViewWillAppearHandler willAppearHandler = new ViewWillAppearHandler() {
			@Override
			public void viewWillAppear(CKViewController viewController,
					boolean animated) {
				// Relies on the inflated layout holding a ListSectionView under list_section; the
				// cast fails otherwise.
				ListSectionView listView = (ListSectionView) viewController.getView().findViewById(R.id.list_section);
				// A null controllerHandler leaves the list with no sections rather than failing.
				if (controllerHandler != null) {
					controllerHandler.onSetupListView(viewController, listView);
				}
				
			}
		};
		// The handler must be registered before the controller is returned so it is in place for
		// the first appearance.
		listViewController.setViewWillAppearHandler(willAppearHandler);

		return listViewController;
	}

	/**
	 * View Controller for Editing Standard User Preferences
	 */
	public static CKViewController createViewControllerForEditingStandardUserPreferences() {
	    
		// Standard screen: only the collapsed or expanded appearance choice.
		return createViewControllerForUserPreferences(new UserPreferencesControllerHandler() {
			@Override
			public void onSetupListView(CKViewController viewController, ListSectionView listView) {
				
		    	List<ListSection> sections = new Vector<ListSection>();
		    	sections.add(createSectionForEditingAppearanceInUserPreference(listView.getContext()));
		    	listView.setSections(sections);

			}	});
	}

	/**
	 * View Controller for Editing Next Tasks User Preferences
	 */
	public static CKViewController createViewControllerForEditingNextUserPreferences() {
	    
		// Next-tasks screen: appearance, then next-task grouping.
		return createViewControllerForUserPreferences(new UserPreferencesControllerHandler() {
			@Override
			public void onSetupListView(CKViewController viewController, ListSectionView listView) {
				
		    	List<ListSection> sections = new Vector<ListSection>();
		    	sections.add(createSectionForEditingAppearanceInUserPreference(listView.getContext()));
		    	sections.add(createSectionForEditingNextTaskGroupingInUserPreference(listView.getContext()));
		    	listView.setSections(sections);

			}	});
	}

	/**
	 * View Controller for Editing Focus Tasks User Preferences
	 */
	public static CKViewController createViewControllerForEditingFocusUserPreferences() {
	    
		// Focus screen: appearance, focus-task grouping and sorting, in that order.
		return createViewControllerForUserPreferences(new UserPreferencesControllerHandler() {
			@Override
			public void onSetupListView(CKViewController viewController, ListSectionView listView) {
				
		    	List<ListSection> sections = new Vector<ListSection>();
		    	sections.add(createSectionForEditingAppearanceInUserPreference(listView.getContext()));
		    	sections.add(createSectionForEditingFocusTaskGroupingInUserPreference(listView.getContext()));
		    	sections.add(createSectionForEditingSortingOptionInUserPreference(listView.getContext()));
		    	listView.setSections(sections);

			}	});
	}
	
	
	/**
	 * View Controller for Editing Project User Preferences
	 */
	public static CKViewController createViewControllerForEditingProjectsUserPreferences() {
	    // Projects screen: appearance and sorting, with no grouping section.
	    return createViewControllerForUserPreferences(new UserPreferencesControllerHandler() {
			@Override
			public void onSetupListView(CKViewController viewController, ListSectionView listView) {
				
		    	List<ListSection> sections = new Vector<ListSection>();
		    	sections.add(createSectionForEditingAppearanceInUserPreference(listView.getContext()));
		    	sections.add(createSectionForEditingSortingOptionInUserPreference(listView.getContext()));
		    	listView.setSections(sections);
		    	
			}	});
	}
	
	/**
	 * View Controller for Editing Application User Preferences
	 */
	public static CKViewController createViewControllerForEditingApplicationUserPreferences() {
	    // Application screen: count display with its footer, project display, then the info rows
	    // for web, feedback and version.
	    return createViewControllerForUserPreferences(new UserPreferencesControllerHandler() {
			@Override
			public void onSetupListView(CKViewController viewController, ListSectionView listView) {
				
		    	List<ListSection> sections = new Vector<ListSection>();
		    	sections.add(createSectionForEditingDisplayCountOptionInUserPreference(listView.getContext()));
		    	sections.add(createSectionForEditingDisplayProjectsOptionInUserPreference(listView.getContext()));
		    	sections.add(createSectionForInfo(listView.getContext()));
		    	listView.setSections(sections);
		    	
			}	});
	}	
	
	//======================================================
	// Preference View Controller Models
	
	interface UserPreferencesControllerHandler {
		/**
		 * Called with the appearing controller and its list view; each implementation here builds
		 * its sections from listView's context and installs them with setSections.
		 */
		public void onSetupListView(CKViewController viewController, 
				ListSectionView listView);	
	}
}
