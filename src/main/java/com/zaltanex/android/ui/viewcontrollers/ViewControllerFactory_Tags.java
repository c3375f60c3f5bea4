package com.zaltanex.android.ui.viewcontrollers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.zaltanex.android.NirvanaEngine;
import com.zaltanex.android.NirvanaEngine.UpdateHandler;
import com.zaltanex.android.R;
import com.zaltanex.android.database.NirvanaDatabase_Count;
import com.zaltanex.android.database.NirvanaDatabase_Tag;
import com.zaltanex.android.database.NirvanaDatabase_Tag.QueryTagsDelegate;
import com.zaltanex.android.models.Filters;
import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.Tag.ETagType;
import com.zaltanex.android.models.TagsContainer;
import com.zaltanex.android.models.Task;
import com.zaltanex.android.ui.AreaSpinner;
import com.zaltanex.android.ui.IconFactory;
import com.zaltanex.android.ui.listrows.ListRowFactory_Property;
import com.zaltanex.android.ui.listrows.ListRowFactory_Standard;
import com.zaltanex.android.ui.listrows.ListRowFactory_Standard.ListRowSelectionHandler;
import com.zaltanex.android.ui.listrows.ListRowFactory_Tags;
import com.zaltanex.android.ui.listrows.ListRowFactory_Task_Editing;
import com.zaltanex.android.ui.listrows.ListRowFactory_Toggle;
import com.zaltanex.android.ui.listrows.ListRowFactory_Toggle.ToggleListRowHandler;
import com.zaltanex.android.ui.listsections.ListSectionFactory_Standard;
import com.zaltanex.android.ui.viewcontrollers.ViewControllerFactory_Standard.ViewControllerIntentDelegate;
import com.obnovia.appcorekit.kvo.CKObject;
import com.obnovia.appcorekit.kvo.CKProperty;
import com.obnovia.appcorekit.ui.CKFormListViewController;
import com.obnovia.appcorekit.ui.CKSafeClickListener;
import com.obnovia.appcorekit.ui.ListRow;
import com.obnovia.appcorekit.ui.ListSection;
import com.obnovia.appcorekit.ui.ListSectionView;
import com.obnovia.appcorekit.ui.controller.CKViewController;
import com.obnovia.appcorekit.ui.controller.CKViewController.ViewDidAppearHandler;
import com.obnovia.appcorekit.ui.controller.CKViewController.ViewDidLoadHandler;
import com.obnovia.appcorekit.ui.controller.CKViewController.ViewDidUnloadHandler;
import com.obnovia.appcorekit.ui.controller.CKViewController.ViewWillDisappearHandler;

import java.util.List;
import java.util.Vector;

/**
 * Builds the view controllers for browsing, filtering, creating and picking tags. Every screen
 * reports user actions through a ViewControllerIntentDelegate as an enum ordinal plus a value.
 * Each handler checks the delegate for null, so a screen built without one still shows its rows
 * but ignores taps.
 */
public class ViewControllerFactory_Tags {
	
    /*
     * Various intents used for the list of tags view
     */
    public enum TagsListIntent {
    	/**
    	 * Receivers get ordinal() of these constants, not the constants themselves, so reordering
    	 * or inserting a constant changes the numbers every receiver switches on. The same holds
    	 * for the other intent enums in this class.
    	 */
    	OnSelectTag,
    	OnCreateNewTag,
    	OnDisplayMenu,
    	OnDisplayTasksForAllTags,
    }
    
    /*
     * Delegate for receiving setup events for the tag list view 
     */
    public interface TagListViewControllerDelegate {
    	/**
    	 * Called on first load and again after every engine update. Implementations must rebuild
    	 * the whole list and any title view from scratch each time, never append to what is
    	 * already there.
    	 */
    	void onSetupListView(CKViewController viewController, ListSectionView listView, ListRowSelectionHandler listRowSelectionHandler);
    }
    
