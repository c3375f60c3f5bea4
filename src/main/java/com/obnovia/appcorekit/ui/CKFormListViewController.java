package com.obnovia.appcorekit.ui;

import android.content.Context;
import android.widget.LinearLayout;

import com.obnovia.appcorekit.ui.controller.CKViewController;

/**
 * List view controller. This view controller load a ListSectionView in its ViewController view along with optional additional views.
 */
public class CKFormListViewController extends CKViewController {

	/**
	 * View of sections displayed as list.
	 */
	protected ListSectionView listView = null;

	/**
	 * Identifier of the list view in the controller layout. If negative, a list view is created and added to the controller
	 * view, which must then be a LinearLayout.
	 */
	protected int listSectionViewIdentifier;


	/**
	 * Contains the sections as set before the view is loaded. After the view has been loaded, sections can be retrieved from list view. When the view is unloaded, as a memory saving practice, sections are copied from the list view to this variable
	 * before setting list view sections to null.
	 */
	protected java.util.List<ListSection> sections;


	/**
	 * Class constructor. Initializes the viewer. Calls the super constructor with no parameter but does not assign any views.
	 */
	public CKFormListViewController() {
		super();
		// -1 means no identifier: viewDidLoad then creates the list view and adds it to the
		// content view, which must be a LinearLayout.
		this.listSectionViewIdentifier = -1;
	}


	/**
	 * Class constructor. Initializes the viewer. Calls the super constructor with specified parameters.
	 * 
	 * @param contentViewIdentifier View of this view controller.
	 * @param listSectionViewIdentifier Identifier of the list view in the content view.
	 */
	public CKFormListViewController(int contentViewIdentifier, int listSectionViewIdentifier) {
		super(contentViewIdentifier);
		this.listSectionViewIdentifier = listSectionViewIdentifier;
	}


	/**
	 * The list view contained by the view controller.
	 * 
	 * @return The list view of this view controller.
	 */
	public ListSectionView getListView() {
		return this.listView;
	}


	/**
	 * Finalize call before garbage collection.
	 */
	@Override
	protected void finalize() throws Throwable {
		// Drops the references to sections and the list view before finalizing.
		this.sections = null;
		this.listView = null;
		super.finalize();
	}


	/*************************************************************************************************/
	/* View life-cycle
	 */

	/**
	 * Retrieves or creates the list view and applies the sections and the editing state to it.
	 */
	@Override
	protected void viewDidLoad(Context context) {

		// Retrieves the list view from its identifier.
		if (this.listSectionViewIdentifier >= 0) {
			// Yes: retrieves the view by its identifier.
			this.listView = (ListSectionView) this.view.findViewById(this.listSectionViewIdentifier);
		} else {
			// No: creates a view to attach it to the content view.
			this.listView = new ListSectionView(context);
			// Throws ClassCastException if the content view is not a LinearLayout.
			LinearLayout layout = (LinearLayout) this.view;
			layout.addView(this.listView, new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}

		// Sets the value to the newly created view controller view.
		this.listView.setSections(this.sections);
		// Carries over an editing state set before the view loaded.
		this.listView.setEditing(this.editing);
		// The touches are disabled. They are activated when the view has appeared.
		this.listView.setTouchEnabled(false);

		// The list view is fully configured before the superclass hook runs.
		super.viewDidLoad(context);
	}


	/**
	 * Unloads the view. After this call, the view controller is left in unloaded state, no methods are called. All UI resources
	 * that can be recreated when loading should be destroyed at this point to save memory.
	 */
	@Override
	protected void viewDidUnload() {
		// If possible, sets the sections before unloading the list view.
		if (this.listView != null) {
			// Stores the sections.
			this.sections = this.listView.getSections();
			// The controller now holds the sections in its own field, and the list view releases
			// its reference to them.
			this.listView.setSections(null);
		}
		super.viewDidUnload();
	}


	/************************************************************************************/
	/* View life cycle
	 */

	/**
	 * Indicates that the view is about to be added to the view list of the parent window after a call to Push or to be removed
	 * from view list of parent window after a call to Pop. It happens before the animation is applied.
	 * 
	 * @param animated True if the appearing or disappearing will be animated, false otherwise. Animation is used when calling
	 *            Push or Pop.
	 */
	@Override
	public void viewWillAppear(boolean animated) {
		super.viewWillAppear(animated);
		// Touches stay disabled from here until viewDidAppear, so no row can be tapped during the
		// appearing transition.
		this.listView.setTouchEnabled(false);
	}


	/**
	 * Indicates that the view has been added to the view list of the parent window after a call to Push or removed from the
	 * view list of the parent window after a call to Pop. It happens after the animation.
	 * 
	 * @param animated True if the appearing or disappearing was animated, false otherwise. Animation is used when calling Push
	 *            or Pop.
	 */
	@Override
	public void viewDidAppear(boolean animated) {
		super.viewDidAppear(animated);
		// Re-enables touches only once the view is fully displayed.
		this.listView.setTouchEnabled(true);
	}


	/*********************************************************************************************************/
	/* Sections
	 */


	/**
	 * Returns the sections of the list view if there is one. If not, sections property is returned instead.
	 * 
	 * @return The sections of this table.
	 */
	public java.util.List<ListSection> getSections() {
		// The list view is preferred while the view is loaded; otherwise the stored field is returned.
		return this.isViewLoaded() ? this.listView.getSections() : this.sections;
	}


	/**
	 * Sets the sections of this table. If the list view is loaded, the list view sections are directly set, else sections are
	 * keept to be set to the list view when it loads.
	 * 
	 * @param sections The sections of this table.
	 */
	public void setSections(java.util.List<ListSection> sections) {
		// The field is always updated, so the sections survive a later load of the view.
		this.sections = sections;
		// The list view exists only while the view is loaded.
		if (this.isViewLoaded()) {
			this.listView.setSections(sections);
		}
	}


	@Override
	public void setEditing(boolean editing, boolean animated) {
		super.setEditing(editing, animated);
		if (this.isViewLoaded()) {
			// The superclass records the state; the list view gets it directly only when loaded,
			// and viewDidLoad applies it otherwise.
			this.listView.setEditing(editing);
		}
	}

}