    /*
     * The view controller which displays the tag list view, such as the list contexts view.
     * This view basically displays a list of tag sections. This view has customizable section rows through the delegate.
     */
    static CKViewController createViewControllerForListOfTags(int newTagTextIdentifier, final ViewControllerIntentDelegate intentHandler, final TagListViewControllerDelegate tagListHandler) {
    	// setup the view controller
    	final CKFormListViewController listViewController = new CKFormListViewController(R.layout.list_section_activity, R.id.list_section);    	
    	
    	// list handler
		final ListRowSelectionHandler listRowHandler = new ListRowSelectionHandler() {
		    
		    /*
		     * When the row is selected
		     */
		    @Override
		    public void onSelect(ListRow row, Object value)  {
		    	// fire the intent
		        if(null != intentHandler) intentHandler.onIntent(listViewController, TagsListIntent.OnSelectTag.ordinal(), value);
		    }
		    
		    /*
		     * When the accessory button is pressed
		     */
		    @Override
		    public void onAccessorySelect(ListRow row, Object value)  {
		        
		    }
		};
    	
		// engine update handler
		final UpdateHandler updateHandler = new UpdateHandler() {
			// Registered in viewDidLoad and unregistered in viewDidUnload, so this runs only while
			// the view exists and getView() can find the list.
			@Override
			public void onEngineUpdate() {
				if(null != tagListHandler) {
					// get the list view
			        ListSectionView listView = (ListSectionView)listViewController.getView().findViewById(R.id.list_section);
					tagListHandler.onSetupListView(listViewController, listView, listRowHandler);
				}
			}
		};
		
		// setup the view did load hander
    	listViewController.setViewDidLoadHandler(new ViewDidLoadHandler() {			
			// The list is filled first, then the toolbar is built, and the engine hook is added
			// last. Updates therefore start only once the list view and toolbar are in place.
			@Override
			public void viewDidLoad(CKViewController viewController, Context context) {
		        // setup the list
		        if(null != tagListHandler) {
					// get the list view
			        ListSectionView listView = (ListSectionView)viewController.getView().findViewById(R.id.list_section);
		        	tagListHandler.onSetupListView(viewController, listView, listRowHandler);
		        }
		        
		        // setup the toolbar
		    	LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with a null parent, so the inflater does not apply layout attributes on
				// the root of the toolbar layout.
				View toolbar = vi.inflate(R.layout.toolbar_task_list, null);
				
				// setup the new task button
				ImageButton createTaskButton = (ImageButton)toolbar.findViewById(R.id.toolbar_task_list_create_new_task);
				createTaskButton.setOnClickListener(new CKSafeClickListener() {
					@Override
					public void onSafeClick(View v) {
						if(null != intentHandler) {
							intentHandler.onIntent(listViewController, TagsListIntent.OnCreateNewTag.ordinal(), null);
						}
					}
				});
				
				// setup the menu button
				ImageButton displayMenuButton = (ImageButton)toolbar.findViewById(R.id.toolbar_task_list_display_menu);
				displayMenuButton.setOnClickListener(new CKSafeClickListener() {
					@Override
					public void onSafeClick(View v) {
						if(null != intentHandler) {
							intentHandler.onIntent(listViewController, TagsListIntent.OnDisplayMenu.ordinal(), null);
						}			
					}
				});

				// no filters for the section
				LinearLayout toolbarFilters = (LinearLayout)toolbar.findViewById(R.id.toolbar_filters);
				// The tag list has no filters, so the filter strip of this shared toolbar layout
				// is hidden instead of removed.
				toolbarFilters.setVisibility(View.GONE);
				
				// disable the show/hide filters button
				ImageButton showHideFiltersButton = (ImageButton)toolbar.findViewById(R.id.toolbar_task_show_hide_filters);
				// Kept in the layout but disabled, because this screen has nothing to show or
				// hide.
				showHideFiltersButton.setEnabled(false);
				
				// disable the preferences button
				ImageButton preferencesButton = (ImageButton)toolbar.findViewById(R.id.toolbar_task_list_preferences);
				preferencesButton.setEnabled(false);
				
				// set the toolbar
				viewController.getNavigationItem().setToolbar(toolbar);
				
				/*
				 * Hook up to engine updates
				 */
				NirvanaEngine.getInstance().registerUpdateHandler(updateHandler);
			}
		});
    	
		/*
		 * Remove the update hook
		 */
		listViewController.setViewDidUnloadHandler(new ViewDidUnloadHandler() {
			
			// Pairs with the registration in viewDidLoad. Without it the engine keeps the handler
			// after unload, and through it this controller and its views.
			@Override
			public void viewDidUnload(CKViewController viewController) {
				// remove the update hook
				NirvanaEngine.getInstance().unregisterUpdateHandler(updateHandler);
			}
		});
    	
		return listViewController;
    }
    
	/*
	 * Factory method for creating the list of contexts view
	 */
	public static CKViewController createViewControllerForListOfContexts(final ViewControllerIntentDelegate intentHandler) {		
		// Contexts screen. It shows sections for the areas, tags and contacts that are in use, and
		// always ends with a "show all" section.
		return ViewControllerFactory_Tags.createViewControllerForListOfTags(R.string.create_new_tag, intentHandler, new TagListViewControllerDelegate() { 
			
			@Override
			public void onSetupListView(CKViewController viewController, final ListSectionView listView, final ListRowSelectionHandler listRowSelectionHandler) 
			{
				// setup the title view
				LayoutInflater vi = (LayoutInflater)listView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A new title view is inflated and set on every call, so after each engine update
				// it replaces the previous one.
				View titleView = vi.inflate(R.layout.title_bar_task_list, null);
				final Spinner title_view_area_spinner = (Spinner)titleView.findViewById(R.id.title_view_area_spinner);
				AreaSpinner.setupSpinnerForFilterByArea(title_view_area_spinner, viewController.getNavigationItem().getTitle(), true);
				
				// add this to the title view
				viewController.getNavigationItem().setTitleView(titleView);
				
				// keep track of the sections
				final Vector<ListSection> sections = new Vector<ListSection>();
				
				// create the areas section
				NirvanaDatabase_Tag.synchronouslyQueryAllTagsWithTypeForContextList(ETagType.ETagTypeArea, new QueryTagsDelegate() {
					
					// The delegate fills sections during the query call. setSections at the end
					// depends on that, and the call order fixes the section order: areas, tags,
					// contacts, then all.
					@Override
					public void onResult(List<Tag> tags) {
						// tag rows for the areas section
						Vector<ListRow> areaRows = new Vector<ListRow>();

						// fill out all the area tags
						for(Tag tag : tags)
						{
							// Runs one count query per tag on each rebuild. An area with 0 tasks
							// gets no row.
							if(NirvanaDatabase_Count.synchronouslyQueryNumberOfTasksWithTag(tag) > 0) {
								ListRow tagRow = ListRowFactory_Standard.createStandardListRowWithIcon(tag, IconFactory.getIconForTag(tag), tag.getKey(), null, null, listView.getContext(), listRowSelectionHandler);
								areaRows.add(tagRow);
							}
						}
						
						// add the section
						if(areaRows.size()>0) {
							// Added only when at least one area qualifies, so an empty section,
							// header included, never shows.
							ListSection section = ListSectionFactory_Standard.createListSection(R.string.areas, areaRows, listView.getContext());
							sections.add(section);
						}
					}
				});
				
				// create the tags section
				NirvanaDatabase_Tag.synchronouslyQueryAllTagsWithTypeForContextList(ETagType.ETagTypeContext, new QueryTagsDelegate() {
					
					@Override
					public void onResult(List<Tag> tags) {
						// tag rows for the tags section
						Vector<ListRow> tagRows = new Vector<ListRow>();

						// fill out all the context tags
						for(Tag tag : tags)
						{
							// Same rule as areas: a context tag with no tasks is left out.
							if(NirvanaDatabase_Count.synchronouslyQueryNumberOfTasksWithTag(tag) > 0) {
								ListRow tagRow = ListRowFactory_Standard.createStandardListRowWithIcon(tag, IconFactory.getIconForTag(tag), tag.getKey(), null, null, listView.getContext(), listRowSelectionHandler);
								tagRows.add(tagRow);
							}
						}
						
						// add the section
						if(tagRows.size()>0) {
							ListSection section = ListSectionFactory_Standard.createListSection(R.string.tags, tagRows, listView.getContext());
							sections.add(section);
						}
					}
				});
				
				// create the contacts section
				NirvanaDatabase_Tag.synchronouslyQueryAllTagsWithTypeForContextList(ETagType.ETagTypeContact, new QueryTagsDelegate() {
					
					@Override
					public void onResult(List<Tag> tags) {
						// tag rows for the contacts section
						Vector<ListRow> contactRows = new Vector<ListRow>();
	
						// fill out all the contact tags
						for(Tag tag : tags)
						{
							// A contact also counts when it is only the waiting-for person. With 0
							// tagged tasks but 2 waiting-for tasks, the contact is still listed.
							// The second query runs only when the first returns 0.
							if(	NirvanaDatabase_Count.synchronouslyQueryNumberOfTasksWithTag(tag)>0 
								|| NirvanaDatabase_Count.synchronouslyQueryNumberOfTasksWithWaitingFor(tag)>0) {
								ListRow tagRow = ListRowFactory_Standard.createStandardListRowWithIcon(tag, IconFactory.getIconForTag(tag), tag.getKey(), null, null, listView.getContext(), listRowSelectionHandler);
								contactRows.add(tagRow);
							}
						}
						
						// add the section
						if(contactRows.size()>0) {
							ListSection section = ListSectionFactory_Standard.createListSection(R.string.contacts, contactRows, listView.getContext());
							sections.add(section);
						}
					}
				});
				
				// create all the tasks section
				Vector<ListRow> allRows = new Vector<ListRow>();
				// Passes null where tag rows pass the Tag, and shares the same selection handler,
				// so choosing it also arrives as OnSelectTag.
				final ListRow allRow = ListRowFactory_Standard.createStandardListRow(null, null, listView.getContext().getString(R.string.ShowAll),
		                null , null, listView.getContext(), null, listRowSelectionHandler);
				allRows.add(allRow);
				
				// add the section
				ListSection section = ListSectionFactory_Standard.createListSection(R.string.All, allRows, listView.getContext());
				// Added unconditionally and last, so the list always has at least this section,
				// even when no tag is in use.
				sections.add(section);
				
				// set the sections
				listView.setSections(sections);
			}
		});
	}
	
    /*
     * Intents for editing filter areas
     */
    public enum EditingFilterAreaIntent {
    	OnSelectArea,
    }
    
	/*
	 * Factory method for editing the filter area rows
	 */
	public static CKViewController createViewControllerForEditingFilterAreaTag(final CKProperty property, final ViewControllerIntentDelegate intentHandler) {
		
		// setup the view controller
		CKViewController viewController = ViewControllerFactory_Standard.createListSectionViewController(new ViewControllerFactory_Standard.ListSectionViewControllerDelegate() {
			
			// The property holds a String. null means all areas, Tag.kUnassignedAreas means tasks
			// without an area, and anything else is an area tag key. Rows are ordered: show all,
			// each area, then unassigned.
			@Override
			public void onSetupListView(final CKViewController viewController, ListSectionView listView) {
				// tag row holder
				Vector<ListRow> rows = new Vector<ListRow>();
				
				// tag value
				final String currentValue = (String)property.getValue();
				
				// all area tag
				boolean toggled = (null==currentValue);
				// Shown selected only when no area is set.
				final ListRow row = ListRowFactory_Toggle.createToggleListRow(
						null,
						-1, 
						listView.getContext().getResources().getString(R.string.show_all_area),
		                null,
		                toggled,
		                listView.getContext(),
		                new ListRowFactory_Toggle.ToggleListRowHandler() {
		                    
		                    // Clears the value before firing, so the receiver already sees null.
		                    // Returns true as long as the value stays null.
		                    @Override
		                    public boolean onToggle(Object value, boolean toggled)  {      
		                    	
		                    	// set the area tag to null
		                    	property.setValue(null);
		                    	
		                        if(null!=intentHandler) {
				                	intentHandler.onIntent(viewController, EditingFilterAreaIntent.OnSelectArea.ordinal(), null);
				                }
		                        
		                        // update the current toggle state
		                        return (property.getValue()==null);
		                    }
		                    
		                });
		        rows.add(row);
		        
				// query the area tags
				NirvanaDatabase_Tag.synchronouslyQueryAllAreaTags(new NirvanaDatabase_Tag.QueryTagsDelegate()  {
				    
				    @Override
				    public void onResult(List<Tag> tags)    
				    {            
				        // Every area tag gets a row, including ones with no tasks, unlike the
				        // contexts list.
				        for(final Tag tag : tags) {
		                   final int iconIdentifier = R.drawable.area;
		                    // The stored value is compared with the trimmed key. A stored "Home"
		                    // therefore marks the area keyed "Home " as selected.
		                    boolean selected = null!=currentValue && currentValue.equals(tag.getKey().trim());
		                    ListRow row = ListRowFactory_Toggle.createToggleListRow(
		                    		tag.getKey(),
		                    		iconIdentifier, 
		                    		tag.getKey(),
		                            null,
		                            selected,
		                            listView.getContext(),
		                            new ListRowFactory_Toggle.ToggleListRowHandler() {
		                                
		                                // Writes the incoming value to the property before firing
		                                // OnSelectArea with it. The row stays selected only if the
		                                // property now equals this tag's key.
		                                @Override
		                                public boolean onToggle(Object value, boolean toggled) {      
		                                    
		                                    // set the property value
		                                    property.setValue(value);
		                                    
		                                    // fire the intent
		                                    if(null!=intentHandler) {
							                	intentHandler.onIntent(viewController, EditingFilterAreaIntent.OnSelectArea.ordinal(), value);
							                }
		                                    
		                                    // done toggling
		                                    return property.getValue().equals(tag.getKey());
		                                }
		                                
		                            });
		                    rows.add(row);
				        }
				    }
				});
		        

				// none area tag
				final ListRow rowNone = ListRowFactory_Toggle.createToggleListRow(
						null,
						-1, 
						listView.getContext().getResources().getString(R.string.show_unassigned_areas),
		                null,
		                null!=currentValue && currentValue.equals(Tag.kUnassignedAreas),
		                listView.getContext(),
		                new ListRowFactory_Toggle.ToggleListRowHandler() {
		                    
		                    // Always stores the unassigned marker, whatever the toggle direction,
		                    // and reports the row selected.
		                    @Override
		                    public boolean onToggle(Object value, boolean toggled)  {      
		                    	
		                    	// set the area tag to unassigned
		                    	property.setValue(Tag.kUnassignedAreas);
		                    	
		                        if(null!=intentHandler) {
				                	intentHandler.onIntent(viewController, EditingFilterAreaIntent.OnSelectArea.ordinal(), Tag.kUnassignedAreas);
				                }
		                        
		                        // update the current toggle state
		                        return property.getValue().equals(Tag.kUnassignedAreas);
		                    }
		                    
		                });
		        rows.add(rowNone);
				
		        // create the list section
		        final ListSection section = ListSectionFactory_Standard.createListSection(rows, listView.getContext());
	        
		        // set the section
		        Vector<ListSection> sections = new Vector<ListSection>();
		        sections.add(section);
		        // One untitled section holds all the rows.
		        listView.setSections(sections);
			}
		});
        
		return viewController;
	}

	/*
     * Intents for creating tags
     */
    public enum CreateTagIntent {
    	OnSaveTag,
    }

	/*
	 * Factory method for creating a new contact tag
	 */
	public static CKViewController createViewControllerForCreatingNewContactTag(final ViewControllerIntentDelegate intentHandler) {
		
		// create a new tag
		final Tag newTag = new Tag();
		// The type is stored as an ordinal, so reordering ETagType changes what saved tags mean.
		// Only a name row is shown, so the type stays contact.
		newTag.setType(Tag.ETagType.ETagTypeContact.ordinal());
		
		// setup the view controller
		CKViewController viewController = ViewControllerFactory_Standard.createListSectionViewController(new ViewControllerFactory_Standard.ListSectionViewControllerDelegate() {
			
			@Override
			public void onSetupListView(final CKViewController viewController, ListSectionView listView) {
				// create the row for editing the tag name
		    	ListRow editNameRow = ListRowFactory_Task_Editing.createListRowForEditingTagName(newTag, listView.getContext());
		    	
		    	// rows for the section
		    	Vector<ListRow> rows = new Vector<ListRow>();
		    	rows.add(editNameRow);
		    	
		    	// provide the rows to the list view
		    	ListSection listSection = ListSectionFactory_Standard.createListSection(rows, listView.getContext());
		    	
		    	// we have 1 section
				Vector<ListSection> sections = new Vector<ListSection>();
		    	sections.add(listSection);
		    	
		    	// add the sections to the list view
		    	listView.setSections(sections);
		    	
		    	// use a custom right view for the create new tag
				View rightView = View.inflate(viewController.getContext(), R.layout.task_list_right_view_new, null);
				
				// set the right view save button handler
				Button saveButton = (Button)rightView.findViewById(R.id.task_save_button);
				saveButton.setOnClickListener(new CKSafeClickListener() {
					
					@Override
					public void onSafeClick(View v) {
						// save the tag
						if(null!=intentHandler) { 
							// This screen does no duplicate-name check. The Tag goes to the
							// receiver exactly as typed.
							intentHandler.onIntent(viewController, CreateTagIntent.OnSaveTag.ordinal(), newTag);
						}					
					}
				});
				
				// set the right view custom controls for the navigation bar
				viewController.getNavigationItem().setRightView(rightView);
			}
		});

		viewController.setViewDidAppearHandler(new ViewDidAppearHandler() {
			
			@SuppressLint("NewApi")
			@Override
			public void viewDidAppear(CKViewController viewController, boolean animated) {
			}
		});
		
		// dismiss the keyboard
		viewController.setViewWillDisappearHandler(new ViewWillDisappearHandler() {
			
			@Override
			public void viewWillDisappear(CKViewController viewController, boolean animated) {
				InputMethodManager imm = (InputMethodManager)viewController.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);		
				// getSystemService can return null, so the keyboard is hidden only when the
				// service is there.
				if(null!=imm)
				{
					// Runs before the view goes away, so the keyboard opened by the name field
					// does not stay up. Flag 0 passes no hide options.
					imm.hideSoftInputFromWindow(viewController.getView().getWindowToken(), 0);
				}			
			}
		});
		
		return viewController;
	}
	/*
	 * Factory method for creating a new tag
	 */
	public static CKViewController createViewControllerForCreatingNewTag(final ViewControllerIntentDelegate intentHandler) {
		
		// create a new tag
		final Tag newTag = new Tag();
		
		// setup the view controller
		CKViewController viewController = ViewControllerFactory_Standard.createListSectionViewController(new ViewControllerFactory_Standard.ListSectionViewControllerDelegate() {
			
			@Override
			public void onSetupListView(final CKViewController viewController, ListSectionView listView) {
				// create the row for editing the tag name
		    	ListRow editNameRow = ListRowFactory_Task_Editing.createListRowForEditingTagName(newTag, listView.getContext());
		    	
		    	// create the row for editing the tag type
		    	ListRow editTypeRow = ListRowFactory_Task_Editing.createListRowForEditingTagType(newTag, listView.getContext());
		    	
		    	// rows for the section
		    	Vector<ListRow> rows = new Vector<ListRow>();
		    	// The name row comes first, then the type row.
		    	rows.add(editNameRow);
		    	rows.add(editTypeRow);
		    	
		    	// provide the rows to the list view
		    	ListSection listSection = ListSectionFactory_Standard.createListSection(rows, listView.getContext());
		    	
		    	// we have 1 section
				Vector<ListSection> sections = new Vector<ListSection>();
		    	sections.add(listSection);
		    	
		    	// add the sections to the list view
		    	listView.setSections(sections);
		    	
		    	// use a custom right view for the create new tag
				View rightView = View.inflate(viewController.getContext(), R.layout.task_list_right_view_new, null);
				
				// set the right view save button handler
				Button saveButton = (Button)rightView.findViewById(R.id.task_save_button);
				saveButton.setOnClickListener(new CKSafeClickListener() {

					@Override
					public void onSafeClick(View v) {
						
						//error check tag key to see if a tag exists with this name
						if(null!=intentHandler) { 
							
							//check for a duplicate
							String name = newTag.getKey();
							// The duplicate check runs only for a non-empty name. A null or "" key
							// goes straight to OnSaveTag, which leaves validation to the receiver.
							if(null != name && name.length()>0) {
								// Looks up the exact key. If a tag is found, the dialog shows and
								// nothing is saved, and the form keeps its input so the name can
								// be changed.
								Tag existingTag = NirvanaDatabase_Tag.synchronouslyQueryTagWithKey(newTag.getKey());
								if(null != existingTag) {
									//display popup indicating duplicate tags exist
									AlertDialog dialog = new AlertDialog.Builder(viewController.getContext())
										.setIcon(R.drawable.ic_launcher)
										.setTitle(viewController.getContext().getResources().getString(R.string.editing_tag_error_title))
								        .setMessage(viewController.getContext().getResources().getString(R.string.editing_tag_error_text))
								        .setPositiveButton(android.R.string.ok,
								            new DialogInterface.OnClickListener() {
								                public void onClick(DialogInterface dialog, int which) {
								                	// Only closes the dialog. newTag is left as it was.
								                	dialog.cancel();
								                }
								            }
								        ).create();
									dialog.show();
									
								} else {
									// save the tag
									intentHandler.onIntent(viewController, CreateTagIntent.OnSaveTag.ordinal(), newTag);
								}
								
							} else {
								// save the tag
								intentHandler.onIntent(viewController, CreateTagIntent.OnSaveTag.ordinal(), newTag);
							}					
						}
					}
				});
				
				// set the right view custom controls for the navigation bar
				viewController.getNavigationItem().setRightView(rightView);
			}
		});

		viewController.setViewDidAppearHandler(new ViewDidAppearHandler() {
			
			@SuppressLint("NewApi")
			@Override
			public void viewDidAppear(CKViewController viewController, boolean animated) {
			}
		});
		
		// dismiss the keyboard
		viewController.setViewWillDisappearHandler(new ViewWillDisappearHandler() {
			
			@Override
			public void viewWillDisappear(CKViewController viewController, boolean animated) {
				InputMethodManager imm = (InputMethodManager)viewController.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);		
				if(null!=imm)
				{
					imm.hideSoftInputFromWindow(viewController.getView().getWindowToken(), 0);
				}			
			}
		});
		
		return viewController;
	}
	
    /*
     * Intents for editing tags
     */
    public enum TagsEditingIntent {
    	OnCreateNewTag,
    	OnSelectTag,
    	OnAccessorySelectTag,
    	OnDisplayMenu
    }
    
	/*
	 * Factory method for editing tags
	 */
	public static CKViewController createViewControllerForEditingTags(final TagsContainer tagsContainer, 
			final boolean allowMultiSelection, 
			final List<String> restrictedToTags,
			final ViewControllerIntentDelegate intentHandler) {
		// setup the view controller
		CKViewController viewController = ViewControllerFactory_Standard.createListSectionViewController(new ViewControllerFactory_Standard.ListSectionViewControllerDelegate() {
			
			// Section order: create-new (Task only) or show all (Filters only), then either the
			// restricted tags or areas, tags and contacts, then unassigned (Filters only). The
			// container must also be a CKObject, or the casts below throw ClassCastException.
			@Override
			public void onSetupListView(final CKViewController viewController, ListSectionView listView) {
				// sections
				Vector<ListSection> sections = new Vector<ListSection>();

				// add the create new tag section (only for the task)
				if(tagsContainer instanceof Task) {
					
					// section rows
					Vector<ListRow> rows = new Vector<ListRow>();
					
	                // right custom view
	                RelativeLayout rightLayout = new RelativeLayout(viewController.getContext());
	                
	                // for some reason, we need to prevent edittext widgets from selecting when clicking the accessory button
	                rightLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	                
	                // button to handle accessory selection
	                ImageButton accessoryButton = new ImageButton(viewController.getContext());
	                accessoryButton.setBackgroundResource(R.drawable.accessory_button);
	                accessoryButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	                // Not clickable, so taps reach the row. The row fires OnCreateNewTag from
	                // onSelect, while its onAccessorySelect does nothing.
	                accessoryButton.setClickable(false);
	                rightLayout.addView(accessoryButton);
					
					// toggle standard list row
					final ListRow createTagRow = ListRowFactory_Standard.createStandardListRowWithIcon(null,				
					        android.R.color.transparent,
					        listView.getContext().getResources().getString(R.string.create_new_tag),					   
					        null,
					        rightLayout,
					        listView.getContext(),
					        new ListRowFactory_Standard.ListRowSelectionHandler() {
					            
					            @Override
					            public void onSelect(ListRow row, Object value)  {
					                if(null != intentHandler) {
					                	intentHandler.onIntent(viewController, TagsEditingIntent.OnCreateNewTag.ordinal(), null);
									}		                
					            }
					            
					            @Override
					            public void onAccessorySelect(ListRow row, Object value)  {
					                
					            }
					        });			
					
			        // add the row to the list
			        rows.add(createTagRow);
			        
					// create the section
					ListSection sectionNew = ListSectionFactory_Standard.createListSection(rows, listView.getContext());
					
			        // append to the sections
					sections.add(sectionNew);
				}
				// setup the filter section
				else if(tagsContainer instanceof Filters){
					
					// section rows
					Vector<ListRow> rows = new Vector<ListRow>();
					
					// property accessor
					CKProperty property = new CKProperty((CKObject) tagsContainer, tagsContainer.getTagPropertyName());					
					
					// The null value makes this row stand for "no tag set" on the filter property.
					ListRow row = ListRowFactory_Property.createToggleListRowForProperty(R.string.show_all_area, property, null, 
							listView.getContext(), 
							new ToggleListRowHandler() {
	                    
							    // Returns toggled unchanged, so the row keeps the state it
							    // reported.
							    @Override
							    public boolean onToggle(Object value, boolean toggled)  {      
			                    	
			                        if(null!=intentHandler) {
			                        	// Fires with null whatever the toggle state.
			                        	intentHandler.onIntent(viewController, TagsEditingIntent.OnSelectTag.ordinal(), null);
							        }
			                        
			                        // update the current toggle state
			                        return toggled;
		                   		}
		                    
		              });
	                
			        rows.add(row);
					
					// create the section
					ListSection sectionFilters = ListSectionFactory_Standard.createListSection(rows, listView.getContext());
					
			        // append to the sections
					sections.add(sectionFilters);
				}
				
				// property accessor
				final CKProperty property = new CKProperty((CKObject) tagsContainer, tagsContainer.getTagPropertyName());
				
				// A non-null list replaces the area, tag and contact sections and keeps its own
				// order. An empty list, or one with no matching keys, still adds an empty section.
				if(null != restrictedToTags) {
					// section rows
					Vector<ListRow> rows = new Vector<ListRow>();

					for(String tagName : restrictedToTags) {
						Tag tag = NirvanaDatabase_Tag.synchronouslyQueryTagWithKey(tagName);
						// Names with no stored tag are skipped.
						if(null != tag) {
							// allowMultiSelection is passed through, so the row factory decides
							// whether picking one tag clears others.
							ListRow tagRow = ListRowFactory_Tags.createListRowForEditingTagProperty(tagsContainer, tag, property, allowMultiSelection, listView.getContext(), new ToggleListRowHandler() {
			                    
							    @Override
							    public boolean onToggle(Object value, boolean toggled)  {      
			                    	
			                        if(null!=intentHandler) {
			                        	intentHandler.onIntent(viewController, TagsEditingIntent.OnSelectTag.ordinal(), value);
							        }
			                        
			                        // update the current toggle state
			                        return toggled;
		                   		}
		                    
		              });
							rows.add(tagRow);
						}
					}

					// create the section
					ListSection sectionRestricted = ListSectionFactory_Standard.createListSection(rows, listView.getContext());
					
			        // append to the sections
					sections.add(sectionRestricted);
				} else {
				
					// query the area tags
					NirvanaDatabase_Tag.synchronouslyQueryAllTagsWithTypeForContextList(ETagType.ETagTypeArea, new NirvanaDatabase_Tag.QueryTagsDelegate() {
					    
						@Override
					    public void onResult(List<Tag> tags)    
					    {
					        // tag rows for the areas section
							Vector<ListRow> areaRows = new Vector<ListRow>();

					        // fill out all the area tags
					        for(Tag tag : tags)
					        {
					            // No task-count filter here, unlike the contexts list. Every tag
					            // of the type gets a row.
					            ListRow tagRow = ListRowFactory_Tags.createListRowForEditingTagProperty(tagsContainer, tag, property, allowMultiSelection, listView.getContext(), new ToggleListRowHandler() {
					                
					                @Override
					                public boolean onToggle(Object value, boolean toggled)  {      
					                    
					                    if(null!=intentHandler) {
				                        	intentHandler.onIntent(viewController, TagsEditingIntent.OnSelectTag.ordinal(), value);
								        }
					                    
					                    // update the current toggle state
					                    return toggled;
					                }
					                
					            });
					            areaRows.add(tagRow);
					        }
					        
					        // create the section
					        if(areaRows.size()>0) {
								// Skipped when empty, so a type with no tags adds no header.
								ListSection section = ListSectionFactory_Standard.createListSection(R.string.areas, areaRows, listView.getContext());
								sections.add(section);
							}
					    }
					});
					    
					// query the tags
					NirvanaDatabase_Tag.synchronouslyQueryAllTagsWithTypeForContextList(ETagType.ETagTypeContext, new NirvanaDatabase_Tag.QueryTagsDelegate() {
					    
						@Override
					    public void onResult(List<Tag> tags)    
					    {
					        // tag rows for the tags section
							Vector<ListRow> tagRows = new Vector<ListRow>();
					       
			
					        // fill out all the tags
					        for(Tag tag : tags)
					        {	    	   
					            ListRow tagRow = ListRowFactory_Tags.createListRowForEditingTagProperty(tagsContainer, tag, property, allowMultiSelection, listView.getContext(), new ToggleListRowHandler() {
				                    
								    @Override
								    public boolean onToggle(Object value, boolean toggled)  {      
				                    	
				                        if(null!=intentHandler) {
				                        	intentHandler.onIntent(viewController, TagsEditingIntent.OnSelectTag.ordinal(), value);
								        }
				                        
				                        // update the current toggle state
				                        return toggled;
			                   		}
			                    
					            });
								tagRows.add(tagRow);
					        }
					        
					        // create the section
					        if(tagRows.size()>0) {
								ListSection section = ListSectionFactory_Standard.createListSection(R.string.tags, tagRows, listView.getContext());
								sections.add(section);
							}
					    }
					});
					
					// query the contacts
					NirvanaDatabase_Tag.synchronouslyQueryAllTagsWithTypeForContextList(ETagType.ETagTypeContact, new NirvanaDatabase_Tag.QueryTagsDelegate() {
					    
						@Override
					    public void onResult(List<Tag> tags)    
					    {
					        // tag rows for the contacts section
							Vector<ListRow> contactRows = new Vector<ListRow>();
					       
			
					        // fill out all the contacts
					        for(Tag tag : tags)
					        {	    	   
					            ListRow tagRow = ListRowFactory_Tags.createListRowForEditingTagProperty(tagsContainer, tag, property, allowMultiSelection, listView.getContext(), new ToggleListRowHandler() {
						                
						                @Override
						                public boolean onToggle(Object value, boolean toggled)  {      
						                    
						                    if(null!=intentHandler) {
					                        	intentHandler.onIntent(viewController, TagsEditingIntent.OnSelectTag.ordinal(), value);
									        }
						                    
						                    // update the current toggle state
						                    return toggled;
						                }
						                
						            });
								contactRows.add(tagRow);
					        }
					        
					        // create the section
					        if(contactRows.size()>0) {
								ListSection section = ListSectionFactory_Standard.createListSection(R.string.contacts, contactRows, listView.getContext());
								sections.add(section);
							}
					    }
					});
				}
				
				// Filters end with an "unassigned areas" row on the same property, below all the
				// tag sections.
				if(tagsContainer instanceof Filters){
					
					// section rows
					Vector<ListRow> rows = new Vector<ListRow>();
					
					// unassigned areas row
					ListRow row = ListRowFactory_Property.createToggleListRowForProperty(R.string.show_unassigned_areas, property, Tag.kUnassignedAreas, 
							listView.getContext(), 
							new ToggleListRowHandler() {
	                    
							    @Override
							    public boolean onToggle(Object value, boolean toggled)  {      
			                    	
			                        if(null!=intentHandler) {
			                        	// Always sends the unassigned marker, not the toggle's
			                        	// value.
			                        	intentHandler.onIntent(viewController, TagsEditingIntent.OnSelectTag.ordinal(), Tag.kUnassignedAreas);
							        }
			                        
			                        // update the current toggle state
			                        return toggled;
		                   		}
		                    
		              });
	                
			        rows.add(row);
					
					// create the section
					ListSection sectionFilters = ListSectionFactory_Standard.createListSection(rows, listView.getContext());
					
			        // append to the sections
					sections.add(sectionFilters);
				}
				
				// update the sections
				listView.setSections(sections);
			}
		});
        
        return viewController;	}

}
